/*
 * ListView that draws the header of the section holding the first visible row over its top. After
 * the normal child drawing, dispatchDraw walks back from the first visible position to the nearest
 * pinned-type row, builds and lays out that header only when the section changes, and lifts it
 * when the next header row would overlap it. layoutChildren drops the cached section so each
 * layout rebuilds it.
 */
package com.pelrinor.util;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * 分组标题吸顶的ListView: 适配器标出哪种行是分组标题, 滚动时当前分组的标题停在顶端, 下一个标题到来时把它推上去
 */
public class PinnedSectionListView extends ListView {

	public interface PinnedSectionListAdapter extends ListAdapter {
		boolean isItemViewTypePinned(int viewType);
	}

	private View pinnedView;
	private int pinnedPosition = -1;

	public PinnedSectionListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void layoutChildren() {
		super.layoutChildren();
		pinnedPosition = -1; // 数据可能变了, 重建标题
	}

	private boolean isPinned(PinnedSectionListAdapter adapter, int position) {
		return adapter.isItemViewTypePinned(adapter.getItemViewType(position));
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (!(getAdapter() instanceof PinnedSectionListAdapter) || getChildCount() == 0)
			return;
		PinnedSectionListAdapter adapter = (PinnedSectionListAdapter) getAdapter();
		int first = getFirstVisiblePosition();
		// min keeps the start inside the adapter when the first position is past its last item.
		int section = Math.min(first, adapter.getCount() - 1);
		while (section >= 0 && !isPinned(adapter, section))
			section--;
		// No header is drawn when no section comes before, or when the section's own row is first
		// and fully shown.
		if (section < 0 || (section == first && getChildAt(0).getTop() >= getPaddingTop()))
			return;
		if (section != pinnedPosition) {
			// A null convertView makes the adapter build a fresh view that belongs to no row.
			pinnedView = adapter.getView(section, null, this);
			pinnedView.measure(MeasureSpec.makeMeasureSpec(getWidth() - getPaddingLeft() - getPaddingRight(), MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			pinnedView.layout(0, 0, pinnedView.getMeasuredWidth(), pinnedView.getMeasuredHeight());
			pinnedPosition = section;
		}
		int top = getPaddingTop();
		for (int i = 1; i < getChildCount() && first + i < adapter.getCount(); i++) {
			if (isPinned(adapter, first + i)) {
				// Example: a 40 px header and the next header row at top 25, with no padding, give
				// min(0, -15) = -15, so the header is pushed 15 px up.
				top = Math.min(top, getChildAt(i).getTop() - pinnedView.getHeight());
				break;
			}
		}
		canvas.save();
		canvas.translate(getPaddingLeft(), top);
		pinnedView.draw(canvas);
		canvas.restore();
	}
}
