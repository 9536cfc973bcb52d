/*
 * Robolectric tests of the Settings screen, the about screens and the reminder. They check what
 * the controls store in the happyenglish preferences and what the screen shows. A reminder time
 * schedules a repeating alarm for AlarmService, and turning the reminder off cancels it. Each
 * about screen is started from Settings and closed by its back control, and AlarmService posts a
 * notification that leads to MainActivity.
 */
package com.org.happyenglish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import com.org.happyenglish.main.MainActivity;
import com.org.happyenglish.settings.AboutAllen;
import com.org.happyenglish.settings.AboutAuthor;
import com.org.happyenglish.settings.AboutFuction;
import com.org.happyenglish.settings.AlarmService;
import com.org.happyenglish.settings.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Calendar;

/** Settings, the about screens and the reminder. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The preferences file the app uses, read here to see what the screen stored.
     */
    private final SharedPreferences preferences = context.getSharedPreferences("happyenglish", Context.MODE_PRIVATE);

    private Settings open() {
        return Robolectric.buildActivity(Settings.class).setup().get();
    }

    private String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private String clickAndGetStarted(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // getNextStartedActivity removes the start from the queue, so successive clicks are
        // checked one at a time.
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void playModeDialogStoresIndexPlusThreeAndShowsItsLabel() {
        Settings settings = open();
        settings.findViewById(R.id.playModeOption).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Five play modes, listed in this order.
        assertEquals(Arrays.asList("所有语音", "慢速与标准语速", "仅语音讲解", "仅慢速语音", "仅标准语音"),
                Arrays.asList(shadowOf(dialog).getItems()));
        // Index 3 is stored as 3 + 3 = 6. The label shows at once and again on a fresh Settings
        // screen, so it is read back from the preferences.
        shadowOf(dialog).clickOnItem(3);
        assertEquals(6, preferences.getInt("playMode", 0));
        assertEquals("仅慢速语音", text(settings, R.id.currentPlayMode));
        assertEquals("仅慢速语音", text(open(), R.id.currentPlayMode));
    }

    @Test
    public void switchesStoreTheirStateAndTheReminderTimeSetsTheAlarm() {
        Settings settings = open();
        // The skip switch stores its flag; the reminder rows stay hidden while the reminder is
        // off.
        settings.findViewById(R.id.skip).performClick();
        assertTrue(preferences.getBoolean("skipBeginning", false));
        assertEquals(View.GONE, settings.findViewById(R.id.alertLayout).getVisibility());

        // Switching the reminder on shows its rows and an on status.
        settings.findViewById(R.id.playAlertSwitch).performClick();
        assertTrue(preferences.getBoolean("isAlert", false));
        assertEquals(View.VISIBLE, settings.findViewById(R.id.alertLayout).getVisibility());
        assertEquals("已开启", text(settings, R.id.currentAlert));

        settings.findViewById(R.id.playAlertTime).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // After picking 7:05 and confirming, the screen shows the minutes padded, while the
        // alarm's SetTime extra below is 7:5, unpadded.
        picker.updateTime(7, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("7:05", text(settings, R.id.storedAlertTime));
        // AlertTime holds a timestamp at 07:05:00.000; its day is not checked.
        Calendar stored = Calendar.getInstance();
        stored.setTimeInMillis(preferences.getLong("AlertTime", 0));
        assertEquals(Arrays.asList(7, 5, 0, 0), Arrays.asList(stored.get(Calendar.HOUR_OF_DAY),
                stored.get(Calendar.MINUTE), stored.get(Calendar.SECOND), stored.get(Calendar.MILLISECOND)));
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // The alarm first fires at the stored time and then repeats every 10 minutes, 600000 ms.
        assertEquals(stored.getTimeInMillis(), alarm.getTriggerAtMs());
        assertEquals(10 * 60 * 1000, alarm.getIntervalMs());
        // Its PendingIntent starts AlarmService, carrying the time as hour:minute.
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(AlarmService.class.getName(), fired.getComponent().getClassName());
        assertEquals("7:5", fired.getStringExtra("SetTime"));

        // Switching off clears the flag, hides the rows and leaves no alarm scheduled.
        settings.findViewById(R.id.playAlertSwitch).performClick();
        assertFalse(preferences.getBoolean("isAlert", true));
        assertEquals(View.GONE, settings.findViewById(R.id.alertLayout).getVisibility());
        assertNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void aboutScreensOpenAndEveryBackControlFinishesItsScreen() {
        Settings settings = open();
        assertEquals(AboutFuction.class.getName(), clickAndGetStarted(settings, R.id.aboutFunction));
        assertEquals(AboutAllen.class.getName(), clickAndGetStarted(settings, R.id.aboutAllen));
        assertEquals(AboutAuthor.class.getName(), clickAndGetStarted(settings, R.id.aboutAuthor));

        AboutAllen allen = Robolectric.buildActivity(AboutAllen.class).setup().get();
        // AboutAllen's link control starts a view intent for a web page.
        allen.findViewById(R.id.allenWeibo).performClick();
        Intent link = shadowOf(allen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("http://weibo.example/sampleuser", link.getData().toString());

        // Screens and back controls pair by index; AboutFuction and AboutAuthor share about_back,
        // which is wired in AboutFuction.onCreate.
        Activity[] screens = {settings, allen, Robolectric.buildActivity(AboutFuction.class).setup().get(),
                Robolectric.buildActivity(AboutAuthor.class).setup().get()};
        int[] backs = {R.id.settings_back, R.id.allen_back, R.id.about_back, R.id.about_back};
        for (int i = 0; i < screens.length; i++) {
            screens[i].findViewById(backs[i]).performClick();
            // finish() marks the screen as finishing.
            assertTrue(screens[i].isFinishing());
        }
    }

    @Test
    public void reminderPostsANotificationThatOpensTheLessonList() {
        // SetTime is passed as given, 7:5, and appears at the end of the notification text.
        Intent intent = new Intent(context, AlarmService.class).putExtra("SetTime", "7:5");
        Robolectric.buildService(AlarmService.class, intent).create().startCommand(0, 1);
        // The reminder is posted under notification id 1.
        Notification notification = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
        assertEquals("HappyEnglish", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Its time to learn English 7:5", notification.extras.getString(Notification.EXTRA_TEXT));
        // Tapping the notification opens the lesson list.
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), opens.getComponent().getClassName());
        // restarted by the system after its process was killed
        Robolectric.buildService(AlarmService.class).create().get().onStartCommand(null, 0, 2);
    }
}
