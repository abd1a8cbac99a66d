/*
 * Lists the log files with their count, total size and share of a size limit, and lets the user
 * select several of them to delete or share. logFiles and checkedStates are parallel lists handed
 * to the adapter in onCreate, so each change to them is followed by notifyDataSetChanged, and
 * refreshList rebuilds checkedStates to match logFiles. Files are reloaded on every resume and
 * from the Refresh menu item: they are read on a background thread and copied into logFiles on the
 * UI thread. Checking an item opens an action mode whose items delete, share or select all the
 * checked files.
 */
package jp.garmerix.drgps;

import android.app.Activity;
import android.app.UiModeManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.ArrayList;

import jp.garmerix.drgps.util.LogFileUtil;
import prefs.PrefStore;

public class LogListActivity extends Activity implements
        AbsListView.MultiChoiceModeListener, AdapterView.OnItemClickListener {

    protected ListView listView;
    private LinearLayout listContainer;
    protected TextView statusText;
    protected TextView folderText;
    private ProgressBar progressBar;
    protected LogListAdapter adapter = null;
    /**
     * Also read by the adapter, so it is only changed on the UI thread.
     */
    protected ArrayList<File> logFiles = new ArrayList<File>();
    /**
     * Entry i tells whether logFiles entry i is checked; both lists are indexed with the same i,
     * so they must stay the same length.
     */
    private ArrayList<Boolean> checkedStates = new ArrayList<Boolean>();
    /**
     * Built in the field initializer on the UI thread, so runnables posted to it from the loader
     * thread run on the UI thread.
     */
    private Handler handler = new Handler();

    private void clearChecks() {
        for (int i = 0; i < checkedStates.size(); i++) {
            checkedStates.set(i, false);
        }
    }

    /**
     * Limit in MB, read again on each status update, with 500 passed as the default.
     */
    private int getLogSizeLimit() {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(this);
        return PrefStore.getInt(prefs, "PREF_LOG_TOTAL_LOGSIZE", 500);
    }

    private void refreshList() {
        // Rebuilt from scratch so it has exactly one unchecked entry per file, whatever its length
        // was before.
        checkedStates.clear();
        for (int i = 0; i < logFiles.size(); i++) {

            checkedStates.add(false);
        }
        progressBar.setVisibility(View.GONE);
        listContainer.setVisibility(View.VISIBLE);
        updateStatus();
        adapter.notifyDataSetChanged();
    }

    /**
     * Removes checked files from disk and from both lists, skipping the log in progress, then
     * reports how many went.
     */
    private void deleteSelected() {
        int deleted = 0;
        // Walks backwards so removing entry i does not shift entries not yet visited; with 1 and 3
        // checked, 3 goes first and 1 is still at index 1.
        for (int i = logFiles.size() - 1; i >= 0; i--) {
            if (checkedStates.get(i)) {
                File file = logFiles.get(i);
                // the log currently being written is never deleted
                if (!file.getName().equals(LogFileUtil.currentLogFileName())) {
                    // A file that is already gone also counts as deleted and leaves the list.
                    if (file.delete() || !file.exists()) {
                        logFiles.remove(i);
                        checkedStates.remove(i);
                        deleted++;
                    }
                }
            }
        }
        // No toast when nothing was removed, e.g. when only the current log was checked.
        if (deleted > 0) {
            Toast.makeText(
                    this,
                    String.format(getString(R.string.deleted_message), deleted),
                    Toast.LENGTH_LONG).show();
        }
    }

    private int countChecked() {
        int count = 0;
        for (int i = 0; i < checkedStates.size(); i++) {
            if (checkedStates.get(i)) {
                count++;
            }
        }
        return count;
    }

    private void shareSelected() {
        ArrayList<Uri> uriList = new ArrayList<Uri>();
        for (int i = 0; i < logFiles.size(); i++) {
            if (checkedStates.get(i)) {
                File file = logFiles.get(i);
                Uri uri;
                // From API 24 on, shared files go out as content URIs from the app's FileProvider,
                // whose authority is the package name plus ".provider"; file URIs are kept for
                // older versions.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    uri = FileProvider.getUriForFile(
                            this,
                            getApplicationContext().getPackageName()
                                    + ".provider", file);
                } else {
                    uri = Uri.fromFile(file);
                }
                uriList.add(uri);
            }
        }
        Intent intent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uriList);
        intent.setType("*/*");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Lets the receiving app read the content URIs without holding storage permission.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        startActivity(Intent.createChooser(intent, "Share log files"));
    }

    private void updateStatus() {
        int count = logFiles.size();
        long totalSize = 0;
        for (int i = 0; i < logFiles.size(); i++) {
            totalSize += logFiles.get(i).length();
        }
        // Example: files of 262144000 bytes in all give 250.0 MB, and with a 500 MB limit the
        // suffix reads "(50.0%)".
        double sizeMB = totalSize / (1024.0 * 1024.0);
        String text = String.format(
                getString(R.string.loglist_status),
                count, sizeMB);
        int limitMB = getLogSizeLimit();
        double usageRate = sizeMB * 100.0 / (double) limitMB;
        text += String.format("   (%.1f%%)", usageRate);
        statusText.setText(text);
    }

    protected void loadLogFiles(ArrayList<File> files) {
        LogFileUtil.listLogFiles(this, files);
    }

    /**
     * Hides the list and clears it on the UI thread, then reads the files on a background thread.
     * refreshList is posted back through the handler, also when loading throws (with its message).
     * The files are read into a list of their own, which the UI thread copies into the shown list.
     */
    protected void reloadLogs() {
        progressBar.setVisibility(View.VISIBLE);
        listContainer.setVisibility(View.GONE);
        logFiles.clear();
        // The loader thread fills only this local list, so the UI thread never sees logFiles
        // half-filled.
        final ArrayList<File> files = new ArrayList<File>();

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    loadLogFiles(files);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            logFiles.clear();
                            logFiles.addAll(files);
                            refreshList();
                        }
                    });
                } catch (Exception e) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(LogListActivity.this, e.toString(), Toast.LENGTH_LONG).show();
                            // Still called so the progress bar goes away; the list then shows
                            // empty, because logFiles was cleared before loading.
                            refreshList();
                        }
                    });
                }
            }
        }).start();
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        try {
            // The ids match the items added in onCreateActionMode: 1 delete, 2 share, 4 select
            // all.
            switch (item.getItemId()) {
            case 1:
                deleteSelected();
                break;
            case 2:
                shareSelected();
                break;
            case 4:
                // Marks every file in checkedStates; the action mode stays open so the user can
                // act on the selection.
                for (int i = 0; i < logFiles.size(); i++) {
                    checkedStates.set(i, true);
                }
                adapter.notifyDataSetChanged();
                break;
            }

        } catch (Exception e) {
            // Exceptions with no message are swallowed without a toast.
            if (e.getMessage() != null) {
                Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
            }
        } finally {
            adapter.notifyDataSetChanged();
            // Select all keeps the mode open; delete and share refresh the status and end the
            // mode, whose onDestroyActionMode clears the checks.
            if (item.getItemId() != 4) {
                updateStatus();
                mode.finish();
            }
        }

        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_log_list);

        listView = (ListView) findViewById(R.id.lstLog);
        listContainer = (LinearLayout) findViewById(R.id.lylist);
        statusText = (TextView) findViewById(R.id.txtStaus);
        folderText = (TextView) findViewById(R.id.txtFolder);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        // In modal multi-choice mode, checking items starts an action mode driven by this activity
        // as the MultiChoiceModeListener.
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        listView.setMultiChoiceModeListener(this);
        listView.setOnItemClickListener(this);

        // The adapter keeps the same list objects, so it shows later changes to them once
        // notified.
        adapter = new LogListAdapter(this, logFiles, checkedStates);
        listView.setAdapter(adapter);
        folderText.setText(LogFileUtil.getLogFolderPath(this));

    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        adapter.setCheckMode(true);
        MenuItem delitem = menu.add(0, 1, 1, R.string.delete);
        delitem.setIcon(android.R.drawable.ic_menu_delete);
        delitem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        MenuItem shareitem = menu.add(0, 2, 1, R.string.share);
        shareitem.setIcon(android.R.drawable.ic_menu_share);
        shareitem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        // Ordered after delete and share (order 3 against 1).
        MenuItem mnuallItem = menu.add(0, 4, 3, R.string.menu_log_selectall);
        // on TVs there is no overflow menu, so "select all" is shown directly
        boolean isTelevision = ((UiModeManager) getSystemService(UI_MODE_SERVICE))
                .getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
        if (isTelevision) {
            mnuallItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        } else {
            mnuallItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        }

        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Id 3 is the one handled in onOptionsItemSelected; order 1001 keeps it after other items.
        MenuItem menuItem = menu.add(0, 3, 1001, "Refresh");
        menuItem.setIcon(R.drawable.ic_menu_refresh);
        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        adapter.setCheckMode(false);
        // Clears the checks so the next action mode starts with none selected.
        clearChecks();
    }

    @Override
    public void onItemCheckedStateChanged(ActionMode mode,
            int position, long id, boolean checked) {
        // Ignores positions outside checkedStates, e.g. when the list changed size while the mode
        // was open.
        if ((position >= 0) && (position < checkedStates.size())) {
            checkedStates.set(position, checked);
        }
        adapter.notifyDataSetChanged();

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
        case 3:
            reloadLogs();
            break;
        }
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // Reports the menu as updated only when at least one file is checked.
        return countChecked() > 0;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume, so logs written while the screen was away appear.
        reloadLogs();

    }

}
