/*
 * RecyclerView decoration that groups adjacent items with equal names from GroupListener.
 * getItemOffsets reserves mGroupHeight above the first row of each group and mDivideHeight above
 * other rows. onDraw paints dividers in those gaps, and onDrawOver paints the headers. The header
 * of the first visible group stays pinned at the top until the next group pushes it up. Items
 * named null get no offset or decoration. For grids, resetSpan makes groups start on a new row and
 * sets the span count used by the first-row check.
 */
package com.base.widgets.recyclerView;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.base.widgets.recyclerView.listener.GroupListener;

/**
 * ****************************************************
 * 吸顶分组头: 每组第一行上方画组名, 组内各行之间画分割线
 */
public class StickyDecoration extends RecyclerView.ItemDecoration {

    private final GroupListener mListener;
    /**
     * Package-private so the subclass builder can set them; divider height and colour default to
     * 0.
     */
    int mGroupHeight = 80, mDivideHeight, mDivideColor, mGroupBackground = 0xFFEEEEEE;
    /**
     * Stays 1 until resetSpan; isFirstRow and the span lookup read it.
     */
    private int mSpanCount = 1;
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG), mPaint = new Paint();
    private int mTextSideMargin;

    StickyDecoration(GroupListener listener) {
        mListener = listener;
        // Default header text size is 40px until setGroupTextSize.
        mTextPaint.setTextSize(40);
    }

    public static class Builder {
        private final StickyDecoration mDecoration;

        private Builder(GroupListener listener) {
            mDecoration = new StickyDecoration(listener);
        }

        public static Builder init(GroupListener listener) {
            return new Builder(listener);
        }

        public Builder setGroupBackground(int color) {
            mDecoration.mGroupBackground = color;
            return this;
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

        public Builder setGroupTextColor(int color) {
            mDecoration.mTextPaint.setColor(color);
            return this;
        }

        public Builder setGroupTextSize(int size) {
            mDecoration.mTextPaint.setTextSize(size);
            return this;
        }

        public Builder setTextSideMargin(int margin) {
            mDecoration.mTextSideMargin = margin;
            return this;
        }

        public StickyDecoration build() {
            return mDecoration;
        }
    }

    /** 网格显示时让每组的最后一项占满该行, 使每组从新的一行开始 */
    public void resetSpan(RecyclerView recyclerView, GridLayoutManager manager) {
        mSpanCount = manager.getSpanCount();
        manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Items followed by another item of the same group take one span. The last item of
                // a group, or of the adapter, fills the rest of its row. Example: 3 spans and a
                // group of 5; index 4 in the group gives 4 % 3 = 1, so it takes 3 - 1 = 2 spans.
                if (adapter != null && position + 1 < adapter.getItemCount() && !isFirstInGroup(position + 1)) return 1;
                return mSpanCount - indexInGroup(position) % mSpanCount;
            }
        });
    }

    String groupName(int position) {
        // Negative positions give null, so lookups before the start do not reach the listener.
        return position < 0 ? null : mListener.getGroupName(position);
    }

    private boolean isFirstInGroup(int position) {
        // TextUtils.equals treats two nulls as equal, so any change of name, to or from null,
        // starts a new group.
        return position == 0 || !TextUtils.equals(groupName(position), groupName(position - 1));
    }

    private int indexInGroup(int position) {
        int i = 0;
        while (!isFirstInGroup(position - i)) i++;
        return i;
    }

    /** 组的第一行 (网格时为该组前 spanCount 项) */
    private boolean isFirstRow(int position) {
        // With 3 spans, items 0 to 2 of a group form its first row and each gets the header
        // offset.
        return indexInGroup(position) < mSpanCount;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        // Views without an adapter position, or named null, keep a zero offset.
        if (position == RecyclerView.NO_POSITION || groupName(position) == null) return;
        outRect.top = isFirstRow(position) ? mGroupHeight : mDivideHeight;
    }

    @Override
    public void onDraw(@NonNull Canvas c, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        mPaint.setColor(mDivideColor);
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(child);
            // Dividers fill the gap left above each row that is not a group's first, across the
            // child's width.
            if (position != RecyclerView.NO_POSITION && groupName(position) != null && !isFirstRow(position))
                c.drawRect(child.getLeft(), child.getTop() - mDivideHeight, child.getRight(), child.getTop(), mPaint);
        }
    }

    @Override
    public void onDrawOver(@NonNull Canvas c, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        int left = parent.getPaddingLeft(), right = parent.getWidth() - parent.getPaddingRight();
        // The item count bounds positions that no longer exist in the adapter.
        int count = parent.getAdapter() == null ? 0 : parent.getAdapter().getItemCount();
        String last = null;
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(child);
            if (position == RecyclerView.NO_POSITION || position >= count) continue;
            String name = groupName(position);
            // This skips null names and repeats of the header just drawn. After the first child it
            // also skips items that do not start a group, while the first visible child gets its
            // group's header even mid-group.
            if (name == null || name.equals(last) || (i > 0 && !isFirstInGroup(position))) continue;
            // Remembers the drawn name so several visible children of one group draw its header
            // once.
            last = name;
            // 第一个可见项的组头吸顶, 被下一组顶上去
            int bottom = i == 0 ? Math.max(mGroupHeight, child.getTop()) : child.getTop();
            // If the first child is the last of its group, its bottom limits the header. Example:
            // header height 80, child top -200 and bottom 30; bottom is max(80, -200) = 80, then
            // 30, so the header spans -50 to 30 and slides out.
            if (i == 0 && (position + 1 >= count || isFirstInGroup(position + 1)) && child.getBottom() < bottom)
                bottom = child.getBottom();
            // The header rectangle is mGroupHeight tall and ends at bottom.
            drawGroup(c, position, name, left, bottom - mGroupHeight, right, bottom);
        }
    }

    void drawGroup(Canvas c, int position, String name, int left, int top, int right, int bottom) {
        mPaint.setColor(mGroupBackground);
        c.drawRect(left, top, right, bottom, mPaint);
        // The text baseline centres the glyphs in the rectangle, since ascent is negative.
        // Example: top 0, bottom 80, ascent -37, descent 10 gives (80 + 37 - 10) / 2 = 53.5.
        c.drawText(name, left + mTextSideMargin, (top + bottom - mTextPaint.ascent() - mTextPaint.descent()) / 2f, mTextPaint);
    }
}
