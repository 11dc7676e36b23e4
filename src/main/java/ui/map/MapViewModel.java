/*
 * Holds one LiveData per map option, each read once from AppPrefs when the model is created. Later
 * changes go only through the LiveData; nothing here writes them back to AppPrefs.
 */
package ui.map;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import app.core.AppPrefs;

/**
 * The map settings that MapConfigDialog changes and the map screens apply, seeded from AppPrefs.
 */
public class MapViewModel extends ViewModel {

    /**
     * The map type stays the int that AppPrefs returns.
     */
    public final MutableLiveData<Integer> mapType = new MutableLiveData<>(AppPrefs.getMapType());
    public final MutableLiveData<Boolean> trafficEnabled = new MutableLiveData<>(AppPrefs.isMapTrafficEnabled());
    public final MutableLiveData<Boolean> rotationEnabled = new MutableLiveData<>(AppPrefs.isMapRotationEnabled());
    public final MutableLiveData<Boolean> scaleEnabled = new MutableLiveData<>(AppPrefs.isMapScaleEnabled());
    public final MutableLiveData<Boolean> poiEnabled = new MutableLiveData<>(AppPrefs.isMapPoiEnabled());
}
