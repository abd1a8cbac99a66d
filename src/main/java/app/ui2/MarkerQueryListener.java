package app.ui2;

import android.widget.SearchView;

import app.geo.OsmNavigationController;

import jp.garmerix.drgps.MainActivity;

/**
 * Marker search on the OSM map: the first marker whose name holds the submitted text is centred
 * and its bubble opened.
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
        if (activity.mapType != 2 || activity.mapController == null) {
            return false;
        }
        searchView.clearFocus();
        return ((OsmNavigationController) activity.mapController).findMarker(query);
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        return false;
    }
}
