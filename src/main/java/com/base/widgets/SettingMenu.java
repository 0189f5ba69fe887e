/*
 * A horizontal scroll view that slides a side menu in from the left over a content pane, scaling
 * and fading both as the view scrolls. It expects one LinearLayout child holding the menu first
 * and the content second. A scroll position of mMenuWidth means closed and 0 means open. A
 * release, slideOutMenu, slideInMenu or switchMenu snaps the view to one end, updates isSlideOut
 * and isCan together, and reports the new state to WholeDialog, which must be set before any of
 * these run.
 */
package com.base.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.nineoldandroids.view.ViewHelper;

/**
 * ***************************************************
 * 首页设置悬浮窗口
 */

public class SettingMenu extends HorizontalScrollView {


    public static final int RIGHT_PADDING = 100;
    private boolean isSlideOut;
    /**
     * True when the current gesture may scroll the view, either because the menu is open or
     * because the press began within 30 px of the left edge.
     */
    boolean isCan = false;
    /**
     * 菜单的宽度
     */
    private int mMenuWidth = 0;
    private int mScreenWidth;
    /**
     * Menu距离屏幕右侧的距离,单位:px
     */
    private int mMenuRightPadding;
    private LinearLayout mWapper;
    private ViewGroup mMenu;
    private ViewGroup mContent;
    private boolean once = false;
    private WholeDialog mWholeDialog;
    private int startX;
    private int startY;

    /**
     * Receives true after the menu opens and false after it closes.
     */
    public interface WholeDialog {
        void showWholeDialog(boolean isSet);
    }

    public SettingMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        WindowManager window = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        window.getDefaultDisplay().getMetrics(metrics);
        mScreenWidth = metrics.widthPixels;
        // At density 3, 100 dp gives 300 px, so on a 1080 px screen the menu is 780 px wide.
        mMenuRightPadding = (int) TypedValue
                .applyDimension(TypedValue.COMPLEX_UNIT_DIP, RIGHT_PADDING, context
                        .getResources().getDisplayMetrics());
    }

    public void setWholeDialog(WholeDialog dialog) {
        this.mWholeDialog = dialog;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        /**
         * 显示的设置一个宽度
         */
        if (!once) {
            // Child widths are fixed only on the first measure: the menu gets the screen minus the
            // padding and the content gets a full screen, so the scroll range equals mMenuWidth.
            mWapper = (LinearLayout) getChildAt(0);
            mMenu = (ViewGroup) mWapper.getChildAt(0);
            mContent = (ViewGroup) mWapper.getChildAt(1);
            mMenuWidth = mMenu.getLayoutParams().width = mScreenWidth - mMenuRightPadding;
            mContent.getLayoutParams().width = mScreenWidth;
            once = true;
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Scrolling to mMenuWidth pushes the menu off the left edge, so the view comes up closed.
        if (changed) {
            this.scrollTo(mMenuWidth, 0);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int action = ev.getAction();
        // While the menu is closed, each new press decides whether this gesture may open it; a
        // press 30 px or more from the left edge is consumed below without scrolling.
        if (!isSlideOut && action == MotionEvent.ACTION_DOWN) {
            isCan = ev.getX() < 30;
        }
        if (!isCan && !isSlideOut) {
            return true;
        }
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // DO NOTHING
                break;
            case MotionEvent.ACTION_UP:
                // Scroll to 0 or mMenuWidth
                int scrollX = getScrollX();
                // Snaps to the nearer end: with mMenuWidth 780, a release at scrollX 390 or more
                // closes the menu and a smaller value opens it. Returning true skips the
                // superclass's release handling.
                if (scrollX >= mMenuWidth / 2) {
                    this.smoothScrollTo(mMenuWidth, 0);
                    isSlideOut = false;
                    isCan = false;
                    mWholeDialog.showWholeDialog(false);
                } else {
                    this.smoothScrollTo(0, 0);
                    isSlideOut = true;
                    isCan = true;
                    mWholeDialog.showWholeDialog(true);
                }
                return true;
        }

        return super.onTouchEvent(ev);
    }

    /**
     * 打开菜单
     */

    public void slideOutMenu(boolean isAnimated) {
        if (!isSlideOut) {
            if (isAnimated) {
                this.smoothScrollTo(0, 0);
            } else {
                this.scrollTo(0, 0);
            }
            isSlideOut = true;
            isCan = true;
            mWholeDialog.showWholeDialog(true);
        }
    }

    /**
     * 关闭菜单
     */

    public void slideInMenu(boolean isAnimated) {
        if (isSlideOut) {
            if (isAnimated) {
                this.smoothScrollTo(mMenuWidth, 0);
            } else {
                this.scrollTo(mMenuWidth, 0);
            }
            isSlideOut = false;
            isCan = false;
            mWholeDialog.showWholeDialog(false);
        }
    }

    /**
     * 切换菜单状态
     */

    public void switchMenu(boolean isAnimated) {
        if (isSlideOut) {
            this.slideInMenu(isAnimated);
        } else {
            this.slideOutMenu(isAnimated);
        }
    }

    /**
     * 监听滚动
     */

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // At l 0 the menu is at full scale and opaque and the content is at 0.6. At l 390 of 780
        // the menu is at 0.85, half transparent and shifted 312 px, and the content is at 0.8. At
        // l 780 the menu is at 0.7 and fully transparent.
        int maxScroll = mMenuWidth;
        //菜单缩放比例在1到0.7之间
        float leftScale = 1 - 0.3f * (l / (float) maxScroll);
        //内容缩放比例在0.6到1之间
        float rightScale = 0.6f + 0.4f * (l / (float) maxScroll);
        //nineoldandroids 库中可以用于动画
        ViewHelper.setTranslationX(mMenu, maxScroll * (l / (float) maxScroll) * 0.8f);
        ViewHelper.setScaleX(mMenu, 1.0f * leftScale);
        ViewHelper.setScaleY(mMenu, 1.0f * leftScale);
        ViewHelper.setAlpha(mMenu, 1.0f * (1 - l / (float) maxScroll));
        // The content scales about its left edge and vertical centre, so its left side stays in
        // place while it shrinks.
        ViewHelper.setPivotX(mContent, 0);
        ViewHelper.setPivotY(mContent, mContent.getHeight() / 2);
        ViewHelper.setScaleY(mContent, rightScale);
        ViewHelper.setScaleX(mContent, rightScale);
    }

    public boolean getIsShow() {
        return isSlideOut;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Events within 30 px of the left edge are taken from the children, so onTouchEvent can
        // start an edge drag.
        if (ev.getX() < 30) {
            return true;
        }
        int action = ev.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                startX = (int) ev.getX();
                startY = (int) ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // While the menu is closed, a move is intercepted only when it has travelled
                // further horizontally than vertically, so vertical gestures stay with the
                // children.
                if (!isSlideOut) {
                    int endX = (int) (startX - ev.getX());
                    int endY = (int) (startY - ev.getY());
                    return Math.abs(endX) > Math.abs(endY);
                }
                break;
        }
        return super.onInterceptTouchEvent(ev);
    }
}
