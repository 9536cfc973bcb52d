/*
 * Robolectric tests of the lesson list's pull-down refresh and load-more against the local lesson
 * server, which is started before each test and stopped after it. Rows are read after idling the
 * main looper, and gestures reach ItemListView through Host.drag.
 */
package com.org.happyenglish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.org.happyenglish.main.MainActivity;
import com.org.happyenglish.service.UpdateTask;
import com.org.happyenglish.service.list.ItemListView;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/** Pull to refresh from the lessons stand-in, and load more. */
@RunWith(RobolectricTestRunner.class)
public class RefreshTest {
    private HttpServer stub;
    private MainActivity activity;
    private ItemListView list;

    @Before
    public void setUp() throws Exception {
        Host.freshInstall();
        stub = Host.startStub();
    }

    @After
    public void tearDown() {
        stub.stop(0);
    }

    private void launch() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        list = activity.findViewById(R.id.list);
    }

    /** The list's rows as "first..last (count)", after MainActivity's 2 s delay has passed. */
    private String shown() {
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        int rows = list.getCount() - 2;
        return rows == 0 ? "none" : period(0) + ".." + period(rows - 1) + " (" + rows + ")";
    }

    private String period(int position) {
        return ((TextView) Host.row(list, position).findViewById(R.id.periods)).getText().toString();
    }

    private String header() {
        // Adapter position 0 is the header box, whose first child is its text.
        return ((TextView) ((ViewGroup) list.getAdapter().getView(0, null, list)).getChildAt(0)).getText().toString();
    }

    private TextView footer() {
        return (TextView) ((ViewGroup) list.getAdapter().getView(list.getCount() - 1, null, list)).getChildAt(0);
    }

    @Test
    public void pullDownStoresAndShowsNewerLessonsKeepingFavourites() throws Exception {
        launch(); // a fresh install: UpdateTask("all") fetches lessons 1 to 10 in the background
        // Polls the database, since the fetch does not run on the main looper.
        Host.waitForLessons(10);
        assertEquals(10, Host.queryInt("select count(*) from englishitem"));
        launch();
        assertEquals("10期..1期 (10)", shown());
        Host.row(list, 0).findViewById(R.id.addToFav).performClick();

        // Moves of 100, 130 and 150 pixels down from the top grow the header by 55, 72 and 83, 210
        // in all. That is past the threshold, so the lift starts a refresh.
        Host.drag(list, 100, 20, 100, 120, 100, 250, 100, 400, 100, 400);
        // After the refresh the newest ten lessons show, while all 24 are stored and the favourite
        // on period 10 remains.
        assertEquals("24期..15期 (10)", shown());
        assertEquals(24, Host.queryInt("select count(*) from englishitem"));
        assertEquals(1, Host.queryInt("select favorite from englishitem where _id=10"));
        // The header then carries today's date as the last update time.
        assertTrue(header().contains(new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(new Date())));
    }

    @Test
    public void refreshWithTheStandInStoppedLeavesTheList() {
        // Stopped before launch, the server fails both the install fetch and the refresh. Only the
        // four seeded lessons show, yet the header still gains a last update line.
        stub.stop(0);
        launch();
        assertEquals("4期..1期 (4)", shown());
        Host.drag(list, 100, 20, 100, 120, 100, 250, 100, 400, 100, 400);
        assertEquals("4期..1期 (4)", shown());
        assertTrue(header(), header().contains("上次更新"));
    }

    @Test
    public void footerAndPullUpLoadTenMoreExceptInTheFavouritesTab() throws Exception {
        launch();
        Host.waitForLessons(10);
        // get() blocks until the task ends, so all 24 lessons are stored before the relaunch.
        new UpdateTask().execute("0").get(); // stores lessons 1 to 24
        launch();
        assertEquals("24期..15期 (10)", shown());

        // Each load adds ten older rows, up to the 24 stored.
        footer().performClick();
        assertEquals("24期..5期 (20)", shown());
        // Scrolling to the footer makes the last item visible, which a pull up needs.
        list.setSelection(list.getCount() - 1);
        shadowOf(Looper.getMainLooper()).idle();
        // Up moves of 100, 150 and 130 pixels add 55, 83 and 72 to the pull, 210 in all, so the
        // lift loads more.
        Host.drag(list, 100, 400, 100, 300, 100, 150, 100, 20, 100, 20);
        assertEquals("24期..1期 (24)", shown());

        // In the favourites tab with nothing flagged, neither a footer tap nor a pull down brings
        // in any row.
        activity.findViewById(R.id.favorite).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        footer().performClick();
        Host.drag(list, 100, 20, 100, 120, 100, 250, 100, 400, 100, 400);
        assertEquals("none", shown());
    }
}
