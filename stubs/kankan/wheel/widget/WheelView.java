// Stand-in for Android-wheel (kankan.wheel.widget, with the app's local initData): a column of the adapter's items,
// scrolled so that the current item sits in the middle of the 5 rows shown. Dragging turns it an item per row height
// (scrolling listeners told at start and end, changing listeners at each change); a tap tells the clicking listeners.
package kankan.wheel.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import kankan.wheel.widget.adapters.AbstractWheelTextAdapter;

/**
 * Lays its items out as child views and moves a whole item at a time with no fling or eased
 * motion, whereas the library's WheelView draws its items itself and scrolls smoothly.
 */
public class WheelView extends LinearLayout {
    /**
     * Always 5 rows; there is no way to pick another count, unlike the library's setVisibleItems.
     */
    private static final int VISIBLE_ITEMS = 5;
    private static final int EMPTY_ITEMS = VISIBLE_ITEMS / 2;

    private final List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();
    private final List<OnWheelClickedListener> clickingListeners = new ArrayList<OnWheelClickedListener>();
    private final List<OnWheelScrollListener> scrollingListeners = new ArrayList<OnWheelScrollListener>();
    private AbstractWheelTextAdapter adapter;
    private int currentItem;
    private int touchSlop;
    private float downY, lastY;
    private boolean scrolling;

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initData(context);
    }

    /** Makes the wheel ready for its adapter: empty, vertical, first item current. */
    public void initData(Context context) {
        setOrientation(VERTICAL);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        adapter = null;
        currentItem = 0;
        removeAllViews();
    }

    public void setViewAdapter(AbstractWheelTextAdapter adapter) {
        this.adapter = adapter;
        removeAllViews();
        for (int i = 0; i < EMPTY_ITEMS; i++)
            addView(adapter.getEmptyItem(this));
        for (int i = 0; i < adapter.getItemsCount(); i++)
            addView(adapter.getItem(i, null, this));
        for (int i = 0; i < EMPTY_ITEMS; i++)
            addView(adapter.getEmptyItem(this));
        currentItem = Math.max(0, Math.min(currentItem, adapter.getItemsCount() - 1));
        requestLayout();
    }

    public int getCurrentItem() {
        return currentItem;
    }

    public void setCurrentItem(int index) {
        setCurrentItem(index, false);
    }

    /** {@code animated}: turned to it, so the scrolling listeners are told too. */
    public void setCurrentItem(int index, boolean animated) {
        if (adapter == null || adapter.getItemsCount() == 0)
            return;
        // An index out of range is clamped to the first or last item here, while the library
        // ignores it on a wheel that is not cyclic.
        index = Math.max(0, Math.min(index, adapter.getItemsCount() - 1));
        if (index == currentItem)
            return;
        // animated only wraps the change in the scrolling callbacks; nothing moves over time,
        // where the library scrolls to the item gradually.
        if (animated)
            for (OnWheelScrollListener listener : scrollingListeners)
                listener.onScrollingStarted(this);
        change(index);
        if (animated)
            for (OnWheelScrollListener listener : scrollingListeners)
                listener.onScrollingFinished(this);
    }

    public void addChangingListener(OnWheelChangedListener listener) {
        changingListeners.add(listener);
    }

    public void addClickingListener(OnWheelClickedListener listener) {
        clickingListeners.add(listener);
    }

    public void addScrollingListener(OnWheelScrollListener listener) {
        scrollingListeners.add(listener);
    }

    private void change(int index) {
        index = Math.max(0, Math.min(index, adapter.getItemsCount() - 1));
        if (index == currentItem)
            return;
        int old = currentItem;
        currentItem = index;
        scrollToCurrent();
        for (OnWheelChangedListener listener : changingListeners)
            listener.onChanged(this, old, index);
    }

    private void scrollToCurrent() {
        View item = getChildAt(currentItem + EMPTY_ITEMS);
        if (item != null)
            scrollTo(0, item.getTop() + item.getHeight() / 2 - getHeight() / 2);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY && getChildCount() > 0) {
            int height = getChildAt(0).getMeasuredHeight() * VISIBLE_ITEMS + getPaddingTop() + getPaddingBottom();
            if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST)
                height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
            setMeasuredDimension(getMeasuredWidth(), height);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        scrollToCurrent();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (adapter == null)
            return false;
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            downY = lastY = event.getY();
            scrolling = false;
            break;
        case MotionEvent.ACTION_MOVE:
            if (!scrolling && Math.abs(event.getY() - downY) > touchSlop) {
                scrolling = true;
                for (OnWheelScrollListener listener : scrollingListeners)
                    listener.onScrollingStarted(this);
            }
            int itemHeight = getChildCount() > 0 ? getChildAt(0).getHeight() : 0;
            if (scrolling && itemHeight > 0) {
                int steps = (int) ((lastY - event.getY()) / itemHeight);
                if (steps != 0) {
                    lastY -= steps * itemHeight;
                    change(currentItem + steps);
                }
            }
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            if (scrolling) {
                scrolling = false;
                for (OnWheelScrollListener listener : scrollingListeners)
                    listener.onScrollingFinished(this);
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                float y = event.getY() + getScrollY();
                for (int i = 0; i < getChildCount(); i++) {
                    View item = getChildAt(i);
                    int index = i - EMPTY_ITEMS;
                    if (y >= item.getTop() && y < item.getBottom() && index >= 0 && index < adapter.getItemsCount())
                        for (OnWheelClickedListener listener : clickingListeners)
                            listener.onItemClicked(this, index);
                }
            }
            break;
        }
        return true;
    }
}
