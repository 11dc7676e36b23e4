/*
 * Shows a preview of a map marker next to the marker settings and redraws it whenever a setting or
 * one of the two seek bars changes. The settings fragment's listeners call back into the activity,
 * which pushes the value into MapMarkerIcon and then calls updateMarkerPreview. Size, arc scale,
 * arc base and the pointer flag are set on the MapMarkerIcon class itself, while ring width goes
 * to this activity's own renderer. The preview is the rendered label, decorated with heading and
 * speed from the seek bars and set as the marker view's background; reset writes defaults into the
 * preferences and reloads the marker from AppPrefs.
 */
package ua.in.citybus;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.ViewCompat;
import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SeekBarPreference;

import app.core.AppPrefs;
import app.core.CityBusUtils;
import app.core.MapMarkerIcon;

import java.util.Locale;

import androidx.core.content.ContextCompat;

import ua.in.citybus.kharkiv.R;
import ua.in.citybus.preferences.FloatSeekBarPreference;
import ua.in.citybus.views.CustomSeekBar;

public class MarkerCustomizePreferenceActivity extends AppCompatActivity {
    /**
     * Its background shows the preview; its size follows either the square marker size or the
     * decorated bitmap.
     */
    private View markerView;
    /**
     * These bars feed only the heading and speed used by updateMarkerPreview.
     */
    private CustomSeekBar speedSeekBar, headingSeekBar;
    private MapMarkerIcon markerRenderer;

    private void setRingWidth(float width) {
        // Applies to this activity's renderer instance, unlike the class-wide settings below.
        markerRenderer.setBorderWidthAndColor(width, 0x01);
    }

    private void setMarkerSize(int dp) {
        // Sets the class-wide size first, then makes the view a square of the renderer's pixel
        // size.
        MapMarkerIcon.setMarkerSize(dp);
        ViewGroup.LayoutParams params = markerView.getLayoutParams();
        params.height = markerRenderer.getMarkerSizePx();
        params.width = markerRenderer.getMarkerSizePx();
        markerView.setLayoutParams(params);
    }

    private void setSpeedMultiplier(float multiplier) {
        MapMarkerIcon.setArcScale(multiplier);
    }

    private void setZeroSpeedAngle(int angle) {
        MapMarkerIcon.setArcBase(angle);
    }

    private void applyPreferences() {
        // Loads size and ring width from AppPrefs and draws the first preview; resetMarker reloads
        // the speed arc and pointer settings too.
        setMarkerSize(AppPrefs.getMarkerSize());
        setRingWidth(AppPrefs.getMarkerRingWidth());
        updateMarkerPreview();
    }

    private void onSpeedChanged(SeekBar seekBar, int value, float progress) {
        // The arguments are not used; the redraw reads the normalized values from both bars
        // itself.
        updateMarkerPreview();
    }

    private void onHeadingChanged(SeekBar seekBar, int value, float progress) {
        updateMarkerPreview();
    }

    private void resetMarker() {
        // Reads every marker setting back from AppPrefs, then redraws.
        setMarkerSize(AppPrefs.getMarkerSize());
        setRingWidth(AppPrefs.getMarkerRingWidth());
        MapMarkerIcon.setArcScale(AppPrefs.getMarkerSpeedMultiplier());
        MapMarkerIcon.setArcBase(AppPrefs.getMarkerZeroSpeedAngle());
        MapMarkerIcon.pointerEnabled = AppPrefs.isMarkerPointerEnabled();
        updateMarkerPreview();
    }

    private void updateMarkerPreview() {
        Bitmap bitmap = markerRenderer.renderLabel("126");
        int markerColor = ContextCompat.getColor(this, R.color.markerColor1);
        // Heading and speed are the bars' normalized values truncated to int.
        bitmap = MapMarkerIcon.decorateBitmap(bitmap, markerColor, (int)headingSeekBar.getNormalizedValue(),
                (int)speedSeekBar.getNormalizedValue(), false, true);

        BitmapDrawable backgroundDrawable = new BitmapDrawable(getResources(), bitmap);
        // With the pointer on, the view takes the decorated bitmap's width and height; otherwise
        // it keeps the square size from setMarkerSize.
        if (MapMarkerIcon.pointerEnabled) {
            ViewGroup.LayoutParams params = markerView.getLayoutParams();
            params.width = bitmap.getWidth();
            params.height = bitmap.getHeight();
            markerView.setLayoutParams(params);
        }

        ViewCompat.setBackground(markerView, backgroundDrawable);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        String language = AppPrefs.getAppLanguage();
        Context context;
        if (!language.equals("default"))
            context = CityBusUtils.applyLocale(newBase, new Locale(language));
        else
            context = newBase;

        super.attachBaseContext(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.marker_customize_preference_activity);
        // Listeners in this fragment reach the activity through getActivity, so it must be hosted
        // here.
        getSupportFragmentManager().beginTransaction().
                replace(R.id.settings, new SettingsFragment()).commit();
        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) actionBar.setDisplayHomeAsUpEnabled(true);

        speedSeekBar = findViewById(R.id.seekbar_speed);
        speedSeekBar.setOnValueChangeListener((cs, level, value) -> {
            onSpeedChanged(cs, level, value);
        });

        headingSeekBar = findViewById(R.id.seekbar_heading);
        headingSeekBar.setOnValueChangeListener((cs, level, value) -> {
            onHeadingChanged(cs, level, value);
        });

