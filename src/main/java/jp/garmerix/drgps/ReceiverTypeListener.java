package jp.garmerix.drgps;

import android.content.SharedPreferences;

import androidx.preference.Preference;
import androidx.preference.PreferenceManager;

/**
 * Receiver model list of the settings root page: the new model is stored at once, so that the
 * page's enable and visibility rules, which read the stored model, follow it.
 */
public final class ReceiverTypeListener implements Preference.OnPreferenceChangeListener {
    public final PrefActivity.SettingsFragment fragment;

    public ReceiverTypeListener(PrefActivity.SettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(preference.getContext());
        sp.edit().putString(preference.getKey(), String.valueOf(newValue)).commit();
        this.fragment.updatePreferenceStates(sp);
        return true;
    }
}
