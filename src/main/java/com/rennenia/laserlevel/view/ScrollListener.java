/*
 * Callback that receives a ScrollViewExt's new and previous scroll offsets.
 */
package com.rennenia.laserlevel.view;

public interface ScrollListener {
    void onScrollChanged(ScrollViewExt scrollView, int x, int y, int oldx, int oldy);
}
