/*
 * A LiveData with public setters whose current value can be re-emitted unchanged: refresh sets it
 * again and refreshAsync posts it, so observers are notified again.
 */
package app.core;

import androidx.lifecycle.LiveData;

public class RefreshableLiveData<T> extends LiveData<T> {

    public RefreshableLiveData(T value) {
        setValue(value);
    }

    @Override
    public T getValue() {
        return super.getValue();
    }

    @Override
    public void postValue(T value) {
        super.postValue(value);
    }

    @Override
    public void setValue(T value) {
        super.setValue(value);
    }

    public void refreshAsync() {
        super.postValue(super.getValue());
    }

    public void refresh() {
        super.setValue(super.getValue());
    }
}
