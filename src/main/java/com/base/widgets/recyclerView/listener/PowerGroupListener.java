/*
 * Adds the header View that PowerfulStickyDecoration draws for each position.
 */
package com.base.widgets.recyclerView.listener;

import android.view.View;

/**
 * ****************************************************
 * 分组名称及自定义的组头 View
 */
public interface PowerGroupListener extends GroupListener {
    View getGroupView(int position);
}
