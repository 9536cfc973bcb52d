/*
 * Settings screen that reads and writes the "happyenglish" preferences: play mode, skip-beginning
 * flag, alert on/off and alert time. onCreate must load preferences and bind views before
 * setCurrentPlayMode and setAlert fill them in, and listeners are attached last. The inner
 * listener classes share the single editor, the views and storedCalendar, and commit after each
 * change. Picking a time schedules a repeating AlarmManager wake-up for AlarmService, and
 * switching the alert off cancels it through a matching PendingIntent.
 */
package com.org.happyenglish.settings;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import com.org.happyenglish.R;
import com.umeng.analytics.MobclickAgent;

import java.util.Calendar;

public class Settings extends Activity {
    private TextView playModeOption;
    private TextView aboutFunction;
    private TextView aboutAllen;
    private TextView aboutAuthor;
    private TextView settingsBack;

    private CompoundButton skip;

    private CompoundButton playAlertSwitch;

    private TextView currentPlayMode;

    private TextView currentAlert;
    private TextView playAlertTime;
    private TextView playAlertCycle;

    private TextView storedAlertTime;
    private TextView storedAlertCycle;

    private LinearLayout alertLayout;

    private RelativeLayout alert;
    /**
     * One editor is created per screen and shared by every listener; each listener writes through
     * it and then calls commit, so values are saved synchronously.
     */
    SharedPreferences preferences;
    SharedPreferences.Editor editor;

