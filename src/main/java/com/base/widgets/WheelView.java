/*
 * Shows a vertical wheel of strings: one centre row between two lines, with mOffset rows above and
 * below. Dragging scrolls by pixels, and a tap or release snaps to a row. The listener fires only
 * when the selected index changes, and it gets that index plus mOffset. setItems and updateView
 * reset to the first item without notifying.
 */
package com.base.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * ****************************************************
 * 竖直滚动的文字选择器; 上下各显示 offset 项, 回调的位置从 offset 开始计数
 */
public class WheelView extends View {

    public interface OnWheelViewListener {
        void onSelected(int selectedIndex, String item);
    }

    private List<String> mItems = new ArrayList<>();
    private int mOffset = 1;
    /**
     * Index of the snapped item within mItems, starting at 0.
     */
    private int mSelected;
    /**
     * mScroll is the scroll distance in pixels: item i is drawn at top + i * itemHeight - mScroll,
     * so item k is centred when mScroll equals k * itemHeight.
     */
    private float mScroll, mLastY, mDownY;
    private VelocityTracker mTracker;
    private OnWheelViewListener mListener;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setTextSize(16 * getResources().getDisplayMetrics().scaledDensity);
    }

    public void setOffset(int offset) {
        // Changing the offset changes the row count and default height, hence the new layout pass.
        mOffset = offset;
        requestLayout();
    }

    public void setItems(List<String> items) {
        // Copies the list, so later changes to the caller's list do not show until setItems is
        // called again.
        mItems = new ArrayList<>(items);
        mSelected = 0;
        mScroll = 0;
        invalidate();
    }

    /** 换一组数据, 回到第一项 */
    public void updateView(List<String> items) {
        setItems(items);
    }

    public void setOnWheelViewListener(OnWheelViewListener listener) {
        mListener = listener;
    }

    private float itemHeight() {
        // The height is split into 2 * mOffset + 1 equal rows; the middle row is the selection.
        return (float) getHeight() / (mOffset * 2 + 1);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float d = getResources().getDisplayMetrics().density;
        // By default each row is 40dp tall.
        setMeasuredDimension(resolveSize((int) (80 * d), widthMeasureSpec),
                resolveSize((int) (40 * d * (mOffset * 2 + 1)), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float ih = itemHeight(), top = ih * mOffset;
        mPaint.setColor(0xFF83CDE6);
        canvas.drawLine(0, top, getWidth(), top, mPaint);
        canvas.drawLine(0, top + ih, getWidth(), top + ih, mPaint);
        // The item nearest the centre while dragging, highlighted even before it snaps.
        int current = Math.round(mScroll / ih);
        for (int i = 0; i < mItems.size(); i++) {
            float y = top + i * ih - mScroll;
            // Items entirely above or below the view are skipped.
            if (y < -ih || y > getHeight()) continue;
            mPaint.setColor(i == current ? 0xFF0288CE : 0xFFBBBBBB);
            canvas.drawText(mItems.get(i), getWidth() / 2f, y + (ih - mPaint.ascent() - mPaint.descent()) / 2, mPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Nothing to scroll, or no layout yet: the gesture is declined.
        if (mItems.isEmpty() || getHeight() == 0) return false;
        if (mTracker == null) mTracker = VelocityTracker.obtain();
        mTracker.addMovement(event);
        float ih = itemHeight();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mLastY = mDownY = event.getY();
                // Stops a scrolling parent from taking over the vertical drag.
                getParent().requestDisallowInterceptTouchEvent(true);
                break;
            case MotionEvent.ACTION_MOVE:
                // Clamped from -itemHeight to size * itemHeight, so the wheel can be pulled one
                // row past either end before it snaps back.
                mScroll = Math.max(-ih, Math.min((mItems.size() - 1) * ih + ih, mScroll + mLastY - event.getY()));
                mLastY = event.getY();
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Velocity in pixels per second.
                mTracker.computeCurrentVelocity(1000);
                // 点击选中所点的项; 拖动松手后按速度多滑一段, 停在最近的一项
                int index = Math.abs(event.getY() - mDownY) < ih / 4 ? mSelected + (int) (event.getY() / ih) - mOffset
                        : Math.round((mScroll - mTracker.getYVelocity() * 0.15f) / ih);
                // The projected index is clamped to a real item, whatever the overscroll or fling.
                index = Math.max(0, Math.min(mItems.size() - 1, index));
                mTracker.recycle();
                mTracker = null;
                // Snaps the scroll exactly to the chosen item.
                mScroll = index * ih;
                invalidate();
                if (index != mSelected) {
                    mSelected = index;
                    // The reported position counts the padding rows, so with offset 1 the first
                    // item is reported as 1.
                    if (mListener != null) mListener.onSelected(index + mOffset, mItems.get(index));
                }
                break;
        }
        return true;
    }
}
