/*
 * Validates the waypoints of a GPX file, converts their coordinates, numbers unnumbered points,
 * rewrites the file and turns it into an HTML report with a bundled XSL stylesheet. The same three
 * fields, lock, payload and busy, take a different role for each constructor and caller. The
 * (Context, boolean) constructor makes the exporter: lock is the Context, payload a
 * CoordinateConverter, and busy selects the stylesheet. The generic constructor serves onChanged
 * (lock a Loader, payload its callbacks) and add (lock a Path, payload the last PointL). The
 * no-argument constructor gives addListener and notifyListeners a private monitor and a lazily
 * created listener queue.
 */
package app.loader;

import android.content.Context;
import android.graphics.Path;

import androidx.lifecycle.Observer;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import app.audio.TrackingService;
import app.coord.CoordinateConverter;
import app.gnss.BaseStation;
import app.gnss.RawLogHeader;
import app.gnss.TimeUpdate;
import app.survey.GeoConfig;
import app.survey.SurveySettings;
import app.util.Converter;

import gpx.GpxWaypoint;
import gpx.WayPointList;

import bluetooth.GpsDevice;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import org.osmdroid.util.PointAccepter;
import org.osmdroid.util.PointL;

import java.io.File;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Queue;

import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import jp.garmerix.drgps.R;

/**
 * Which members work on an instance depends on what its constructor put into lock and payload; a
 * call that casts them to another type throws ClassCastException.
 */
public class GpxExporter implements Observer<Object>, PointAccepter {
    /**
     * The Context in the exporter role, the Path for add, the Loader for onChanged, and the
     * monitor guarding the listener queue.
     */
    public final Object lock;
    /**
     * The CoordinateConverter, the loader callbacks, the last PointL, or the queue of completion
     * listeners, matching the role chosen by the constructor.
     */
    public Object payload;
    /**
     * Set by each constructor: 3 for the exporter, 1 and 2 for the string and monitor forms, or
     * the caller's value; toString treats only 0 specially.
     */
    public final int kind;
    /**
     * Picks the stylesheet and file suffix when exporting, means "start a new subpath" for add,
     * and means "dispatch running" in notifyListeners.
     */
    public boolean busy;

    public TimeUpdate getChannel() {
        return null;
    }

