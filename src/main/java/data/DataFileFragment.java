package data;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import app.audio.FileScanner;
import app.audio.LogFileFilter;
import app.files.FileEntry;
import app.geo.WaypointFileFilter;
import app.ui2.WaypointFileAdapter;
import jp.garmerix.drgps.DataActivity;
import jp.garmerix.drgps.LogListActivity;
import jp.garmerix.drgps.WayPointEditActivity;

/**
 * One tab of the data screen: the files of the data folder of one kind, newest first. A waypoint
 * file opens in the editor, or is returned (mode 1002), or opens in the editor to pick a base point
 * whose result is handed back (mode 1003); a log opens the log list; other files open in a viewer.
 */
public final class DataFileFragment extends Fragment implements AdapterView.OnItemClickListener {
    public static final int TAB_WAYPOINTS = 0;
    public static final int TAB_LOGS = 1;
    public static final int TAB_REPORTS = 2;
    public static final int TAB_SETTINGS = 3;
    public final ArrayList<FileEntry> entries = new ArrayList<>();
    public WaypointFileAdapter adapter;
    public int tab;

    public static DataFileFragment newInstance(int tab) {
        DataFileFragment fragment = new DataFileFragment();
        Bundle args = new Bundle();
        args.putInt("tab", tab);
        fragment.setArguments(args);
        return fragment;
    }

    public static FileFilter filterFor(int tab) {
        final FileFilter waypoints = new WaypointFileFilter();
        final FileFilter logs = new LogFileFilter(true);
        switch (tab) {
            case TAB_WAYPOINTS:
                return waypoints;
            case TAB_LOGS:
                return f -> logs.accept(f) && !waypoints.accept(f);
            case TAB_REPORTS:
                return f -> f.getName().toLowerCase().endsWith(".html");
            case TAB_SETTINGS:
                return f -> f.getName().endsWith(".pref");
            default:
                return File::isFile;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.tab = getArguments().getInt("tab");
        ListView list = new ListView(getContext());
        this.adapter = new WaypointFileAdapter(getContext(), this.entries);
        list.setAdapter(this.adapter);
        list.setOnItemClickListener(this);
        if (this.tab == TAB_WAYPOINTS) {
            // The add button opens the editor on a new, still unsaved waypoint file
            ((DataActivity) getActivity()).fab.setOnClickListener(v -> {
                String name = DateFormat.format("yyyy-MM-dd_HHmmss", System.currentTimeMillis()) + "_wpt.gpx";
                Intent intent = new Intent(getActivity(), WayPointEditActivity.class);
                intent.putExtra("filename", FileScanner.getDataPath(getActivity()) + name);
                startActivity(intent);
            });
        }
        return list;
    }

    @Override
    public void onResume() {
        super.onResume();
        this.entries.clear();
        FileScanner.scan(getContext(), this.entries, filterFor(this.tab));
        Collections.sort(this.entries, Comparator.comparing((FileEntry e) -> e.file.getName()).reversed());
        this.adapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        File file = this.entries.get(position).file;
        Activity activity = getActivity();
        if (this.tab == TAB_WAYPOINTS) {
            if (FileUtil.selectMode) {
                activity.setResult(Activity.RESULT_OK, new Intent().putExtra("filename", file.getPath()));
                activity.finish();
                return;
            }
            Intent intent = new Intent(activity, WayPointEditActivity.class);
            intent.putExtra("filename", file.getPath());
            if (FileUtil.selectBasePoint) {
                intent.putExtra("mode", 1003);
                startActivityForResult(intent, 1003);
            } else {
                startActivity(intent);
            }
        } else if (this.tab == TAB_LOGS) {
            startActivity(new Intent(activity, LogListActivity.class));
        } else {
            FileUtil.openFile(activity, file);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The chosen base point goes back to the settings page that opened the data screen
        if (requestCode == 1003 && resultCode == Activity.RESULT_OK) {
            getActivity().setResult(Activity.RESULT_OK, data);
            getActivity().finish();
        }
    }
}
