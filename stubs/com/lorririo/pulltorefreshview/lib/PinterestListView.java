// Stand-in for the multi-column list view of the outside "PLA" list library that
// PTRPinterestListView builds on. A small two-column list: full-width header views on top, the
// adapter's items each placed in the shorter of two columns, full-width footer views below. It
// keeps one view per item (no recycling), scrolls and flings by touch, and reports scrolling,
// item clicks and long clicks.
package com.lorririo.pulltorefreshview.lib;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListAdapter;
import android.widget.OverScroller;

import com.lorririo.pulltorefreshview.lib.internal.PLA_AbsListView;

import java.util.ArrayList;
import java.util.List;

public class PinterestListView extends PLA_AbsListView {
    private final List<View> headerViews = new ArrayList<View>();
    private final List<View> itemViews = new ArrayList<View>();
    private final List<View> footerViews = new ArrayList<View>();
    private ListAdapter adapter;
    private int columnPaddingLeft;
    private int columnPaddingRight;
    private int contentHeight;

    private int scrollState = OnScrollListener.SCROLL_STATE_IDLE;
    private final OverScroller scroller;
    private VelocityTracker velocityTracker;
    private final int touchSlop;
    private final int minFlingVelocity;
    private final int maxFlingVelocity;
    private float downY;
    private float lastY;
    private boolean dragging;
    private boolean longPressed;
    private int pressedPosition = -1;

