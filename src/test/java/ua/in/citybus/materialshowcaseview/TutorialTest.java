package ua.in.citybus.materialshowcaseview;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;

import ua.in.citybus.AppRestart;
import ua.in.citybus.MainActivity;

/** The tracking page's tour on a fresh install. */
@RunWith(RobolectricTestRunner.class)
public class TutorialTest {

    private ActivityController<MainActivity> controller;

    @After
    public void stop() throws Exception {
        controller.pause().stop().destroy();
        AppRestart.stop();
    }

    private MaterialShowcaseView start() {
        ShadowChoreographer.setPaused(true);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        return find(controller.get().getWindow().getDecorView(), MaterialShowcaseView.class);
    }

    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view) && view.getVisibility() == View.VISIBLE) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void skipOnTheFirstStepEndsEveryTutorialForGood() {
        MaterialShowcaseView tour = start();
        assertNotNull(tour);
        // The skip button comes first in the step's buttons.
        find(tour, Button.class).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        controller.pause().stop().destroy();

        assertNull(start());
    }
}
