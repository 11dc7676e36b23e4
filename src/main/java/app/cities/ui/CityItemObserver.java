/*
 * Redraws the city detail page whenever the observed database version changes. It holds the
 * fragment, the city and the views found in one onViewCreated pass. It forwards them, with the new
 * version, to CityItemFragment.refreshViews, which calls the fragment's private updateViews.
 * Because the view references belong to a single view instance, the observer is registered with
 * that view's lifecycle owner, as onViewCreated does.
 */
package app.cities.ui;

import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.lifecycle.Observer;

import ua.in.citybus.model.City;

public final class CityItemObserver implements Observer<Long> {

    /**
     * The fragment whose updateViews does the work; it also supplies the view model states read
     * during each redraw.
     */
    public final CityItemFragment fragment;

    public final City city;

    public final Button buttonOpen;

    public final Button buttonUpgrade;

    public final Button buttonStart;

    public final Button buttonCancel;

    public final LinearLayout dbLoadingLayout;

    public final TextView dbNotLoadedView;

    public final LinearLayout dbInfoLayout;

    public final TextView dbVersionCurrentView;

    public final ImageView statusOkView;

    public final ImageView statusUpgradeView;

    public CityItemObserver(CityItemFragment fragment, City city, Button buttonOpen, Button buttonUpgrade, Button buttonStart, Button buttonCancel, 
                                           LinearLayout dbLoadingLayout, TextView dbNotLoadedView, LinearLayout dbInfoLayout, TextView dbVersionCurrentView, 
                                           ImageView statusOkView, ImageView statusUpgradeView) {
        this.fragment = fragment;
        this.city = city;
        this.buttonOpen = buttonOpen;
        this.buttonUpgrade = buttonUpgrade;
        this.buttonStart = buttonStart;
        this.buttonCancel = buttonCancel;
        this.dbLoadingLayout = dbLoadingLayout;
        this.dbNotLoadedView = dbNotLoadedView;
        this.dbInfoLayout = dbInfoLayout;
        this.dbVersionCurrentView = dbVersionCurrentView;
        this.statusOkView = statusOkView;
        this.statusUpgradeView = statusUpgradeView;
    }

    /**
     * A null version fails when it is unboxed in the redraw.
     */
    @Override
    public final void onChanged(Long cityDbVersion) {
        // Everything except the new version is fixed at construction, so each new view needs its
        // own observer.
        CityItemFragment.refreshViews(
                this.fragment,
                this.city,
                this.buttonOpen,
                this.buttonUpgrade,
                this.buttonStart,
                this.buttonCancel,
                this.dbLoadingLayout,
                this.dbNotLoadedView,
                this.dbInfoLayout,
                this.dbVersionCurrentView,
                this.statusOkView,
                this.statusUpgradeView,
                cityDbVersion
        );
    }
}
