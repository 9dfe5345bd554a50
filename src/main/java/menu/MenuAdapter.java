/*
 * Adapts a SparseArray of menu items to a list. Positions follow the array's index order, which is
 * ascending by key, and each row's id is the item's key. Rows are plain TextViews with the icon on
 * the left, and a tap reports the key through onItemClicked.
 */
package menu;

import android.content.Context;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * The side menu's list: one text row per item, keyed by item id.
 */
public class MenuAdapter extends BaseAdapter {
    private final Context context;
    private final SparseArray<MenuItem> items;

    public MenuAdapter(Context context, SparseArray items) {
        this.context = context;
        this.items = items;
    }

    public void onItemClicked(int itemId) {
    }

    public void updateItem(int itemId) {
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.valueAt(position);
    }

    @Override
    public long getItemId(int position) {
        return items.keyAt(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView row = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
        MenuItem item = items.valueAt(position);
        row.setText(item.text);
        row.setCompoundDrawablesWithIntrinsicBounds(item.icon, 0, 0, 0);
        int itemId = items.keyAt(position);
        // The key is captured each time the row is bound, so a recycled row reports the item it
        // now shows.
        row.setOnClickListener(v -> onItemClicked(itemId));
        return row;
    }
}
