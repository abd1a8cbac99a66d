package app.data;

import android.os.Bundle;

import androidx.lifecycle.MutableLiveData;

import app.gnss.FileGroup;

import java.util.ArrayList;

/**
 * The receiver's SD-card file listing as the service hands it to its observers: the groups of
 * files received so far, and in extras the codes of the report (KEY_EXTRA_CODE1 206 with
 * KEY_EXTRA_CODE2 0 list, 2 delete).
 */
public final class FileGroupList extends ArrayList<FileGroup> {
    public final Bundle extras = new Bundle();
    public final MutableLiveData<FileGroupList> liveData = new MutableLiveData<>();
}
