/*
 * Robolectric tests of the main lesson list after a fresh install. They cover the four seeded
 * lessons shown newest first with weekly group headers, and the favourite box writing to the
 * database with the favourites tab reading it. They also cover the play boxes building the queue
 * that a swipe or a tap sends to MusicPlay.
 */
package com.org.happyenglish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.org.happyenglish.main.EnglishItem;
import com.org.happyenglish.main.MainActivity;
import com.org.happyenglish.main.MusicPlay;
import com.org.happyenglish.service.ListAdapter;
import com.org.happyenglish.service.list.ItemListView;
import com.org.happyenglish.settings.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/** The lesson list, favourites and the play queue. */
@RunWith(RobolectricTestRunner.class)
public class ListScreenTest {
    private MainActivity activity;
    private ItemListView list;

    @Before
    public void setUp() {
        // Runs before the activity is built, so no database or static queue is left over from an
        // earlier test.
        Host.freshInstall();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        list = activity.findViewById(R.id.list);
    }

    private String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private List<String> periods() {
        List<String> shown = new ArrayList<String>();
        // getCount includes the list's header and footer, hence minus 2: six entries are four
        // rows.
        for (int i = 0; i < list.getCount() - 2; i++) {
            shown.add(text(Host.row(list, i), R.id.periods));
        }
        return shown;
    }

    private List<Integer> playlist(Intent intent) {
        assertEquals(MusicPlay.class.getName(), intent.getComponent().getClassName());
        List<Integer> result = new ArrayList<Integer>();
        // The extra is a serialized list of EnglishItem; only each item's period is kept.
        for (Object item : (List<?>) intent.getSerializableExtra("playlist")) {
            result.add(((EnglishItem) item).getPeriod());
        }
        return result;
    }

    @Test
    public void startCopiesTheDatabaseSeedsItAndListsNewestFirst() throws Exception {
        assertEquals("[4期, 3期, 2期, 1期]", periods().toString());
        View first = Host.row(list, 0);
        assertEquals("2013-01-09", text(first, R.id.date));
        assertEquals("I know it’s been really hard for you.", text(first, R.id.english));
        assertEquals("我知道这对你来说真的很难/我知道你真的很不容易。", text(first, R.id.chinese));
        // one week header for 2013-01-07..09 (the first row), another for 2013-01-04
        assertEquals(View.VISIBLE, first.findViewById(R.id.weekly).getVisibility());
        assertEquals(View.GONE, Host.row(list, 1).findViewById(R.id.weekly).getVisibility());
        // Rows 0 and 3 start different weeks, and each of them shows a label.
        assertNotEquals(text(first, R.id.weekly), text(Host.row(list, 3), R.id.weekly));
        assertTrue(text(Host.row(list, 3), R.id.weekly).length() > 0);
        Calendar lastYear = Calendar.getInstance();
        // 371 days is exactly 53 weeks, which gives a date on the same weekday about a year back;
        // getWeek must return that date's own week of the year.
        lastYear.add(Calendar.DAY_OF_MONTH, -371);
        String date = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(lastYear.getTime());
        assertEquals("第" + lastYear.get(Calendar.WEEK_OF_YEAR) + "周", new ListAdapter(null, activity).getWeek(date));
    }

    @Test
    public void favouriteBoxStoresTheFlagAndTheTabsFilter() {
        // Row 1 shows period 3, which is stored under _id 3.
        Host.row(list, 1).findViewById(R.id.addToFav).performClick();
        assertEquals(1, Host.queryInt("select favorite from englishitem where _id=3"));

        activity.findViewById(R.id.favorite).performClick();
        assertEquals("[3期]", periods().toString());
        // In the favourites tab the one flagged lesson is the only row, and its box is checked.
        assertTrue(((CheckBox) Host.row(list, 0).findViewById(R.id.addToFav)).isChecked());

        activity.findViewById(R.id.home).performClick();
        assertEquals("[4期, 3期, 2期, 1期]", periods().toString());
        // Unchecking the box from the home tab writes the flag back to 0.
        Host.row(list, 1).findViewById(R.id.addToFav).performClick();
        assertEquals(0, Host.queryInt("select favorite from englishitem where _id=3"));
    }

    @Test
    public void playBoxesQueueLessonsThatASwipeOrTapOpensInThePlayer() {
        // Rows 0 and 2 are periods 4 and 2.
        Host.row(list, 0).findViewById(R.id.addToPlay).performClick();
        Host.row(list, 2).findViewById(R.id.addToPlay).performClick();
        assertTrue(((CheckBox) Host.row(list, 0).findViewById(R.id.addToPlay)).isChecked());

        // A down, two moves and an up, 200 pixels to the right with little vertical travel, form a
        // swipe on row 1. It opens the player with the queue in ascending period order, [2, 4],
        // not in row order.
        Host.drag(Host.row(list, 1), 20, 50, 120, 52, 220, 55, 220, 55);
        assertEquals("[2, 4]", playlist(shadowOf(activity).getNextStartedActivity()).toString());

        // A down and an up at one point make a tap, which opens the player with just that row's
        // lesson, period 1.
        Host.drag(Host.row(list, 3), 50, 50, 50, 50);
        assertEquals("[1]", playlist(shadowOf(activity).getNextStartedActivity()).toString());

        activity.findViewById(R.id.settings).performClick();
        assertEquals(Settings.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
