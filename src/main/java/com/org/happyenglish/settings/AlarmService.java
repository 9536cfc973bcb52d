/*
 * Posts a single "time to learn" notification each time it is started, then stops itself. The
 * alarm time comes from the "SetTime" extra, and tapping the notification opens MainActivity.
 * Which notification API is used depends on the device's SDK level.
 */
package com.org.happyenglish.settings;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import com.org.happyenglish.R;
import com.org.happyenglish.main.MainActivity;

public class AlarmService extends Service {

    private String setTime;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A restart after the process was killed brings no intent and no alarm to show.
        if (intent == null) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        setTime = intent.getStringExtra("SetTime");
        System.out.println("onRecieve:"+setTime);
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        Intent intentToMain = new Intent(this, MainActivity.class);
        // Request code 0 and flags 0, so repeated alarms reuse the same PendingIntent to
        // MainActivity.
        PendingIntent pi = PendingIntent.getActivity(this, 0,intentToMain, 0);

        // Notification.Builder exists from API 11, the first level above GINGERBREAD_MR1.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1){
            Notification.Builder  builder = new Notification.Builder(this);
            builder.setContentTitle("HappyEnglish")
                   .setContentText("Its time to learn English "+setTime)
                   .setSmallIcon(R.drawable.icon)
                   .setContentIntent(pi)
                   .setDefaults(Notification.DEFAULT_SOUND|Notification.DEFAULT_VIBRATE)
                   .setAutoCancel(true);
            // build() exists from JELLY_BEAN; older Builder versions only offer getNotification().
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
                Notification notification = builder.build();
                // Id 1 on every path, so a new alarm replaces the previous notification instead of
                // stacking another one.
                nm.notify(1,notification);
            }
            else {
                Notification notification = builder.getNotification();
                nm.notify(1,notification);
            }
        }
        else {
            // On API 10 and below the notification is filled field by field, and its text leaves
            // out setTime.
            Notification notification = new Notification();
            notification.icon = R.drawable.icon;
            notification.tickerText = "Its time to learn English";
            notification.defaults = Notification.DEFAULT_SOUND|Notification.DEFAULT_VIBRATE;
            notification.setLatestEventInfo(this, "HappyEnglish", "Its time to learn english new", pi);
            nm.notify(1,notification);
        }

        // stopSelf(startId) stops the service only if this is its latest start request.
        stopSelf(startId);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }
}
