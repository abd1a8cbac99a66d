package jp.garmerix.library.pref.ImageList;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;

import androidx.preference.ListPreference;
import androidx.preference.u_2;

import d.i_2;
import d.m_2;
import d.n_2;

import imagelist.ImageAdapter;
import imagelist.ImageItem;
import imagelist.ImagePreparer;

import app.ui2.DialogClickListener;

public class ImageListPreference extends ListPreference {

	public int selectedIndex;
	public ImageAdapter imageAdapter;
	public ImagePreparer imagePreparer;

	public static class ImageListDialogFragment extends u_2
	{
        @Override
		public final Dialog g(Bundle savedInstanceState)
		{
            return (n_2) super.g(savedInstanceState);
        }

        @Override
		public final void l(m_2 builder)
		{
			ImageListPreference lpref = (ImageListPreference)i();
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
            // fill the dialog params directly: adapter, listener, checked item, single choice
            i_2 params = (i_2) builder.c;
            params.m = adapter;
            params.n = listener;
            params.s = checkedItem;
            params.r = true;
            params.g = null;
            params.h = null;
        }
        
        @Override
		public final void k(boolean positiveResult) 
        {
            ImageListPreference lpref = (ImageListPreference)i();
            // A value is kept only on a positive close with an index of 0 or more; the item's int
            // value is saved as its decimal string, and only when a(s) returns true.
            if (positiveResult) 
            {
            	if(lpref.selectedIndex >= 0)
				{
					// selectedIndex must lie within imageAdapter.items, or get throws.
					int value = ((ImageItem) lpref.imageAdapter.items.get(lpref.selectedIndex)).value;
					String s = Integer.toString(value);
					if (lpref.a(s))
						lpref.G(s);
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
}
