/*
 * Runs a player window for the EnglishItem list passed in the "playlist" extra, driving
 * MusicService with startService intents and listening for its broadcasts. The play, back and next
 * buttons send PREPARE, PLAY, PAUSE, BACK and NEXT actions to the service. Play-mode changes and
 * seek positions go out as broadcasts. Three receivers registered in onStart take the service's
 * progress, its play-state text and its end-of-track events. An end-of-track event moves
 * currentIndex forward or back, wrapping at the ends, then redraws the item, prepares it and plays
 * it. The text in play_state, which the service's broadcasts update, decides what the play, back
 * and next buttons do.
 */
package com.org.happyenglish.main;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.org.happyenglish.R;
import com.org.happyenglish.service.music.MusicService;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

public class MusicPlay extends Activity 
{
	private TextView play_title,play_english,play_chinese,current_progress,total_progress,date,play_state;
	private ImageButton music_play,music_back,music_forward,play_mode;
	private SeekBar seekbar;
	/**
	 * Index into items of the entry on screen. PlayOverReceiver keeps it in 0..size-1 by wrapping.
	 */
	private int currentIndex=0;
	List<EnglishItem> items;
	SeekBarReceiver receiver;
	PlayStateReceiver stateReceiver;
	PlayOverReceiver playoverReceiver;
	private boolean isReceiverRegister=false;
	/**
	 * Period of the entry on screen. setView sets it, and servicePrepare sends it zero-padded.
	 */
	private int title;
	
	private int mode_flag=1;//播放模式，1为循环，2为单曲
	
	public static boolean isMusicPlayOn=false;//记录MusicPlay页面是否显示
	
	private View.OnClickListener buttonListener=new View.OnClickListener()
	{
		
		@Override
		public void onClick(View v) 
		{	
			switch(v.getId())
			{
			// Flips mode_flag between 1 and 2. Any other value matches neither case and is
			// broadcast unchanged. The mode is sent as a broadcast, not a startService call, so it
			// only reaches a receiver registered for PLAY_MODE.
			case R.id.play_mode:
				switch(mode_flag){
				case 1:
					play_mode.setBackgroundResource(R.drawable.popview_singleloopbtn_2x);
					mode_flag=2;
					Toast.makeText(MusicPlay.this, "播放状态：单音频循环", Toast.LENGTH_SHORT).show();
					break;
				case 2:
					play_mode.setBackgroundResource(R.drawable.popview_sequenceloopbtn_2x);
					mode_flag=1;
					Toast.makeText(MusicPlay.this, "播放状态：循环播放", Toast.LENGTH_SHORT).show();
					break;
				default:
					break;
				}
				System.out.println("mode_flag on MusicPlay:"+mode_flag);
				Intent intent_playMode=new Intent("com.org.happyenglish.service.PLAY_MODE");
				intent_playMode.putExtra("mode_flag", mode_flag);
				MusicPlay.this.sendBroadcast(intent_playMode);
				break;
				
			case R.id.music_play:
				// If the label shows the playing text, this pauses. Otherwise it plays, and when
				// the label reads "Ready" the service is first sent PREPARE with the title and
				// mode, then PLAY.
				if(play_state.getText().equals("正在播放"))
				{
					music_play.setBackgroundResource(R.drawable.popview_playbtn_2x);
					Intent intent_pause=new Intent("com.org.happyenglish.service.PAUSE_ACTION");
					intent_pause.setClass(MusicPlay.this, MusicService.class);
					startService(intent_pause);
				}
				else
				{
					if(play_state.getText().equals("Ready"))
					servicePrepare();
					music_play.setBackgroundResource(R.drawable.popview_pausebtn_2x);
					Intent intent_play=new Intent("com.org.happyenglish.service.PLAY_ACTION");
					intent_play.setClass(MusicPlay.this, MusicService.class);
					startService(intent_play);
				}
				
				break;
				
			case R.id.music_back:
				// Back and next do nothing while the label reads "Ready". Otherwise the request
				// goes to the service and the button switches to the pause image.
				if(!play_state.getText().equals("Ready"))
				{					
					Intent intent_back=new Intent("com.org.happyenglish.service.BACK_ACTION");
					intent_back.setClass(MusicPlay.this, MusicService.class);			
					startService(intent_back);
					
					music_play.setBackgroundResource(R.drawable.popview_pausebtn_2x);
				}
				break;
				
			case R.id.music_next:
				if(!play_state.getText().equals("Ready"))
				{
					Intent intent_next=new Intent("com.org.happyenglish.service.NEXT_ACTION");
					intent_next.setClass(MusicPlay.this, MusicService.class);
					startService(intent_next);
					
					music_play.setBackgroundResource(R.drawable.popview_pausebtn_2x);				
				}
				break;
			}
		}
	};
	/**
	 * True while the user drags the seek bar, so SeekBarReceiver does not overwrite the thumb or
	 * the time label during the drag.
	 */
	boolean seekBarTrackTouch=false;
	SharedPreferences preferences;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setTheme(R.style.MusicPlayTheme);
		setContentView(R.layout.music_play);
		
