/*
 * Supplies the four pages of the route info pager. Each position maps to a fragment and to a tab
 * title made of an icon span, and only the first tab adds the route name. getPageTitle and getItem
 * use the same position order 0–3, and any higher position falls through to the colors page in
 * both. The adapter keeps the context and route it is given and reads them on every call.
 */
package app.routeinfo;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.RelativeSizeSpan;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import ua.in.citybus.kharkiv.R;
import ua.in.citybus.model.Route;

class RouteInfoPagerAdapter extends FragmentPagerAdapter {
    private final Context context;
    private final Route route;

    RouteInfoPagerAdapter(Context context, FragmentManager fragmentManager, Route route) {
        // With this behaviour only the page on screen reaches the resumed state. RouteMapFragment
        // builds its map in onResume, so its map is set up only when the map tab becomes current.
        super(fragmentManager, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);

        this.route = route;
        this.context = context;
    }

    @Override
    public int getCount() {
        // Must equal the number of cases handled in getPageTitle and getItem.
        return 4;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        Drawable icon;
        SpannableString string;

        switch (position) {
            case 0:
                icon = AppCompatResources.getDrawable(context, route.getVehicleIconResId());

                // The two leading spaces matter: the icon span covers index 0 and index 1 is a
                // gap. The size and color spans start at 1, so they cover the gap and the name but
                // not the icon. For example, name "12" gives "  12", length 4, with the icon on
                // 0..1 and the spans on 1..4.
                string = new SpannableString("  " + route.getName());
                string.setSpan(new RelativeSizeSpan(1.2f), 1, string.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                string.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.fillColorPrimary)), 1, string.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                break;

            case 1:
                icon = AppCompatResources.getDrawable(context, R.drawable.ic_list);
                // The single space is only a placeholder that the icon span replaces, so these
                // tabs show an icon alone.
                string = new SpannableString(" ");

                break;

            case 2:
                icon = AppCompatResources.getDrawable(context, R.drawable.ic_map);
                string = new SpannableString(" ");

                break;

            case 3:
            default:
                icon = AppCompatResources.getDrawable(context, R.drawable.ic_palette);
                string = new SpannableString(" ");

                break;
        }

        // An ImageSpan draws its drawable within the drawable's bounds, so they are set to its
        // intrinsic size before the span is attached.
        icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
        string.setSpan(new ImageSpan(icon, ImageSpan.ALIGN_BOTTOM), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        return string;
    }

    @Override
    public Fragment getItem(int i) {
        // Only the route id is passed, and each page looks the route up again by that id. The
        // colors page takes no route.
        switch (i) {
            case 0:
                return RouteDataFragment.newInstance(route.getId());

            case 1:
                return RouteStopsFragment.newInstance(route.getId());

            case 2:
                return RouteMapFragment.newInstance(route.getId());

            case 3:
            default:
                return RouteColorsFragment.newInstance();
        }
    }
}
