/*
 * Builds an about dialog that shows the app version, a hint when remote config reports a newer
 * release, a share button and a store link. A click on the version replaces this dialog with a
 * what's-new dialog sent through DialogManager. The close button uses BaseDialog's animated
 * dismiss, and share is handed to the hosting MainActivity. Creating the dialog logs an analytics
 * event.
 */
package app.base;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;

import ua.in.citybus.MainActivity;
import ua.in.citybus.kharkiv.R;

import app.core.CityBusUtils;
import app.core.DialogManager;
import app.core.RemoteConfigValues;

public class AboutDialog extends BaseDialog implements View.OnClickListener {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_about, container);
        v.findViewById(android.R.id.button1).setOnClickListener(this);
        // Only button1 (close) and button3 (share) are used; button2 is hidden and gets no
        // listener.
        v.findViewById(android.R.id.button2).setVisibility(View.GONE);
        Button b = v.findViewById(android.R.id.button3);
        b.setVisibility(View.VISIBLE);
        b.setText(R.string.nav_share);
        b.setOnClickListener(this);

        TextView version = v.findViewById(R.id.about_version);
        version.setOnClickListener(this::showWhatsNew);
        version.setText(CityBusUtils.fromHtmlText(String.format(getString(R.string.about_version_name_formatter), "3.1.0")));
        long newVersion = RemoteConfigValues.getNewestVersionCode();
        String newVersionText = RemoteConfigValues.getNewestVersion();
        // show the update hint only when a newer release than this build is known
        if (newVersion > 3100L && !newVersionText.equals("3.1.0")) {
            // Both checks must pass: a remote code of 3200 with the name "3.2.0" shows the hint,
            // while a code of 3100 or the name "3.1.0" hides it. The version variable is reused
            // here for the update label.
            version = v.findViewById(R.id.about_update_version);
            version.setText(newVersionText);
            v.findViewById(R.id.about_update).setVisibility(View.VISIBLE);
        }

        v.findViewById(R.id.about_play_button)
                .setOnClickListener(this::openPlayStore);
        return v;
    }

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);

        // Logs each time the fragment is created, including recreation after a configuration
        // change, because onCreate runs then too.
        FirebaseAnalytics.getInstance(getContext()).logEvent("about", null);
    }

    @Override
    public void onClick(View v) {
        // button3 is share; every other wired click (button1) closes through dismiss().
        if (v.getId() == android.R.id.button3) {
            // The cast expects a MainActivity host; when the dialog has no activity, share is
            // skipped.
            MainActivity act = (MainActivity) getActivity();
            if (act != null) {
                act.shareApp();
            }
        } else {
            dismiss();
        }
    }

    private void showWhatsNew(View v) {
        // Skips the reverse reveal, so DialogManager records this dismissal before the show call
        // below.
        dismissImmediately();

        // These keys are the ones InfoDialog reads; the message is passed as text rather than as
        // resource_message, so InfoDialog renders it as HTML.
        Bundle args = new Bundle();
        args.putInt("resource_icon", R.drawable.ic_new_releases);
        args.putInt("resource_title", R.string.whats_new);
        args.putString("neutral_button_name", getString(R.string.whats_new_change_history));
        args.putString("neutral_button_url", getString(R.string.about_release_notes_url));
        args.putString("message", getString(R.string.whats_new_text));

        DialogManager.getInstance().show(40, args);
    }

    private void openPlayStore(View v) {
        String packageName = getActivity().getPackageName();
        try {
            // Tries the store app's market scheme first and falls back to the store's web page
            // when no activity handles that scheme.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }
}
