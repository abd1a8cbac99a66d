/*
 * Supplies the rows of a file list: each shows a file's name, last-modified time and size in KB.
 * In check mode each row also has a check box whose state comes from a parallel Boolean list
 * indexed like the files. setCheckMode redraws every row so the boxes appear or vanish.
 */
package jp.garmerix.drgps;

import android.content.Context;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import java.io.File;
import java.text.NumberFormat;
import java.util.ArrayList;

/**
 * Rows of the log list: name, date and size of each file; in check mode a check box bound to the
 * parallel list of checked states.
 */
public class LogListAdapter extends BaseAdapter {
    private final LayoutInflater inflater;
    private final ArrayList<File> files;
    private final ArrayList<Boolean> checked;
    private boolean checkMode = false;

    public LogListAdapter(Context context, ArrayList<File> files, ArrayList<Boolean> checked) {
        this.inflater = LayoutInflater.from(context);
        this.files = files;
        this.checked = checked;
    }

    public void setCheckMode(boolean checkMode) {
        this.checkMode = checkMode;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return files.size();
    }

    @Override
    public Object getItem(int position) {
        return files.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Rows reuse the waypoint list line. Each row resets the box's visibility and hides the
        // point count, point range and progress bar, since a recycled view may carry any earlier
        // state.
        View line = convertView != null ? convertView : inflater.inflate(R.layout.wp_list_line, parent, false);
        File file = files.get(position);
        CheckBox check = (CheckBox) line.findViewById(R.id.chkLine);
        check.setVisibility(checkMode ? View.VISIBLE : View.GONE);
        // If the checked list is shorter than the file list, the rows past its end show as
        // unchecked instead of failing.
        check.setChecked(position < checked.size() && checked.get(position));
        ((TextView) line.findViewById(R.id.txtFilename)).setText(file.getName());
        ((TextView) line.findViewById(R.id.txtFirstPoint)).setText(DateFormat.format("yyyy-MM-dd HH:mm:ss", file.lastModified()));
        line.findViewById(R.id.txtPointNum).setVisibility(View.GONE);
        line.findViewById(R.id.txtLastPoint).setVisibility(View.GONE);
        line.findViewById(R.id.pb1).setVisibility(View.GONE);
        // Rounded up to whole KB, as the other file lists show it
        long kb = (file.length() + 1023) / 1024;
        ((TextView) line.findViewById(R.id.txtSize)).setText(NumberFormat.getInstance().format(kb) + " KB");
        // The size text above rounds up: 1 or 1024 bytes show 1 KB, 1025 bytes show 2 KB, and an
        // empty file shows 0 KB.
        return line;
    }
}
