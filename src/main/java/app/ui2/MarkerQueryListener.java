package app.ui2;

import android.widget.SearchView;

import jp.garmerix.drgps.MainActivity;

/**
 * Marker search on the map: the submitted text becomes the map's target name (the marker to find
 * and navigate to).
 */
public final class MarkerQueryListener implements SearchView.OnQueryTextListener {
    public final MainActivity activity;
    public final SearchView searchView;

    public MarkerQueryListener(MainActivity activity, SearchView searchView) {
        this.activity = activity;
        this.searchView = searchView;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        if (activity.mapController == null) {
            return false;
        }
        activity.mapController.setTargetName(query);
        searchView.clearFocus();
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        return false;
    }
}