    /**
     * Replaced with a fresh instance each time the time picker opens, so the picker starts at the
     * current time rather than at the stored alert time.
     */
    Calendar storedCalendar ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because Android rejects window features requested after
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);//无title
        setContentView(R.layout.settings);
        getPreference();
        findView();
        // setChecked runs here before setListener attaches the change listeners, so restoring the
        // switches does not fire them, rewrite preferences or cancel the alarm.
        setCurrentPlayMode();
        setAlert();
        setListener();

    }

    private void getPreference(){
        preferences = this.getSharedPreferences("happyenglish", Context.MODE_PRIVATE);
        editor = preferences.edit();

        storedCalendar = Calendar.getInstance();


    }

    private void setAlert(){
        boolean isAlert = preferences.getBoolean("isAlert",false);

        // With no stored time, the default is the current moment, so the label shows the time now.
        // Only hour and minute are shown, and no alarm is scheduled here.
        long storedMillis = preferences.getLong("AlertTime", Calendar.getInstance().getTimeInMillis());
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(storedMillis);
        storedAlertTime.setText(calendarFormat(c));


        if(isAlert){
            playAlertSwitch.setChecked(true);
            alertLayout.setVisibility(View.VISIBLE);
            currentAlert.setText("已开启");
        }else {
            playAlertSwitch.setChecked(false);
            alertLayout.setVisibility(View.GONE);
            currentAlert.setText("已关闭");
        }
    }

    /**
     * Hour is not padded and minute is padded to two digits, e.g. 9:05 gives "9:05" and 14:30
     * gives "14:30".
     */
    private  String calendarFormat(Calendar c){
        String t = "";
        t += c.get(Calendar.HOUR_OF_DAY)+":";
        // The branches yield a String or an int; either way it is appended to t as text.
        t += c.get(Calendar.MINUTE)<10?("0"+c.get(Calendar.MINUTE)):c.get(Calendar.MINUTE);
        return t;
    }

    @Override
    protected void onResume(){
        super.onResume();
        // Umeng session tracking needs onResume and onPause called in pairs for each activity.
        MobclickAgent.onResume(this);
    }
    @Override
    protected void onPause(){
        super.onPause();
        MobclickAgent.onPause(this);
    }

    private void setCurrentPlayMode(){
        // Stored values run from 3 to 7 because playModeSelector saves the list index plus 3. The
        // default 0 matches no case, so the label keeps the layout's own text.
        int playMode = preferences.getInt("playMode", 0);
        boolean skipBeginning = preferences.getBoolean("skipBeginning", false);
        skip.setChecked(skipBeginning);
        switch(playMode){
            case 6: currentPlayMode.setText("仅慢速语音");
                break;
            case 7: currentPlayMode.setText("仅标准语音");
                break;
            case 4: currentPlayMode.setText("慢速与标准语速");
                break;
            case 3: currentPlayMode.setText("所有语音");
                break;
            case 5: currentPlayMode.setText("仅语音讲解");
                break;
        }
    }

    private void findView() {
        // Before API 14 the layout provides ToggleButtons. Both widget types are CompoundButton,
        // so the fields and listeners work with either.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            skip = (ToggleButton) findViewById(R.id.skip);
            playAlertSwitch = (ToggleButton)findViewById(R.id.playAlertSwitch);
        }else {
            skip = (Switch) findViewById(R.id.skip);
            playAlertSwitch = (Switch)findViewById(R.id.playAlertSwitch);
        }
        playModeOption = (TextView) findViewById(R.id.playModeOption);
        currentPlayMode = (TextView) findViewById(R.id.currentPlayMode);

        aboutFunction = (TextView) findViewById(R.id.aboutFunction);
        aboutAllen = (TextView) findViewById(R.id.aboutAllen);
        aboutAuthor = (TextView) findViewById(R.id.aboutAuthor);
        settingsBack = (TextView) findViewById(R.id.settings_back);

        currentAlert = (TextView)  findViewById(R.id.currentAlert);
        playAlertTime = (TextView) findViewById(R.id.playAlertTime);
        playAlertCycle = (TextView) findViewById(R.id.playAlertCycle);

        storedAlertTime = (TextView)  findViewById(R.id.storedAlertTime);
        storedAlertCycle = (TextView) findViewById(R.id.storedAlertCycle);

        alertLayout = (LinearLayout) findViewById(R.id.alertLayout);
        alert = (RelativeLayout)findViewById(R.id.alert) ;

        // The alert row is always hidden when the screen opens; the alert controls live in
        // alertLayout instead.
        alert.setVisibility(View.GONE);
    }

    private void setListener() {
        View.OnClickListener listener = new ItemChooseListener();
        playModeOption.setOnClickListener(listener);
        aboutFunction.setOnClickListener(listener);
        aboutAllen.setOnClickListener(listener);
        aboutAuthor.setOnClickListener(listener);
        settingsBack.setOnClickListener(listener);

        skip.setOnCheckedChangeListener(new SkipSwitchListener());

        playAlertSwitch.setOnCheckedChangeListener(new AlertSwitchListener());

        // Both playAlertTime and storedAlertTime open the same time picker flow, each through its
        // own listener instance.
        playAlertTime.setOnClickListener(new AlertTimeListener());
        playAlertCycle.setOnClickListener(new AlertDateListener());

        storedAlertTime.setOnClickListener(new AlertTimeListener());
    }

    private void playModeSelector() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle("选择多期播放模式")
                .setItems(R.array.playMode, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        String[] stringItems = getResources().getStringArray(R.array.playMode);
                        String postName = stringItems[i];
                        // The preference stores index plus 3, so item 0 is saved as 3 and item 4
                        // as 7, matching the cases in setCurrentPlayMode. The label is taken from
                        // the same array, so it shows the chosen text directly.
                        editor.putInt("playMode",i + 3);
                        editor.commit();
                        currentPlayMode.setText(postName);
                    }
                });
        // The empty listener only lets the button dismiss the dialog, leaving the stored mode
        // unchanged.
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener(){

            @Override
            public void onClick(DialogInterface dialogInterface, int i) {}
        }).create().show();
    }


    class ItemChooseListener implements View.OnClickListener{

        @Override
        public void onClick(View view) {
            switch(view.getId()) {
                // Finishing returns to the previous activity. Preferences need no saving here
                // because every change is already committed.
                case R.id.settings_back: Settings.this.finish();
                    break;
                case R.id.playModeOption: {
                    System.out.println("playModeOption");
                    playModeSelector();
                }
                    break;
                case R.id.aboutFunction:{
                    System.out.println("aboutFunction");
                    Intent intent_aboutFunction = new Intent();
                    intent_aboutFunction.setClass(Settings.this, AboutFuction.class);
                    startActivity(intent_aboutFunction);
                }
                    break;
                case R.id.aboutAllen: {
                    System.out.println("aboutAllen");
                    Intent intent_aboutAllen = new Intent();
                    intent_aboutAllen.setClass(Settings.this, AboutAllen.class);
                    startActivity(intent_aboutAllen);
                }
                    break;
                case R.id.aboutAuthor: {
                    System.out.println("aboutAuthor");
                    Intent intent_aboutAuthor = new Intent();
                    intent_aboutAuthor.setClass(Settings.this, AboutAuthor.class);
                    startActivity(intent_aboutAuthor);
                }
                    break;
            }
        }
    }

    class SkipSwitchListener implements CompoundButton.OnCheckedChangeListener {

        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
            // Stores the switch state as the skipBeginning flag each time it toggles.
            if(isChecked) {
                editor.putBoolean("skipBeginning",true);
            }else{
                editor.putBoolean("skipBeginning",false);
            }
            editor.commit();
        }
    }

    class AlertSwitchListener implements CompoundButton.OnCheckedChangeListener {

        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
            // Turning the alert on only shows the time controls and saves the flag. No alarm is
            // scheduled until a time is picked.
            if(isChecked) {
                currentAlert.setText("已开启");
                alertLayout.setVisibility(View.VISIBLE);
                editor.putBoolean("isAlert",true);
            }else{
                currentAlert.setText("已关闭");
                alertLayout.setVisibility(View.GONE);
                editor.putBoolean("isAlert",false);

                //Cancel Alarm
                Intent intent = new Intent(Settings.this, AlarmService.class);
                intent.putExtra("name", "alarm");
                PendingIntent pi = PendingIntent.getService(Settings.this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
                alarmManager.cancel(pi);

                System.out.println("cancel Alarm");
            }
            editor.commit();
        }
    }

    class AlertTimeListener implements View.OnClickListener{

        @Override
        public void onClick(View view) {
            // A new calendar holds today's date and the current time, which seed the picker's
            // initial hour and minute.
            storedCalendar = Calendar.getInstance();
            TimePickerDialog timePickerDialog = new TimePickerDialog(Settings.this,new TimePickerDialog.OnTimeSetListener(){
                // Ensures the body runs at most once per dialog even if onTimeSet is delivered
                // more than once, so the alarm is set and saved once.
                boolean fired = false;
                @Override
                public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                    if(!fired){
                        fired = true;
                        storedCalendar.set(Calendar.HOUR_OF_DAY,hourOfDay);
                        storedCalendar.set(Calendar.MINUTE,minute);
                        // Seconds and milliseconds are zeroed so the trigger lands exactly on the
                        // chosen minute.
                        storedCalendar.set(Calendar.SECOND, 0);
                        storedCalendar.set(Calendar.MILLISECOND, 0);
                        storedAlertTime.setText(calendarFormat(storedCalendar));

                        setAlarm(storedCalendar);
                        
                        // The saved millis include today's date, but setAlert only reads hour and
                        // minute back from them.
                        editor.putLong("AlertTime", storedCalendar.getTimeInMillis());
                        editor.commit();
                        
                    }
                }
            }, storedCalendar.get(Calendar.HOUR_OF_DAY), storedCalendar.get(Calendar.MINUTE), true);
            timePickerDialog.show();
        }
        private void setAlarm(Calendar calendar){
            System.out.println("SetTime:" + calendar.get(Calendar.HOUR_OF_DAY) + ":" + calendar.get(Calendar.MINUTE));

            Intent intent = new Intent(Settings.this, AlarmService.class);
            intent.putExtra("name", "alarm");
            // Minutes are not padded here, so 7:05 is passed as "7:5".
            intent.putExtra("SetTime",calendar.get(Calendar.HOUR_OF_DAY) + ":" + calendar.get(Calendar.MINUTE));

            // FLAG_UPDATE_CURRENT reuses any existing matching PendingIntent and replaces its
            // extras, so only one alarm is kept and it carries the latest SetTime.
            PendingIntent pi = PendingIntent.getService(Settings.this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager alarmManager = (AlarmManager)getSystemService(ALARM_SERVICE);
            // The interval 10 * 60 * 1000 = 600000 ms repeats the wake-up every 10 minutes after
            // the first trigger. RTC_WAKEUP uses wall-clock time and wakes the device.
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP,calendar.getTimeInMillis(),10 * 60 * 1000,pi);

        }
    }

    class AlertDateListener implements View.OnClickListener{

        @Override
        public void onClick(View view) {

        }
    }
}
