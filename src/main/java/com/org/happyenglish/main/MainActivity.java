/*
 * Shows the newest rows of the englishitem table in a pull-to-refresh list, and lets the user
 * switch between all loaded items and favorites or open Settings. importData reads up to limit
 * rows, highest _id first, into items and copies them into showItems, the list given to the
 * adapter; code here only clears and refills showItems and then calls notifyDataSetChanged. A
 * pull-to-refresh runs an UpdateTask keyed by the top item's period and then reloads. A load-more
 * raises limit by 10 and reloads. Both run 2 seconds later on the Handler made in onCreate, and
 * onLoad then stops the list's indicators.
 */
package com.org.happyenglish.main;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;

import com.org.happyenglish.R;
import com.org.happyenglish.service.DBManager;
import com.org.happyenglish.service.ListAdapter;
import com.org.happyenglish.service.UpdateTask;
import com.org.happyenglish.service.list.ItemListView;
import com.org.happyenglish.settings.Settings;
import com.umeng.analytics.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;
import java.util.concurrent.ExecutionException;

public class MainActivity extends Activity implements ItemListView.ItemListViewListener {	

    private Button favorite, home, settings;
	private ItemListView itemListView;
	private Handler mHandler;
	/**
	 * Row cap for importData's query. It starts at 10 and grows by 10 on each load-more and never
	 * shrinks, so every reload rereads all rows from the newest one down.
	 */
	int limit=10;	
	private ListAdapter adapter;
	public static TreeSet<EnglishItem> ts=new TreeSet<EnglishItem>();

	public DBManager dbHelper;  
	SQLiteDatabase db;
	List<EnglishItem> items;
	List<EnglishItem> showItems;
	private boolean isUpdate = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
	
		// Must exist before importData, which clears and fills it. findView must also run before
		// setListener, which attaches listeners to the buttons that findView looks up.
		showItems=new ArrayList<EnglishItem>();		
		findView();
		setListener();
		importData();
		adapter=new ListAdapter(showItems, this);
		itemListView.setAdapter(adapter);
		
		itemListView.setItemListViewListener(this);
		mHandler=new Handler();
	}

	
	private void setListener() {
		
		favorite.setOnClickListener(new View.OnClickListener()
		{	
			@Override
			public void onClick(View v) 
			{
				// Filters only the rows already loaded (at most limit of them), keeping those
				// whose favorite flag is 1. Pulling is turned off here and turned back on by the
				// home handler, so a refresh cannot swap the filtered view for the full one.
				showItems.clear();
				for(int i=0;i<items.size();i++)
				{
					if(items.get(i).isFavorite()==1)
					{
						showItems.add(items.get(i));
					}
				}	
				itemListView.setPullLoadEnable(false);
				itemListView.setPullRefreshEnable(false);
				adapter.notifyDataSetChanged();				
				home.setBackgroundResource(R.drawable.nav_main_2x);
				favorite.setBackgroundResource(R.drawable.nav_favorite_selected_2x);
			}
		});
		home.setOnClickListener(new View.OnClickListener()
		{	
			@Override
			public void onClick(View v) 
			{
				showItems.clear();
				showItems.addAll(items);
				itemListView.setPullLoadEnable(true);
				itemListView.setPullRefreshEnable(true);
				adapter.notifyDataSetChanged();
				home.setBackgroundResource(R.drawable.nav_main_selected_2x);
				favorite.setBackgroundResource(R.drawable.nav_favorite_2x);
			}
		});
		settings.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view){			     
			    Intent intent_settings=new Intent();
			    intent_settings.setClass(MainActivity.this, Settings.class);
			    MainActivity.this.startActivity(intent_settings);
			}
		});
	}


	private void findView() {
		home = (Button) findViewById(R.id.home);
		favorite = (Button) findViewById(R.id.favorite);
		settings = (Button) findViewById(R.id.settings);
		itemListView = (ItemListView) findViewById(R.id.list);
		itemListView.setPullLoadEnable(true);
		itemListView.setPullRefreshEnable(true);
	}
	

	@Override
	protected void onResume() 
	{
		super.onResume();
		MobclickAgent.onResume(this);
	}


	public void importData()
	{
		dbHelper = new DBManager(MainActivity.this);
		dbHelper.openDatabase();
		db=dbHelper.database;
		// In SQLite, "limit 0,N" means offset 0 and count N. With limit 20 this returns the 20
		// rows with the highest _id, newest first.
		Cursor cursor = db.rawQuery("select * from englishitem order by _id desc limit 0,"+limit,null);  
		items=cursorToItems(cursor);
		cursor.close();
		showItems.clear();
		showItems.addAll(items);
        // The database is opened and closed on each call, so no connection is held between
        // reloads.
        dbHelper.closeDatabase();
        db.close();
		
	}	

	/**
	 * Builds one EnglishItem per row, from the cursor's current position to the end, and stores
	 * _id as the period. Closing the cursor is left to the caller.
	 */
	private List<EnglishItem> cursorToItems(Cursor cursor) 
	{
		List<EnglishItem> cursorItems=new ArrayList<EnglishItem>();
		while(cursor.moveToNext())
		{
			EnglishItem item=new EnglishItem();
			item.setPeriod(cursor.getInt(cursor.getColumnIndex("_id")));
			item.setEnglish(cursor.getString(cursor.getColumnIndex("english")));
			item.setChinese(cursor.getString(cursor.getColumnIndex("chinese")));
			item.setFavorite(cursor.getInt(cursor.getColumnIndex("favorite")));
			item.setDate(cursor.getString(cursor.getColumnIndex("date")));		
			cursorItems.add(item);
		}
		return cursorItems;
	}

	/**
	 * Stops both the refresh and the load-more indicator, then shows the current time as
	 * day/month/year hours:minutes in the default locale.
	 */
	private void onLoad() 
	{
		itemListView.stopRefresh();
		itemListView.stopLoadMore();
		SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm",  
				Locale.getDefault());  
		String date = dateFormat.format(new Date());  
		itemListView.setRefreshTime(date); 
	}
	@Override
	public void onRefresh() 
	{
		mHandler.postDelayed(new Runnable() 
		{
			@Override
			public void run() 
			{						
				UpdateTask update=new UpdateTask();
				isUpdate=false;
				try 
				{
					// Sends the first shown item's period as a string; after importData this is
					// the highest _id. showItems must not be empty here. get() blocks this
					// main-thread callback until the task ends. Either exception leaves isUpdate
					// false.
					isUpdate=update.execute(showItems.get(0).getPeriod()+"").get();
				} 
				catch (InterruptedException e) 
				{
					e.printStackTrace();
				} 
				catch (ExecutionException e) 
				{
					e.printStackTrace();
				}

				// Reloads whatever the task returned. Only a true result goes through onLoad and
				// updates the refresh time; otherwise just the refresh indicator is stopped.
				importData();
				adapter.notifyDataSetChanged();		
				if(isUpdate)
				{
					onLoad();
				}
				else
				{
					itemListView.stopRefresh();
				}
			}			
		}, 2000);
	}

	@Override
	public void onLoadMore() 
	{
		mHandler.postDelayed(new Runnable() 
		{
			@Override
			public void run() 
			{
				// Each load-more rereads from the newest row with a cap 10 higher, for example 10
				// to 20, instead of fetching only the next 10 rows.
				limit+=10;
				importData();
				adapter.notifyDataSetChanged();				
				onLoad();
			}
		}, 2000);

	}
	


	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
	}
	
	@Override
	protected void onPause() 
	{
		super.onPause();
		MobclickAgent.onPause(this);
		System.out.println("MainActivity onPause");
	}	
}
