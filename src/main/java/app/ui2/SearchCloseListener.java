/*
 * When the search view closes, shows the session layout again and hides the search view. Returning
 * false lets SearchView also carry out its default close handling.
 */
package app.ui2;

import android.view.View;
import android.widget.SearchView;

import jp.garmerix.drgps.MainActivity;
import jp.garmerix.drgps.R;

public final class SearchCloseListener implements SearchView.OnCloseListener {
	public final MainActivity activity;
	public final SearchView searchView;

	public SearchCloseListener(MainActivity activity, final SearchView searchView) {
		super();
		this.activity = activity;
		this.searchView = searchView;
	}

	public boolean onClose() {
		this.activity.findViewById(R.id.lySession).setVisibility(View.VISIBLE);
		this.searchView.setVisibility(View.GONE);
		return false;
	}
}
