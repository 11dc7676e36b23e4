/*
 * Lets the user set the stop search radius and choose which vehicle types to include; both are
 * read from and saved to AppPrefs. The type list comes from two parallel string arrays of names
 * and numeric values, and it shows only the types the data repository reports as available. Checks
 * are kept in a working set that is saved only when the confirm button is pressed. The new radius
 * is also pushed into the LocationSearchViewModel scoped to the target fragment, so its observers
 * react. On dismissal the target, expected to be a SearchFragment, is notified.
 */
package app.search;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import app.base.BaseDialog;
import app.core.AppPrefs;

import ua.in.citybus.CityBusApplication;
import ua.in.citybus.kharkiv.R;
import ua.in.citybus.views.CustomSeekBar;

public class SearchConfigDialog extends BaseDialog implements View.OnClickListener {

    private Set<String> selectedVehicleTypes;
    private CustomSeekBar radiusSeekBar;

    /**
     * The set is toggled by the value string at the clicked position, not by the display name, and
     * the row's check mark is flipped to match. The set, not the ListView's own choice state, is
     * what getView reads and what confirm saves.
     */
    private void toggleVehicleType(ArrayList<String> types, AdapterView<?> parent, View view, int position, long id) {
        CheckedTextView checkedTextView = view.findViewById(android.R.id.text1);
        final String name = types.get(position);
        final boolean isChecked = selectedVehicleTypes.contains(name);
        if (isChecked) {
            selectedVehicleTypes.remove(name);
        } else {
            selectedVehicleTypes.add(name);
        }
        checkedTextView.setChecked(!isChecked);
    }

    /**
     * button1 is confirm and saves the settings; any other clicked view, here the cancel button,
     * only dismisses. Without a target fragment the settings are still saved, but no view model is
     * updated.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == android.R.id.button1) {
            // The seek bar's normalized value is truncated toward zero to a whole number before it
            // is saved and published.
            final int radius = (int) radiusSeekBar.getNormalizedValue();
            AppPrefs.setSearchRadius(radius);
            AppPrefs.setSearchVehicleTypes(selectedVehicleTypes);
            final Fragment fragment = getTargetFragment();
            if (fragment == null) {
                dismiss();
                return;
            }
            // The provider is keyed on the target fragment, so it returns the view model instance
            // that fragment already holds, and its searchRadius observers see the new value.
            new ViewModelProvider(fragment)
                    .get(LocationSearchViewModel.class).searchRadius.setValue(radius);
        }
        dismiss();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_search_config, container, false);
        final Button confirm = view.findViewById(android.R.id.button1);
        final Button cancel = view.findViewById(android.R.id.button2);
        confirm.setOnClickListener(this);
        cancel.setOnClickListener(this);
        radiusSeekBar = view.findViewById(R.id.radius);
        radiusSeekBar.setValue(AppPrefs.getSearchRadius());
        // The two arrays are parallel: name i labels value i, and the loop below filters both
        // together so the indexes stay aligned.
        ArrayList<String> typeNames = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.search_vehicle_type_names)));
        ArrayList<String> typeValues = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.search_vehicle_type_values)));
        List<Integer> availableTypes = CityBusApplication.getDataRepository().getVehicleTypes();
        // Removing at i shifts later entries down, so i is stepped back to recheck the same index.
        // For example, with values 1, 2, 3 and available types 1 and 3, "2" is removed at i=1 and
        // "3" is then checked at i=1. Every value must parse as an integer, or valueOf throws.
        for (int i = 0; i < typeValues.size(); i++) {
            if (!availableTypes.contains(Integer.valueOf(typeValues.get(i)))) {
                typeValues.remove(i);
                typeNames.remove(i);
                i--;
            }
        }
        // A new set copied from the stored one, so toggles leave AppPrefs untouched until confirm.
        selectedVehicleTypes = new java.util.HashSet<>(AppPrefs.getSearchVehicleTypes());
        ListView vehicleTypesList = view.findViewById(R.id.search_vehicle_types);
        vehicleTypesList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        vehicleTypesList.setAdapter(new BaseAdapter() {
            @Override
            public String getItem(int position) {
                return typeNames.get(position);
            }

            @Override
            public int getCount() {
                return typeNames.size();
            }

            @Override
            public long getItemId(int position) {
                // Every row returns id 0; the click handler works from the position instead.
                return 0;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = LayoutInflater.from(getContext())
                            .inflate(R.layout.simple_list_item, parent, false);
                }
                CheckedTextView checkedTextView = convertView.findViewById(android.R.id.text1);
                checkedTextView.setText(getItem(position));
                // Each time a row is bound, its check state is read again from the set by value,
                // so recycled rows show the right mark.
                checkedTextView.setChecked(selectedVehicleTypes.contains(typeValues.get(position)));
                return convertView;
            }
        });
        vehicleTypesList.setOnItemClickListener((parent, view1, position, id) -> toggleVehicleType(typeValues, parent, view1, position, id));
        return view;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The cast throws ClassCastException if the target is a fragment of another type. The
        // target receives the framework Dialog rather than the interface passed in.
        SearchFragment fragment = (SearchFragment) getTargetFragment();
        if (fragment != null) {
            fragment.onDismiss(getDialog());
        }
        super.onDismiss(dialog);
    }

}