    /**
     * Returns null if the path has no dot. Otherwise it either throws with a localized message for
     * the first error found, or rewrites gpxFile and returns the HTML file written beside it. For
     * example "/d/a.gpx" with busy false gives "/d/a_s.html".
     */
    public final File exportToHtml(File gpxFile) throws Exception {
        String gpxPath = gpxFile.getPath();

        StringBuilder appendhtml;
        StringBuilder appendName;
        String htmlPath;

        BaseStation baseStation = null;
        File htmlFile = null;

        // The dot position is used later to strip the extension; with no dot nothing is read and
        // null is returned.
        int dotIndex = gpxPath.lastIndexOf('.');
        if (dotIndex != -1) {
            WayPointList waypoints = new WayPointList();
            waypoints.load(gpxPath, false);

            if (waypoints.size() <= 0) {
                throw new Exception("No waypoint");

            } else {
                GpxWaypoint first = waypoints.get(0);
                // Only the first point's transform name, type and zone set the converter's datum,
                // so it must be of type 3.
                if (first.coordTransformType != 3) {
                    throw new Exception(((Context) lock).getString(R.string.wp_invalid_jgdsys));
                }

                GeoConfig config = ((CoordinateConverter) payload).geoConfig;
                config.datum = CoordinateConverter.toGeoCode(
                    CoordinateConverter.resolveTransform(
                        first.coordTransformName, first.coordTransformType, first.zone
                    )
                );
                ((CoordinateConverter) payload).geoConfig.coordinateType = 3;

                // Attaching the converter lets each point's convertCoordinates call use the datum
                // set above.
                waypoints.converter = (CoordinateConverter) payload;
                // エラー種別のビットフラグ
                int errors = 0;
                String brand = "";
                String signalSet = "";
                // 0 means no zone recorded yet; the first type-3 point with a nonzero zone becomes
                // the reference.
                short commonZone = 0;

                // Each check ORs its own bit: 1 zone, 2 receiver, 4 signals, 0x10 base station,
                // 0x100 geoid. convertCoordinates may add further bits, which are tested after the
                // loop.
                for (int i = 0; i < waypoints.size(); i++) {
                    GpxWaypoint wp = waypoints.get(i);

                    if (wp.coordTransformType == 3) {
                        // check zone
                        if (commonZone == 0) {
                            commonZone = wp.zone;
                        } else if (commonZone != 0 && wp.zone != commonZone) {
                            // 公共座標異常
                            errors |= 1;
                        }
                    }
                    // Any point whose geoid system lacks "GSIGEO" sets the geoid bit.
                    if (wp.geoidSystem.indexOf("GSIGEO") == -1) {
                        // ジオイド異常
                        errors |= 0x100;
                    }

                    // The first point's receiver brand is the reference for all later points.
                    if (i == 0) {
                        brand = wp.getReceiverBrand();
                    } else if (!brand.equals(wp.getReceiverBrand())) {
                        // 受信機異常
                        errors |= 2;
                    }
                    // Signals are compared as an unordered set of space-separated tokens, so "G E"
                    // matches "E G". A different token count sets bit 4, and an empty first signal
                    // string skips the check for every point.
                    if (i == 0) {
                        signalSet = wp.signals;
                    } else if (!signalSet.equals("")) {
                        String otherSignals = wp.signals;
                        String[] baseList = Converter.splitBy(' ', signalSet);
                        String[] otherList = Converter.splitBy(' ', otherSignals);
                        if (otherList.length == baseList.length) {
                            Arrays.sort(baseList);
                            Arrays.sort(otherList);
                            String otherJoined = "";
                            String baseJoined = "";
                            for (int k = 0; k < baseList.length; k++) {
                                baseJoined = baseJoined + baseList[k];
                                otherJoined = otherJoined + otherList[k];
                            }
                            if (!baseJoined.equals(otherJoined)) {
                                // 信号データ異常
                                errors |= 4;
                            }
                        } else {
                            errors |= 4;
                        }
                    }
                    // The first non-null base station becomes the reference, and every later
                    // point, including that one, must match it.
                    if (baseStation == null) {
                        baseStation = wp.baseStation;
                    }
                    if (baseStation != null && !baseStation.matches(wp.baseStation)) {
                        // 基準局設定異常
                        errors |= 0x10;
                    }

                    // Conversion runs only while no bit is set, so after the first error the
                    // remaining points are left unconverted.
                    if (errors == 0) {
                        errors = wp.convertCoordinates(waypoints.converter) | errors;
                    }
                }
                // Only one message is thrown, by priority: zone, 0x80, geoid (0x100 or 0x200),
                // receiver, signals, 8, then 0x10. Bits not listed here do not stop the export.
                if ((errors & 1) != 0) {
                    throw new Exception(((Context) lock).getString(R.string.wp_different_jgdsys));
                } else if ((errors & 0x80) != 0) {
                    throw new Exception(((Context) lock).getString(R.string.wp_error_semidayna));
                } else if ((errors & 0x100) != 0 || (errors & 0x200) != 0) {
                    throw new Exception(((Context) lock).getString(R.string.wp_error_geioid2));
                } else if ((errors & 2) != 0) {
                    throw new Exception(((Context) lock).getString(R.string.wp_error_receiver));
                } else if ((errors & 4) != 0) {
                    throw new Exception(((Context) lock).getString(R.string.wp_error_signals));
                } else if ((errors & 8) != 0) {
                    throw new Exception(((Context) lock).getString(R.string.wp_error_norefstation));
                } else if ((errors & 0x10) != 0) {
                    throw new Exception(((Context) lock).getString(R.string.wp_error_refstation));
                }
                // Points numbered 0 get consecutive numbers starting at startPointNumber. A point
                // keeps 0 when an earlier point of the same name already has a number. For names
                // A, B, A starting at 1, the result is 1, 2, 0.
                SurveySettings settings = waypoints.settings;
                // Without settings, no numbering takes place.
                if (settings != null) {
                    int index = settings.startPointNumber;
                    for (int i = 0; i < waypoints.size(); i++) {
                        GpxWaypoint wp = waypoints.get(i);
                        if (wp.pointNumber == 0) {
                            String name = wp.name;
                            // 先行する同名の点に番号があれば採番しない
                            int k = 0;
                            // k ends at the first earlier point with the same name, or at i if
                            // there is none.
                            while (k < i) {
                                GpxWaypoint curr = waypoints.get(k);
                                if (curr.name.equals(name)) {
                                    break;
                                }
                                ++k;
                            }
                            if (k == i || waypoints.get(k).pointNumber == 0) {
                                wp.pointNumber = index;
                            }
                            // index advances only when a number was assigned, so numbers stay
                            // consecutive. If startPointNumber is 0, each assigned number is 0 and
                            // index never moves.
                            if (wp.pointNumber != 0) {
                                index++;
                            }
                        }
                    }
                }

                // The source GPX is overwritten with the converted, numbered points before the
                // HTML is built from the same XML.
                Converter.writeFile(gpxPath, waypoints.toXml((Context) lock));
                Context context = (Context) lock;

                String gpx = waypoints.toXml(context);
                // XSLでHTMLに変換する
                int xslId = busy ? R.raw.kibo_xsl : R.raw.syubo_xsl;
                StringReader reader = new StringReader(gpx);
                StreamSource source = new StreamSource(reader);
                InputStream stream = context.getResources().openRawResource(xslId);
                StreamSource xslSource = new StreamSource(stream);
                StringWriter writer = new StringWriter();
                StreamResult streamResult = new StreamResult(writer);
                // The finally block closes the raw resource stream even if the transform throws.
                try {
                    TransformerFactory.newInstance().newTransformer(xslSource).transform(source, streamResult);
                } finally {
                    stream.close();
                }
                String result = writer.toString();
                if (busy) {
                    appendhtml = new StringBuilder().append(gpxPath.substring(0, dotIndex));
                    appendName = appendhtml.append("_k");
                } else {
                    appendhtml = new StringBuilder().append(gpxPath.substring(0, dotIndex));
                    appendName = appendhtml.append("_s");
                }
                htmlPath = appendName.append(".html").toString();
                Converter.writeFile(htmlPath, result);
                htmlFile = new File(htmlPath);
            }
        }
        return htmlFile;
    }

