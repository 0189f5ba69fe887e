/*
 * BaseActivity subclass that lets the user close the screen by swiping it right. Before
 * super.onCreate, it moves the window's content view into a SlidingPaneLayout as the sliding pane,
 * over a blank full-size pane. When the pane is dragged fully open, onPanelOpened calls
 * forceFinish. isSupportSwipeBack() decides once, at creation, whether the wrapping happens; the
 * field it reads also decides, on every touch, whether dragging is allowed.
 */
package com.base.main.activity;

import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.slidingpanelayout.widget.SlidingPaneLayout;

import java.lang.reflect.Field;

/**
 * 继承可以使 滑动關闭
 */
public abstract class BaseSlideCloseActivity extends BaseActivity implements SlidingPaneLayout.PanelSlideListener {

    /**
     * Setting it false after onCreate only blocks dragging of a layout already built. To skip the
     * wrapping entirely, a subclass must override isSupportSwipeBack().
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
                    // Returning false keeps the layout from claiming the gesture, so touches go
                    // straight to the content.
                    if (!isSupportSwipeBack)
                        return false;
                    else return super.onInterceptTouchEvent(ev);
                }
            };
            try {
                // Sets the private overhang field to 0 by name, so the closed content pane leaves
                // no strip of the blank pane showing. If the field does not exist, the exception
                // is only printed and the default overhang stays.
                Field field = SlidingPaneLayout.class.getDeclaredField("mOverhangSize");
                field.setAccessible(true);
                field.set(slidingPaneLayout, 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
            slidingPaneLayout.setPanelSlideListener(this);
            // A transparent fade color means the blank pane is not dimmed while the content
            // slides.
            slidingPaneLayout.setSliderFadeColor(getResources().getColor(android.R.color.transparent));
            View leftView = new View(this);
            leftView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            slidingPaneLayout.addView(leftView, 0);
            ViewGroup decorChild = (ViewGroup) getWindow().getDecorView();
            // The decor view's first child holds the whole window content. It gets a white
            // background so it is opaque while sliding over the blank pane.
            ViewGroup decorChild2 = (ViewGroup) decorChild.getChildAt(0);
            decorChild2.setBackgroundColor(getResources().getColor(android.R.color.white));
            // It must leave the decor view before being added to the sliding layout, because a
            // view can have only one parent.
            decorChild.removeView(decorChild2);
            decorChild.addView(slidingPaneLayout);
            // Index 1, after the blank view at 0, makes the content the pane that slides.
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
        // Fully open means the content was swiped off screen, so the activity deregisters and
        // finishes.
        forceFinish();
    }

    @Override
    public void onPanelClosed(View panel) {
    }
}
