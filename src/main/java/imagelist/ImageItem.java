package imagelist;

/**
 * One choice of an image list preference: its picture, its label and the int value it stores.
 */
public final class ImageItem {
    public final int imageId;
    public final String title;
    public final int value;

    public ImageItem(int imageId, String title, int value) {
        this.imageId = imageId;
        this.title = title;
        this.value = value;
    }
}