    public int count(Context context, TrackingService channel) {
        return 0;
    }

    public void setRecording(boolean enabled) {

    }

    public void setName(String name) {

    }

    public void load(String data, ArrayList rawLines) {

    }

    public void onConfigStart() {

    }

    public void clearPosition() {

    }

    public void onStaticResult(int index) {

    }

    public int getCount(int index, boolean increase) {
        return 0;
    }

    public void put(byte kind, String data) {

    }

    public void onConfigReset() {

    }

    public void onFirmwareStart() {

    }

    public boolean checkPermission(Context context, int mode) {
        return false;
    }

    public void refreshMenus() {

    }

    public void setCode(byte code) {

    }

    public void update(String text, boolean flag1, boolean flag2) {

    }

    public void refreshPorts() {

    }

    public boolean isReady() {
        return false;
    }

    public void disconnect() {

    }

    public void flushPending() {

    }

    public void sendConfig() {

    }

    public byte getMode() {
        return 0;
    }

    public void onSurveyComplete() {

    }

    public void release() {

    }

    public void refreshMode() {

    }

    public void onSurveyReady() {

    }

    public void setLevel(int level) {

    }

    public void setSettings(RawLogHeader settings) {

    }

    public void sendRateConfig() {

    }

    public void refreshProtocol() {

    }

    public void sendMessageRates() {

    }

