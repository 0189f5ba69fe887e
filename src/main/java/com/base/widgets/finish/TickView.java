/*
 * Draws a status mark chosen by setIndex. Index 0 is a spinning 270-degree arc. Index 1 is a
 * circle and then a tick. Any other value is a circle and then a cross. setIndex resets mStart,
 * and onDraw builds each frame from the time elapsed since then. onDraw asks for another frame
 * with postInvalidateOnAnimation while the animation is still running and the view is shown.
 */
package com.base.widgets.finish;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

/**
 * ****************************************************
 * 完成标记: 0 加载中(转圈), 1 成功(画勾), 其它 失败(画叉)
 */
public class TickView extends View {

    private int mIndex;
    /**
     * Start of the current animation, in uptime milliseconds; every frame measures elapsed time
     * from here.
     */
    private long mStart = SystemClock.uptimeMillis();
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * mPath holds the whole tick or cross, and mPart holds the part of it drawn so far; both are
     * reset and reused on every frame.
     */
    private final Path mPath = new Path(), mPart = new Path();

    public TickView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
    }

    public void setIndex(int index) {
        // Setting the same index returns early, so a running animation is not restarted.
        if (index == mIndex) return;
        mIndex = index;
        mStart = SystemClock.uptimeMillis();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Default size is 60dp in pixels; resolveSize lets an exact or at-most spec from the
        // parent override it.
        int d = (int) (60 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(resolveSize(d, widthMeasureSpec), resolveSize(d, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // s is the side of the centred square and the stroke is s/14. Arcs are inset by one stroke
        // width so the stroke stays inside; e.g. s = 168px gives w = 12px.
        float s = Math.min(getWidth(), getHeight()), w = s / 14;
        long t = SystemClock.uptimeMillis() - mStart;
        canvas.translate((getWidth() - s) / 2, (getHeight() - s) / 2);
        mPaint.setStrokeWidth(w);
        if (mIndex == 0) {
            mPaint.setColor(0xFF2CA6E0);
            // The start angle advances 360 degrees per second, so at t = 250 ms the gap has turned
            // 90 degrees.
            canvas.drawArc(w, w, s - w, s - w, t * 360 / 1000f, 270, false, mPaint);
            if (isShown()) postInvalidateOnAnimation();
            return;
        }
        mPaint.setColor(mIndex == 1 ? 0xFF4CAF50 : 0xFFF44336);
        // The circle grows from the top (-90 degrees) over 500 ms; t = 250 gives p = 0.5, a half
        // circle.
        float p = Math.min(1f, t / 500f);
        canvas.drawArc(w, w, s - w, s - w, -90, 360 * p, false, mPaint);
        mPath.reset();
        if (mIndex == 1) {
            mPath.moveTo(s * 0.27f, s * 0.52f);
            mPath.lineTo(s * 0.44f, s * 0.68f);
            mPath.lineTo(s * 0.74f, s * 0.36f);
        } else {
            mPath.moveTo(s * 0.33f, s * 0.33f);
            mPath.lineTo(s * 0.67f, s * 0.67f);
            mPath.moveTo(s * 0.67f, s * 0.33f);
            mPath.lineTo(s * 0.33f, s * 0.67f);
        }
        // 圆画完后再逐段画出勾/叉
        float q = Math.max(0f, Math.min(1f, (t - 300) / 400f));
        // q runs from 0 to 1 between 300 and 700 ms, overlapping the last 200 ms of the circle; t
        // = 500 gives q = 0.5.
        PathMeasure pm = new PathMeasure(mPath, false);
        float total = 0;
        // The first pass sums all contour lengths; the cross has two contours and the tick has
        // one.
        do total += pm.getLength(); while (pm.nextContour());
        // setPath rewinds the measure to the first contour for the drawing pass.
        pm.setPath(mPath, false);
        float left = total * q;
        mPart.reset();
        do {
            float len = pm.getLength();
            // Each contour gives up to the length still left, and startWithMoveTo keeps contours
            // separate. Example: a cross of two strokes of length L at q = 0.75 gives left = 1.5L,
            // so the first stroke is drawn whole and the second half.
            pm.getSegment(0, Math.min(len, left), mPart, true);
            left -= len;
        } while (left > 0 && pm.nextContour());
        canvas.drawPath(mPart, mPaint);
        // Once the mark is complete, frames stop being requested.
        if (q < 1 && isShown()) postInvalidateOnAnimation();
    }
}
