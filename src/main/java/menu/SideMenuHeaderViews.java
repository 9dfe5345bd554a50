/*
 * Plain holder for the header's root, title and image views, which stay null until assigned.
 */
package menu;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The views of the side menu's header.
 */
public class SideMenuHeaderViews {
    public View root;
    public TextView title;
    public ImageView image;
}
