package com.org.happyenglish;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.org.happyenglish.main.MainActivity;
import com.org.happyenglish.main.MusicPlay;
import com.org.happyenglish.service.DBManager;
import com.org.happyenglish.service.music.MusicService;
import com.org.happyenglish.stubs.LessonServer;
import com.sun.net.httpserver.HttpServer;

import java.io.File;

/** What the device, the user's finger and the servers do around the app in the tests. */
public class Host {

    /** A fresh install: the app's data folder exists (the installer makes it), with no database yet. */
    public static void freshInstall() {
        // The folder must exist before the app copies its database into it.
        new File(DBManager.DB_PATH).mkdirs();
        new File(DBManager.DB_PATH, DBManager.DB_NAME).delete();
        // A leftover journal from an earlier test could otherwise be applied to the new database.
        new File(DBManager.DB_PATH, DBManager.DB_NAME + "-journal").delete();
        // These statics survive from one test to the next in the same JVM, so each test resets
        // them.
        MainActivity.ts.clear();
        MusicPlay.isMusicPlayOn = false;
        MusicService.isOnService = false;
    }

    /** Starts the lessons and media stand-in on the port the JVM's HTTP proxy setting names. */
    public static HttpServer startStub() throws Exception {
        // The app's HTTP requests go through the JVM's proxy, so requests to any host reach this
        // server.
        return LessonServer.start(Integer.getInteger("http.proxyPort"), new File(System.getProperty("stub.dir")));
    }

    /** One query on the app's database, as a single int. */
    public static int queryInt(String sql) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(DBManager.DB_PATH + "/" + DBManager.DB_NAME, null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor c = db.rawQuery(sql, null)) {
            // -1 when the query returns no row.
            return c.moveToFirst() ? c.getInt(0) : -1;
        } finally {
            db.close();
        }
    }

    /** Waits for a background task of the app to have stored this many lessons. */
    public static void waitForLessons(int count) throws InterruptedException {
        // Gives up after 100 × 100 ms = 10 s without failing; the caller's assertion reports the
        // shortfall.
        for (int i = 0; i < 100 && queryInt("select count(*) from englishitem") < count; i++) {
            Thread.sleep(100);
        }
    }

    /** The view of the list's row at this position (the list's header comes first). */
    public static View row(ListView list, int position) {
        // Adapter positions count the header view first, so data row 0 is adapter position 1 here.
        return list.getAdapter().getView(list.getHeaderViewsCount() + position, null, list);
    }

    /** A finger put down on the view, moved through the points, and lifted. */
    public static void drag(View view, float... xy) {
        long down = SystemClock.uptimeMillis();
        for (int i = 0; i < xy.length; i += 2) {
            // The arguments are x,y pairs: the first pair is the down, the last is the up, and any
            // between are moves. Pass at least two pairs to get an up.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xy.length - 2 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // Each point is timed 20 ms after the previous one (i steps by 2).
            MotionEvent event = MotionEvent.obtain(down, down + i * 10, action, xy[i], xy[i + 1], 0);
            view.dispatchTouchEvent(event);
            event.recycle();
        }
    }
}