		findView();//初始化
		getItems();
		setView();
		setListener();
	
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		if(!isReceiverRegister)
		{
			receiver=new SeekBarReceiver();
			registerReceiver(receiver, new IntentFilter("com.org.happyenglish.service.SEEK_BAR"));
			stateReceiver=new PlayStateReceiver();
			registerReceiver(stateReceiver, new IntentFilter("com.org.happyenglish.service.PLAY_STATE"));
			playoverReceiver=new PlayOverReceiver();
			registerReceiver(playoverReceiver, new IntentFilter("com.org.happyenglish.service.PLAY_OVER"));
			// Marks the receivers as registered so a later onStart keeps the same ones and
			// onDestroy only unregisters them when they are registered.
			isReceiverRegister=true;
		}
		
		isMusicPlayOn=true;
	}
	
	@Override
	protected void onPause() {
		System.out.println("MusicPlay onPause");
		// Leaving the screen, even briefly, stops a running service. The static isOnService flag
		// is cleared first.
		if(MusicService.isOnService)
		{
			MusicService.isOnService=false;
			Intent intent=new Intent(this,MusicService.class);
			stopService(intent);
		}
		super.onPause();
		MobclickAgent.onPause(this);
	}

	
	@Override
	protected void onDestroy() 
	{
		super.onStop();
		System.out.println("MusciPlay.onDestory");
		music_play.setBackgroundResource(R.drawable.popview_playbtn_2x);
		if(MusicService.isOnService)
		{
			MusicService.isOnService=false;
			Intent intent=new Intent(this,MusicService.class);
			stopService(intent);//摧毁服务
			System.out.println("MusicService is on service");
			
			Intent intent_pause=new Intent("com.org.happyenglish.service.PAUSE_ACTION");
			intent_pause.setClass(this, MusicService.class);
			startService(intent_pause);
		}
		
		if(isReceiverRegister)
		{
			unregisterReceiver(receiver);
			unregisterReceiver(stateReceiver);
			unregisterReceiver(playoverReceiver);
			isReceiverRegister=false;
		}	
		isMusicPlayOn=false;
		super.onDestroy();
	}
	
	@SuppressWarnings("unchecked")	
	private void getItems() {
		// The extra must hold a List of EnglishItem. setView reads index 0 straight away, so a
		// missing or empty list fails in onCreate.
		items=(List<EnglishItem>)getIntent().getSerializableExtra("playlist");
	}
	
	private void setView() 
	{
		EnglishItem item=items.get(currentIndex);
		title=item.getPeriod();
		
		// With one item, the mode button stays visible and the mode starts at 1. With more items,
		// the button is hidden and the mode comes from the "playMode" preference, 3 when unset.
		// This is reread each time PlayOverReceiver calls setView.
		if(items.size()==1)//单期播放
		{
			play_title.setText("单期播放（第"+item.getPeriod()+"期）");			
		}
		else//多期播放
		{
			play_title.setText("多期播放（第"+item.getPeriod()+"期）");
			play_mode.setVisibility(View.GONE);	
			preferences=getSharedPreferences("happyenglish", Context.MODE_PRIVATE);
			mode_flag=preferences.getInt("playMode", 3);
		}		
		play_english.setText(item.getEnglish());
		play_chinese.setText(item.getChinese());
		date.setText(item.getDate());
	}
	
	@Override
	protected void onResume() 
	{
		super.onResume();
	    MobclickAgent.onResume(this);
	}
	
	
	private void findView()
	{
		play_title=(TextView)findViewById(R.id.play_title);
		play_english=(TextView)findViewById(R.id.play_english);
		play_chinese=(TextView)findViewById(R.id.play_chinese);
		
		music_play=(ImageButton)findViewById(R.id.music_play);
		music_back=(ImageButton)findViewById(R.id.music_back);
		music_forward=(ImageButton)findViewById(R.id.music_next);
		seekbar=(SeekBar)findViewById(R.id.media_progress);
		
		total_progress=(TextView)findViewById(R.id.total_progerss);
		current_progress=(TextView)findViewById(R.id.current_music);
		date=(TextView)findViewById(R.id.play_date);
		play_state=(TextView)findViewById(R.id.play_state);	
		
		play_mode=(ImageButton)findViewById(R.id.play_mode);
		
	
		//调整窗口宽度为屏幕宽度95%
			WindowManager m = getWindowManager();
			Display d = m.getDefaultDisplay();  //为获取屏幕宽、高
			WindowManager.LayoutParams p = getWindow().getAttributes();  //获取对话框当前的参数值
			Point size = new Point();
			int width;
			int Api = Build.VERSION.SDK_INT;
			System.out.println(Api);
			// Below API 13 the display's own width is used; from API 13 on, getSize fills size
			// instead.
			if(Api < Build.VERSION_CODES.HONEYCOMB_MR2) {
				System.out.println("<13");
				width = (int) (d.getWidth()*0.95);  //宽度设置为屏幕的0.95
			}
			else{
				System.out.println(">13");
				d.getSize(size);//13 以上可用
				width = (int) (size.x*0.95);  //宽度设置为屏幕的0.95
			}
			System.out.println("width:"+width);
			// Caps the width at 700 px. A 1080-wide screen gives 1026 and then 700; a 480-wide
			// screen gives 456.
			if(width>700)width=700;
			p.width = width;
			
	        getWindow().setAttributes(p);     //设置生效
	}


	private void setListener() 
	{
		music_play.setOnClickListener(buttonListener);
		music_back.setOnClickListener(buttonListener);
		music_forward.setOnClickListener(buttonListener);
		play_mode.setOnClickListener(buttonListener);
		
		seekbar.setOnSeekBarChangeListener(new SeekBarListener());
	}

	private void servicePrepare() 
	{			
		Intent intent_start=new Intent("com.org.happyenglish.service.PREPARE_ACTION");
		intent_start.setClass(this, MusicService.class);
		System.out.println("MusicPlay servicePrepare title:"+String.format("%03d", title));
		// %03d pads the period to three digits, so period 7 is sent as "007" and 123 as "123".
		// Periods above 999 keep all their digits.
		intent_start.putExtra("title", String.format("%03d", title));
		intent_start.putExtra("mode_flag", mode_flag);
		
		startService(intent_start);
	}
	
	
	 class SeekBarListener implements SeekBar.OnSeekBarChangeListener
	{

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
					
		}
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			seekBarTrackTouch=true;
			
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			// SeekBarReceiver writes progress as a percentage of the duration, so the value
			// broadcast here is on that scale, not in milliseconds.
			seekBarTrackTouch=false;
			int currentPosition=seekBar.getProgress();
			Intent intent_seekto=new Intent("com.org.happyenglish.service.SEEK_TO");
			intent_seekto.putExtra("currentPosition", currentPosition);
			System.out.println("currentPosition:"+currentPosition);
			MusicPlay.this.sendBroadcast(intent_seekto);
		}
		
	}
	
	
	/**
	 * Turns milliseconds into mm:ss, rounding any fraction of a second up before the minutes are
	 * taken. 61500 becomes "01:02", 59500 becomes "01:00" and 125000 becomes "02:05".
	 */
	private String intToString(int currentPosition) 
	{
		String time=null;
		currentPosition=(currentPosition+999)/1000*1000;
		if(currentPosition/(60*1000)<10)
		{
			time="0"+currentPosition/(60*1000);
		}
		else
		{
			time=""+currentPosition/(60*1000);
		}
		int seconds=currentPosition%(60*1000)/1000;
		if(seconds<10)
		{
			time=time+":0"+seconds;
		}
		else
		{
			time=time+":"+seconds;
		}				

		return time;
	}
	 public class SeekBarReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent) 
		{
			// The duration default of 1 keeps the division below from dividing by zero when the
			// extra is missing. When unablePlay is 1, the play button is reset and a no-network
			// toast is shown, but the labels are still updated.
			int unablePlay=intent.getIntExtra("unablePlay", 0);
			int currentPosition=intent.getIntExtra("currentPosition",0);
			int duration=intent.getIntExtra("duration", 1);
			if(unablePlay==1)
			{
				music_play.setBackgroundResource(R.drawable.popview_playbtn_2x);
				Toast.makeText(MusicPlay.this, "网络不可用，请开启网络后播放", Toast.LENGTH_SHORT).show();
			}			
			
			total_progress.setText(intToString(duration));
			if(!seekBarTrackTouch)
			{
				
				// Rounds the percentage up. 1500 of 4000 ms gives 37 by integer division; 37.5 is
				// greater than 37, so the bar is set to 38.
				int progress=(currentPosition*100/duration);
				seekbar.setProgress(currentPosition*100.0/duration>progress?progress+1:progress);
				current_progress.setText(intToString(currentPosition));
				seekbar.invalidate();
			}
		}	
	}

	public class PlayStateReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent) 
		{
			// Shows the service's text as it comes. This label is what the play, back and next
			// buttons check.
			String playState=intent.getStringExtra("play_state");
			play_state.setText(playState);
		}
		
	}
	public class PlayOverReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent) 
		{
			// The extra must be present. "next" steps forward and "before" steps back, wrapping at
			// both ends, so with 3 items index 2 goes to 0 and index 0 goes back to 2. Any other
			// value keeps the index, and the same item is prepared and played again.
			String playOver=intent.getStringExtra("playOver");
			if(playOver.equals("next"))
			{
				if(currentIndex>=items.size()-1)
					currentIndex=0;
				else
					currentIndex=currentIndex+1;
			}			
			if(playOver.equals("before"))
			{
				if(currentIndex==0)
					currentIndex=items.size()-1;
				else
					currentIndex=currentIndex-1;
			}			
			// setView updates title before servicePrepare reads it, so this order sends the new
			// item's period.
			setView();
			servicePrepare();
			
			music_play.setBackgroundResource(R.drawable.popview_pausebtn_2x);
			Intent intent_play=new Intent("com.org.happyenglish.service.PLAY_ACTION");
			intent_play.setClass(MusicPlay.this, MusicService.class);
			startService(intent_play);
		}
		
	}
}
