/*
 * Base summary provider holding help text, plus static lookups into the app's default preference
 * file, named after the package plus "_preferences" and opened in private mode. The list lookups
 * find a string's position in one array and return the item at that position in a parallel array.
 * They return "" when the string is missing or the second array is shorter.
 */
package jp.garmerix.library.pref;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.Preference;

import prefs.PrefStore;

public abstract class SummaryHelper implements Preference.SummaryProvider 
{
    public static String getBooleanOnTitle(Context context, String key, boolean b, int id)
    {
        // Returns the string resource followed by a space when the stored flag is true, with b as
        // its default, and returns an empty string otherwise.
        if (PrefStore.getBoolean(context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE), key, b))
            return context.getString(id) + " ";
        return "";
    }
    public static String getBooleanOnTitle(Context context, String key, boolean b, String title)
    {
        if (PrefStore.getBoolean(context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE), key, b))
            return app.util.StringFormatter.concat(title, " ");
        return "";
    }
    public static boolean getBooleanValue(Context context, String key, boolean b)
    {
        return PrefStore.getBoolean(context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE), key, b);
    }
    public static String getListValue(Context context, String key, String defValue, int array, int values)
    {
        // The saved value, or defValue when it is absent, is looked up in resource array array,
        // and its index picks the text from resource array values.
        int i = getArrayIndex(context, array, PrefStore.getString(context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE), key, defValue));
        String[] a = context.getResources().getStringArray(values);
        if (i < 0 || i >= a.length)
            return "";

        return a[i];
    }
    public static String getListValue(Context context, String key, int array, int values)
    {
        // Here key is itself the value to find, not a preference key, and nothing is read from
        // storage.
        int i = getArrayIndex(context, array, key);
        String[] a = context.getResources().getStringArray(values);
        if (i < 0 || i >= a.length)
            return "";

        return a[i];
    }
    public static String getListValue(Context context, String key, String defValue,
                               CharSequence[] keys, CharSequence[] values)
    {
        SharedPreferences pref = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
        String s = PrefStore.getString(pref, key, defValue);
        int i = -1;
        // Only the first equal key counts. For example, keys {"0","1"}, values {"Off","On"} and a
        // saved "1" give "On".
        for (int n = 0; n < keys.length; ++n)
        {
            if (keys[n].equals(s))
            {
                i = n;
                break;
            }
        }
        if (i < 0 || i >= values.length)
            return "";

        return values[i].toString();
    }
    //   key は保存キーでなく設定値
    public static String getListValue(Context context, String key, CharSequence[] values, CharSequence[] items)
    {
        int i = -1;
        context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
        for (int n = 0; n < values.length; ++n) {
            if (values[n].equals(key)) {
                i = n;
                break;
            }
        }
        if (i < 0 || i >= items.length)
            return "";

        return items[i].toString();
    }

    public static int getArrayIndex(Context context, int array, String key)
    {
        int i = -1;
        for (String data : context.getResources().getStringArray(array))
        {
            // i starts at -1 and is raised before each compare, so the first element is index 0,
            // and no match returns -1.
            i++;
            if(data.equals(key))
                return i;
        }
        return -1;
    }

    protected String m_defaultText = "";

    public SummaryHelper(String text)
    {
        m_defaultText = text;
    }
}
