/*
 * Shows a generic message dialog configured entirely by its arguments: icon, title and message as
 * resource ids or strings, an optional action button with a URL, an optional neutral link button
 * and an optional store button. onCreateView reads the arguments once and records which buttons
 * exist in two flags. onClick later uses those flags to route each click. Links open in an
 * external activity, and the dialog closes through BaseDialog's animated dismiss.
 */
package app.base;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import ua.in.citybus.CityBusApplication;
import ua.in.citybus.kharkiv.R;

import app.core.CityBusUtils;

public class InfoDialog extends BaseDialog implements View.OnClickListener {

    /**
     * Set in onCreateView; a button counts only when both its name key and its URL key are
     * present.
     */
    private boolean hasButton, hasNeutralButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Arguments are required. A resource id of 0 means absent and falls back to the matching
        // string argument, or to the default info icon.
        Bundle args = getArguments();

        int icon = args.getInt("resource_icon");
        int title = args.getInt("resource_title");
        int message = args.getInt("resource_message");
        hasButton = args.containsKey("button_name") && args.containsKey("button_url");
        hasNeutralButton = args.containsKey("neutral_button_name") && args.containsKey("neutral_button_url");

        View view = inflater.inflate(R.layout.dialog_info, container, false);

        Button button = view.findViewById(android.R.id.button1);
        Button button2 = view.findViewById(android.R.id.button2);
        Button button3 = view.findViewById(android.R.id.button3);

        button.setOnClickListener(this);
        button2.setOnClickListener(this);
        button3.setOnClickListener(this);

        // With an action button, button1 shows the action's name and runs it, and button2 appears
        // to close the dialog; without one, button1 alone closes it.
        button2.setVisibility(hasButton ? View.VISIBLE : View.GONE);
        button3.setVisibility(hasNeutralButton ? View.VISIBLE : View.GONE);
        if (hasButton) button.setText(args.getString("button_name"));
        if (hasNeutralButton) button3.setText(args.getString("neutral_button_name"));
        ((ImageView) view.findViewById(android.R.id.icon)).setImageResource(icon == 0 ? R.drawable.ic_info : icon);
        ((TextView) view.findViewById(android.R.id.title)).setText(title == 0 ? args.getString("title", "") : getContext().getString(title));
        ((TextView) view.findViewById(R.id.info_text)).setText(message == 0 ? CityBusUtils.fromHtmlText(args.getString("message", "")) : getContext().getString(message));

        // The flag is honoured whether it was stored as a boolean or as the string "true".
        if (args.getBoolean("play_button") || args.getString("play_button", "").equals("true")) {
            ImageView playButton = view.findViewById(R.id.info_play_button);
            playButton.setVisibility(View.VISIBLE);
            playButton.setOnClickListener(this::openPlayStore);
        }

        return view;
    }

    @Override
    public void onClick(View v) {

        if (v.getId() == android.R.id.button1) {
            if (hasButton) {
                String url = getArguments().getString("button_url");
                // An empty or missing URL turns the action into scheduleUpdate(500, true) followed
                // by closing; a real URL opens externally and leaves the dialog open.
                if (TextUtils.isEmpty(url)) {
                    CityBusApplication.getInstance().scheduleUpdate(500, true);
                    dismiss();
                    return;
                }
                // Any failure to start a viewer is swallowed, and the dialog stays open.
                try {
                    Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(browser);
                } catch (Exception e) {
                    // ignore
                }
            } else {
                dismiss();
            }
        } else if (v.getId() == android.R.id.button3 && hasNeutralButton) {
            String url = getArguments().getString("neutral_button_url");
            try {
                Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(browser);
            } catch (Exception e) {
                // ignore
            }
        } else {
            dismiss();
        }
    }

    private void openPlayStore(View v) {
        // Same store fallback as in the about dialog: the market scheme first, then the web page.
        String packageName = getActivity().getPackageName();
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }
}
