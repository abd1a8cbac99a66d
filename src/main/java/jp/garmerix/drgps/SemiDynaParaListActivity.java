/*
 * Lists one row per parameter year, from the year in force down to FIRST_YEAR, showing whether
 * each file is stored and its size. A tap on a missing file downloads it on a worker thread. That
 * thread posts its error toast, a DeferredAction and refresh back through handler.
 */
package jp.garmerix.drgps;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.activity.DeferredAction;
import androidx.preference.PreferenceManager;

import java.io.File;
import java.util.Calendar;
import java.util.TimeZone;

import app.audio.FileScanner;
import app.survey.ResourceHelper;

/**
 * The semi-dynamic correction parameter files (SemiDyna<year>.par) by parameter year, newest
 * first, with the size of those present. A tap on a missing year downloads it from the address in
 * the setting SEMIDYNA_URL; one download at a time (the adapter is busy meanwhile).
 */
public class SemiDynaParaListActivity extends Activity implements AdapterView.OnItemClickListener {
    public static final int FIRST_YEAR = 2009;

    public static final class ParaAdapter extends ArrayAdapter<String> {
        public boolean busy = false;

        public ParaAdapter(Context context) {
            super(context, android.R.layout.simple_list_item_1);
        }
    }

    public ParaAdapter listAdapter;
    public final Handler handler = new Handler();

    // The parameter year that is in force now (it starts in April, Japan time)
    public static int currentYear() {
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("Asia/Tokyo"));
        // Months before April count toward the previous year: in February of year Y the parameter
        // year is Y - 1, and from April on it is Y.
        return cal.get(Calendar.MONTH) < Calendar.APRIL ? cal.get(Calendar.YEAR) - 1 : cal.get(Calendar.YEAR);
    }

    public File fileOf(int year) {
        return new File(FileScanner.getDataDirectory(this), "SemiDyna" + year + ".par");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ListView list = new ListView(this);
        setContentView(list);
        this.listAdapter = new ParaAdapter(this);
        list.setAdapter(this.listAdapter);
        list.setOnItemClickListener(this);
        refresh();
    }

    public void refresh() {
        this.listAdapter.clear();
        for (int year = currentYear(); year >= FIRST_YEAR; year--) {
            File file = fileOf(year);
            // Sizes round up to whole KB, so 1 byte shows 1 KB and 2049 bytes show 3 KB; a missing
            // file shows a dash.
            this.listAdapter.add("SemiDyna" + year + ".par" + (file.isFile() ? "   " + (file.length() + 1023) / 1024 + " KB" : "   -"));
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Row position p stands for year currentYear() - p, which holds because refresh builds the
        // rows newest first.
        final int year = currentYear() - position;
        final File file = fileOf(year);
        // A tap while a download runs, or on a file already present, does nothing.
        if (this.listAdapter.busy || file.isFile()) return;
        this.listAdapter.busy = true;
        // The file name is appended directly to the configured base, so that base has to end with
        // a slash.
        final String url = PreferenceManager.getDefaultSharedPreferences(this)
                .getString("SEMIDYNA_URL", "https://downloads.example/gps/semidyna/") + file.getName();
        final SemiDynaParaListActivity activity = this;
        new Thread(() -> {
            try {
                ResourceHelper.load(url, file.getPath(), null);
            } catch (Exception e) {
                activity.handler.post(() -> Toast.makeText(activity, file.getName() + "\n" + e.getMessage(), Toast.LENGTH_LONG).show());
            }
            // These posts run after both success and failure, so the list then shows the new size
            // or the dash again.
            activity.handler.post(new DeferredAction(16, activity));
            activity.handler.post(activity::refresh);
        }).start();
    }
}
