/*
 * Confirms removal of the city selected in the activity-scoped CitiesViewModel. The confirm button
 * removes it through the data repository, passing the checkbox state, and any button closes the
 * dialog.
 */
package app.base;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import androidx.lifecycle.ViewModelProvider;

import app.cities.ui.CitiesViewModel;

import ua.in.citybus.CityBusApplication;
import ua.in.citybus.kharkiv.R;

public class ClearCityConfirmDialog extends BaseDialog implements View.OnClickListener {

    private CheckBox checkBox;
    private CitiesViewModel viewModel;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.dialog_city_clear_confirm, container, false);
        view.findViewById(android.R.id.button1).setOnClickListener(this);
        view.findViewById(android.R.id.button2).setOnClickListener(this);
        checkBox = view.findViewById(R.id.checkbox);
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Scoped to the activity, so the selection made on other screens of that activity is seen
        // here.
        viewModel = new ViewModelProvider(getActivity()).get(CitiesViewModel.class);
    }

    @Override
    public void onClick(View v) {

        if (v.getId() == android.R.id.button1) {
            long cityId = viewModel.selectedCity.getId();
            // An id of 0 or less is skipped. cityDbVersion is reset to 0 only when the repository
            // reports a removal, and that reset notifies its observers.
            if (cityId > 0 && CityBusApplication.getDataRepository().removeCity(cityId, checkBox.isChecked())) {
                viewModel.cityDbVersion.setValue(0L);
            }
        }
        dismiss();
    }
}
