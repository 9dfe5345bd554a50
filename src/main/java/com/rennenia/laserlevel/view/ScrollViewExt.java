/*
 * ScrollView subclass that forwards every change of its scroll position to one optional
 * ScrollListener, after the base class has handled it.
 */
package com.rennenia.laserlevel.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * A ScrollView that reports its scrolling to a listener.
 */
public class ScrollViewExt extends ScrollView {
    /**
     * Holds at most one listener: setting another replaces it, and null stops the reports.
     */
    private ScrollListener scrollListener;

    public ScrollViewExt(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollViewListener(ScrollListener listener) {
        scrollListener = listener;
    }

    @Override
    protected void onScrollChanged(int x, int y, int oldx, int oldy) {
        // The base ScrollView handling runs before the listener is told.
        super.onScrollChanged(x, y, oldx, oldy);
        if (scrollListener != null) {
            scrollListener.onScrollChanged(this, x, y, oldx, oldy);
        }
    }
}
