/*
 * Drives the settings screens in Robolectric and checks that what they store is read back
 * elsewhere. MainActivity picks up keep-screen-on, the buttons style and the theme, and the marker
 * preview follows the marker settings. The marker values also persist across AppRestart.restart,
 * the tracking zoom is chosen in a map dialog, and the language applies when the screens start.
 * settings() idles the main looper before looking up the preference fragment in its container.
 * Tests that open MainActivity first pause the Choreographer and turn tutorials off. Tests that
 * change the night mode set the static AppCompatDelegate default back to follow-system afterwards,
 * so the next test does not inherit it.
 */
package ua.in.citybus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.WindowManager;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreferenceCompat;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;

import app.core.AppPrefs;
import ua.in.citybus.kharkiv.R;
import ua.in.citybus.materialshowcaseview.TutorialManager;
import ua.in.citybus.preferences.FloatSeekBarPreference;
import ua.in.citybus.preferences.MapPreference;

/** The settings screen, read back by the screens, and marker customising. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @After
    public void stop() throws Exception {
        AppRestart.stop();
    }

    private static PreferenceFragmentCompat settings(ActivityController<?> controller, int container) {
        // The fragment transaction posted during setup runs only when the looper idles. Without
        // this, findFragmentById can return null.
        shadowOf(Looper.getMainLooper()).idle();
        return (PreferenceFragmentCompat) ((androidx.fragment.app.FragmentActivity) controller.get())
                .getSupportFragmentManager().findFragmentById(container);
    }

    @Test
    public void aChangedSettingIsReadByTheMainScreen() {
        ActivityController<PreferencesActivity> controller = Robolectric.buildActivity(PreferencesActivity.class).setup();
        PreferenceFragmentCompat screen = settings(controller, R.id.settings);
        assertTrue(screen.findPreference("tracking_zoom_threshold") instanceof MapPreference);
        SwitchPreferenceCompat keepOn = screen.findPreference("keep_screen_on");
        keepOn.performClick();
        ((androidx.preference.ListPreference) screen.findPreference("app_style")).setValue("0");
        assertTrue(AppPrefs.isKeepScreenOn());
        screen.findPreference("marker_customize").performClick();
        // Robolectric records the started intent without launching the activity, so only its
        // target class is checked.
        assertEquals(MarkerCustomizePreferenceActivity.class.getName(),
                shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
        controller.pause().stop().destroy();

        // With the Choreographer paused, animations do not run, and tutorials are off so that no
        // tour covers the main screen.
        ShadowChoreographer.setPaused(true);
        TutorialManager.setTutorialsEnabled(false);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // Gives the activity 300 ms of looper time to apply its window flags before they are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue((main.get().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        // The chosen buttons style reaches the map buttons, which take their background from it.
        android.util.TypedValue buttons = new android.util.TypedValue();
        main.get().getTheme().resolveAttribute(R.attr.buttonsBgRoundedAll, buttons, true);
        assertEquals(R.drawable.map_btn_bg_square_selector, buttons.resourceId);
        main.pause().stop().destroy();
    }

    @Test
    public void aSeekBarMadeInCodeTakesTheDefaultRange() {
        // Built in code with no XML attributes, so the default range applies: a value of 40 comes
        // back as a normalized 40.
        ua.in.citybus.views.CustomSeekBar bar = new ua.in.citybus.views.CustomSeekBar(org.robolectric.RuntimeEnvironment.getApplication());
        bar.setValue(40);
        assertEquals(40, bar.getNormalizedValue(), 0.001);
    }

    @Test
    public void markerSettingsKeepTheirValueAndResetRestoresTheDefaults() throws Exception {
        ActivityController<MarkerCustomizePreferenceActivity> controller = Robolectric.buildActivity(MarkerCustomizePreferenceActivity.class).setup();
        PreferenceFragmentCompat screen = settings(controller, R.id.settings);
        android.view.View preview = controller.get().findViewById(R.id.marker);
        int width = preview.getLayoutParams().width;
        androidx.preference.SeekBarPreference size = screen.findPreference("marker_size");
        // callChangeListener runs the preference's listener as a user change would. It returns
        // true when the value is accepted, and the preview's width then grows past its start
        // value.
        assertTrue(size.callChangeListener(40));
        assertTrue(preview.getLayoutParams().width > width);
        FloatSeekBarPreference ring = screen.findPreference("marker_ring_width");
        // The preview follows the ring width while its bar moves.
        android.view.View list = screen.getListView();
        // Measures and lays out the preference list at a fixed 1080 by 1920 so that its rows exist
        // before the ring width's progress callback is driven.
        list.measure(android.view.View.MeasureSpec.makeMeasureSpec(1080, android.view.View.MeasureSpec.EXACTLY), android.view.View.MeasureSpec.makeMeasureSpec(1920, android.view.View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        android.graphics.drawable.Drawable shown = preview.getBackground();
        ring.onProgressChanged(null, 7, true);
        assertTrue(shown != preview.getBackground());
        // Setting the current value writes it to the preferences, which is where AppPrefs reads
        // 4.0 back from.
        ring.setCurrentValue(4.0f);
        assertEquals(4.0f, AppPrefs.getMarkerRingWidth(), 0.001f);
        controller.pause().stop().destroy();

        // The ring width survives a restart because it is read from the stored preferences and not
        // from screen state.
        AppRestart.restart((CityBusApplication) org.robolectric.RuntimeEnvironment.getApplication());
        assertEquals(4.0f, AppPrefs.getMarkerRingWidth(), 0.001f);

        controller = Robolectric.buildActivity(MarkerCustomizePreferenceActivity.class).setup();
        screen = settings(controller, R.id.settings);
        Preference reset = screen.findPreference("marker_reset");
        assertNotNull(reset);
        // Reset brings back ring width 2.5 and size 28 and turns the pointer off, undoing the 4.0
        // set above.
        reset.performClick();
        assertEquals(2.5f, AppPrefs.getMarkerRingWidth(), 0.001f);
        assertEquals(28, AppPrefs.getMarkerSize());
        assertFalse(AppPrefs.isMarkerPointerEnabled());
        controller.pause().stop().destroy();
    }

    @Test
    @SuppressWarnings("deprecation")
    public void theTrackingZoomIsPickedOnAMap() {
        ActivityController<PreferencesActivity> controller = Robolectric.buildActivity(PreferencesActivity.class).setup();
        PreferenceFragmentCompat screen = settings(controller, R.id.settings);
        MapPreference zoom = screen.findPreference("tracking_zoom_threshold");
        // The click opens a platform DialogFragment, which is why the deprecated framework
        // fragment manager is used to find it by tag.
        zoom.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        android.app.DialogFragment dialog = (android.app.DialogFragment) controller.get().getFragmentManager().findFragmentByTag("map_preference_dialog");
        assertNotNull(dialog);
        // button1 is the dialog's positive (OK) button. The idle that follows lets its result be
        // delivered.
        dialog.getView().findViewById(android.R.id.button1).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The map opens at the saved zoom (16 by default) and OK keeps what it shows.
        assertEquals(16f, AppPrefs.getPreferences().getFloat("tracking_zoom_threshold", 0f), 0.01f);
        controller.pause().stop().destroy();
    }

    @Test
    public void languageAndThemeApplyWhenTheAppAndItsScreensStart() throws Exception {
        // commit writes synchronously, so the restart on the next line already reads "uk" and
        // theme "2".
        AppPrefs.getPreferences().edit().putString("app_language", "uk").putString("app_theme", "2").commit();
        AppRestart.restart((CityBusApplication) org.robolectric.RuntimeEnvironment.getApplication());
        // The theme value "2" maps to forced night mode when the app starts.
        assertEquals(androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_YES, androidx.appcompat.app.AppCompatDelegate.getDefaultNightMode());

        ActivityController<PreferencesActivity> controller = Robolectric.buildActivity(PreferencesActivity.class).setup();
        assertEquals("uk", controller.get().getResources().getConfiguration().getLocales().get(0).getLanguage());
        // The title comes from the Ukrainian resources, which proves the locale reached the
        // preference screen and not only the configuration.
        assertEquals("Мова", settings(controller, R.id.settings).findPreference("app_language").getTitle().toString());
        controller.pause().stop().destroy();
        // The night mode default is static, so it is reset here to keep later tests in the default
        // mode.
        androidx.appcompat.app.AppCompatDelegate.setDefaultNightMode(androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
    }

    @Test
    public void aThemeChosenInTheSettingsIsAppliedAtOnceAndDarkensTheScreens() {
        ActivityController<PreferencesActivity> controller = Robolectric.buildActivity(PreferencesActivity.class).setup();
        androidx.preference.ListPreference theme = settings(controller, R.id.settings).findPreference("app_theme");
        // Only the listener is run, so the theme applies through the listener's own action,
        // without waiting for the value to be stored.
        assertTrue(theme.callChangeListener("2"));
        // Idling lets the recreation of the open screen happen before its configuration is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        // The open settings screen is recreated in night mode.
        assertEquals(android.content.res.Configuration.UI_MODE_NIGHT_YES,
                controller.get().getResources().getConfiguration().uiMode & android.content.res.Configuration.UI_MODE_NIGHT_MASK);
        controller.pause().stop().destroy();

        ShadowChoreographer.setPaused(true);
        TutorialManager.setTutorialsEnabled(false);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        android.util.TypedValue background = new android.util.TypedValue();
        main.get().getTheme().resolveAttribute(android.R.attr.colorBackground, background, true);
        // A background colour with luminance below 0.5 counts as dark.
        assertTrue(android.graphics.Color.luminance(background.data) < 0.5f);
        main.pause().stop().destroy();
        androidx.appcompat.app.AppCompatDelegate.setDefaultNightMode(androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
    }
}
