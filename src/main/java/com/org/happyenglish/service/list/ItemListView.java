/*
 * Turns vertical finger movement into a taller or shorter header and a count of upward pull. When
 * the finger lifts, it decides whether to start a refresh or a load through the listener. The hint
 * texts are rebuilt from the refreshing and loading flags, the pull so far and a 60 dp threshold.
 * A refresh or load stays in progress until the owner calls stopRefresh or stopLoadMore, and until
 * then pulls of that kind are ignored.
 */
package com.org.happyenglish.service.list;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

/**
 * A ListView with a header that is pulled down to refresh and a footer that is tapped, or pulled
 * up at the end of the list, to load more.
 */
public class ItemListView extends ListView {

    public interface ItemListViewListener {
        void onRefresh();

        void onLoadMore();
    }

    /**
     * Finger travel is divided by this, so a 180-pixel drag changes the header height or the
     * footer pull by 100.
     */
    private static final float OFFSET_RATIO = 1.8f;
    /**
     * 60 dp in pixels, truncated; at density 2 it is 120. A pull beyond it arms the refresh or the
     * load.
     */
    private final int threshold;
    private final TextView header;
    private final TextView footer;
    private ItemListViewListener listener;
    private boolean pullRefreshEnable, pullLoadEnable, refreshing, loading;
    private String refreshTime;
    private float lastY = -1;
    /**
     * Upward pull in scaled pixels, never below 0 and cleared on lift; it changes only the footer
     * text, not the footer's height.
     */
    private int footerPull;

    public ItemListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        threshold = (int) (60 * getResources().getDisplayMetrics().density);
        header = addBox(context, true);
        footer = addBox(context, false);
        footer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startLoadMore();
            }
        });
        setPullRefreshEnable(false);
        setPullLoadEnable(false);
    }

    /** The header or footer text sits in a box so that a height of 0 hides it in the list. */
    private TextView addBox(Context context, boolean isHeader) {
        TextView text = new TextView(context);
        text.setGravity(Gravity.CENTER);
        LinearLayout box = new LinearLayout(context);
        box.addView(text, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
        if (isHeader) {
            addHeaderView(box);
        } else {
            addFooterView(box);
        }
        return text;
    }

    private void setHeight(TextView view, int height) {
        // Negative heights clamp to 0, so a 30-pixel header moved by -50 becomes 0, not -20.
        view.getLayoutParams().height = Math.max(height, 0);
        view.requestLayout();
    }

    private void updateHeader() {
        // Three states: refreshing, pulled past the threshold so that a release would refresh, or
        // still short of it. Once setRefreshTime has run, the time follows on a second line.
        String hint = refreshing ? "正在刷新..." : header.getLayoutParams().height > threshold ? "松开刷新" : "下拉刷新";
        header.setText(refreshTime == null ? hint : hint + "\n上次更新：" + refreshTime);
    }

    private void updateFooter() {
        footer.setText(loading ? "正在加载..." : footerPull > threshold ? "松开加载更多" : "加载更多");
    }

    public void setItemListViewListener(ItemListViewListener listener) {
        this.listener = listener;
    }

    public void setPullRefreshEnable(boolean enable) {
        pullRefreshEnable = enable;
        // A running refresh keeps its header open even when the feature is turned off; stopRefresh
        // closes it later.
        if (!enable && !refreshing) {
            setHeight(header, 0);
        }
        updateHeader();
    }

    public void setPullLoadEnable(boolean enable) {
        pullLoadEnable = enable;
        setHeight(footer, enable ? ViewGroup.LayoutParams.WRAP_CONTENT : 0);
        updateFooter();
    }

    public void setRefreshTime(String time) {
        refreshTime = time;
        updateHeader();
    }

    public void stopRefresh() {
        refreshing = false;
        setHeight(header, 0);
        updateHeader();
    }

    public void stopLoadMore() {
        loading = false;
        updateFooter();
    }

    private void startLoadMore() {
        // If the feature is off, a load is running or no listener is set, a tap or pull does
        // nothing and loading stays false.
        if (pullLoadEnable && !loading && listener != null) {
            loading = true;
            updateFooter();
            listener.onLoadMore();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // A row may take the down event so that onTouchEvent never sees it; recording the start
        // here lets the first move measure from the real touch point.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            lastY = ev.getRawY();
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (lastY == -1) {
            lastY = ev.getRawY();
        }
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastY = ev.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                // Positive when the finger moves down: moving from y 20 to 120 gives 100 / 1.8 =
                // 55.
                int delta = (int) ((ev.getRawY() - lastY) / OFFSET_RATIO);
                lastY = ev.getRawY();
                int headerHeight = header.getLayoutParams().height;
                // The header follows the finger only while the first item shows, and only if the
                // header is already open or the finger goes down; drags in mid-list just scroll.
                if (pullRefreshEnable && !refreshing && getFirstVisiblePosition() == 0
                        && (headerHeight > 0 || delta > 0)) {
                    setHeight(header, headerHeight + delta);
                    updateHeader();
                } else if (pullLoadEnable && !loading && getLastVisiblePosition() == getCount() - 1
                        && (footerPull > 0 || delta < 0)) {
                    // Delta is negative going up, so an upward move of 180 pixels adds 100 to the
                    // pull.
                    footerPull = Math.max(footerPull - delta, 0);
                    updateFooter();
                }
                break;
            default:
                lastY = -1;
                // Released past the threshold, the header is held at threshold height with the
                // refreshing hint before the listener is told. Otherwise it snaps shut, unless a
                // refresh is already running.
                if (pullRefreshEnable && !refreshing && header.getLayoutParams().height > threshold
                        && listener != null) {
                    refreshing = true;
                    setHeight(header, threshold);
                    updateHeader();
                    listener.onRefresh();
                } else if (!refreshing) {
                    setHeight(header, 0);
                }
                // Read before the reset so that the footer hint returns to normal first;
                // startLoadMore then replaces it with the loading hint.
                boolean load = footerPull > threshold;
                footerPull = 0;
                updateFooter();
                if (load) {
                    startLoadMore();
                }
                break;
        }
        return super.onTouchEvent(ev);
    }
}
