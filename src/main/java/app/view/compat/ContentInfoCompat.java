package app.view.compat;

/** Content handed to a view (clip, source, flags), wrapping its spec. */
public final class ContentInfoCompat {
    public final ContentInfoSpec compat;

    public ContentInfoCompat(ContentInfoSpec compat) {
        this.compat = compat;
    }

    @Override
    public String toString() {
        return this.compat.toString();
    }
}