        markerView = findViewById(R.id.marker);
        markerRenderer = new MapMarkerIcon(this);
        markerRenderer.applyColorIndex(0x01);

        // Runs last because it needs the marker view, the renderer and both seek bars found above.
        applyPreferences();
    }

    /**
     * Each change listener returns true so the preference keeps the new value; the getActivity
     * null check skips preview updates while detached.
     */
    public static class SettingsFragment extends PreferenceFragmentCompat {
        private boolean onMarkerSizeChanged(Preference preference, Object o) {
            MarkerCustomizePreferenceActivity activity = (MarkerCustomizePreferenceActivity)getActivity();
            if (activity != null) {
                activity.setMarkerSize((int) o);
                activity.updateMarkerPreview();
            }
            return true;
        }

        private boolean onRingWidthChanged(Preference preference, Object o) {
            MarkerCustomizePreferenceActivity activity = (MarkerCustomizePreferenceActivity)getActivity();
            if (activity != null) {
                activity.setRingWidth((float) o);
                activity.updateMarkerPreview();
            }
            return true;
        }

        private boolean onSpeedMultiplierChanged(Preference preference, Object o) {
            MarkerCustomizePreferenceActivity activity = (MarkerCustomizePreferenceActivity)getActivity();
            if (activity != null) {
                activity.setSpeedMultiplier((float) o);
                activity.updateMarkerPreview();
            }
            return true;
        }

        private boolean onZeroSpeedAngleChanged(Preference preference, Object o) {
            MarkerCustomizePreferenceActivity activity = (MarkerCustomizePreferenceActivity)getActivity();
            if (activity != null) {
                activity.setZeroSpeedAngle((int) o);
                activity.updateMarkerPreview();
            }
            return true;
        }

        // Without the pointer the ring must stay at least 1 wide
        private boolean onPointerEnabledChanged(FloatSeekBarPreference ringPref, SeekBarPreference sizePref,
                                                Preference preference, Object o) {
            MarkerCustomizePreferenceActivity activity = (MarkerCustomizePreferenceActivity)getActivity();
            if (activity != null) {
                final boolean enable = (boolean)o;

                // Turning the pointer off at width 0.5 sets both the preference and the preview to
                // 1 before the minimum becomes 1.
                if (!enable && ringPref.getCurrentValue() < 1) {
                    ringPref.setCurrentValue(1);
                    activity.setRingWidth(1);
                }

                ringPref.setMinValue(enable ? 0 : 1);
                MapMarkerIcon.pointerEnabled = enable;
                // Turning the pointer off restores the square size, since updateMarkerPreview
                // resizes the view only while the pointer is on.
                if (!enable) activity.setMarkerSize(sizePref.getValue());
                activity.updateMarkerPreview();
            }
            return true;
        }

        /**
         * Writes the defaults: pointer off, size 28, ring 2.5, speed multiplier 2.0, zero-speed
         * angle 5, then has the activity reload the preview; returning false reports the click as
         * not handled.
         */
        private boolean onResetClicked(CheckBoxPreference pointerPref, SeekBarPreference sizePref,
                                       FloatSeekBarPreference ringPref, FloatSeekBarPreference multiplierPref,
                                       SeekBarPreference angleZeroPref, Preference resetPref) {
            pointerPref.setChecked(false);
            // setChecked skips the change listener: without the pointer the ring stays 1 wide.
            ringPref.setMinValue(1);
            sizePref.setValue(28);
            ringPref.setCurrentValue(2.5F);
            multiplierPref.setCurrentValue(2.0F);
            angleZeroPref.setValue(5);

            MarkerCustomizePreferenceActivity activity = (MarkerCustomizePreferenceActivity)getActivity();
            if (activity != null) activity.resetMarker();
            return false;
        }

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.preferences_marker_customize, rootKey);

            SeekBarPreference sizePref = findPreference("marker_size");
            sizePref.setOnPreferenceChangeListener((pr, newValue) -> {
                return onMarkerSizeChanged(pr, newValue);
            });

            FloatSeekBarPreference ringPref = findPreference("marker_ring_width");
            // The minimum ring width follows the stored pointer flag: 0 with the pointer, 1
            // without.
            ringPref.setMinValue(AppPrefs.isMarkerPointerEnabled() ? 0 : 1);
            ringPref.setOnPreferenceChangeListener((pr, newValue) -> {
                return onRingWidthChanged(pr, newValue);
            });

            FloatSeekBarPreference multiplierPref = findPreference("marker_speed_multiplier");
            multiplierPref.setOnPreferenceChangeListener((pr, newValue) -> {
                return onSpeedMultiplierChanged(pr, newValue);
            });

            SeekBarPreference angleZeroPref = findPreference("marker_zero_speed_angle");
            angleZeroPref.setOnPreferenceChangeListener((pr, newValue) -> {
                return onZeroSpeedAngleChanged(pr, newValue);
            });

            CheckBoxPreference pointerPref = findPreference("marker_pointer_enabled");
            pointerPref.setOnPreferenceChangeListener((pr, newValue) -> {
                return onPointerEnabledChanged(ringPref, sizePref, pr, newValue);
            });

            Preference resetPref = findPreference("marker_reset");
            resetPref.setOnPreferenceClickListener((pr) -> {
                return onResetClicked(pointerPref, sizePref, ringPref, multiplierPref, angleZeroPref, pr);
            });
        }
    }
}
