/*
 * Draws a rounded on/off switch. The state changes only through setChecked, which redraws. Clicks
 * go to the OnClickListener without toggling, so a listener must call setChecked itself.
 */
package com.base.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * ****************************************************
 * 开关按钮; 点击只通知 OnClickListener, 状态由 setChecked 设定
 */
public class SwitchButton extends View {

    private boolean mChecked;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public SwitchButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Makes the view clickable so taps reach the OnClickListener.
        setClickable(true);
    }

    public boolean isChecked() {
        return mChecked;
    }

    public void setChecked(boolean checked) {
        mChecked = checked;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float d = getResources().getDisplayMetrics().density;
        // Without size limits from the parent, the switch measures 48dp by 28dp.
        setMeasuredDimension(resolveSize((int) (48 * d), widthMeasureSpec), resolveSize((int) (28 * d), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth(), h = getHeight(), r = h / 2;
        mPaint.setColor(mChecked ? 0xFF4CD964 : 0xFFDDDDDD);
        canvas.drawRoundRect(0, 0, w, h, r, r, mPaint);
        mPaint.setColor(0xFFFFFFFF);
        // The knob sits at the right end when checked, otherwise the left. At h = 28 the track
        // radius is 14 and the knob radius is 12, leaving a 2-pixel rim.
        canvas.drawCircle(mChecked ? w - r : r, r, r - h / 14, mPaint);
    }
}
