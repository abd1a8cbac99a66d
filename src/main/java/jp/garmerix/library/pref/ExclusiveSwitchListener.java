package jp.garmerix.library.pref;

import androidx.preference.Preference;
import androidx.preference.SwitchPreference;

public final class ExclusiveSwitchListener implements Preference.OnPreferenceChangeListener
{
    public final SwitchPreference first;
    public final SwitchPreference second;
    public boolean exclusive = false;
    public Preference.OnPreferenceChangeListener firstPrevious = null;
    public Preference.OnPreferenceChangeListener secondPrevious = null;

    public ExclusiveSwitchListener(final SwitchPreference a, final SwitchPreference b, boolean shouldExclusive)
    {
        exclusive = shouldExclusive;
        this.first = a;
        this.second = b;

        // Listeners already set on the switches are kept, still called after this one, and their result is
        // returned.
        firstPrevious = a.getOnPreferenceChangeListener();
        secondPrevious = b.getOnPreferenceChangeListener();
        a.setOnPreferenceChangeListener(this);
        b.setOnPreferenceChangeListener(this);
        // Runs once at creation with b's checked state; that value must be a Boolean, or the cast below throws.
        onPreferenceChange(b, b.isChecked());
    }

    @Override
    public final boolean onPreferenceChange(Preference preference, Object newValue)
    {
        boolean ret = true;
        // A null newValue throws on unboxing. A preference that is neither switch gets true.
        boolean isChecked = (Boolean) newValue;

        if (preference == first)
        {
            if (isChecked && exclusive)
                second.setChecked(false);

            if (firstPrevious != null)
                ret = firstPrevious.onPreferenceChange(preference, newValue);
        }
        if (preference == second)
        {
            if (isChecked && exclusive)
                first.setChecked(false);

            if (secondPrevious != null)
                ret = secondPrevious.onPreferenceChange(preference, newValue);
        }
        return ret;
    }
}
