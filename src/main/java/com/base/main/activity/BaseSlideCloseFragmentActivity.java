/*
 * Swipe-right-to-close for BaseFragmentActivity, built the same way as BaseSlideCloseActivity.
 * During onCreate, before the superclass runs, the window content is moved into a
 * SlidingPaneLayout above a blank full-size pane. Finishing the swipe calls forceFinish, which
 * deregisters only if init has run. isSupportSwipeBack() is checked once at creation, and the
 * field behind it is checked on each touch.
 */
package com.base.main.activity;

import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.slidingpanelayout.widget.SlidingPaneLayout;

import java.lang.reflect.Field;

public abstract class BaseSlideCloseFragmentActivity extends BaseFragmentActivity implements SlidingPaneLayout.PanelSlideListener {

    /**
     * Changing it after onCreate cannot remove the wrapper, only stop new drags. Overriding
     * isSupportSwipeBack() prevents the wrapping.
     */
    boolean isSupportSwipeBack = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Android8Fix.fix(this);
        initSlideBackClose();
        super.onCreate(savedInstanceState);
    }

    private void initSlideBackClose() {
        if (isSupportSwipeBack()) {
            SlidingPaneLayout slidingPaneLayout = new SlidingPaneLayout(this) {
                @Override
                public boolean onInterceptTouchEvent(MotionEvent ev) {
                    // When disabled, the layout never intercepts, so child views receive every
                    // touch.
                    if (!isSupportSwipeBack)
                        return false;
                    else return super.onInterceptTouchEvent(ev);
                }
            };
            try {
                // Reflection by field name sets the overhang to 0 so the content fills the full
                // width when closed. If the lookup fails, the stack trace is printed and setup
                // continues with the default.
                Field field = SlidingPaneLayout.class.getDeclaredField("mOverhangSize");
                field.setAccessible(true);
                field.set(slidingPaneLayout, 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
            slidingPaneLayout.setPanelSlideListener(this);
            // Transparent fade leaves the blank pane undimmed during the slide.
            slidingPaneLayout.setSliderFadeColor(getResources().getColor(android.R.color.transparent));
            View leftView = new View(this);
            leftView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            slidingPaneLayout.addView(leftView, 0);
            ViewGroup decorChild = (ViewGroup) getWindow().getDecorView();
            ViewGroup decorChild2 = (ViewGroup) decorChild.getChildAt(0);
            // White background keeps the moved content opaque while the blank pane shows beside
            // it.
            decorChild2.setBackgroundColor(getResources().getColor(android.R.color.white));
            // The content must be detached from the decor view before addView below, or the
            // framework rejects a child that still has a parent.
            decorChild.removeView(decorChild2);
            decorChild.addView(slidingPaneLayout);
            // Placed after the blank view, so this content becomes the sliding pane.
            slidingPaneLayout.addView(decorChild2, 1);
        }
    }

    protected boolean isSupportSwipeBack() {
        return isSupportSwipeBack;
    }

    protected void setSupportSwipeBack(boolean supportSwipeBack) {
        isSupportSwipeBack = supportSwipeBack;
    }

    @Override
    public void onPanelSlide(View panel, float slideOffset) {

    }

    @Override
    public void onPanelOpened(View panel) {
        // Called once the pane is dragged fully open, which closes the activity.
        forceFinish();
    }

    @Override
    public void onPanelClosed(View panel) {
    }
}
