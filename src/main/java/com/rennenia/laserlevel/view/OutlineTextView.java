/*
 * A text view with a black shadow of radius 4 and no offset, which spreads evenly around each
 * glyph like an outline.
 */
package com.rennenia.laserlevel.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * Text with a dark outline, readable over the camera picture.
 */
public class OutlineTextView extends AppCompatTextView {
    public OutlineTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setShadowLayer(4f, 0f, 0f, Color.BLACK);
    }
}
