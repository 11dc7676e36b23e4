/*
 * Asks the user to rate the app, with rate, later and skip buttons; skip stays disabled behind a
 * countdown driven by an RxJava interval. Every outcome stores a next-prompt time in AppPrefs.
 * Later and a dismissal with no button store the current time, while skip and rate store a time a
 * fixed offset ahead. Closing the dialog, or rating, finishes the hosting activity.
 */
package app.base;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.concurrent.TimeUnit;

import io.reactivex.disposables.CompositeDisposable;

import ua.in.citybus.CityBusApplication;
import ua.in.citybus.kharkiv.R;

import app.core.AppPrefs;

import io.reactivex.schedulers.Timed;

public class LikeDialog extends BaseDialog implements View.OnClickListener {

    /**
     * Holds the countdown subscription; it is cleared when the countdown ends or the dialog is
     * dismissed.
     */
    private CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Set by any button, so onDismiss does not overwrite the time that the button stored.
     */
    private boolean liked;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        String text = getString(R.string.dialog_like_skip_formatter);

        View v = inflater.inflate(R.layout.dialog_like, container, false);
        Button b = v.findViewById(android.R.id.button1);
        b.setText(R.string.dialog_like_ok);
        b.setOnClickListener(this);
        b = v.findViewById(android.R.id.button2);
        b.setVisibility(View.VISIBLE);
        b.setText(R.string.dialog_like_later);
        b.setOnClickListener(this);
        Button skip = v.findViewById(android.R.id.button3);
        skip.setVisibility(View.VISIBLE);
        skip.setEnabled(false);
        skip.setOnClickListener(this);
        // The first label shows 5; ticks 0 to 3 then show 4 down to 1, and tick 4 enables the
        // button, about five seconds after the dialog opens.
        skip.setText(String.format(text, 5));

        // ticks once a second until the skip button gets enabled
        disposables.add(io.reactivex.Observable.interval(1L, TimeUnit.SECONDS)
                .timeInterval()
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(count -> updateCountdown(skip, text, count)));
        return v;
    }

    @Override
    public void onClick(View v) {
        liked = true;

        int id = v.getId();
        if (id == android.R.id.button1) {
            Activity act = getActivity();
            if (act != null) {
                AppPrefs.setLikeDialogShownAt(System.currentTimeMillis() + 30000000000L);
                FirebaseAnalytics.getInstance(CityBusApplication.getInstance()).logEvent("like", null);
                // A debug suffix is stripped, so debug builds open the release listing.
                String packageName = act.getPackageName().replace(".debug", "");
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
                } catch (ActivityNotFoundException e) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
                }
                // Rating finishes the activity directly rather than through dismiss.
                act.finish();
            }
        } else {
            AppPrefs.setLikeDialogShownAt(id == android.R.id.button3 ? System.currentTimeMillis() + 30000000000L : System.currentTimeMillis());
            dismiss();
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        // A dismissal with no button pressed, such as by the back key, stores the current time as
        // the next-prompt time.
        if (!liked) {
            AppPrefs.setLikeDialogShownAt(System.currentTimeMillis());
        }
        disposeCountdown();
        Activity act = getActivity();
        if (act != null) {
            act.finish();
        }
    }

    public void disposeCountdown() {
        disposables.clear();
    }

    private void updateCountdown(Button b, String text, Timed<Long> count) {
        // Timed wraps the tick index; value() reads that index, not the elapsed time.
        if (count.value() < 4L) {
            b.setText(String.format(text, 4L - count.value()));
        } else {
            b.setText(R.string.dialog_like_skip);
            b.setEnabled(true);
            disposeCountdown();
        }
    }
}
