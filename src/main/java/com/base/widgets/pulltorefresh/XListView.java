/*
 * A ListView with a header bar that the user pulls down to refresh and a footer bar shown while
 * more rows load. Both bars are list rows of height 0 whose layout height is changed through
 * setHeight. onTouchEvent grows the header by half the finger movement. On release it either holds
 * the header at mBarHeight and calls onRefresh, or collapses it. A load starts from an upward drag
 * at the last row, or with auto load when scrolling stops there. mLoading and mRefreshing keep a
 * load from starting during a refresh or another load until stopRefresh or stopLoadMore is called.
 */
package com.base.widgets.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * ****************************************************
 * 下拉刷新 / 上拉加载更多的列表
 */
public class XListView extends ListView {

    public interface IXListViewListener {
        void onRefresh();

        void onLoadMore();
    }

    private LinearLayout mHeader, mFooter;
    private ProgressBar mHeaderBar;
    private TextView mTimeView;
    /**
     * 60dp in pixels: how far the header must be pulled to refresh, and the height of each bar
     * while its work runs.
     */
    private int mBarHeight;
    /**
     * -1 marks that no previous touch position is known.
     */
    private float mLastY = -1;
    /**
     * Pull to refresh starts enabled; loading more and auto load stay off until their setters turn
     * them on.
     */
    private boolean mEnableRefresh = true, mEnableLoad, mAutoLoad, mRefreshing, mLoading;
    private IXListViewListener mListener;

    public XListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mBarHeight = (int) (60 * getResources().getDisplayMetrics().density);
        mHeader = bar(context);
        mHeaderBar = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
        mHeaderBar.setVisibility(View.GONE);
        mHeader.addView(mHeaderBar);
        mTimeView = new TextView(context);
        mTimeView.setPadding(mBarHeight / 6, 0, 0, 0);
        mHeader.addView(mTimeView);
        // isSelectable false keeps the header and footer rows from being clicked or selected.
        addHeaderView(mHeader, null, false);
        mFooter = bar(context);
        mFooter.addView(new ProgressBar(context, null, android.R.attr.progressBarStyleSmall));
        addFooterView(mFooter, null, false);
        setOnScrollListener(new OnScrollListener() {
            // Fires only when scrolling stops with the last row, the footer included in getCount,
            // in view; startLoadMore still applies its own guards.
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // 自动加载: 滚动停在最后一行时加载更多
                if (mAutoLoad && scrollState == SCROLL_STATE_IDLE && getLastVisiblePosition() >= getCount() - 1)
                    startLoadMore();
            }

            @Override
            public void onScroll(AbsListView view, int first, int visible, int total) {
            }
        });
    }

    private static LinearLayout bar(Context context) {
        LinearLayout bar = new LinearLayout(context);
        bar.setGravity(Gravity.CENTER);
        // Bars start at height 0, so they stay hidden until setHeight grows them.
        bar.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, 0));
        return bar;
    }

    private void setHeight(View bar, int height) {
        // Negative heights are clamped to 0, so pushing the header back past the top just
        // collapses it.
        bar.getLayoutParams().height = Math.max(0, height);
        bar.requestLayout();
    }

    public void setPullRefreshEnable(boolean enable) {
        mEnableRefresh = enable;
    }

    public void setPullLoadEnable(boolean enable) {
        mEnableLoad = enable;
    }

    public void setAutoLoadEnable(boolean enable) {
        mAutoLoad = enable;
    }

    public void setXListViewListener(IXListViewListener listener) {
        mListener = listener;
    }

    public void setRefreshTime(String time) {
        mTimeView.setText(time);
    }

    public void stopRefresh() {
        mRefreshing = false;
        mHeaderBar.setVisibility(View.GONE);
        setHeight(mHeader, 0);
    }

    public void stopLoadMore() {
        mLoading = false;
        setHeight(mFooter, 0);
    }

    private void startLoadMore() {
        // A load needs loading enabled, no load or refresh running, and a listener; otherwise
        // nothing happens.
        if (!mEnableLoad || mLoading || mRefreshing || mListener == null) return;
        mLoading = true;
        setHeight(mFooter, mBarHeight);
        mListener.onLoadMore();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_MOVE) {
            // When no ACTION_DOWN was seen, the first move yields dy = 0 instead of a jump.
            if (mLastY == -1) mLastY = ev.getRawY();
            float dy = ev.getRawY() - mLastY;
            mLastY = ev.getRawY();
            int h = mHeader.getLayoutParams().height;
            // 顶部下拉时拉出头部, 阻尼为手指位移的一半
            if (mEnableRefresh && !mRefreshing && getFirstVisiblePosition() == 0 && (h > 0 || dy > 0)) {
                // The header grows by half the finger movement (100px down gives 50px) and shrinks
                // on upward moves once open. setSelection(0) holds the list at the top, and
                // returning true keeps the list from scrolling too.
                setHeight(mHeader, h + (int) (dy / 2));
                setSelection(0);
                return true;
            }
            // An upward drag while the last row is visible asks for more rows.
            if (dy < 0 && getLastVisiblePosition() >= getCount() - 1) startLoadMore();
        } else if (action == MotionEvent.ACTION_DOWN) {
            mLastY = ev.getRawY();
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            // Clears the last position so the next gesture starts fresh.
            mLastY = -1;
            if (!mRefreshing && mHeader.getLayoutParams().height > 0) {
                // 拉过整个头部高度才刷新, 否则收回
                if (mHeader.getLayoutParams().height >= mBarHeight && mListener != null) {
                    // The header must be pulled at least one full bar height and a listener must
                    // be set. It then snaps to exactly mBarHeight with the spinner shown until
                    // stopRefresh; e.g. at density 2 the bar is 120px, so a 150px pull snaps back
                    // to 120. Shorter pulls collapse.
                    mRefreshing = true;
                    mHeaderBar.setVisibility(View.VISIBLE);
                    setHeight(mHeader, mBarHeight);
                    mListener.onRefresh();
                } else setHeight(mHeader, 0);
            }
        }
        // The list's own handling still runs for moves that are not consumed above and for
        // release.
        return super.onTouchEvent(ev);
    }
}
