/*
 * Drives the tour of MaterialShowcaseView steps that MainActivity shows on a fresh install.
 * start() pauses the Choreographer, sets up the activity and moves the looper forward 1.5 s so the
 * first step can appear. It then returns the first visible step found in the view tree, or null
 * when no tour is shown. The full-tour test reads private fields by reflection: it records each
 * step's statusKey and clicks its dismiss button until the routes dialog opens.
 */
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
        // A depth-first search that returns the first visible view of the type. An invisible match
        // is passed over, and its children are still searched.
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

        // A second launch finds no step, so skipping once turned the tour off for later starts as
        // well.
        assertNull(start());
    }

    @Test
    public void theWholeTourShowsEachPagesStepsOnceAndEndsWithTheRoutesDialog() throws Exception {
        MaterialShowcaseView step = start();
        java.lang.reflect.Field key = MaterialShowcaseView.class.getDeclaredField("statusKey");
        key.setAccessible(true);
        java.lang.reflect.Field dismiss = MaterialShowcaseView.class.getDeclaredField("dismissButton");
        dismiss.setAccessible(true);
        java.util.List<Object> seen = new java.util.ArrayList<>();
        androidx.fragment.app.FragmentManager fragments = controller.get().getSupportFragmentManager();
        // At most 30 rounds, ending early once the dialog tagged "managed_dialog" exists. A round
        // with no step showing only waits for the next one.
        for (int i = 0; i < 30 && fragments.findFragmentByTag("managed_dialog") == null; i++) {
            if (step != null) {
                seen.add(key.get(step));
                ((Button) dismiss.get(step)).performClick();
            }
            Thread.sleep(100);
            // The real sleep plus one second of looper time lets a step that is shown after a
            // delay appear before the next search.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
            step = find(controller.get().getWindow().getDecorView(), MaterialShowcaseView.class);
        }
        // Twelve keys in order. A step shown twice would add a duplicate, and a skipped page would
        // leave a gap, so either fails the check.
        org.junit.Assert.assertEquals(java.util.Arrays.asList(TutorialManager.TRACKING_START, TutorialManager.TRACKING_MAP,
                TutorialManager.TRACKING_INFO, TutorialManager.TRACKING_ROUTES_LIST, TutorialManager.TRACKING_MENU_BUTTON,
                TutorialManager.ROUTES, TutorialManager.SEARCH_START, TutorialManager.SEARCH_LIST_START, TutorialManager.STOPS,
                TutorialManager.STOPS_SMART, TutorialManager.ERRORS, TutorialManager.SKIP), seen);
        org.junit.Assert.assertTrue(fragments.findFragmentByTag("managed_dialog") instanceof app.routes.RoutesDialogFragment);

        // A finished tour does not come back.
        controller.pause().stop().destroy();
        assertNull(start());
    }
}
