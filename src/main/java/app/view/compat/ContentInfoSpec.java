package app.view.compat;

import android.content.ClipData;
import android.view.ContentInfo;

/**
 * Read-only view of a content payload and its platform form.
 */
public interface ContentInfoSpec {
    public ClipData getClip();

    public int getSource();

    public int getFlags();

    public ContentInfo toPlatform();
}
