/*
 * Plays a lesson's audio tracks from a started service that is driven by action intents. For a
 * given title it picks one of three track variants and loads it from external storage; if the file
 * is missing there, it streams the track from a web host while a background thread downloads it.
 * PREPARE must come before PLAY, because play() uses the player that preparePlay() builds. While a
 * track plays, run() broadcasts progress on SEEK_BAR every 10 ms, state text goes out on
 * PLAY_STATE, and reaching either end of a lesson is reported on PLAY_OVER. mode_flag and
 * play_flag together decide which track follows or precedes the current one.
 */
package com.org.happyenglish.service.music;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import java.io.File;
import java.io.IOException;

/**
 * The Runnable side is the progress ticker: play() starts it and run() keeps reposting itself.
 */
public class MusicService extends Service implements Runnable{
    public static final String TAG = "MusicService";
    public static final String SEEK_TO = "com.org.happyenglish.service.SEEK_TO";
    public static final String PLAY_MODE = "com.org.happyenglish.service.PLAY_MODE";
    public static final String PREPARE_ACTION = "com.org.happyenglish.service.PREPARE_ACTION";
    public static final String PLAY_ACTION = "com.org.happyenglish.service.PLAY_ACTION";
    public static final String STOP_ACTION = "com.org.happyenglish.service.STOP_ACITON";
    public static final String PAUSE_ACTION = "com.org.happyenglish.service.PAUSE_ACTION";
    public static final String NEXT_ACTION = "com.org.happyenglish.service.NEXT_ACTION";
    public static final String BACK_ACTION = "com.org.happyenglish.service.BACK_ACTION";
    public static final String SEEK_BAR = "com.org.happyenglish.service.SEEK_BAR";
    public static final String PLAY_OVER = "com.org.happyenglish.service.PLAY_OVER";
    public static final String PLAY_STATE = "com.org.happyenglish.service.PLAY_STATE";

    private Uri uri;
    /**
     * Built once when the service is constructed, with a trailing slash; local tracks live under
     * SDPATH + "HappyEnglish/".
     */
    private String SDPATH = Environment.getExternalStorageDirectory()+"/";
    private String title;
    /**
     * One intent is reused for every state broadcast, and each send overwrites its "play_state"
     * extra.
     */
    Intent play_state = new Intent(PLAY_STATE);
    private String playState;

    private SeekBarReceiver receiver;
    private PlayModeReceiver playModeReceiver;
    boolean isReceiverRegister = false;
    /**
     * Static, so other classes can read it: true from onCreate until onDestroy.
     */
    public static boolean isOnService = false;
    /**
     * Playlist mode, handled as values 1 to 7 by the completion listener; it defaults to 1 when an
     * intent omits it.
     */
    private int mode_flag = 1;
    private int play_flag ;
    /**
     * Static, so only one player exists across service instances, and killMediaPlayer() must
     * release it before it is replaced.
     */
    private static MediaPlayer player = null;
    /**
     * Set false by unAblePlay() and stop(); while false, play() and seeks do nothing.
     */
    private boolean playAvailable = true;
    /**
     * Read only in onCreate, so a changed preference takes effect the next time the service is
     * created.
     */
    private boolean skipBeginning ;
    Handler handler = new Handler();
    SharedPreferences preferences;

    class SeekBarReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // with nothing playable there is nothing to seek
            if (!playAvailable){
                return;
            }
            // position arrives as a percentage of the track
            int currentPosition = intent.getIntExtra("currentPosition",0);