    public void refreshLayout() {

    }

    public void configureOutputs(boolean flag1, boolean flag2) {

    }

    public void setFlags(boolean flag1, boolean flag2) {

    }

    public void setAuthorized(boolean visible) {

    }

    /**
     * Makes the next point passed to add start a new subpath.
     */
    @Override
    public final void init() {
        busy = true;
    }

    @Override
    public final void end() {
    }

    /**
     * kind 0 (a loader's observer): lock is the Loader and payload its callbacks, which get the
     * loaded data.
     */
    @Override
    public final void onChanged(Object v) {
        ((LoaderManager.LoaderCallbacks<Object>) payload).onLoadFinished((Loader<Object>) lock, v);
        // Records that at least one value has reached the callbacks.
        busy = true;
    }

    /**
     * lock must be a Path and payload a PointL holding the last point. A repeat of the last point
     * adds no segment.
     */
    @Override
    public final void add(long x, long y) {
        PointL last;
        // The first point after init or construction moves without drawing. For example, init,
        // add(1,1), add(1,1), add(2,3) gives moveTo(1,1) and then lineTo(2,3); the repeated point
        // adds nothing.
        if (busy) {
            busy = false;
            ((Path)lock).moveTo(x, y);
            last = ((PointL)payload);
        } else {
            last = ((PointL)payload);
            if (last.x == x && last.y == y) {
                return;
            }

            ((Path)lock).lineTo(x, y);
            last = ((PointL)payload);
        }
        // The stored PointL is updated in place on both branches, so the next call compares
        // against this point.
        last.x = x;
        last.y = y;
    }

    /**
     * Creates the queue on first use under lock; payload must be null or a Queue.
     */
    public final void addListener(OnCompleteListener<Object> listener) {
        synchronized (lock) {
            if (payload == null) {
                payload = new ArrayDeque<>();
            }
            ((Queue<OnCompleteListener<Object>>) payload).add(listener);
        }
    }

    /**
     * Dispatches queued listeners, each removed as it is called, so each runs once. If a dispatch
     * is already running, busy makes this call return, and the running loop also picks up
     * listeners added meanwhile because it polls until the queue is empty.
     */
    public final void notifyListeners(Task<Object> event) {
        OnCompleteListener<Object> callback;
        synchronized (lock) {
            if (payload == null || busy) {
                return;
            }
            busy = true;
        }
        do {
            synchronized (lock) {
                callback = (OnCompleteListener<Object>) ((Queue<Object>) payload) .poll();
                if (callback == null) {
                    busy = false;
                    return;
                }
            }
            // Called outside the lock, so a callback can call addListener from another thread or
            // itself without blocking on the monitor.
            callback.onComplete(event);
        } while(true);
    }

    /**
     * Loads the GeoConfig from the context and refreshes the converter before any export. kibo is
     * kept in busy to select the stylesheet and suffix.
     */
    public GpxExporter(Context context, boolean kibo) {
        kind = 3;
        payload = new CoordinateConverter(10);

        busy = kibo;
        lock = context;

        ((CoordinateConverter)payload).geoConfig.load(context);
        ((CoordinateConverter)payload).refresh();
    }

    /**
     * For kind 0 the text comes from payload, which must then be non-null.
     */
    @Override
    public final String toString() {
        switch (kind) {
            case 0:
                return payload.toString();
        }
        return super.toString();
    }

    /**
     * Generic form used for the loader-observer and Path roles; busy starts false.
     */
    public GpxExporter(Object context, int kind, Object p2) {
        this.kind = kind;
        busy = false;
        lock = context;
        payload = p2;
    }

    /**
     * Gives the listener queue its own monitor; payload stays null until addListener.
     */
    public GpxExporter() {
        kind = 2;
        lock = new Object();
    }

    /**
     * Stores f as lock and o as busy, with a fixed string in payload.
     */
    public GpxExporter(String f, boolean o) {
        kind = 1;
        payload = "com.google.android.gms";
        lock = f;
        busy = o;
    }
}
