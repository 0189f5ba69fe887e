/*
 * Draws a grey full ring with a coloured arc from 12 o'clock that sweeps in proportion to value
 * over max. setValue clamps its input and either sets it at once or animates from the current
 * value, cancelling any earlier animation.
 */
package com.base.widgets.circleView;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * ****************************************************
 * 圆环进度条
 */
public class CircleProgress extends View {

    /**
     * The maximum defaults to 100 and the value starts at 0.
     */
    private float mMaxValue = 100, mValue;
    private ValueAnimator mAnimator;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CircleProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void setMaxValue(float maxValue) {
        mMaxValue = maxValue;
        invalidate();
    }

    public float getMaxValue() {
        return mMaxValue;
    }

    /** 在 duration 毫秒内从当前值走到 value, duration 为 0 时直接设定 */
    public void setValue(float value, int duration) {
        // Cancelling leaves mValue where the old animation stopped, so the new one continues from
        // the visible position.
        if (mAnimator != null) mAnimator.cancel();
        // Clamped to 0 to max: with max 100, setting 150 gives 100.
        value = Math.max(0, Math.min(mMaxValue, value));
        if (duration <= 0) {
            mValue = value;
            invalidate();
            return;
        }
        mAnimator = ValueAnimator.ofFloat(mValue, value).setDuration(duration);
        mAnimator.addUpdateListener(a -> {
            mValue = (float) a.getAnimatedValue();
            invalidate();
        });
        mAnimator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Stroke is one twelfth of the shorter side. Insetting by half the stroke keeps the ring
        // inside the view: at 120 by 120 the stroke is 10 and the arc box runs from 5 to 115.
        float stroke = Math.min(getWidth(), getHeight()) / 12f, half = stroke / 2;
        float size = Math.min(getWidth(), getHeight()), l = (getWidth() - size) / 2 + half, t = (getHeight() - size) / 2 + half;
        mPaint.setStrokeWidth(stroke);
        mPaint.setColor(0xFFE5E5E5);
        canvas.drawArc(l, t, l + size - stroke, t + size - stroke, 0, 360, false, mPaint);
        mPaint.setColor(0xFF2CA6E0);
        // A sweep of 360 * value / max from -90 degrees: value 25 of 100 draws a quarter ring. A
        // maximum of 0 or less draws only the background ring.
        if (mMaxValue > 0) canvas.drawArc(l, t, l + size - stroke, t + size - stroke, -90, 360 * mValue / mMaxValue, false, mPaint);
    }
}
