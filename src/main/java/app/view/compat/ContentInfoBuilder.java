package app.view.compat;

import android.net.Uri;
import android.os.Bundle;

/** Builder side of ContentInfoCompat (androidx.core 1.5+; core 1.3.2 has no such class). */
public interface ContentInfoBuilder {
    void setLinkUri(Uri linkUri);

    void setExtras(Bundle extras);

    void setFlags(int flags);

    ContentInfoCompat build();
}
