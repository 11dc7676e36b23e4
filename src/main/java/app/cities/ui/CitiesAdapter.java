/*
 * Binds a list of City objects to RecyclerView rows. Each row shows the name, region, beta badge,
 * a Glide-loaded logo, tinted vehicle-type icons and database status icons. The adapter keeps the
 * caller's list by reference, so changes to it appear only after the caller notifies the adapter.
 * Clicks on the whole row and on its status frame both go through onItemClick, which hands the
 * clicked view and the current adapter position to the OnCityClickListener. CitiesFragment tells
 * the two clicks apart by the view's id.
 */
package app.cities.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

import ua.in.citybus.kharkiv.R;
import ua.in.citybus.model.City;

import androidx.core.content.ContextCompat;
import app.core.AppPrefs;

class CitiesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Shared with the caller rather than copied; positions passed to the listener index into this
     * same list.
     */
    private final List<City> cities;
    private final OnCityClickListener clickListener;

    public interface OnCityClickListener {
        void onCityClick(View view, int position);
    }

    CitiesAdapter(List<City> cities, OnCityClickListener clickListener) {
        this.cities = cities;
        this.clickListener = clickListener;
    }

    private City getCity(int position) {
        return this.cities.get(position);
    }

    /**
     * At RecyclerView.NO_POSITION the holder is being removed or not yet laid out, so the click is
     * dropped.
     */
    private void onItemClick(CityViewHolder cityViewHolder, View view) {
        int position = cityViewHolder.getAdapterPosition();
        if (position != RecyclerView.NO_POSITION) {
            this.clickListener.onCityClick(view, position);
        }
    }

    @Override
    public int getItemCount() {
        return this.cities.size();
    }

    @Override
    public CityViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_cities_list_item, parent, false);
        CityViewHolder cityViewHolder = new CityViewHolder(view);
        // One listener serves both the row and the status frame. It reads the position at click
        // time instead of capturing it here, because the holder is rebound to other positions as
        // it is recycled.
        View.OnClickListener listener = v -> onItemClick(cityViewHolder, v);
        cityViewHolder.itemView.setOnClickListener(listener);
        cityViewHolder.statusLayout.setOnClickListener(listener);
        return cityViewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        CityViewHolder cityViewHolder = (CityViewHolder) holder;
        City city = getCity(position);
        cityViewHolder.nameView.setText(city.getName());
        // Only a beta value of exactly 1 shows the badge; any other value hides it.
        cityViewHolder.betaView.setVisibility(city.getBeta() == 1 ? View.VISIBLE : View.GONE);
        cityViewHolder.regionView.setText(city.getRegion());

        Glide.with(cityViewHolder.logoView.getContext())
                .load(city.getLogoUrl())
                .placeholder(R.drawable.city_placeholder)
                .into(cityViewHolder.logoView);

        // When the inflated layout has no vehicle-type row, findViewById returned null and this
        // step is skipped.
        if (cityViewHolder.vehicleTypesLayout != null) {
            // the first entry of the list has no icon
            ArrayList<Integer> availabilities = city.getAvailabilities();
            for (int child = 0; child < cityViewHolder.vehicleTypesLayout.getChildCount(); ++child) {
                ImageView iconView = (ImageView) cityViewHolder.vehicleTypesLayout.getChildAt(child);
                // Icon i reflects availabilities[i + 1], and icons past the end are hidden. For
                // example, with 3 entries and 4 icons, icons 0 and 1 use entries 1 and 2, and
                // icons 2 and 3 are hidden. An empty list gives size - 1 = -1, so every icon is
                // hidden.
                if (child < availabilities.size() - 1) {
                    int value = availabilities.get(child + 1);
                    iconView.setVisibility(value == 0 ? View.GONE : View.VISIBLE);
                    // Availability 0 hides the icon, 3 tints it green, 2 tints it orange, and any
                    // other nonzero value tints it gray.
                    int colorRes = value == 3 ? R.color.green :
                            value == 2 ? R.color.orange : R.color.gray_600;
                    iconView.setColorFilter(ContextCompat.getColor(iconView.getContext(), colorRes));
                } else {
                    iconView.setVisibility(View.GONE);
                }
            }
        }

        // The status icons use INVISIBLE rather than GONE, so the status frame keeps its size. The
        // ok icon shows when the city's database is current, info shows when the stored version is
        // 0, and upgrade shows when a version is stored but is not current.
        cityViewHolder.statusOkIcon.setVisibility(city.isDbVersionCurrent() ? View.VISIBLE : View.INVISIBLE);
        long dbVersion = AppPrefs.getDbCurrentVersion(city.getId());
        cityViewHolder.statusInfoIcon.setVisibility(dbVersion == 0L ? View.VISIBLE : View.INVISIBLE);
        cityViewHolder.statusUpgradeIcon.setVisibility(
                !city.isDbVersionCurrent() && dbVersion > 0L ? View.VISIBLE : View.INVISIBLE
        );
    }

    /**
     * Looks up the row's child views once per inflated row, so binding does not repeat
     * findViewById.
     */
    private static class CityViewHolder extends RecyclerView.ViewHolder {
        final ImageView statusOkIcon;
        final ImageView statusInfoIcon;
        final ImageView statusUpgradeIcon;
        final TextView regionView;
        final TextView nameView;
        final LinearLayout vehicleTypesLayout;
        final ImageView logoView;
        final View betaView;
        final FrameLayout statusLayout;

        CityViewHolder(View itemView) {
            super(itemView);
            this.logoView = itemView.findViewById(R.id.logo);
            this.nameView = itemView.findViewById(R.id.name);
            this.betaView = itemView.findViewById(R.id.beta);
            this.regionView = itemView.findViewById(R.id.region);
            this.vehicleTypesLayout = itemView.findViewById(R.id.vehicle_types);
            this.statusLayout = itemView.findViewById(R.id.status);
            this.statusOkIcon = itemView.findViewById(R.id.status_ok);
            this.statusInfoIcon = itemView.findViewById(R.id.status_info);
            this.statusUpgradeIcon = itemView.findViewById(R.id.status_upgrade);
        }
    }
}
