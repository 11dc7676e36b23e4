/*
 * Supplies the favourites pager's two pages, routes at position 0 and stops at 1, with tab titles
 * that show only an icon.
 */
package app.favorites;

import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import androidx.appcompat.content.res.AppCompatResources;

import ua.in.citybus.CityBusApplication;
import ua.in.citybus.kharkiv.R;

class FavoritesPagerAdapter extends FragmentPagerAdapter {

    FavoritesPagerAdapter(FragmentManager fm) {
        // Only the visible page is resumed; the other page stays merely started.
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
    }

    @Override
    public int getCount() {
        return 2;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        int iconResId = position == 0 ? R.drawable.ic_nav_routes : R.drawable.ic_nav_stops;
        Drawable d =  AppCompatResources.getDrawable(CityBusApplication.getInstance(), iconResId);
        d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        // The title is a single space carrying an ImageSpan, so the tab shows only the icon;
        // setBounds gives the drawable its intrinsic size, because an ImageSpan draws a drawable
        // with empty bounds as nothing.
        SpannableString sb = new SpannableString(" ");
        ImageSpan imageSpan = new ImageSpan(d, ImageSpan.ALIGN_BOTTOM);
        sb.setSpan(imageSpan, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return sb;
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment = null;
        // Any position other than 0 yields the stops page.
        if (position == 0) {
            fragment = new RoutesFavoritesFragment();
        } else {
            fragment = new FavStopsFragment();
        }

        return fragment;
    }
}