    private final DataSetObserver dataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            refreshItems();
        }

        @Override
        public void onInvalidated() {
            refreshItems();
        }
    };

    /** Drives a fling frame by frame; computeScroll alone runs only when the view is drawn. */
    private final Runnable flingRunnable = new Runnable() {
        @Override
        public void run() {
            computeScroll();
        }
    };

    private final Runnable longPressRunnable = new Runnable() {
        @Override
        public void run() {
            if (pressedPosition >= 0 && pressedPosition < getCount()) {
                // Only calls the listener: no haptic feedback and no context menu, unlike the
                // library's list, which, like Android's AbsListView, vibrates when a long click is
                // handled and otherwise tries the context menu.
                longPressed = performItemLongClick(getViewAt(pressedPosition), pressedPosition,
                        getItemIdAt(pressedPosition));
            }
        }
    };

    public PinterestListView(Context context) {
        this(context, null);
    }

    public PinterestListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PinterestListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        scroller = new OverScroller(context);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
    }

    public void setAdapter(ListAdapter adapter) {
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(dataSetObserver);
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(dataSetObserver);
        }
        refreshItems();
    }

    public void addHeaderView(View view) {
        headerViews.add(view);
        addView(view, headerViews.size() - 1, getParams(view));
    }

    public void addFooterView(View view) {
        footerViews.add(view);
        addView(view, getChildCount(), getParams(view));
    }

    public int getHeaderViewsCount() {
        return headerViews.size();
    }

    /**
     * Header views, items and footer views together.
     */
    public int getCount() {
        return headerViews.size() + itemViews.size() + footerViews.size();
    }

    public int getFirstVisiblePosition() {
        int count = getCount();
        for (int i = 0; i < count; i++) {
            if (isInView(getViewAt(i))) {
                return i;
            }
        }
        return 0;
    }

    public void setColumnPaddingLeft(int padding) {
        columnPaddingLeft = padding;
        requestLayout();
    }

    public void setColumnPaddingRight(int padding) {
        columnPaddingRight = padding;
        requestLayout();
    }

    private LayoutParams getParams(View view) {
        LayoutParams params = view.getLayoutParams();
        return params != null ? params : generateDefaultLayoutParams();
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    /**
     * Asks the adapter for every item view again, handing back the old view at the same index
     * for reuse when the adapter has a single view type.
     */
    private void refreshItems() {
        int count = adapter != null ? adapter.getCount() : 0;
        boolean reuse = adapter != null && adapter.getViewTypeCount() == 1;
        List<View> views = new ArrayList<View>();
        for (int i = 0; i < count; i++) {
            View convertView = reuse && i < itemViews.size() ? itemViews.get(i) : null;
            // Builds a view for every item at once and keeps them all attached, unlike the
            // library's list, which asks the adapter only for the rows on screen.
            views.add(adapter.getView(i, convertView, this));
        }
        for (View view : itemViews) {
            removeViewInLayout(view);
        }
        itemViews.clear();
        itemViews.addAll(views);
        for (int i = 0; i < views.size(); i++) {
            addViewInLayout(views.get(i), headerViews.size() + i, getParams(views.get(i)), true);
        }
        requestLayout();
        invalidate();
    }

    private View getViewAt(int position) {
        if (position < headerViews.size()) {
            return headerViews.get(position);
        }
        position -= headerViews.size();
        if (position < itemViews.size()) {
            return itemViews.get(position);
        }
        return footerViews.get(position - itemViews.size());
    }

    private long getItemIdAt(int position) {
        int index = position - headerViews.size();
        if (adapter != null && index >= 0 && index < itemViews.size()) {
            return adapter.getItemId(index);
        }
        return -1;
    }

    /**
     * A view counts as shown while it touches the visible range, so an empty header at the very
     * top still counts until the list scrolls.
     */
    private boolean isInView(View view) {
        return view.getBottom() >= getScrollY() && view.getTop() < getScrollY() + getHeight();
    }

    private int getColumnWidth(int width) {
        return (width - getPaddingLeft() - getPaddingRight() - columnPaddingLeft - columnPaddingRight) / 2;
    }

    private void measureRow(View child, int width) {
        LayoutParams params = getParams(child);
        int heightSpec = params.height >= 0 ? MeasureSpec.makeMeasureSpec(params.height, MeasureSpec.EXACTLY)
                : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        child.measure(MeasureSpec.makeMeasureSpec(Math.max(width, 0), MeasureSpec.EXACTLY), heightSpec);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int rowWidth = width - getPaddingLeft() - getPaddingRight();
        int columnWidth = getColumnWidth(width);
        int height = getPaddingTop() + getPaddingBottom();
        int[] columnHeights = new int[2];
        for (View view : headerViews) {
            measureRow(view, rowWidth);
            height += view.getMeasuredHeight();
        }
        for (View view : itemViews) {
            measureRow(view, columnWidth);
            int column = columnHeights[1] < columnHeights[0] ? 1 : 0;
            columnHeights[column] += view.getMeasuredHeight();
        }
        height += Math.max(columnHeights[0], columnHeights[1]);
        for (View view : footerViews) {
            measureRow(view, rowWidth);
            height += view.getMeasuredHeight();
        }
        setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int left = getPaddingLeft();
        int right = r - l - getPaddingRight();
        int y = getPaddingTop();
        for (View view : headerViews) {
            view.layout(left, y, right, y + view.getMeasuredHeight());
            y += view.getMeasuredHeight();
        }
        int columnWidth = getColumnWidth(r - l);
        int[] columnLefts = {left + columnPaddingLeft, left + columnPaddingLeft + columnWidth};
        int[] columnBottoms = {y, y};
        for (View view : itemViews) {
            int column = columnBottoms[1] < columnBottoms[0] ? 1 : 0;
            view.layout(columnLefts[column], columnBottoms[column], columnLefts[column] + columnWidth,
                    columnBottoms[column] + view.getMeasuredHeight());
            columnBottoms[column] += view.getMeasuredHeight();
        }
        y = Math.max(columnBottoms[0], columnBottoms[1]);
        for (View view : footerViews) {
            view.layout(left, y, right, y + view.getMeasuredHeight());
            y += view.getMeasuredHeight();
        }
        contentHeight = y + getPaddingBottom();
        if (getScrollY() > getMaxScrollY()) {
            scrollTo(0, getMaxScrollY());
        }
        reportScroll();
    }

    private int getMaxScrollY() {
        return Math.max(0, contentHeight - getHeight());
    }

    private void reportScroll() {
        if (onScrollListener == null) {
            return;
        }
        int count = getCount();
        int first = -1;
        int visible = 0;
        for (int i = 0; i < count; i++) {
            if (isInView(getViewAt(i))) {
                if (first < 0) {
                    first = i;
                }
                visible++;
            }
        }
        onScrollListener.onScroll(this, Math.max(first, 0), visible, count);
    }

    private void setScrollState(int state) {
        if (state != scrollState) {
            scrollState = state;
            if (onScrollListener != null) {
                onScrollListener.onScrollStateChanged(this, state);
            }
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        reportScroll();
    }

    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            scrollTo(0, Math.max(0, Math.min(scroller.getCurrY(), getMaxScrollY())));
            if (scroller.isFinished()) {
                setScrollState(OnScrollListener.SCROLL_STATE_IDLE);
            } else {
                removeCallbacks(flingRunnable);
                postOnAnimation(flingRunnable);
            }
        }
    }

    private void startDragging(float y) {
        dragging = true;
        lastY = y;
        removeCallbacks(longPressRunnable);
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        setScrollState(OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            downY = ev.getY();
            lastY = downY;
            dragging = false;
            break;
        case MotionEvent.ACTION_MOVE:
            if (!dragging && Math.abs(ev.getY() - downY) > touchSlop) {
                startDragging(ev.getY());
            }
            break;
        default:
            break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(ev);
        switch (ev.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            downY = ev.getY();
            lastY = downY;
            longPressed = false;
            pressedPosition = -1;
            if (!scroller.isFinished()) {
                scroller.abortAnimation();
                startDragging(downY);
            } else {
                dragging = false;
                // Sets no pressed state and draws no selector on the touched view, unlike the
                // library's list, which, like Android's AbsListView, highlights the pressed row.
                pressedPosition = findPosition(ev.getX(), ev.getY());
                postDelayed(longPressRunnable, ViewConfiguration.getLongPressTimeout());
            }
            break;
        case MotionEvent.ACTION_MOVE:
            if (!dragging && Math.abs(ev.getY() - downY) > touchSlop) {
                startDragging(ev.getY());
            }
            if (dragging) {
                int dy = (int) (lastY - ev.getY());
                scrollTo(0, Math.max(0, Math.min(getScrollY() + dy, getMaxScrollY())));
                lastY -= dy;
            }
            break;
        case MotionEvent.ACTION_UP:
            removeCallbacks(longPressRunnable);
            if (dragging) {
                velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
                int velocity = (int) velocityTracker.getYVelocity();
                if (Math.abs(velocity) > minFlingVelocity && getMaxScrollY() > 0) {
                    scroller.fling(0, getScrollY(), 0, -velocity, 0, 0, 0, getMaxScrollY());
                    setScrollState(OnScrollListener.SCROLL_STATE_FLING);
                    postOnAnimation(flingRunnable);
                } else {
                    setScrollState(OnScrollListener.SCROLL_STATE_IDLE);
                }
            } else if (!longPressed && pressedPosition >= 0 && pressedPosition < getCount()) {
                performItemClick(getViewAt(pressedPosition), pressedPosition, getItemIdAt(pressedPosition));
            }
            endTouch();
            break;
        case MotionEvent.ACTION_CANCEL:
            removeCallbacks(longPressRunnable);
            if (dragging) {
                setScrollState(OnScrollListener.SCROLL_STATE_IDLE);
            }
            endTouch();
            break;
        default:
            break;
        }
        return true;
    }

    private void endTouch() {
        dragging = false;
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }

    /**
     * The position of the view under a point of this view, or -1.
     */
    private int findPosition(float x, float y) {
        int count = getCount();
        for (int i = 0; i < count; i++) {
            View view = getViewAt(i);
            if (x >= view.getLeft() && x < view.getRight() && y + getScrollY() >= view.getTop()
                    && y + getScrollY() < view.getBottom()) {
                return i;
            }
        }
        return -1;
    }
}
