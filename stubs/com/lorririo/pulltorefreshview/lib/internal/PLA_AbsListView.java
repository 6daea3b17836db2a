// Stand-in for the scrolling list base of the outside "PLA" multi-column list library that
// PTRPinterestListView builds on: the scroll listener only.
package com.lorririo.pulltorefreshview.lib.internal;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListAdapter;

public abstract class PLA_AbsListView extends PLA_AdapterView<ListAdapter> {

    public interface OnScrollListener {
        int SCROLL_STATE_IDLE = 0;
        int SCROLL_STATE_TOUCH_SCROLL = 1;
        int SCROLL_STATE_FLING = 2;

        void onScrollStateChanged(PLA_AbsListView view, int scrollState);

        void onScroll(PLA_AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount);
    }

    protected OnScrollListener onScrollListener;

    public PLA_AbsListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnScrollListener(OnScrollListener listener) {
        // Reports nothing until the next scroll or layout, unlike the library's list, which, like
        // Android's AbsListView, calls onScroll as soon as the listener is set.
        onScrollListener = listener;
    }
}
