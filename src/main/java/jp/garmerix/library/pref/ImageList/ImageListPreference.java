package jp.garmerix.library.pref.ImageList;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;

import androidx.preference.ListPreference;
import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceDialogFragmentCompat;

import imagelist.ImageAdapter;
import imagelist.ImagePreparer;

import app.ui2.DialogClickListener;

public class ImageListPreference extends ListPreference {

	public int selectedIndex;
	public ImageAdapter imageAdapter;
	public ImagePreparer imagePreparer;

	public static class ImageListDialogFragment extends PreferenceDialogFragmentCompat
	{
        @Override
		public final Dialog onCreateDialog(Bundle savedInstanceState)
		{
            return super.onCreateDialog(savedInstanceState);
        }

        @Override
		public final void onPrepareDialogBuilder(AlertDialog.Builder builder)
		{
			ImageListPreference lpref = (ImageListPreference)getPreference();
            // Reset before the preparer runs; -1 stays unless the preparer sets it.
            lpref.selectedIndex	= -1;
            
            if(lpref.imagePreparer != null)
        	{
                lpref.imagePreparer.onPrepareImage(lpref);
            }
            
            // imageAdapter and selectedIndex are read only after the preparer returns, so it can
            // set both.
            ImageAdapter adapter = lpref.imageAdapter;
            int checkedItem = lpref.selectedIndex;
            DialogClickListener listener = new DialogClickListener(lpref, 5, this);
            // fill the dialog: adapter, listener, checked item, single choice, no positive button
            builder.setSingleChoiceItems(adapter, checkedItem, listener);
            builder.setPositiveButton(null, null);
        }
        
        @Override
		public final void onDialogClosed(boolean positiveResult) 
        {
            ImageListPreference lpref = (ImageListPreference)getPreference();
            // A value is kept only on a positive close with an index of 0 or more; the item's int
            // value is saved as its decimal string, and only when callChangeListener(s) returns true.
            if (positiveResult) 
            {
            	if(lpref.selectedIndex >= 0)
				{
					// selectedIndex must lie within imageAdapter.items, or get throws.
					int value = lpref.imageAdapter.items.get(lpref.selectedIndex).value;
					String s = Integer.toString(value);
					if (lpref.callChangeListener(s))
						lpref.setValue(s);
				}
            }
        }
	}

	public ImageListPreference(Context context)
	{
        super(context, null);
    }

    public ImageListPreference(Context context, AttributeSet attrs) 
    {
        super(context, attrs);
    }

    // Redraws the row, so its summary shows the new choice
    public void updateSummary()
    {
        notifyChanged();
    }
}
