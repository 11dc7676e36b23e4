/*
 * Hosts the favourites screen: a two-tab pager of saved route sets and saved stops, with a close
 * button and a save button that appears only on the routes tab. The opening tab comes from a
 * "page_id" argument or from the last tab stored in AppPrefs, and each tab change is stored back.
 * The pages reach this dialog through getParentFragment to dismiss it.
 */
package app.favorites;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.util.List;

import app.base.BaseDialog;
import app.core.AppPrefs;
import app.core.CityBusUtils;
import app.core.DialogManager;

import ua.in.citybus.CityBusApplication;
import ua.in.citybus.kharkiv.R;

public class FavoritesDialog extends BaseDialog implements View.OnClickListener {

    /**
     * Only the close button and the save button are wired to this listener, so anything other than
     * button2 is a save request.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == android.R.id.button2) {
            dismiss();
            return;
        }
        List<Long> selRoutesIds = CityBusApplication.getInstance().getSelectedRoutes();
        // Saving needs at least one selected route; otherwise a toast explains why and the dialog
        // stays open.
        if (selRoutesIds.size() == 0) {
            CityBusUtils.showToast(getContext(), getString(R.string.fav_no_routes), Toast.LENGTH_SHORT);
        } else {
            // This dialog closes before DialogManager shows the next one.
            dismissImmediately();
            DialogManager.getInstance().show(30, null);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_with_pager_min_height, container, false);
        int curIndex = AppPrefs.getLatestFavTypeIndex();

        Button saveButton = view.findViewById(android.R.id.button3);
        saveButton.setOnClickListener(this);
        saveButton.setVisibility(curIndex == 0 ? View.VISIBLE : View.GONE);
        saveButton.setText(R.string.fav_save_current);
        View closeButton = view.findViewById(android.R.id.button2);
        closeButton.setOnClickListener(this);
        View applyButton = view.findViewById(android.R.id.button1);
        applyButton.setVisibility(View.GONE);

        ViewPager viewPager = view.findViewById(R.id.dialog_pager);
        FavoritesPagerAdapter adapter = new FavoritesPagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(adapter);
        int newIndex = curIndex;
        // A missing or negative "page_id" falls back to the stored index, and an index past the
        // page count falls back to 0: with two pages, page_id 5 opens the routes tab.
        if (getArguments() != null) {
            newIndex = getArguments().getInt("page_id", -1);
            if (newIndex < 0) {
                newIndex = curIndex;
            }
        }
        viewPager.setCurrentItem(newIndex < adapter.getCount() ? newIndex : 0);
        // Both pages fit within this limit, so neither page is destroyed while swiping.
        viewPager.setOffscreenPageLimit(2);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageSelected(int position) {
                // Storing the index makes the next opening start on this tab.
                AppPrefs.setLatestFavTypeIndex(position);
                saveButton.setVisibility(position == 0 ? View.VISIBLE : View.GONE);
            }
        });

        TabLayout tabLayout = view.findViewById(R.id.dialog_tabs);
        tabLayout.setupWithViewPager(viewPager);

        return view;
    }
}
