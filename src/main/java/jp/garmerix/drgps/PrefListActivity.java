package jp.garmerix.drgps;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.activity.DeferredAction;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import app.audio.FileScanner;
import app.files.FileEntry;
import app.ui2.WaypointFileAdapter;

/**
 * Lists the saved settings files (type 5, from the settings screen's "load from file"); a tap
 * returns the file's name in the "Filename" extra. The list is read on a worker thread on each
 * resume.
 */
public class PrefListActivity extends Activity implements AdapterView.OnItemClickListener {
    public final ArrayList<FileEntry> entryList = new ArrayList<>();
    public final Handler handler = new Handler();
    public ListView listView;
    public View loadingView;
    public WaypointFileAdapter adapter;
    public int type;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pref_list);
        this.type = getIntent().getIntExtra("type", 5);
        this.listView = (ListView) findViewById(R.id.lstPrefFiles);
        this.loadingView = findViewById(R.id.pbLoading);
        this.adapter = new WaypointFileAdapter(this, this.entryList);
        // Names are shown without ".pref" and without sizes
        this.adapter.showSize = false;
        this.listView.setAdapter(this.adapter);
        this.listView.setOnItemClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        this.loadingView.setVisibility(View.VISIBLE);
        this.listView.setVisibility(View.GONE);
        new Thread(new DeferredAction(15, this)).start();
    }

    // Reads the settings files into entryList (on the worker thread)
    public void loadList() {
        ArrayList<FileEntry> found = new ArrayList<>();
        FileScanner.scan(this, found, f -> f.isFile() && f.getName().endsWith(".pref"));
        this.entryList.addAll(found);
    }

    // Stores a settings file from the stream, then reads the list again
    public void writeFile(File file, InputStream stream) {
        try (OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[4096];
            for (int n; (n = stream.read(buffer)) > 0; ) out.write(buffer, 0, n);
        } catch (Exception e) {
            Toast.makeText(this, file.getName() + "\n" + e.getMessage(), Toast.LENGTH_LONG).show();
        }
        this.handler.post(new DeferredAction(15, this));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        FileEntry entry = this.entryList.get(position);
        setResult(RESULT_OK, new Intent().putExtra("Filename", entry.file.getName()));
        finish();
    }
}
