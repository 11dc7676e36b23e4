// Stand-in for the Google Maps SDK's SupportMapFragment (Google Play services are not on these
// machines): its view holds a MapView that draws the map's state on a plain background, with a
// compass view of id 5 in a RelativeLayout, as the real map places it; getMapAsync calls back once the view exists.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {
    public static final int COMPASS_ID = 5;

    private final List<OnMapReadyCallback> pending = new ArrayList<>();
    private MapView mapView;

    public static SupportMapFragment newInstance() {
        return new SupportMapFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RelativeLayout root = new RelativeLayout(inflater.getContext());
        mapView = new MapView(inflater.getContext());
        root.addView(mapView, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        ImageView compass = new ImageView(inflater.getContext());
        compass.setId(COMPASS_ID);
        compass.setImageDrawable(new CompassDrawable());
        int size = (int) (40 * inflater.getContext().getResources().getDisplayMetrics().density);
        root.addView(compass, new RelativeLayout.LayoutParams(size, size));
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        deliver();
    }

    @Override
    public void onDestroyView() {
        mapView = null;
        super.onDestroyView();
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        pending.add(callback);
        if (mapView != null) {
            deliver();
        }
    }

    /** The map of the current view, or null before the view exists. */
    public GoogleMap getMap() {
        // The Google Maps SDK's SupportMapFragment has no public getMap; it hands out its map only
        // through getMapAsync.
        return mapView == null ? null : mapView.getMap();
    }

    private void deliver() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (mapView == null) {
                return;
            }
            List<OnMapReadyCallback> callbacks = new ArrayList<>(pending);
            pending.clear();
            for (OnMapReadyCallback callback : callbacks) {
                callback.onMapReady(mapView.getMap());
            }
        });
    }
}
