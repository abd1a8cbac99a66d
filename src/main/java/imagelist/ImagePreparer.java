package imagelist;

import jp.garmerix.library.pref.ImageList.ImageListPreference;

/**
 * Fills an image list preference's adapter and checked index just before its dialog opens.
 */
public interface ImagePreparer {
    void onPrepareImage(ImageListPreference preference);
}
