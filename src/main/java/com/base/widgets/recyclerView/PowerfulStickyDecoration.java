/*
 * Sticky group header decoration that draws a View supplied per position by PowerGroupListener, in
 * place of the parent's background and text. Header placement, item offsets and dividers all come
 * from StickyDecoration; only drawGroup is replaced. Instances are made through Builder, which
 * writes the parent's package-private fields directly.
 */
package com.base.widgets.recyclerView;

import android.graphics.Canvas;
import android.view.View;

import com.base.widgets.recyclerView.listener.PowerGroupListener;

/**
 * ****************************************************
 * 吸顶分组头, 组头为 getGroupView 给出的 View
 */
public class PowerfulStickyDecoration extends StickyDecoration {

    private final PowerGroupListener mListener;

    /**
     * Private, so instances come only from Builder.init.
     */
    private PowerfulStickyDecoration(PowerGroupListener listener) {
        super(listener);
        mListener = listener;
    }

    public static class Builder {
        private final PowerfulStickyDecoration mDecoration;

        private Builder(PowerGroupListener listener) {
            mDecoration = new PowerfulStickyDecoration(listener);
        }

        public static Builder init(PowerGroupListener listener) {
            return new Builder(listener);
        }

        public Builder setGroupHeight(int height) {
            mDecoration.mGroupHeight = height;
            return this;
        }

        public Builder setDivideColor(int color) {
            mDecoration.mDivideColor = color;
            return this;
        }

        public Builder setDivideHeight(int height) {
            mDecoration.mDivideHeight = height;
            return this;
        }

        public PowerfulStickyDecoration build() {
            return mDecoration;
        }
    }

    @Override
    void drawGroup(Canvas c, int position, String name, int left, int top, int right, int bottom) {
        // A null view draws nothing, though getItemOffsets has still reserved the header space.
        View view = mListener.getGroupView(position);
        if (view == null) return;
        // The view is measured and laid out at the exact header size on every draw. Its origin is
        // then moved to the header's top-left by translating the canvas, and save/restore undoes
        // the translation.
        view.measure(View.MeasureSpec.makeMeasureSpec(right - left, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(bottom - top, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, right - left, bottom - top);
        c.save();
        c.translate(left, top);
        view.draw(c);
        c.restore();
    }
}
