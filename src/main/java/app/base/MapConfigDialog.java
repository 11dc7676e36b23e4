/*
 * Lets the user pick the map type and switch traffic, rotation, scale and POI display, with the
 * activity-scoped MapViewModel as the single source of state. Each click writes the new value both
 * to AppPrefs and to the matching LiveData. The LiveData observers, bound to the view lifecycle,
 * then repaint the rows, so the display follows the model rather than the click. layoutsByType
 * links each map type code to its row so that the selected layer can be marked.
 */
package app.base;

import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.widget.ImageViewCompat;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.gms.maps.GoogleMap;

import androidx.collection.ArrayMap;

import ua.in.citybus.kharkiv.R;

import app.core.AppPrefs;

import ui.map.MapViewModel;

public class MapConfigDialog extends BaseDialog implements View.OnClickListener {

    /**
     * Filled in onCreateView; the keys are map type codes and the values are the row views for
     * them.
     */
    private ArrayMap<Integer, LinearLayout> layoutsByType;
    private MapViewModel viewModel;

    /**
     * Fragments need a public no-argument constructor for recreation, so the map is built here,
     * with capacity 3 for the three layers.
     */
    public MapConfigDialog() {

        layoutsByType = new ArrayMap<>(3);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_map_config, container, false);

        // The codes here (default, satellite as hybrid, terrain) must match those written in
        // onClick, or no layout appears selected.
        layoutsByType.put(GoogleMap.MAP_TYPE_NORMAL, view.findViewById(R.id.map_layers_default));
        layoutsByType.put(GoogleMap.MAP_TYPE_HYBRID, view.findViewById(R.id.map_layers_satellite));
        layoutsByType.put(GoogleMap.MAP_TYPE_TERRAIN, view.findViewById(R.id.map_layers_terrain));
        // Every layer row shares onClick, which tells the rows apart by view id.
        for (LinearLayout layout : layoutsByType.values()) {
            layout.setOnClickListener(this);
        }

        LinearLayout trafficLayout = view.findViewById(R.id.map_config_traffic);
        trafficLayout.setOnClickListener(this::toggleTraffic);
        // Observers are tied to the view lifecycle, so they stop when the view is destroyed. Each
        // one fires with the current value on attach, which paints the initial state.
        viewModel.trafficEnabled.observe(getViewLifecycleOwner(), e -> updateTrafficIcon(trafficLayout, e));

        LinearLayout rotationLayout = view.findViewById(R.id.map_config_rotation);
        rotationLayout.setOnClickListener(this::toggleRotation);
        viewModel.rotationEnabled.observe(getViewLifecycleOwner(), e -> updateRotationIcon(rotationLayout, e));

        LinearLayout scaleLayout = view.findViewById(R.id.map_config_scale);
        scaleLayout.setOnClickListener(this::toggleScale);
        viewModel.scaleEnabled.observe(getViewLifecycleOwner(), e -> updateScaleIcon(scaleLayout, e));

        LinearLayout poiLayout = view.findViewById(R.id.map_config_poi);
        poiLayout.setOnClickListener(this::togglePoi);
        viewModel.poiEnabled.observe(getViewLifecycleOwner(), e -> updatePoiIcon(poiLayout, e));

        viewModel.mapType.observe(getViewLifecycleOwner(), this::updateSelectedLayer);
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Obtained in onCreate, which runs before onCreateView, so the observers there find it
        // set.
        viewModel = new ViewModelProvider(getActivity()).get(MapViewModel.class);
    }

    @Override
    public void onClick(View v) {
        // Any id other than terrain or satellite, i.e. the default layout, selects the normal type.
        int type = GoogleMap.MAP_TYPE_NORMAL;
        switch (v.getId()) {
            case R.id.map_layers_terrain:
                type = GoogleMap.MAP_TYPE_TERRAIN;
                break;
            case R.id.map_layers_satellite:
                type = GoogleMap.MAP_TYPE_HYBRID;
                break;
            default:
                break;
        }
        // Updating the LiveData triggers updateSelectedLayer, and AppPrefs stores the choice as
        // well.
        viewModel.mapType.setValue(type);
        AppPrefs.setMapType(type);
    }

    private void toggleTraffic(View v) {
        // Unboxing the current value requires the LiveData to hold a non-null Boolean; the flipped
        // value is stored in AppPrefs before it is published.
        boolean b = !viewModel.trafficEnabled.getValue();
        AppPrefs.setMapTrafficEnabled(b);
        viewModel.trafficEnabled.setValue(b);
    }

    private static void updateTrafficIcon(LinearLayout layout, Boolean b) {
        ImageView icon = (ImageView) layout.getChildAt(0);
        // An enabled option gets a white icon and a selected row, a disabled one the secondary
        // fill colour; the icon must be the row's first child.
        ImageViewCompat.setImageTintList(icon, ColorStateList.valueOf(androidx.core.content.ContextCompat.getColor(icon.getContext(), b ? android.R.color.white : R.color.fillColorSecondary)));
        layout.setSelected(b);
    }

    private void toggleRotation(View v) {
        // Same flip, store and publish order as the traffic toggle.
        boolean b = !viewModel.rotationEnabled.getValue();
        AppPrefs.setMapRotationEnabled(b);
        viewModel.rotationEnabled.setValue(b);
    }

    private static void updateRotationIcon(LinearLayout layout, Boolean b) {
        ImageView icon = (ImageView) layout.getChildAt(0);
        // Same colouring rule as the traffic row.
        ImageViewCompat.setImageTintList(icon, ColorStateList.valueOf(androidx.core.content.ContextCompat.getColor(icon.getContext(), b ? android.R.color.white : R.color.fillColorSecondary)));
        layout.setSelected(b);
    }

    private void toggleScale(View v) {
        // Same flip, store and publish order as the traffic toggle.
        boolean b = !viewModel.scaleEnabled.getValue();
        AppPrefs.setMapScaleEnabled(b);
        viewModel.scaleEnabled.setValue(b);
    }

    private static void updateScaleIcon(LinearLayout layout, Boolean b) {
        ImageView icon = (ImageView) layout.getChildAt(0);
        // Same colouring rule as the traffic row.
        ImageViewCompat.setImageTintList(icon, ColorStateList.valueOf(androidx.core.content.ContextCompat.getColor(icon.getContext(), b ? android.R.color.white : R.color.fillColorSecondary)));
        layout.setSelected(b);
    }

    private void togglePoi(View v) {
        // Same flip, store and publish order as the traffic toggle.
        boolean b = !viewModel.poiEnabled.getValue();
        AppPrefs.setMapPoiEnabled(b);
        viewModel.poiEnabled.setValue(b);
    }

    private static void updatePoiIcon(LinearLayout layout, Boolean b) {
        ImageView icon = (ImageView) layout.getChildAt(0);
        // Same colouring rule as the traffic row.
        ImageViewCompat.setImageTintList(icon, ColorStateList.valueOf(androidx.core.content.ContextCompat.getColor(icon.getContext(), b ? android.R.color.white : R.color.fillColorSecondary)));
        layout.setSelected(b);
    }

    private void updateSelectedLayer(Integer val) {
        for (Integer i : layoutsByType.keySet()) {
            // Exactly one layout is selected when val is one of the three keys; none for any other value.
            layoutsByType.get(i).setSelected(val.equals(i));
        }
    }
}
