/*
 * A LinearLayout drawn on a rounded-rectangle GradientDrawable whose fill color comes from a
 * MorphConfiguration. setup builds a default configuration and the drawable together, and
 * setConfiguration swaps in a new configuration and recolors that same drawable.
 */
package com.rennenia.applib.utils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

public class MorphView extends LinearLayout {

    private GradientDrawable backgroundDrawable;
    private MorphConfiguration configuration;


    public MorphView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup(context);
    }

    private void setup(Context context) {
        // The configuration has to exist before the drawable's color is read from it. As an inner
        // class, it reaches this view's getContext().
        this.configuration = new MorphConfiguration();
        backgroundDrawable = new GradientDrawable();
        backgroundDrawable.setShape(GradientDrawable.RECTANGLE);
        backgroundDrawable.setColor(configuration.getColor());
        // GradientDrawable takes this radius in pixels, so the rounding does not scale with screen
        // density.
        backgroundDrawable.setCornerRadius(5);
        setBackground(backgroundDrawable);

    }

    public MorphConfiguration getConfiguration() {
        return configuration;
    }

    public void setConfiguration(MorphConfiguration configuration) {
        this.configuration = configuration;
        // Only the color is taken from the new configuration, so its size fields have no effect on
        // the drawable.
        backgroundDrawable.setColor(configuration.getColor());
    }

    public void setMorphListener(MorphListener morphListener) {

    }


    public interface MorphListener {

    }


    public class MorphConfiguration {
        private int width;
        private int height;
        private int innerWidth;
        private int innerHeight;
        private int color;
        private int defaultColor;


        /**
         * The defaults are 50 by 50 outer, 40 by 40 inner, and white. defaultColor is loaded from
         * a color resource, but color itself stays white.
         */
        public MorphConfiguration() {
            this.width = 50;
            this.height = 50;
            this.innerWidth = 40;
            this.innerHeight = 40;
            this.color = Color.WHITE;

            defaultColor = ContextCompat.getColor(getContext(), res.R.color.morphDefault);
        }

        public int getColor() {
            return color;
        }

    }

}
