package com.base.widgets.recyclerView.listener;

/**
 * ****************************************************
 * 分组名称; 相邻位置组名相同为同一组, null 表示不分组
 */
public interface GroupListener {
    /**
     * Called for many positions on every layout and draw. Null means no header.
     */
    String getGroupName(int position);
}
