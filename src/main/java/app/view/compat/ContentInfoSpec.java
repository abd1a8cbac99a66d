package app.view.compat;

import android.content.ClipData;
import android.view.ContentInfo;

/** Read side of ContentInfoCompat: the content, where it came from and its flags. */
public interface ContentInfoSpec {
    ClipData getClip();

    int getSource();

    int getFlags();

    ContentInfo toPlatform();
}
