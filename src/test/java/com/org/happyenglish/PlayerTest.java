/*
 * Robolectric tests of MusicPlay and MusicService used as a person would use them. The player is
 * opened from a real MainActivity, its buttons are clicked, and each service intent it sends is
 * handed to a single MusicService. Robolectric's MediaPlayer gets a fixed duration for every
 * source and records each source in played, so the tests check which tracks loaded and in what
 * order. Time moves only when the main looper is idled.
 */
package com.org.happyenglish;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.org.happyenglish.main.MainActivity;
import com.org.happyenglish.main.MusicPlay;
import com.org.happyenglish.service.list.ItemListView;
import com.org.happyenglish.service.music.MusicService;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The player, MusicService and the audio download. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<DataSource> played = new ArrayList<DataSource>();
    private ServiceController<MusicService> service;
    private ActivityController<MusicPlay> screen;
    private MusicPlay player;
    /**
     * Length of every track in ms, read at each provider call, so a test may change it before
     * opening the player; 4000 shows as 00:04.
     */
    private int duration = 4000;

    @Before
    public void setUp() {
        Host.freshInstall();
        // the host's part: the media the app plays is known to Robolectric's MediaPlayer
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> {
            played.add(dataSource);
            return new ShadowMediaPlayer.MediaInfo(duration, 0);
        });
    }

    @After
    public void tearDown() {
        if (service != null) {
            service.destroy();
        }
    }

    /** Opens the player from the lesson list: a tap on one row, or a swipe after queueing several. */
    private void openFromList(int... rows) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ItemListView list = main.findViewById(R.id.list);
        // A single row is opened with a tap on it; several rows are queued with their play boxes,
        // then opened with a swipe across row 0.
        if (rows.length == 1) {
            Host.drag(Host.row(list, rows[0]), 50, 50, 50, 50);
        } else {
            for (int row : rows) {
                Host.row(list, row).findViewById(R.id.addToPlay).performClick();
            }
            Host.drag(Host.row(list, 0), 20, 50, 120, 52, 220, 55, 220, 55);
        }
        Intent intent = shadowOf(main).getNextStartedActivity();
        screen = Robolectric.buildActivity(MusicPlay.class, intent).setup();
        player = screen.get();
        // the player redraws 100 times a second while it plays: drawing a frame takes no time
        ShadowChoreographer.setFrameDelay(Duration.ZERO);
    }

    /** Presses a button of the player, then runs the service intents it sends as Android would. */
    private void press(int id) {
        player.findViewById(id).performClick();
        runServices();
    }

    private void runServices() {
        // Idles first so that work posted by the click, such as startService, has run before the
        // intents are collected.
        shadowOf(Looper.getMainLooper()).idle();
        // Drains every started service intent, idling after each one so that what the service
        // posts runs before the next intent.
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            if (service == null) {
                // Created only once, so every intent reaches the same instance, which tearDown
                // destroys.
                service = Robolectric.buildService(MusicService.class, intent).create();
            }
            service.get().onStartCommand(intent, 0, 0);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private String text(int id) {
        return ((TextView) player.findViewById(id)).getText().toString();
    }

    private DataSource media(String name) {
        // The source the app is expected to stream a named track from, in the form that played
        // records.
        return DataSource.toDataSource(context, Uri.parse("http://media.example/" + name));
    }

    private MediaPlayer mediaPlayer() throws Exception {
        // MusicService keeps its MediaPlayer in a static field named player; get(null) works only
        // because the field is static.
        Field field = MusicService.class.getDeclaredField("player");
        field.setAccessible(true);
        return (MediaPlayer) field.get(null);
    }

    private int background(int id) {
        // The drawable resource the background was made from, which tells the play, pause and mode
        // icons apart.
        return shadowOf(player.findViewById(id).getBackground()).getCreatedFromResId();
    }

    @Test
    public void oneLessonPlaysPausesAndStepsThroughItsTracks() {
        openFromList(0);
        assertEquals("单期播放（第4期）", text(R.id.play_title));
        assertEquals("I know it’s been really hard for you.", text(R.id.play_english));
        assertEquals("我知道这对你来说真的很难/我知道你真的很不容易。", text(R.id.play_chinese));
        assertEquals("2013-01-09", text(R.id.play_date));
        assertEquals("Ready", text(R.id.play_state));

        // The first press loads the explain track; the 4000 ms duration shows as 00:04, and the
        // button turns to the pause icon.
        press(R.id.music_play);
        assertEquals(Arrays.asList(media("004-explain.mp3")), played);
        assertEquals("正在播放", text(R.id.play_state));
        assertEquals("00:04", text(R.id.total_progerss));
        assertEquals(R.drawable.popview_pausebtn_2x, background(R.id.music_play));
        press(R.id.music_play);
        assertEquals("暂停播放", text(R.id.play_state));

        // Tracks cycle explain, slow, normal: the third next wraps from normal to explain, and
        // back from explain wraps to normal. Each change loads a new source.
        press(R.id.music_next);
        press(R.id.music_next);
        press(R.id.music_next);
        press(R.id.music_back);
        assertEquals(Arrays.asList(media("004-explain.mp3"), media("004-slow.mp3"), media("004-normal.mp3"),
                media("004-explain.mp3"), media("004-normal.mp3")), played);
        assertEquals("正在播放", text(R.id.play_state));
    }

    @Test
    public void severalLessonsFollowTheStoredModeAndMoveOnAtTheirEnd() {
        // Stored values are the dialog index plus 3, so 3 is the first option, all tracks.
        context.getSharedPreferences("happyenglish", Context.MODE_PRIVATE).edit().putInt("playMode", 3).commit();
        // Rows 2 and 3 are periods 2 and 1; the queue plays in ascending period, starting with 1.
        openFromList(2, 3);
        assertEquals("多期播放（第1期）", text(R.id.play_title));
        assertEquals(View.GONE, player.findViewById(R.id.play_mode).getVisibility());
        // the user leaves the player and comes back to it
        screen.pause().stop().restart().resume();

        // Play and then three nexts go through 001 explain, slow and normal, then on to lesson 2
        // at its explain track.
        press(R.id.music_play);
        press(R.id.music_next);
        press(R.id.music_next);
        press(R.id.music_next);
        assertEquals("多期播放（第2期）", text(R.id.play_title));
        // Back from lesson 2's first track returns to lesson 1 at its explain track.
        press(R.id.music_back);
        assertEquals("多期播放（第1期）", text(R.id.play_title));
        // Back again at lesson 1 wraps round to lesson 2, the last lesson in the queue.
        press(R.id.music_back);
        // Once the 4000 ms end plus 100 ms has passed, the track completes and play moves to 002
        // slow in the same lesson; runServices passes on any intent this sends.
        shadowOf(Looper.getMainLooper()).idleFor(duration + 100, TimeUnit.MILLISECONDS);
        runServices();
        assertEquals(Arrays.asList(media("001-explain.mp3"), media("001-slow.mp3"), media("001-normal.mp3"),
                media("002-explain.mp3"), media("001-explain.mp3"), media("002-explain.mp3"), media("002-slow.mp3")), played);
        assertEquals("多期播放（第2期）", text(R.id.play_title));
    }

    @Test
    public void loopModeSeekBarAndSkippedBeginning() throws Exception {
        // With skipping on and a 20000 ms track, play begins at 9000 ms.
        context.getSharedPreferences("happyenglish", Context.MODE_PRIVATE).edit().putBoolean("skipBeginning", true).commit();
        duration = 20000;
        openFromList(0);
        press(R.id.music_play);
        assertEquals(9000, mediaPlayer().getCurrentPosition());

        // The first mode press picks single-track loop, shown by both the icon and a toast.
        press(R.id.play_mode);
        assertEquals(R.drawable.popview_singleloopbtn_2x, background(R.id.play_mode));
        assertEquals("播放状态：单音频循环", ShadowToast.getTextOfLatestToast());
        View bar = player.findViewById(R.id.media_progress);
        // A down and an up at the middle of the bar seek to half of 20000 ms.
        Host.drag(bar, bar.getWidth() / 2f, bar.getHeight() / 2f, bar.getWidth() / 2f, bar.getHeight() / 2f);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(10000, mediaPlayer().getCurrentPosition());

        // The remaining 10000 ms plus 100 end the track, and single loop loads the same explain
        // track again.
        shadowOf(Looper.getMainLooper()).idleFor(10100, TimeUnit.MILLISECONDS);
        runServices();
        assertEquals(Arrays.asList(media("004-explain.mp3"), media("004-explain.mp3")), played);
        press(R.id.play_mode);
        assertEquals(R.drawable.popview_sequenceloopbtn_2x, background(R.id.play_mode));
        assertEquals("播放状态：循环播放", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void playsTheStoredFileElseStreamsAndSavesACopyElseSaysItCannotPlay() throws Exception {
        openFromList(0);
        // With the stream made to fail, the press leaves the player at Ready.
        ShadowMediaPlayer.addException(media("004-explain.mp3"), new IOException());
        press(R.id.music_play);
        assertEquals("Ready", text(R.id.play_state));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File folder = new File(Environment.getExternalStorageDirectory(), "HappyEnglish");
        folder.mkdirs();
        File stored = new File(folder, "004-explain.mp3");
        // A stored file with the track's name under HappyEnglish is played by its path instead of
        // streamed. Since played holds only that entry, the failed stream was not recorded.
        Files.write(stored.toPath(), new byte[] {1, 2, 3});
        press(R.id.music_play);
        assertEquals(Arrays.asList(DataSource.toDataSource(context, Uri.parse(stored.getPath()))), played);

        // The local server listens on the JVM's HTTP proxy port, so the app's media requests reach
        // it.
        HttpServer stub = Host.startStub();
        try {
            // No slow file is stored, so the track streams and a copy is saved in the background;
            // the loop waits up to 100 times 100 ms for the copy to reach full size.
            press(R.id.music_next);
            assertEquals(media("004-slow.mp3"), played.get(1));
            File copy = new File(folder, "004-slow.mp3");
            byte[] expected = Files.readAllBytes(new File(System.getProperty("stub.dir"), "media/004-slow.mp3").toPath());
            for (int i = 0; i < 100 && !(copy.exists() && copy.length() == expected.length); i++) {
                Thread.sleep(100);
            }
            assertArrayEquals(expected, Files.readAllBytes(copy.toPath()));
        } finally {
            // Stopped in finally, so a failed check does not leave the port in use.
            stub.stop(0);
        }

        // With storage removed and no active network, the press loads nothing and played stays at
        // 2. A toast about the network appears, and the player returns to Ready with the play
        // icon.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        press(R.id.music_next);
        assertEquals(2, played.size());
        assertEquals("网络不可用，请开启网络后播放", ShadowToast.getTextOfLatestToast());
        assertEquals("Ready", text(R.id.play_state));
        assertEquals(R.drawable.popview_playbtn_2x, background(R.id.music_play));
        View bar = player.findViewById(R.id.media_progress);
        // With nothing loaded, tapping the bar does not start playback.
        Host.drag(bar, bar.getWidth() / 2f, bar.getHeight() / 2f, bar.getWidth() / 2f, bar.getHeight() / 2f);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(mediaPlayer().isPlaying());
    }
}
