package jp.garmerix.library.pref;

import androidx.preference.Preference;
import androidx.preference.SwitchPreference;
import androidx.preference.p_2;

public final class ExclusiveSwitchListener implements p_2
{
    public final SwitchPreference first;
    public final SwitchPreference second;
    public boolean exclusive = false;
    public p_2 firstPrevious = null;
    public p_2 secondPrevious = null;

    public ExclusiveSwitchListener(final SwitchPreference a, final SwitchPreference b, boolean shouldExclusive)
    {
        exclusive = shouldExclusive;
        this.first = a;
        this.second = b;

        // Listeners already held in f are kept, still called after this one, and their result is
        // returned.
        firstPrevious = a.f;
        secondPrevious = b.f;
        a.f = this;
        b.f = this;
        // Runs once at creation with b.O; that value must be a Boolean, or the cast below throws.
        onPreferenceChange(b, b.O);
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
                second.D(false);

            if (firstPrevious != null)
                ret = firstPrevious.onPreferenceChange(preference, newValue);
        }
        if (preference == second)
        {
            if (isChecked && exclusive)
                first.D(false);

            if (secondPrevious != null)
                ret = secondPrevious.onPreferenceChange(preference, newValue);
        }
        return ret;
    }
}
