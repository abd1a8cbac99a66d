package app.firmware;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.lifecycle.MutableLiveData;
import androidx.preference.PreferenceManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import app.bluetooth.UpdateStatus;
import bluetooth.GpsDevice;

/**
 * Fetches files from the maker's download server: the firmware image chosen for an update
 * (FIRM_UPDATE_TARGET, under the hardware's folder) and other files by name. The server address
 * is the setting FIRM_UPDATE_SERVER. Firmware transfer progress is posted to progress.
 */
public class FirmwareDownloader {
    public static final String SERVER_KEY = "FIRM_UPDATE_SERVER";
    public static final String DEFAULT_SERVER = "https://downloads.example/gps/firmware/";
    public static final MutableLiveData<UpdateStatus> progress = new MutableLiveData<>();
    public final UpdateStatus status = new UpdateStatus();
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

    /**
     * Saves the server's file into dir under its name; the link is marked updating meanwhile so
     * that its silence is not taken for a lost receiver. False when the download fails.
     */
    public boolean download(String file, GpsDevice device, String dir) {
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
