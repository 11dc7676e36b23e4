/*
 * Fills the route details page: badge, name, vehicle type, stops from the description, note,
 * working hours and intervals, price and lengths. newInstance stores the route id in the
 * arguments, and onCreate looks the Route up in the application's route cache. onCreateView then
 * reads everything from that Route, so the cache must hold the id by the time the view is built.
 */
package app.routeinfo;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.chip.Chip;

import java.util.Arrays;
import java.util.Locale;

import ua.in.citybus.CityBusApplication;
import ua.in.citybus.kharkiv.R;
import ua.in.citybus.model.Route;

import app.core.CityBusUtils;

public class RouteDataFragment extends Fragment {

    /**
     * Set only in onCreate. When arguments are missing it stays null, and onCreateView fails on
     * its first use.
     */
    private Route route;

    public static RouteDataFragment newInstance(long routeId) {
        final RouteDataFragment fragment = new RouteDataFragment();
        final Bundle            args = new Bundle();

        args.putLong("route_id", routeId);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            route = CityBusApplication.getInstance().getRouteCache().getRoute(args.getLong("route_id"));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View   view = inflater.inflate(R.layout.dialog_routes_info_data, container, false);
        final Locale locale = Locale.getDefault();

        ViewGroup containerInfo = view.findViewById(R.id.routes_info_container);

        view.findViewById(R.id.badge).setBackgroundResource(route.getBackgroundResId());
        ((TextView) view.findViewById(R.id.name)).setText(route.getName());
        ((TextView) view.findViewById(R.id.type)).setText(route.getVehicleTypeResId());

        final TextView start  = view.findViewById(R.id.start_name);
        final TextView finish = view.findViewById(R.id.finish_name);
        final TextView middle = view.findViewById(R.id.middle_name);
        final View     middleContainer = view.findViewById(R.id.middle);

        // The whole description is set first, so the start field still has text if the split
        // yields no parts.
        start.setText(CityBusUtils.fromHtmlText(route.getDescription()));
        // Splits on a hyphen with whitespace on both sides. "A - B - C - D" gives start A, finish
        // D and middle "B<br>C". A description with no separator gives one part, which hides
        // finish and middle. Java's split drops trailing empty strings, so a description made only
        // of separators yields zero parts, which the length check guards.
        String[] arr = route.getDescription().split("\\s-\\s");
        if (arr.length > 0) {
            start.setText(CityBusUtils.fromHtmlText(arr[0]));
            finish.setText(CityBusUtils.fromHtmlText(arr[arr.length - 1]));
        }
        finish.setVisibility(arr.length > 1 ? View.VISIBLE : View.GONE);
        middleContainer.setVisibility(arr.length > 2 ? View.VISIBLE : View.GONE);
        if (arr.length > 2) {
            // Copies the inner parts (indices 1 to length-2) into an array sized exactly for them
            // and joins them with HTML line breaks, which fromHtmlText turns into separate lines.
            middle.setText(CityBusUtils.fromHtmlText(TextUtils.join("<br>", Arrays.asList(arr).subList(1, arr.length - 1).toArray(new String[arr.length - 2]))));
        }

        final TextView note = view.findViewById(R.id.note);
        // A temporarily disabled route shows the fixed disabled text instead of its own note. A
        // null or empty note hides the field.
        if (route.isTemporarilyDisabled()) {
            note.setText(R.string.routes_disabled);
            note.setVisibility(View.VISIBLE);
        } else if (route.getNote() != null && route.getNote().length() > 0) {
            note.setText(CityBusUtils.fromHtmlText(route.getNote()));
            note.setVisibility(View.VISIBLE);
        } else {
            note.setVisibility(View.GONE);
        }

        // When both intervals are zero, the whole working block is hidden, hours included.
        if (route.getIntervalMin() == 0 && route.getIntervalMax() == 0) {
            view.findViewById(R.id.work).setVisibility(View.GONE);
        } else {
            Chip chip = view.findViewById(R.id.work_hours);
            // Keeps the first five characters of each time, so a value such as 06:30:00 shows as
            // 06:30. A string shorter than five characters would throw.
            chip.setText(String.format(locale, "%s - %s", route.getWorkStart().substring(0, 5),
                    route.getWorkEnd().substring(0, 5)));

            int intervalMin = route.getIntervalMin();
            int intervalMax = route.getIntervalMax();

            // Equal bounds pick the short format. Both numbers are still passed, and String.format
            // ignores an unused argument.
            final String strResId = getString(intervalMin == intervalMax ?
                    R.string.route_info_interval_short :
                    R.string.route_info_interval);

            chip = view.findViewById(R.id.info_interval);
            chip.setText(String.format(locale, strResId, intervalMin, intervalMax));
        }

        TextView priceTextView = view.findViewById(R.id.price);
        if (route.getPrice() == 0.0f) {
            // INVISIBLE rather than GONE keeps the space the price takes in the layout.
            priceTextView.setVisibility(View.INVISIBLE);
        } else {
            priceTextView.setText(route.getPriceText(locale, getContext()));
        }

        // For a one-way route, a single chip with the circular icon shows the larger of the two
        // lengths, and the backward chip's parent row is hidden. Both branches scale by 0.001, so
        // 12500 shows as 12.5.
        if (route.isOneWay()) {
            Chip chip = view.findViewById(R.id.length_forward);
            chip.setChipIconResource(R.drawable.ic_circular);
            String str = getString(R.string.route_info_length);
            chip.setText(String.format(locale, str, Math.max(route.getLengthForward(), route.getLengthBackward()) * 0.001));
            ((ViewGroup) view.findViewById(R.id.length_backward).getParent()).setVisibility(View.GONE);
        } else {
            Chip chip = view.findViewById(R.id.length_forward);
            String str = getString(R.string.route_info_length);
            chip.setText(String.format(locale, str, route.getLengthForward() * 0.001));
            chip = view.findViewById(R.id.length_backward);
            str = getString(R.string.route_info_length);
            chip.setText(String.format(locale, str, route.getLengthBackward() * 0.001));
        }

        return view;
    }
}
