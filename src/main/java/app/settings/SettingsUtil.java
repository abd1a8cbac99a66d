package app.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.XmlResourceParser;
import android.util.Xml;

import androidx.preference.PreferenceManager;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import app.audio.FileScanner;

/**
 * Named settings files: the tracked preferences (keys holding "PREF_", not "CURRENT_PREF") of the
 * default SharedPreferences, written as `<name>.pref` XML files in the data folder. The current
 * file's name is kept in the preference CURRENT_PREF_FILE; "No name" while there is none.
 */
public final class SettingsUtil {
    public static final String CURRENT_KEY = "CURRENT_PREF_FILE";
    public static final String NO_NAME = "No name";
    public static final String EXTENSION = ".pref";

    private SettingsUtil() {
    }

    public static boolean isTracked(String key) {
        return key != null && key.indexOf("PREF_") != -1 && key.indexOf("CURRENT_PREF") == -1;
    }

    public static File getSettingsFile(Context context, String fileName) {
        return new File(FileScanner.getDataPath(context) + fileName);
    }

    // The current settings file's name (with ".pref"), or "No name"
    public static String getDefaultFileName(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(CURRENT_KEY, NO_NAME);
    }

    // Save as: the entered name becomes the current file, which is then written
    public static boolean save(Context context, String name) {
        String fileName = name.trim();
        if (fileName.endsWith(EXTENSION)) fileName = fileName.substring(0, fileName.length() - EXTENSION.length());
        if (fileName.isEmpty() || fileName.indexOf(NO_NAME) != -1) return false;
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(CURRENT_KEY, fileName + EXTENSION).commit();
        return saveSettings(context, true);
    }

    /**
     * Writes the tracked preferences into the current file. Without a current file nothing is
     * written (false). force=false (the automatic save) leaves a file that already holds the same
     * settings untouched.
     */
    public static boolean saveSettings(Context context, boolean force) {
        String fileName = getDefaultFileName(context);
        if (fileName.indexOf(NO_NAME) != -1) return false;
        try {
            String text = toXml(PreferenceManager.getDefaultSharedPreferences(context).getAll());
            File file = getSettingsFile(context, fileName);
            if (!force && file.exists() && text.equals(readText(file))) return true;
            try (OutputStream out = new FileOutputStream(file)) {
                out.write(text.getBytes(StandardCharsets.UTF_8));
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Loads a settings file into the preferences and makes it the current file. Unless merge is set,
     * tracked keys that the file lacks are removed first, so they fall back to their defaults.
     */
    public static boolean loadSettings(Context context, String fileName, boolean merge) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        Map<String, Object> values;
        try (InputStream in = new FileInputStream(getSettingsFile(context, fileName))) {
            values = readXml(in);
        } catch (Exception e) {
            return false;
        }
        SharedPreferences.Editor editor = sp.edit();
        if (!merge) {
            for (String key : sp.getAll().keySet()) {
                if (isTracked(key)) editor.remove(key);
            }
        }
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            put(editor, entry.getKey(), entry.getValue());
        }
        editor.putString(CURRENT_KEY, fileName);
        return editor.commit();
    }

    // Back to the defaults: every tracked key but the receiver model (from the paired receiver's name,
    // not a user setting) is removed, and there is no current file any more
    public static void resetSettings(SharedPreferences sp) {
        SharedPreferences.Editor editor = sp.edit();
        for (String key : sp.getAll().keySet()) {
            if (isTracked(key) && !key.equals("PREF_RECEIVER_TYPE")) editor.remove(key);
        }
        editor.putString(CURRENT_KEY, NO_NAME);
        editor.commit();
    }

    // Collects each android:key's android:defaultValue of a preference screen ("true"/"false" as Boolean)
    public static void loadDefaultValues(XmlResourceParser parser, HashMap values) throws Exception {
        final String ns = "http://schemas.android.com/apk/res/android";
        for (int type = parser.getEventType(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
            if (type != XmlPullParser.START_TAG) continue;
            String key = parser.getAttributeValue(ns, "key");
            String value = parser.getAttributeValue(ns, "defaultValue");
            if (key == null || value == null) continue;
            values.put(key, value.equals("true") || value.equals("false") ? (Object) Boolean.valueOf(value) : value);
        }
        parser.close();
    }

    private static void put(SharedPreferences.Editor editor, String key, Object value) {
        if (value instanceof Boolean) editor.putBoolean(key, (Boolean) value);
        else if (value instanceof Integer) editor.putInt(key, (Integer) value);
        else if (value instanceof Long) editor.putLong(key, (Long) value);
        else if (value instanceof Float) editor.putFloat(key, (Float) value);
        else if (value instanceof Set) editor.putStringSet(key, (Set<String>) value);
        else editor.putString(key, String.valueOf(value));
    }

    private static String readText(File file) throws Exception {
        try (InputStream in = new FileInputStream(file)) {
            java.io.ByteArrayOutputStream buf = new java.io.ByteArrayOutputStream();
            byte[] b = new byte[4096];
            for (int n; (n = in.read(b)) > 0; ) buf.write(b, 0, n);
            return buf.toString("UTF-8");
        }
    }

    // <settings><string name="K">v</string><boolean name="K" value="true"/>... sorted by key
    static String toXml(Map<String, ?> all) throws Exception {
        XmlSerializer xml = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        xml.setOutput(writer);
        xml.startDocument("UTF-8", true);
        xml.startTag(null, "settings");
        for (Map.Entry<String, ?> entry : new TreeMap<String, Object>(all).entrySet()) {
            Object value = entry.getValue();
            if (!isTracked(entry.getKey()) || value == null) continue;
            if (value instanceof Set) {
                xml.startTag(null, "set").attribute(null, "name", entry.getKey());
                for (Object item : (Set) value) {
                    xml.startTag(null, "item").text(String.valueOf(item)).endTag(null, "item");
                }
                xml.endTag(null, "set");
            } else if (value instanceof String) {
                xml.startTag(null, "string").attribute(null, "name", entry.getKey()).text((String) value).endTag(null, "string");
            } else {
                String tag = value.getClass().getSimpleName().toLowerCase();
                xml.startTag(null, tag).attribute(null, "name", entry.getKey()).attribute(null, "value", value.toString()).endTag(null, tag);
            }
        }
        xml.endTag(null, "settings");
        xml.endDocument();
        return writer.toString();
    }

    static Map<String, Object> readXml(InputStream in) throws Exception {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(in, "UTF-8");
        Map<String, Object> values = new HashMap<>();
        String setName = null;
        Set<String> set = null;
        for (int type = parser.getEventType(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
            if (type == XmlPullParser.END_TAG && parser.getName().equals("set")) {
                values.put(setName, set);
                set = null;
            }
            if (type != XmlPullParser.START_TAG) continue;
            String tag = parser.getName();
            String name = parser.getAttributeValue(null, "name");
            String value = parser.getAttributeValue(null, "value");
            if (tag.equals("set")) {
                setName = name;
                set = new HashSet<>();
            } else if (tag.equals("item") && set != null) {
                set.add(parser.nextText());
            } else if (tag.equals("string")) {
                values.put(name, parser.nextText());
            } else if (tag.equals("boolean")) {
                values.put(name, Boolean.valueOf(value));
            } else if (tag.equals("integer")) {
                values.put(name, Integer.valueOf(value));
            } else if (tag.equals("long")) {
                values.put(name, Long.valueOf(value));
            } else if (tag.equals("float")) {
                values.put(name, Float.valueOf(value));
            }
        }
        return values;
    }
}
