/*
 * Checks where a launch of MainActivity leads. With a saved city, fragment_container holds
 * TrackingMapFragment. With the city id set to 0, the activity starts CitiesActivity, which shows
 * CitiesFragment.
 */
package ua.in.citybus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;

import app.cities.ui.CitiesFragment;
import app.core.AppPrefs;
import ua.in.citybus.kharkiv.R;
import ui.map.TrackingMapFragment;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @Before
    public void pauseFrames() {
        // The tracking page's status icon and vehicle markers animate for ever.
        ShadowChoreographer.setPaused(true);
    }

    @After
    public void stopApp() throws Exception {
        AppRestart.stop();
    }

    @Test
    public void launcherShowsTheTrackingPageForTheSavedCity() {
        org.robolectric.android.controller.ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // idle() runs the tasks already due without moving the clock, which is enough for the
        // first page's transaction.
        shadowOf(Looper.getMainLooper()).idle();

        Fragment page = controller.get().getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertTrue(page instanceof TrackingMapFragment);
        controller.pause().stop().destroy();
    }

    @Test
    public void launcherOpensTheCitiesScreenWithoutASavedCity() {
        // City id 0 is the value this test uses for no saved city.
        AppPrefs.setCityId(0);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Robolectric records started activities instead of launching them, so the test builds
        // CitiesActivity from the recorded intent itself.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(CitiesActivity.class.getName(), next.getComponent().getClassName());

        CitiesActivity cities = Robolectric.buildActivity(CitiesActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment page = cities.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertTrue(page instanceof CitiesFragment);
    }
}
