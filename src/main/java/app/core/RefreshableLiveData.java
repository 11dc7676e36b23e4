package app.core;

import androidx.lifecycle.LiveData;

public class RefreshableLiveData<T> extends LiveData<T> {

    public RefreshableLiveData(T value) {
        m(value);
    }

    @Override
    public T d() {
        return super.d();
    }

    @Override
    public void k(T value) {
        super.k(value);
    }

    @Override
    public void m(T value) {
        super.m(value);
    }

    /**
     * Hands the held value back unchanged, so observers run again without a new value.
     */
    public void refresh() {
        super.k(super.d());
    }

    public void refreshAsync() {
        super.m(super.d());
    }
}
