/*
 * Extends the cluster library's default renderer so single stops appear as small round dots
 * instead of pins. Both dot bitmaps are built once in the constructor from one layered drawable,
 * recoloured and sized from AppPrefs. onBeforeClusterItemRendered then picks the dot for each item
 * from its stop's favourite flag. StopClusterItem adapts a Stop to the ClusterItem interface,
 * taking position and title from the stop. Clustered groups keep the base class's numbered look.
 */
package stops;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

import app.core.AppPrefs;
import app.core.CityBusUtils;
import ua.in.citybus.kharkiv.R;
import ua.in.citybus.model.Stop;

/**
 * Draws the stops page's stops: each stop as a dot in the stop colour (favourites in the accent
 * colour), and nearby stops as numbered clusters.
 */
public class StopClusterRenderer extends DefaultClusterRenderer<StopClusterRenderer.StopClusterItem> {

    /**
     * Both icons are built once and shared by every marker, so changing the colour or size
     * afterwards needs a new renderer.
     */
    private final BitmapDescriptor stopIcon;
    private final BitmapDescriptor favStopIcon;

    public StopClusterRenderer(Context context, GoogleMap map, ClusterManager<StopClusterItem> clusterManager) {
        super(context, map, clusterManager);
        stopIcon = stopIcon(context, R.color.blue);
        favStopIcon = stopIcon(context, R.color.colorAccent);
    }

    private static BitmapDescriptor stopIcon(Context context, int colorRes) {
        // mutate gives this drawable its own state, so recolouring the circle layer does not
        // change other drawables loaded from the same resource. The layout must contain a
        // GradientDrawable layer with id circle.
        LayerDrawable icon = (LayerDrawable) AppCompatResources.getDrawable(context, R.drawable.bg_marker_stops);
        ((GradientDrawable) icon.findDrawableByLayerId(R.id.circle).mutate()).setColor(ContextCompat.getColor(context, colorRes));
        // The same AppPrefs value is used for width and height, so the dot is square.
        int size = AppPrefs.getStopSize();
        return CityBusUtils.drawableToDescriptor(icon, size, size);
    }

    /**
     * StopsFragment uses this blue dot for its single selected-stop marker, so it looks like an
     * ordinary stop.
     */
    public BitmapDescriptor getStopIcon() {
        return stopIcon;
    }

    @Override
    protected void onBeforeClusterItemRendered(StopClusterItem item, MarkerOptions markerOptions) {
        // The favourite flag is read when the marker is rendered. The anchor at 0.5, 0.5 centres
        // the dot on the stop's coordinates instead of pinning its bottom edge there.
        markerOptions.icon(item.getStop().isFavourite() ? favStopIcon : stopIcon)
                .anchor(0.5f, 0.5f)
                .title(item.getTitle());
    }

    /**
     * A stop as an item of the cluster manager.
     */
    public static class StopClusterItem implements ClusterItem {

        private final Stop stop;

        /**
         * Holds a reference to the Stop, not a copy, so setFavourite on that stop is what the
         * renderer later reads.
         */
        public StopClusterItem(Stop stop) {
            this.stop = stop;
        }

        public Stop getStop() {
            return stop;
        }

        @Override
        public LatLng getPosition() {
            return stop.getPosition();
        }

        @Override
        public String getTitle() {
            return stop.getName();
        }

        @Override
        public String getSnippet() {
            // Markers get a title only and no snippet.
            return null;
        }
    }
}
