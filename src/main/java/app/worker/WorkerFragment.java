package app.worker;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.MutableLiveData;
import androidx.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Timer;

import app.files.FileEntry;
import app.ui.MultiEventHandler;
import app.ui2.DialogClickListener;
import app.ui2.TaskTimer;
import app.ui2.WaypointFileAdapter;
import jp.garmerix.drgps.DrGPSLocationService;
import jp.garmerix.drgps.R;
import jp.garmerix.drgps.SDFileActivity;

/**
 * One page of the receiver's SD-card browser: the NMEA (protocol 1) or UBX (protocol 2) log files
 * on the card. The listing is asked of the service (SD command 0) until the first answer arrives;
 * the answers come through the service's store to listener (MultiEventHandler kind 12), which
 * fills entries. A tap downloads a file (command 1), a long press deletes it (command 2).
 */
public final class WorkerFragment extends Fragment implements AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener {
    // The page whose command is under way
    public static WorkerFragment current;

    public final ArrayList<FileEntry> entries = new ArrayList<>();
    public final Handler handler = new Handler();
    public final MultiEventHandler listener = new MultiEventHandler(12, this);
    public SDFileActivity activity;
    public WaypointFileAdapter adapter;
    public View progressView;
    public Timer timer;
    public int lastCount;
    public int protocol;
    public int requestCode = 0;
    public int state;
    public AlertDialog dialog;
    public ProgressBar progressBar;
    public TextView statusText;

    public static WorkerFragment newInstance(int protocol) {
        WorkerFragment fragment = new WorkerFragment();
        Bundle args = new Bundle();
        args.putInt("protocol", protocol);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.protocol = getArguments().getInt("protocol", 1);
        this.activity = (SDFileActivity) getActivity();
        View view = inflater.inflate(R.layout.fragment_data, container, false);
        ListView list = (ListView) view.findViewById(R.id.lstFiles);
        this.progressView = view.findViewById(R.id.pbFiles);
        this.adapter = new WaypointFileAdapter(getContext(), this.entries);
        this.adapter.useRealSize = true;
        list.setAdapter(this.adapter);
        list.setOnItemClickListener(this);
        list.setOnItemLongClickListener(this);
        this.activity.listAdapter = this.adapter;
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        current = this;
        requestList();
    }

    @Override
    public void onPause() {
        super.onPause();
        stopWorker();
    }

    // Asks for the listing now and again every 5 s until the first answer (which cancels timer).
    // The listing goes through a new store: the shared one still holds the previous answer, which
    // observing it would hand this page as its first.
    public void requestList() {
        stopWorker();
        current = this;
        if (DrGPSLocationService.appState != null) {
            DrGPSLocationService.appState.storeHolder.store = new MutableLiveData();
        }
        this.lastCount = 0;
        this.requestCode = 0;
        this.timer = new Timer();
        this.timer.schedule(new TaskTimer(2, this), 100L, 5000L);
    }

    // After the list changed: the number of files in the activity's title
    public void refresh() {
        this.activity.setTitle(getString(R.string.sd_files_title, this.entries.size()));
    }

    // A group shorter than a full one is the listing's last: the spinner goes
    public void fetchMore() {
        this.progressView.setVisibility(View.GONE);
    }

    // Stores the path for the service and sends it SD command code (1 download, 2 delete)
    public void sendCommand(String path, int code) {
        PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putString("WORKER_TASK_SD_CMD", path).commit();
        this.state = code;
        this.lastCount = 0;
        DrGPSLocationService.sendCommand(33554432, code);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (this.dialog == null) {
            sendCommand(this.entries.get(position).file.getPath(), 1);
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        String path = this.entries.get(position).file.getPath();
        this.lastCount = 0;
        new AlertDialog.Builder(getContext())
                .setTitle(R.string.delete)
                .setMessage(this.entries.get(position).file.getName())
                .setPositiveButton("OK", new DialogClickListener(this, 4, path))
                .setNegativeButton("Cancel", null)
                .show();
        return true;
    }

    // The end of a download: its message, and the page ready for the next command
    public static void finishDownload(WorkerFragment fragment, String message) {
        fragment.state = 0;
        new AlertDialog.Builder(fragment.getContext()).setMessage(message).setPositiveButton("OK", null).show();
    }

    // Stops asking for the listing
    public static void stopWorker() {
        WorkerFragment fragment = current;
        if (fragment != null && fragment.timer != null) {
            fragment.timer.cancel();
            fragment.timer = null;
        }
    }
}
