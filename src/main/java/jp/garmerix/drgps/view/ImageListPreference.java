/*
 * Offers a list preference whose dialog shows image entries through an ImageListAdapter and closes
 * as soon as one is picked. onPrepareDialogBuilder hands whatever imageAdapter holds at that
 * moment to the builder, after the optional selection listener's onPrepareDialog has run, so
 * setImageEntries there or earlier provides the items. The picked position is kept in
 * selectedIndex, and on a positive close the matching entry's integer value is stored as the
 * preference string.
 */
package jp.garmerix.drgps.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.ListPreference;
import android.util.AttributeSet;

import jp.garmerix.drgps.ImageSelectionListener;

public class ImageListPreference extends ListPreference {
    /**
     * Position picked in the open dialog, or -1 until a pick is made.
     */
    private int selectedIndex;
    ImageListAdapter imageAdapter;
    private ImageSelectionListener selectionListener;

    public ImageListPreference(Context context) {
        super(context);
    }

    public ImageListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setImageEntries(ImageEntries entries) {
        String value = this.getValue();
        int selected = 0;
        // A null or empty stored value preselects 0; "3" preselects 3, while text that is not an
        // integer throws NumberFormatException.
        if (value != null && !value.equals("")) {
            selected = Integer.parseInt(value);
        }
        imageAdapter = new ImageListAdapter(this.getContext(), entries,
                selected);

    }

    public void setSelectionListener(ImageSelectionListener listener) {
        this.selectionListener = listener;

    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        getEntryValues();
        // Nothing is saved when the dialog was cancelled or no item was picked.
        if (positiveResult && selectedIndex >= 0) {
            ImageEntry imageEntry = (ImageEntry) imageAdapter
                    .getItem(selectedIndex);
            String value = Integer.toString(imageEntry.value);
            // The change listener may veto the new value, leaving the old one stored.
            if (callChangeListener(value)) {
                setValue(value);
            }
        }
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        // Reset for each new dialog, so a pick from an earlier dialog is never saved.
        selectedIndex = -1;
        if (selectionListener != null) {
            selectionListener.onPrepareDialog(this);
        }
        builder.setSingleChoiceItems(imageAdapter, selectedIndex,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (selectedIndex != which) {
                            selectedIndex = which;
                            notifyChanged();
                        }

                        // picking an item closes the dialog as if OK was pressed
                        ImageListPreference.this.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                        dialog.dismiss();
                    }
                });

        // No OK button is shown, since picking an item already closes the dialog.
        builder.setPositiveButton(null, null);
    };
}
