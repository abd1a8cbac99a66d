package app.firmware;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.lifecycle.MutableLiveData;
import androidx.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import app.bluetooth.UpdateStatus;
import app.gnss.SdFileFormat;
import app.gnss.TextItem;
import app.gnss.TextMessage;
import app.transfer.TransferProgress;
import bluetooth.GpsDevice;

/**
 * Fetches files from the maker's download server: the firmware image chosen for an update
 * (FIRM_UPDATE_TARGET, under the hardware's folder, which lists its images) and other files by
 * name. The server address is the setting FIRM_UPDATE_SERVER. Firmware transfer progress is
 * posted to progress; a file downloaded for the receiver goes on to its SD card, with its progress
 * posted to uploadProgress.
 */
public class FirmwareDownloader {
    public static final String SERVER_KEY = "FIRM_UPDATE_SERVER";
    public static final String DEFAULT_SERVER = "https://downloads.example/gps/firmware/";
    public static final MutableLiveData<UpdateStatus> progress = new MutableLiveData<>();
    public final UpdateStatus status = new UpdateStatus();
    // SD upload: progress in hundredths of a percent, as the dialog reads it, in whole-percent steps
    // (so never 211); -1 done, 211 failed (message says why)
    public static final MutableLiveData<TransferProgress> uploadProgress = new MutableLiveData<>();
    // set by the screen to stop an SD upload under way
    public static volatile boolean uploadCancelled;
    private final SharedPreferences prefs;

    public FirmwareDownloader(Context context) {
        this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    private String server() {
        String server = this.prefs.getString(SERVER_KEY, DEFAULT_SERVER);
        return server.endsWith("/") ? server : server + "/";
    }

    private HttpsURLConnection open(String path) throws IOException {
        HttpsURLConnection connection = (HttpsURLConnection) new URL(server() + path).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        return connection;
    }

    // the chosen firmware image for hardware version hardware
    public HttpsURLConnection openConnection(int hardware) throws IOException {
        return open(hardware + "/" + this.prefs.getString("FIRM_UPDATE_TARGET", ""));
    }

    // The names of the images the server offers for hardware version hardware (its folder's
    // listing, one a line); none when it cannot be read.
    public List<String> list(int hardware) {
        List<String> names = new ArrayList<>();
        try {
            HttpsURLConnection connection = open(hardware + "/");
            if (connection.getResponseCode() / 100 == 2) {
                try (BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                    in.lines().map(String::trim).filter(name -> !name.isEmpty()).forEach(names::add);
                }
            }
            connection.disconnect();
        } catch (IOException e) {
            names.clear();
        }
        return names;
    }

    /**
     * Saves the server's file into dir under its name, then, with a device, sends it to the
     * receiver's SD card; the link is marked updating meanwhile so that its silence is not taken
     * for a lost receiver. False when the download or the upload fails.
     */
    public boolean download(String file, GpsDevice device, String dir) {
        uploadCancelled = false;
        boolean saved = save(file, device, dir);
        if (device == null) {
            return saved;
        }
        if (!saved) {
            return report(211, "Can not download " + file);
        }
        return upload(device, new File(dir, file));
    }

    private boolean report(int code, String message) {
        TransferProgress report = new TransferProgress();
        report.code = code;
        report.message = message;
        uploadProgress.postValue(report);
        return code == -1;
    }

    // The file to the receiver's SD card under its name: a TextMessage (kind 16) naming it, then
    // its chunks, each acknowledged.
    private boolean upload(GpsDevice device, File file) {
        try {
            TextMessage start = new TextMessage();
            start.kind = 16;
            TextItem name = new TextItem();
            name.setText(file.getName());
            start.items.add(name);
            SdFileFormat chunk = new SdFileFormat();
            chunk.data = Files.readAllBytes(file.toPath());
            start.writeTo(device.buffer, false);
            boolean acknowledged = device.flush(true);
            while (acknowledged && !uploadCancelled) {
                chunk.writeTo(device.buffer, false);
                acknowledged = device.flush(true);
                if (chunk.offset == chunk.data.length) {
                    return acknowledged ? report(-1, "") : report(211, "The receiver did not take the file");
                }
                report((int) (chunk.offset * 100L / chunk.data.length) * 100, "");
            }
            return report(211, uploadCancelled ? "Upload cancelled" : "The receiver did not take the file");
        } catch (IOException e) {
            return report(211, "I/O error " + e.getMessage());
        }
    }

    private boolean save(String file, GpsDevice device, String dir) {
        if (device != null) {
            device.updating = true;
        }
        File target = new File(dir, file);
        File part = new File(dir, file + ".part");
        target.getParentFile().mkdirs();
        HttpsURLConnection connection = null;
        try {
            connection = open(file);
            if (connection.getResponseCode() / 100 != 2) {
                return false;
            }
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) >= 0) {
                    out.write(buffer, 0, n);
                }
            }
            return (!target.exists() || target.delete()) && part.renameTo(target);
        } catch (IOException e) {
            part.delete();
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            if (device != null) {
                device.updating = false;
            }
        }
    }
}
