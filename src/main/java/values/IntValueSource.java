package values;

import android.content.Context;

/**
 * An int setting looked up by key.
 */
public interface IntValueSource {
    int getInt(Context context, String key);

    int getIntDefault(Context context, String key, boolean useDefault);
}
