package prefs;

import android.content.SharedPreferences;
import android.text.InputType;

import androidx.preference.EditTextPreference;

/**
 * Typed reads of the app's preferences and the input setup of the settings' text fields. Most
 * numbers are stored as strings by list and text preferences, so the number getters parse them.
 */
public final class PrefStore {

    /** Last text written by a DecimalInputFormatter, shared by all of them. */
    public static String lastText = "";

    private PrefStore() {
    }

    public static String getString(SharedPreferences sp, String key, String defValue) {
        return sp.getString(key, defValue);
    }

    public static String getStringValue(SharedPreferences sp, String key, String defValue) {
        return getString(sp, key, defValue);
    }

    /** A stored string that is not a whole number reads as defValue. */
    public static int getInt(SharedPreferences sp, String key, int defValue) {
        String s = sp.getString(key, null);
        if (s == null) {
            return defValue;
        }
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return defValue;
        }
    }

    public static int getIntValue(SharedPreferences sp, String key, int defValue) {
        return getInt(sp, key, defValue);
    }

    public static boolean getBoolean(SharedPreferences sp, String key, boolean defValue) {
        return sp.getBoolean(key, defValue);
    }

    /** A missing or unparsable value reads as 0. */
    public static double getDouble(SharedPreferences sp, String key) {
        try {
            return Double.parseDouble(sp.getString(key, "0").trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static void requireNonNull(Object o) {
        if (o == null) {
            throw new NullPointerException();
        }
    }

    private static void setInputType(EditTextPreference pref, final int type) {
        pref.setOnBindEditTextListener(editText -> {
            editText.setInputType(type);
            editText.setSelection(editText.getText().length());
        });
    }

    /** Signed decimal numbers, e.g. latitude, longitude and heights. */
    public static void setDecimalInput(EditTextPreference pref) {
        setInputType(pref, InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL
                | InputType.TYPE_NUMBER_FLAG_SIGNED);
    }

    /** Whole numbers, e.g. ports, durations. */
    public static void setNumberInput(EditTextPreference pref) {
        setInputType(pref, InputType.TYPE_CLASS_NUMBER);
    }

    /** One line of plain text. */
    public static void setTextInput(EditTextPreference pref) {
        setInputType(pref, InputType.TYPE_CLASS_TEXT);
    }

    public static void setupEditText(EditTextPreference pref) {
        setTextInput(pref);
    }

    public static void setupHostPreference(EditTextPreference pref) {
        setInputType(pref, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
    }

    public static void setupPortPreference(EditTextPreference pref) {
        setNumberInput(pref);
    }

    /** Whole numbers that may be negative, e.g. the minimum elevation. */
    public static void setupNumericInput(EditTextPreference pref) {
        setInputType(pref, InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
    }
}
