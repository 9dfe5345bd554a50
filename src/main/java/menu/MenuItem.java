/*
 * Builds side-menu entries. The builder keeps a string resource id and turns it into text only in
 * build, using its own context, so the item holds final text. The fields are package-private for
 * MenuAdapter, and vector stays false unless setVector is called.
 */
package menu;

import android.content.Context;

/**
 * An entry of the side menu: icon, text and whether the icon is a vector drawable.
 */
public class MenuItem {
    final int icon;
    final String text;
    final boolean vector;

    private MenuItem(int icon, String text, boolean vector) {
        this.icon = icon;
        this.text = text;
        this.vector = vector;
    }

    public static class MenuItemBuilder {
        private final Context context;
        private final int icon;
        private final int text;
        private boolean vector;

        public MenuItemBuilder(Context context, int icon, int text) {
            this.context = context;
            this.icon = icon;
            this.text = text;
        }

        public MenuItemBuilder setVector(boolean vector) {
            this.vector = vector;
            return this;
        }

        public MenuItem build() {
            return new MenuItem(icon, context.getString(text), vector);
        }
    }
}
