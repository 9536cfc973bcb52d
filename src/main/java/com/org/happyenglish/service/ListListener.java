/*
 * Turns gestures on a list row into playback by starting MusicPlay with a serialized list. A tap
 * plays the single item last set through setItem. A mostly horizontal scroll plays everything in
 * MainActivity.ts, unless MusicPlay.isMusicPlayOn is already set or the collection is empty.
 * Callers must set the context and item before events arrive; ListAdapter does this on every
 * touch. The remaining callbacks return false or do nothing.
 */
package com.org.happyenglish.service;

import android.content.Context;
import android.content.Intent;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.org.happyenglish.main.EnglishItem;
import com.org.happyenglish.main.MainActivity;
import com.org.happyenglish.main.MusicPlay;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ListListener implements GestureDetector.OnGestureListener {
    Context context;
    /**
     * The item of the most recently touched row.
     */
    EnglishItem item;

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public EnglishItem getItem() {
        return item;
    }

    public void setItem(EnglishItem item) {
        this.item = item;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                           float velocityY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                            float distanceY) {
        boolean isIntercept = true;
        // A vertical-dominant scroll is not intercepted, so the list can scroll: with distanceY 12
        // and distanceX 5 this returns false.
        if (Math.abs(distanceY) > Math.abs(distanceX)) {
            isIntercept = false;
        } else {
            // a horizontal swipe starts playback of the queued items
            if (!MusicPlay.isMusicPlayOn) {
                // An empty queue starts nothing, though the horizontal scroll is still reported as
                // handled.
                if (MainActivity.ts.isEmpty()) {

                } else {
                    // The flag is set before launching, so later scroll events of the same swipe
                    // do not start a second player.
                    MusicPlay.isMusicPlayOn = true;
                    List<EnglishItem> playlist = new ArrayList<EnglishItem>();
                    // Copies the queue into an ArrayList in the collection's iteration order so it
                    // can be passed as a Serializable extra.
                    Iterator<EnglishItem> iter = MainActivity.ts.iterator();
                    while (iter.hasNext()) {
                        EnglishItem item = iter.next();
                        playlist.add(item);
                    }
                    Intent myIntent = new Intent();
                    myIntent.setClass(context, MusicPlay.class);
                    myIntent.putExtra("playlist", (Serializable) playlist);
                    context.startActivity(myIntent);
                    System.out.println("启动 MusicPlay");
                }
            }
        }
        return isIntercept;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        // A tap neither checks nor sets MusicPlay.isMusicPlayOn.
        System.out.println("点击：" + item.getChinese());
        List<EnglishItem> playlist = new ArrayList<EnglishItem>();
        playlist.add(item);
        Intent myIntent = new Intent();
        myIntent.setClass(context, MusicPlay.class);
        myIntent.putExtra("playlist", (Serializable) playlist);
        context.startActivity(myIntent);
        return false;
    }

}
