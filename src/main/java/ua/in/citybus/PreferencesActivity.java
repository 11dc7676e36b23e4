/*
 * Hosts a preference fragment built from the preferences XML, plus one map zoom setting added in
 * code. It wraps the activity's context in the saved language before anything is inflated. The
 * locale has to be applied in attachBaseContext, because resources read later come from that
 * context. The theme listener writes the chosen value before it asks AppPrefs for the night mode,
 * so the mode read back is the new one.
 */
package ua.in.citybus;

import android.content.Context;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;

import java.util.Locale;

import app.core.AppPrefs;
import app.core.CityBusUtils;
import ua.in.citybus.kharkiv.R;
import ua.in.citybus.preferences.MapPreference;

/**
 * The settings screen over the keys that AppPrefs reads; the screens read them when they start.
 */
public class PreferencesActivity extends AppCompatActivity {

    @Override
    protected void attachBaseContext(Context base) {
        String language = AppPrefs.getAppLanguage();
        // The stored value "default" keeps the system locale; any other value is passed to Locale
        // as a language code.
        super.attachBaseContext(language.equals("default") ? base : CityBusUtils.applyLocale(base, new Locale(language)));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preferences);
        // On recreation the fragment manager restores the existing fragment, so adding another one
        // here would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.settings, new SettingsFragment())
                    .commit();
        }
    }

    public static class SettingsFragment extends PreferenceFragmentCompat {

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.preferences, rootKey);
            // MapPreference is made in code: it has no constructor that XML inflation calls.
            MapPreference zoom = new MapPreference(getPreferenceManager().getContext());
            zoom.setKey("tracking_zoom_threshold");
            zoom.setTitle(R.string.pref_tracking_zoom_threshold);
            // 16 is the value used while the key has nothing stored yet.
            zoom.setDefaultValue(16f);
            ((PreferenceCategory) findPreference("map_category")).addPreference(zoom);
            // A new theme is saved and applied at once, as the app's start applies the saved one.
            findPreference("app_theme").setOnPreferenceChangeListener((preference, value) -> {
                ((ListPreference) preference).setValue((String) value);
                // This reads the value that setValue just stored; calling it before setValue would
                // return the previous theme.
                AppCompatDelegate.setDefaultNightMode(AppPrefs.getAppTheme());
                return true;
            });
        }
    }
}
