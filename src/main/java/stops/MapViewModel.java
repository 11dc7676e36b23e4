/*
 * Four LiveData fields that StopsFragment's observers and handlers share. Camera, sheet state and
 * panel flag start with a value, so their getValue is non-null unless null is set. selectedStop
 * starts with no value, and null there means no stop is chosen.
 */
package stops;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

import app.core.AppPrefs;
import ua.in.citybus.model.Stop;

/**
 * The stops page's state that outlives its view: the selected stop, the camera, the bottom
 * sheet's state and whether the map controls show.
 */
public class MapViewModel extends ViewModel {

    public final MutableLiveData<Stop> selectedStop = new MutableLiveData<>();
    public final MutableLiveData<CameraPosition> cameraPosition = new MutableLiveData<>(AppPrefs.getInitialCameraPosition());
    public final MutableLiveData<Integer> sheetState = new MutableLiveData<>(BottomSheetBehavior.STATE_HIDDEN);
    public final MutableLiveData<Boolean> locationPanelVisible = new MutableLiveData<>(Boolean.TRUE);
}
