/*
 * Holds the side-menu header's image and title, which the builder resolves once from a drawable
 * resource and a string resource. The background and title colors are fixed at white and black
 * whatever the theme.
 */
package menu;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

/**
 * What the side menu's header shows: an image and a title; -1 as title size keeps the layout's.
 */
public class SideMenuHeaderModel {
    private final Drawable image;
    private final CharSequence title;

    private SideMenuHeaderModel(Drawable image, CharSequence title) {
        this.image = image;
        this.title = title;
    }

    public int getBackgroundColor() {
        return Color.WHITE;
    }

    public CharSequence getTitle() {
        return title;
    }

    public int getTitleColor() {
        return Color.BLACK;
    }

    public Drawable getImage() {
        return image;
    }

    public float getTitleSize() {
        return -1;
    }

    public static class SideMenuHeaderBuilder {
        private final Context context;
        private final int drawable;
        private final int string;

        public SideMenuHeaderBuilder(Context context, int drawable, int string) {
            this.context = context;
            this.drawable = drawable;
            this.string = string;
        }

        public SideMenuHeaderModel build() {
            // getText keeps any styling of the string resource, which is why the title is a
            // CharSequence; ContextCompat.getDrawable uses the context's theme on every supported
            // API level.
            return new SideMenuHeaderModel(ContextCompat.getDrawable(context, drawable), context.getText(string));
        }
    }
}
