/*
 * Backs a single-choice list with one row per ImageItem, drawing the item's picture to the left of
 * its label in the row's text1 view.
 */
package imagelist;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Single-choice rows of an image list dialog: each item's picture beside its label.
 */
public final class ImageAdapter extends BaseAdapter {
    public final Context context;
    public final ArrayList<ImageItem> items;
    public final int layoutId;

    public ImageAdapter(Context context, ArrayList<ImageItem> items, int layoutId) {
        this.context = context;
        this.items = items;
        this.layoutId = layoutId;
    }

    public int getCount() {
        return this.items.size();
    }

    public Object getItem(int position) {
        return this.items.get(position);
    }

    /**
     * The row id is the item's stored value rather than its position, so a click listener gets the
     * value directly.
     */
    public long getItemId(int position) {
        return this.items.get(position).value;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is refilled in place; the layout must hold a TextView with id
        // android.R.id.text1, and an imageId of 0 leaves no picture.
        View row = convertView != null ? convertView
                : LayoutInflater.from(this.context).inflate(this.layoutId, parent, false);
        ImageItem item = this.items.get(position);
        TextView text = (TextView) row.findViewById(android.R.id.text1);
        text.setText(item.title);
        text.setCompoundDrawablesWithIntrinsicBounds(item.imageId, 0, 0, 0);
        return row;
    }
}
