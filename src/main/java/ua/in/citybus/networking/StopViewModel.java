package ua.in.citybus.networking;

import java.util.List;

import androidx.lifecycle.ViewModel;

import app.core.RefreshableLiveData;

import ua.in.citybus.model.Stop;

public abstract class StopViewModel extends ViewModel {

	public static class Arrival {
		public int vehicleId;
		public int status;
		public boolean lowFloor;
		public String routeName;
		public String destination;
		public long timestamp;
		public int arrivalSeconds;
	}

	// 0 when idle, 1 while a request is in progress
	public RefreshableLiveData<Integer> loadingState = new RefreshableLiveData<>(0);
	io.reactivex.disposables.CompositeDisposable disposables = new io.reactivex.disposables.CompositeDisposable();
	public List<Arrival> items;

	public abstract void loadStop(Stop stop);

	/**
	 * Sets the state back to idle and calls clear() on disposables; onCleared runs this before the
	 * superclass.
	 */
	public void reset() {
		loadingState.setValue(0);
		disposables.clear();
	}

	/**
	 * Only state 1 counts as loading.
	 */
	public boolean isLoading() {
		return loadingState.getValue() == 1;
	}

	@Override
	protected void onCleared() {
		reset();
		super.onCleared();
	}
}