            player.pause();
            // Integer arithmetic multiplies before dividing: a 180000 ms track at 33 percent seeks
            // to 180000*33/100 = 59400 ms.
            player.seekTo(player.getDuration()*currentPosition/100);
            System.out.println("seekTo:"+player.getDuration()*currentPosition/100);
            // A seek always leaves playback running, even if it was paused before.
            player.start();
        }
    }
    class PlayModeReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {
            // Only mode_flag changes, so the current track keeps playing and the new mode applies
            // at the next completion, next or back.
            mode_flag = intent.getIntExtra("mode_flag",1);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        preferences = getSharedPreferences("happyenglish", MODE_PRIVATE);
        skipBeginning = preferences.getBoolean("skipBeginning",false);
        receiver = new SeekBarReceiver();
        playModeReceiver = new PlayModeReceiver();
        // Registered once per service instance and unregistered by stop() or onDestroy(),
        // whichever runs first; isReceiverRegister stops a second unregister.
        registerReceiver(receiver,new IntentFilter(SEEK_TO));
        registerReceiver(playModeReceiver,new IntentFilter(PLAY_MODE));
        isReceiverRegister = true;
        isOnService = true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null){
            String action = intent.getAction();
            if (action.equals(PREPARE_ACTION)){
                title = intent.getStringExtra("title");
                mode_flag = intent.getIntExtra("mode_flag",1);
                System.out.println("mode_flag:"+mode_flag);
                // Modes 4 and 6 start on the slow track, mode 7 on the normal track and every
                // other mode on the explain track; for example, mode 6 gives play_flag 2 and
                // "<title>-slow.mp3".
                if (mode_flag == 4||mode_flag == 6){
                    play_flag = 2;
                }
                else if (mode_flag == 7){
                    play_flag = 3;
                }
                else {
                    play_flag = 1;
                }

                // This state is not broadcast here; it only rides along in run()'s SEEK_BAR
                // broadcasts.
                playState = "ready";
                prepare();
            }
            if (action.equals(PLAY_ACTION)){
               play();
            }
            if (action.equals(STOP_ACTION)){
                stop();
            }
            if (action.equals(PAUSE_ACTION)){
                pause();
            }
            if (action.equals(NEXT_ACTION)){
                playNext();
            }
            if (action.equals(BACK_ACTION)){
                playBack();
            }
            Log.d(TAG,"onStart----");
        }
        // The default return lets the system restart the service with a null intent, which the
        // null check above ignores.
        return super.onStartCommand(intent,flags,startId);
    }

    private void prepare() {
        String titlePlay;
        // play_flag selects the track: 1 explain, 2 slow, 3 normal
        switch (play_flag){
            case 1:
                titlePlay = title+"-explain.mp3";
                break;
            case 2:
                titlePlay = title+"-slow.mp3";
                break;
            case 3:
                titlePlay = title+"-normal.mp3";
                break;
            default:
                titlePlay = title+"-explain.mp3";
                break;
        }

        boolean sdCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        if (sdCardExist){
            // Title "lesson1" with play_flag 2 gives SDPATH + "HappyEnglish/lesson1-slow.mp3".
            String localUri = SDPATH+"HappyEnglish/"+titlePlay;
            File file = new File(localUri);
            if (file.exists()){
                uri = Uri.parse(localUri);
                preparePlay();
            }
            else if(isNetworkConnected()){
                // Streaming starts first, and the download runs on its own thread so that a later
                // prepare of the same track can find it locally.
                uri = Uri.parse("http://media.example/"+titlePlay);
                preparePlay();
                // Copied into final locals so the anonymous thread saves this track even if uri
                // has changed by the time it runs.
                final String fileName = titlePlay;
                final String url = uri.toString();
                new Thread(){
                    public void run(){
                        MusicDownloader musicDownloader = new MusicDownloader();
                        musicDownloader.download(url, "HappyEnglish/", fileName);
                    }
                }.start();
            }
            else{
                System.out.println("音频未下载，网络不可用");
                unAblePlay();
            }
        }

        else if(isNetworkConnected()){
            // Without mounted storage the track is only streamed, with no download attempted.
            uri = Uri.parse("http://media.example/"+titlePlay);
            preparePlay();
        }

        else{
            System.out.println("无SD卡，网络不可用");
            unAblePlay();
        }
    }

    /**
     * Resets the UI: position 0 plus the unablePlay flag on SEEK_BAR, then the state "Ready",
     * which has a capital R unlike the "ready" set on prepare.
     */
    private void unAblePlay() {
        playAvailable = false;
        if (player != null && player.isPlaying()){
            player.pause();
        }
        Intent intent = new Intent(SEEK_BAR);
        intent.putExtra("unablePlay",1);
        intent.putExtra("currentPosition",0);
        sendBroadcast(intent);
        playState = "Ready";
        play_state.putExtra("play_state",playState);
        sendBroadcast(play_state);
    }

    /**
     * The old player is released before a new one is made because player is static and shared. A
     * source that fails to load makes playback unavailable.
     * prepare() is synchronous, so a streamed URI blocks the calling thread until buffering is
     * done.
     */
    private void preparePlay() {
        // Cleared failure first so that an earlier failed track does not block this one; the catch
        // sets it false again on failure.
        playAvailable = true;
        killMediaPlayer();
        player = new MediaPlayer();
        try {
            player.setDataSource(this,uri);
            player.prepare();
        } catch (IOException e) {
            e.printStackTrace();
            unAblePlay();
            return;
        }
        System.out.println("playFrom:"+uri);
        Intent intent = new Intent(SEEK_BAR);
        // Sending the duration lets listeners scale the seek bar before playback starts.
        intent.putExtra("duration",player.getDuration());
        sendBroadcast(intent);
    }

    private void pause() {
        if (player != null && player.isPlaying()){
            player.pause();
        }
        // The state is broadcast even when nothing was playing; the run() loop ends by itself once
        // the player stops playing.
        playState = "暂停播放";
        play_state.putExtra("play_state",playState);
        sendBroadcast(play_state);
    }

    /**
     * Releases the player and unregisters both receivers but leaves the service running, so seeks
     * and mode changes are no longer received until the service is created again.
     */
    private void stop() {
        killMediaPlayer();
        playAvailable = false;
        playState = "暂停播放";
        play_state.putExtra("play_state",playState);
        sendBroadcast(play_state);
        if(isReceiverRegister){
            unregisterReceiver(receiver);
            unregisterReceiver(playModeReceiver);
            isReceiverRegister = false;
        }
    }

    private void play(){
        if (playAvailable){
            // A player that is already playing is paused before the optional skip and restart.
            if (isOnService && player.isPlaying()){
                player.pause();
            }
            if (play_flag == 1 && skipBeginning){
                // With skipBeginning set, only the explain track starts 9000 ms in.
                player.seekTo(9000);
            }
            System.out.println("play title;"+title);
            player.start();
            playState = "正在播放" ;
            play_state.putExtra("play_state",playState);
            sendBroadcast(play_state);

            // The first tick runs on this new thread and then posts itself to the handler, so
            // later ticks run on the service's main thread.
            new Thread(this).start();
            // Each prepare builds a new player, so the completion listener is attached again on
            // every play.
            player.setOnCompletionListener(listener);
        }

    }
    @Override
    public void onDestroy() {
        System.out.println("stopped on destroy");
        super.onDestroy();
        killMediaPlayer();
        isOnService = false;
        System.out.println("service destroy");
        if(isReceiverRegister){
            unregisterReceiver(receiver);
            unregisterReceiver(playModeReceiver);
            isReceiverRegister = false;
        }
    }

    private MediaPlayer.OnCompletionListener listener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {

                // Each mode decides what follows a finished track: mode 2 replays the same track,
                // modes 5 and 6 (explain only, slow only) count their one track as the last, and
                // the rest hand over to playNext(), which may move on or report "next".
                switch (mode_flag){
                    case 1:
                        playNext();
                        break;
                    case 2:
                        // Mode 2 rebuilds a player for the same track and plays it again.
                        prepare();
                        play();
                        break;
                    case 3:
                        playNext();
                        break;
                    case 4:
                        playNext();
                        break;
                    case 5:
                        // Forcing track 3 sends playNext() into case 3, where modes 5 and 6 are
                        // not 1, so the result is sendBack("next").
                        play_flag = 3;
                        playNext();
                        break;
                    case 6:
                        play_flag = 3;
                        playNext();
                        break;
                    case 7:
                        playNext();
                        break;
                }


            }
    };

    @Override
    public void run() {
        int currentPosition;
        int duration;

        // The loop ends as soon as the player is null or not playing; only a later play() starts
        // it again.
        if (player != null && player.isPlaying()){
            currentPosition = player.getCurrentPosition();
            duration = player.getDuration();
            Intent intent = new Intent(SEEK_BAR);
            intent.putExtra("currentPosition", currentPosition);
            intent.putExtra("duration",duration);
            intent.putExtra("play_state",playState);
            sendBroadcast(intent);

            handler.postDelayed(this,10);
        }
    }
    /**
     * Mode 1 cycles explain, slow, normal and back to explain; mode 3 goes 1 to 2 to 3 and then
     * reports "next"; mode 4 starting on slow goes 2 to 3 and then reports "next"; the other modes
     * report "next" straight away.
     */
    protected void playNext() {
        System.out.println("play_next play_flag:"+play_flag);
        switch (play_flag) {
            case 1:
                if (mode_flag == 1 || mode_flag == 3) {
                    play_flag = 2;
                    prepare();
                    play();
                }
                else {
                    sendBack("next");
                }
                break;

            case 2:
                if (mode_flag == 1 || mode_flag == 3 || mode_flag == 4) {
                    play_flag = 3;
                    prepare();
                    play();
                }
                else {
                    sendBack("next");
                }
                break;

            case 3:
                if (mode_flag == 1) {
                    play_flag = 1;
                    prepare();
                    play();
                }
                else {
                    sendBack("next");
                }
                break;
        }
    }

    /**
     * Moves in reverse: from track 1, modes 1 and 2 wrap to track 3; from 2, every mode except 2,
     * 4 and 6 goes to 1; from 3, every mode except 2 and 7 goes to 2. Anything else reports
     * "before", as mode 3 does on track 1.
     */
    private void playBack() {
        switch (play_flag){
            case 1:
                if (mode_flag == 1 || mode_flag == 2) {
                    play_flag = 3;
                    prepare();
                    play();
                }
                else {
                    sendBack("before");
                }
                break;
            case 2:
                if (mode_flag == 2 || mode_flag == 4 || mode_flag == 6) {
                    sendBack("before");
                }
                else {
                    play_flag = 1;
                    prepare();
                    play();
                }
                break;
            case 3:
                if (mode_flag == 2 || mode_flag == 7) {
                    sendBack("before");
                }
                else {
                    play_flag = 2;
                    prepare();
                    play();
                }
                break;
        }
    }

    /**
     * PLAY_OVER carries "next" or "before" when the lesson's track sequence has run out in that
     * direction.
     */
    private void sendBack(String mode) {
        Intent playOver = new Intent(PLAY_OVER);
        playOver.putExtra("playOver", mode);
        sendBroadcast(playOver);
    }

    /**
     * An exception from stop or release is only logged, and player is nulled either way so that
     * callers can create a new one.
     */
    private void killMediaPlayer() {
        if (player != null){
            try{
                player.stop();
                player.release();
            }catch (Exception e){
                e.printStackTrace();
            }
            player = null;
        }
    }

    public boolean isNetworkConnected(){
        ConnectivityManager connectivityManager = (ConnectivityManager)
                getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

        boolean isNetworkConnect = false;
        // An active network that reports itself available counts as connected; whether the host
        // can actually be reached is not checked.
        if (networkInfo != null && networkInfo.isAvailable()){
            System.out.println("isAvailable");
            isNetworkConnect = true;
        }
        else{
            System.out.println("isUnAvailable");
        }

        return isNetworkConnect;
    }
}
