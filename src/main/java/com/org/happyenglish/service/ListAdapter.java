/*
 * Feeds a list view with one row per EnglishItem, filling texts, a favorite checkbox and a
 * play-queue checkbox. getWeek turns each item's date into a label relative to the current week. A
 * row shows that label as a header only when it differs from the previous row's label. Toggling
 * favorite writes to the database through a new DBManager and updates the item. Toggling play adds
 * the item to or removes it from the shared MainActivity.ts collection. Every touch on a row
 * stores that row's item on the shared ListListener before passing the event to a GestureDetector.
 */
package com.org.happyenglish.service;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.org.happyenglish.R;
import com.org.happyenglish.main.EnglishItem;
import com.org.happyenglish.main.MainActivity;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ListAdapter extends BaseAdapter {
    private List<EnglishItem> items;
    private LayoutInflater inflater;
    private Context context;
    private SQLiteDatabase db;
    /**
     * Both this and db are replaced each time a favorite checkbox changes.
     */
    private DBManager dbHelper;
    /**
     * A single listener serves every row, so its item is whichever row was touched last.
     */
    ListListener listener;
    private GestureDetector detector;

    /**
     * Parses a yyyy-MM-dd date and labels it by week-of-year distance from today: with today in
     * week 10, a date in week 9 of the same year gives 1 and "上周", and week 3 gives "第3周". An
     * unparsable date throws ParseException.
     */
    public String getWeek(String datef) throws Exception {
        //当天星期
        Calendar cl = Calendar.getInstance();
        // Today's week and year are read before the same Calendar is reset to the parsed date.
        int TodayWeek = cl.get(Calendar.WEEK_OF_YEAR);
        int TodayYear = cl.get(Calendar.YEAR);
        //需要查询的星期
        SimpleDateFormat fdf = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINESE);
        Date date = fdf.parse(datef);
        cl.setTime(date);
        int week = cl.get(Calendar.WEEK_OF_YEAR);
        String getWeek = "";
        // a week of an earlier year is never this week or one of the two before it
        switch (cl.get(Calendar.YEAR) == TodayYear ? TodayWeek - week : -1) {
            case 0:
                getWeek = "本周";
                break;
            case 1:
                getWeek = "上周";
                break;
            case 2:
                getWeek = "上上周";
                break;
            default:
                // Also reached for dates in a later week than today, since the difference is then
                // negative.
                getWeek = "第" + week + "周";
                break;
        }
        return getWeek;
    }

    public ListAdapter(List<EnglishItem> items, Context context) {
        this.items = items;
        inflater = LayoutInflater.from(context);
        this.context = context;
        listener = new ListListener();
        detector = new GestureDetector(listener);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions past the end yield 0 instead of throwing.
        if (position < items.size()) {
            return items.get(position).getPeriod();
        }
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A new row is inflated on every call, so the holder and the listeners below are bound
        // only to this position.
        View view = inflater.inflate(R.layout.list, null);

        ViewHolder viewHolder = new ViewHolder();

        viewHolder.weekly = (TextView) view.findViewById(R.id.weekly);
        viewHolder.english = (TextView) view.findViewById(R.id.english);
        viewHolder.chinese = (TextView) view.findViewById(R.id.chinese);
        viewHolder.periods = (TextView) view.findViewById(R.id.periods);
        viewHolder.date = (TextView) view.findViewById(R.id.date);
        viewHolder.favorite = (CheckBox) view.findViewById(R.id.addToFav);
        viewHolder.addToPlay = (CheckBox) view.findViewById(R.id.addToPlay);
        viewHolder.english.setText(items.get(position).getEnglish());
        viewHolder.chinese.setText(items.get(position).getChinese());
        viewHolder.periods.setText(items.get(position).getPeriod() + "期");
        viewHolder.date.setText(items.get(position).getDate());
        // The favorite flag is stored as an int, where 1 means checked.
        viewHolder.favorite.setChecked(items.get(position).isFavorite() == 1);

        try {
            // The first row always gets a header; for example, two consecutive items both in this
            // week show "本周" only above the first.
            if (position == 0) {
                String itemWeek = getWeek(items.get(position).getDate());
                viewHolder.weekly.setText(itemWeek);
                viewHolder.weekly.setBackgroundResource(R.drawable.main_title_bg_2x);
            } else {
                String itemWeek = getWeek(items.get(position).getDate());
                if (!itemWeek.equals(getWeek(items.get(position - 1).getDate()))) {
                    viewHolder.weekly.setText(itemWeek);
                    viewHolder.weekly.setBackgroundResource(R.drawable.main_title_bg_2x);
                } else {
                    // GONE, unlike INVISIBLE, also removes the header's space from the row.
                    viewHolder.weekly.setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {
            // A bad date leaves the header as the layout defines it.
            e.printStackTrace();
        }

        // Restores the queued state from the shared collection, because rows are rebuilt on every
        // call.
        if (MainActivity.ts.contains(items.get(position))) {
            viewHolder.addToPlay.setChecked(true);
        }
        // The listener is attached after setChecked above, so setting the initial state does not
        // trigger a database write.
        viewHolder.favorite.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // A context is passed because openDatabase may need it to copy the bundled
                // database.
                dbHelper = new DBManager(context);
                dbHelper.openDatabase();
                db = dbHelper.database;
                if (isChecked) {
                    // The period is used as the row id, matching the _id that
                    // DBManager.updateDatabase writes.
                    db.execSQL("update englishitem set favorite = 1 where _id="
                            + items.get(position).getPeriod());
                    items.get(position).setFavorite(1);
                } else {
                    db.execSQL("update englishitem set favorite = 0 where _id="
                            + items.get(position).getPeriod());
                    items.get(position).setFavorite(0);
                }
                db.close();
                dbHelper.closeDatabase();
            }
        });
        viewHolder.addToPlay.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The shared collection is what a horizontal swipe hands to playback in
                // ListListener.onScroll.
                if (isChecked) {
                    MainActivity.ts.add(items.get(position));
                } else {
                    MainActivity.ts.remove(items.get(position));
                }
            }
        });
        // Gives the shared listener the context it uses to start playback.
        listener.setContext(context);
        // ListListener.onDown returns false, so the detector does not claim the press; being
        // long-clickable lets the view claim it, so later move and up events still reach this
        // touch listener.
        view.setLongClickable(true);
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Set before the detector handles the event, so gesture callbacks act on this
                // row's item.
                listener.setItem(items.get(position));
                return detector.onTouchEvent(event);
            }
        });
        return view;
    }

    static class ViewHolder {
        TextView weekly;
        TextView english;
        TextView chinese;
        TextView periods;
        TextView date;
        CheckBox favorite;
        CheckBox addToPlay;
    }

}
