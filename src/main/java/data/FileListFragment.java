package data;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;

import app.audio.FileScanner;
import app.audio.LogFileFilter;
import app.files.FileEntry;
import app.geo.WaypointFileFilter;
import app.ui2.WaypointFileAdapter;
import dialog.DialogHolder;
import filelist.FileListReader;
import jp.garmerix.drgps.DataActivity;
import jp.garmerix.drgps.LogListActivity;
import jp.garmerix.drgps.R;
import jp.garmerix.drgps.WayPointEditActivity;

/**
 * One tab of the data screen: the files of the data folder of one kind, newest first, read on a
 * worker thread (FileListReader). A waypoint file opens in the editor, or is returned (mode 1002,
 * selectMode), or opens in the editor to pick a base point whose result is handed back (mode 1003,
 * selectBasePoint); a log opens the waypoint-from-log dialog, a long press on it the log list;
 * other files open in a viewer. instance is the
 * waypoint tab shown last, refreshed when a point is added from a log.
 */
public final class FileListFragment extends Fragment implements AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener {
    public static final int TAB_WAYPOINTS = 0;
    public static final int TAB_LOGS = 1;
    public static final int TAB_REPORTS = 2;
    public static final int TAB_SETTINGS = 3;
    public static boolean selectMode = false;
    public static boolean selectBasePoint = false;
    public static FileListFragment instance;

    public final ArrayList<FileEntry> entries = new ArrayList<>();
    public final Handler handler = new Handler();
    public WaypointFileAdapter adapter;
    public ListView listView;
    public View emptyView;
    public int tab;

    public static FileListFragment newInstance(int tab) {
        FileListFragment fragment = new FileListFragment();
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

    /**
     * The file renamed to child (a "/name" in its folder): the renamed file, the new path when the
     * file is not written yet, or null when another file already has that name or the rename fails.
     */
    public static File resolveChildFile(Context context, File file, String child) {
        File target = new File(file.getParent() + child);
        if (target.equals(file)) return target;
        if (target.exists()) return null;
        if (!file.exists()) return target;
        return file.renameTo(target) ? target : null;
    }

    // Shows the file with the app that takes its type, through the app's FileProvider
    public static void openFile(Context context, File file) {
        String name = file.getName();
        String ext = name.lastIndexOf('.') >= 0 ? name.substring(name.lastIndexOf('.') + 1).toLowerCase() : "";
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", file);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, type != null ? type : "text/plain");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(Intent.createChooser(intent, name));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.tab = getArguments().getInt("tab");
        View view = inflater.inflate(R.layout.fragment_data, container, false);
        this.listView = (ListView) view.findViewById(R.id.lstFiles);
        this.emptyView = view.findViewById(R.id.pbFiles);
        this.adapter = new WaypointFileAdapter(getContext(), this.entries);
        this.listView.setAdapter(this.adapter);
        this.listView.setOnItemClickListener(this);
        this.listView.setOnItemLongClickListener(this);
        if (this.tab == TAB_WAYPOINTS) {
            instance = this;
            this.adapter.showPoints = true;
            // The add button opens the editor on a new, still unsaved waypoint file
            ((DataActivity) getActivity()).fab.setOnClickListener(v -> {
                String name = DateFormat.format("yyyy-MM-dd_HHmmss", System.currentTimeMillis()) + "_wpt.gpx";
                Intent intent = new Intent(getActivity(), WayPointEditActivity.class);
                intent.putExtra("filename", FileScanner.getDataPath(getActivity()) + name);
                startActivity(intent);
            });
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        refresh();
    }

    // Reads the list again on a worker thread; the spinner shows meanwhile
    public void refresh() {
        this.emptyView.setVisibility(View.VISIBLE);
        this.listView.setVisibility(View.GONE);
        new Thread(new FileListReader(this, getContext().getApplicationContext())).start();
    }

    // After a reload: the add button follows the waypoint tab
    public void refreshState() {
        if (this.tab == TAB_WAYPOINTS && getActivity() instanceof DataActivity) {
            ((DataActivity) getActivity()).setFabVisible(true);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        File file = this.entries.get(position).file;
        Activity activity = getActivity();
        if (this.tab == TAB_WAYPOINTS) {
            if (selectMode) {
                activity.setResult(Activity.RESULT_OK, new Intent().putExtra("filename", file.getPath()));
                activity.finish();
                return;
            }
            Intent intent = new Intent(activity, WayPointEditActivity.class);
            intent.putExtra("filename", file.getPath());
            if (selectBasePoint) {
                intent.putExtra("mode", 1003);
                startActivityForResult(intent, 1003);
            } else {
                startActivity(intent);
            }
        } else if (this.tab == TAB_LOGS) {
            // A survey log: a point averaged over a time window of it goes to the session file
            new DialogHolder().show(activity, file, this);
        } else {
            openFile(activity, file);
        }
    }

    // A long press on the logs tab opens the log list, where logs are deleted and shared
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        if (this.tab != TAB_LOGS) return false;
        startActivity(new Intent(getActivity(), LogListActivity.class));
        return true;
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
