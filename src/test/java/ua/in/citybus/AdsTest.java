/*
 * Checks the main screen's bottom banner when no ad source fills. The substitute panel with share
 * and like buttons appears, an installed ad blocker reaches the tracking page, and after a retry
 * delay the four sources are tried again in priority order. The class also checks that the ads
 * stay on when a purchase signature does not verify, checks the signature verifier with a freshly
 * generated RSA key pair, and checks that the subscriptions screen and the feedback screen behave
 * as expected. Each test that builds the main screen goes through start, and stop tears down its
 * activity, test purchases, Rx hooks and app state.
 */
package ua.in.citybus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import app.core.AppPrefs;
import billing.PurchaseVerifier;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;
import ua.in.citybus.feedback.FeedbackActivity;
import ua.in.citybus.kharkiv.R;
import ua.in.citybus.materialshowcaseview.TutorialManager;

/** The bottom banner with no ad filling, the ad-block check, the purchase check, subscriptions and feedback. */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    /**
     * Null in tests that never call start, which is why stop checks it first.
     */
    private ActivityController<MainActivity> controller;

    @After
    public void stop() throws Exception {
        // The activity is destroyed before the static state is cleared, so nothing it does while
        // closing runs against closed stores. Then the test purchases are emptied, the Rx
        // scheduler hooks that a test replaced are reset, and AppRestart.stop closes the data
        // stores and clears static state, so the next test starts without leftovers.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        BillingClient.setTestPurchases(Collections.emptyList());
        RxJavaPlugins.reset();
        AppRestart.stop();
    }

    private MainActivity start(boolean subscriptions) throws InterruptedException {
        // Frame callbacks are held so that views change only when a test waits on the looper.
        ShadowChoreographer.setPaused(true);
        // Tutorial overlays are turned off so they cannot cover or intercept the views the tests
        // click.
        TutorialManager.setTutorialsEnabled(false);
        // Remote config defaults must be set before the activity is built, because the banner
        // reads them during setup. Each priority is listed in the slot order target, mediation,
        // admob, fan, with values 1, 3, 2, 4.
        Map<String, Object> config = new HashMap<>();
        config.put("ad_bottom_banner_enabled", true);
        config.put("subscriptions_enabled", subscriptions);
        config.put("ad_priority_target", 1);
        config.put("ad_priority_mediation", 3);
        config.put("ad_priority_admob", 2);
        config.put("ad_priority_fan", 4);
        CityBusApplication.getInstance().getRemoteConfig().setDefaultsAsync(config);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        // No source fills, so the waterfall ends with the substitute.
        View substitute = controller.get().findViewById(R.id.ad_bottom_substitute);
        // The test proceeds only after the substitute is visible, because that marks the end of
        // the first pass over the sources.
        Loopers.await(() -> substitute.getVisibility() == View.VISIBLE, 10000);
        return controller.get();
    }

    /** The source that the banner tries now: the slot of highest priority left in its order. */
    @SuppressWarnings("unchecked")
    private static String source(MainActivity activity, View banner) throws Exception {
        // The banner controller and its adPriorities list are read by reflection, since neither is
        // exposed.
        java.lang.reflect.Field controller = MainActivity.class.getDeclaredField("bannerAds");
        controller.setAccessible(true);
        java.lang.reflect.Field order = app.core.BottomBannerAds.class.getDeclaredField("adPriorities");
        order.setAccessible(true);
        List<Long> priorities = (List<Long>) order.get(controller.get(activity));
        // With the configured values the list is [1, 3, 2, 4], so the maximum 4 is at index 3 and
        // the name is "fan". If two slots tie, indexOf returns the lower index.
        int slot = priorities.indexOf(Collections.max(priorities));
        // Only slot 3 may produce a com.facebook.ads.AdView, and every other slot must produce
        // some other view type.
        assertEquals(slot == 3, banner instanceof com.facebook.ads.AdView);
        return new String[]{"target", "mediation", "admob", "fan"}[slot];
    }

    @Test
    public void noAdFillsSoTheSubstituteShowsTheAdBlockCheckReportsAndTheSourcesAreRetriedByPriority() throws Exception {
        TestScheduler clock = new TestScheduler();
        // The computation scheduler is replaced before start so that the banner's timers use this
        // clock and fire only when the test advances it.
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> clock);
        // The ad-blocking package has to be installed before the activity starts, or the check at
        // startup would not find it.
        shadowOf(CityBusApplication.getInstance().getPackageManager()).installPackage(packageNamed("org.adaway"));
        MainActivity activity = start(false);

        assertEquals(View.VISIBLE, activity.findViewById(R.id.ad_bottom_container).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ad_bottom_substitute).getVisibility());
        activity.findViewById(R.id.ad_bottom_share).performClick();
        // The share button starts a chooser, and the like button opens a URI that ends with the
        // app's own package id.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());
        activity.findViewById(R.id.ad_bottom_like).performClick();
        assertTrue(shadowOf(activity).getNextStartedActivity().getData().toString().endsWith("id=" + activity.getPackageName()));

        // The installed ad blocker is found and the tracking page hears of it.
        ui.map.TrackingMapFragment tracking = (ui.map.TrackingMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // ViewModelProvider on the same fragment returns the instance the fragment already holds.
        // Its private statusCodes set is then polled until it contains STATUS_NO_ADS.
        java.lang.reflect.Field codes = ui.map.TrackingViewModel.class.getDeclaredField("statusCodes");
        codes.setAccessible(true);
        Object statusCodes = codes.get(new androidx.lifecycle.ViewModelProvider(tracking).get(ui.map.TrackingViewModel.class));
        Loopers.await(() -> ((java.util.Set<?>) statusCodes).contains(ui.map.TrackingStatusController.STATUS_NO_ADS), 10000);

        // Thirty seconds on, every source is tried again, the highest priority first.
        List<String> tried = new ArrayList<>();
        ((ViewGroup) activity.findViewById(R.id.ad_bottom_container)).setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            // Every view added to the banner container is mapped to the source of the highest
            // remaining priority at that moment. A failure in the reflection is rethrown so it
            // fails the test instead of being lost in the view callback.
            @Override
            public void onChildViewAdded(View parent, View child) {
                try {
                    tried.add(source(activity, child));
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }

            @Override
            public void onChildViewRemoved(View parent, View child) {
            }
        });
        // The retry fires at 30 seconds of scheduler time. The expected order fan, mediation,
        // admob, target follows the priorities 4, 3, 2, 1.
        clock.advanceTimeBy(30, TimeUnit.SECONDS);
        Loopers.await(() -> tried.size() == 4, 10000);
        assertEquals(Arrays.asList("fan", "mediation", "admob", "target"), tried);
    }

    private static android.content.pm.PackageInfo packageNamed(String name) {
        android.content.pm.PackageInfo info = new android.content.pm.PackageInfo();
        info.packageName = name;
        return info;
    }

    @Test
    public void aPurchaseWhoseSignatureDoesNotVerifyLeavesTheAdsOn() throws Exception {
        BillingClient.setTestPurchases(Collections.singletonList(
                new Purchase("{\"productId\":\"ad_free_month\",\"purchaseState\":0,\"purchaseToken\":\"token\"}", "c2lnbmF0dXJl")));
        MainActivity activity = start(true);

        assertEquals(View.VISIBLE, activity.findViewById(R.id.ad_bottom_container).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ad_bottom_substitute).getVisibility());
        // The fast-init preference stays on when the purchase is rejected.
        assertTrue(AppPrefs.isFastInitEnabled());
    }

    @Test
    public void thePurchaseCheckAcceptsOnlyDataSignedWithTheKey() throws Exception {
        // A fresh key pair is generated on each run, so the test relies on no stored key. The key
        // is the X.509 encoding returned by getEncoded, and it is Base64-encoded like the
        // signature.
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        String data = "{\"productId\":\"ad_free_month\",\"purchaseState\":0}";
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(keys.getPrivate());
        // The signature covers the exact UTF-8 bytes of data, so any change to the text must break
        // it.
        signer.update(data.getBytes(StandardCharsets.UTF_8));
        String signature = Base64.encodeToString(signer.sign(), Base64.DEFAULT);
        String key = Base64.encodeToString(keys.getPublic().getEncoded(), Base64.DEFAULT);

        assertTrue(PurchaseVerifier.verify(key, data, signature));
        // The only '0' in data is the purchaseState value, so this changes a single character from
        // 0 to 4.
        assertFalse(PurchaseVerifier.verify(key, data.replace('0', '4'), signature));
        assertFalse(PurchaseVerifier.verify("", data, signature));
    }

    @Test
    public void theSubscriptionsScreenSaysThatTheStoreOffersNone() throws Exception {
        ShadowChoreographer.setPaused(true);
        // The screen is opened with a "caller" extra of 1. The test waits for the unavailable
        // message because the store's answer arrives after setup.
        ActivityController<SubscriptionsActivity> screen = Robolectric.buildActivity(SubscriptionsActivity.class,
                new Intent().putExtra("caller", 1)).setup();
        android.widget.TextView empty = screen.get().findViewById(R.id.subscriptions_empty);
        Loopers.await(() -> screen.get().getString(R.string.subscriptions_unavailable).equals(empty.getText().toString()), 10000);
        assertEquals(0, ((ListView) screen.get().findViewById(R.id.subscriptions_list)).getAdapter().getCount());
        assertEquals(View.VISIBLE, empty.getVisibility());
        screen.pause().stop().destroy();
    }

    @Test
    public void feedbackIsSentWithTheAppOfTheUsersChoice() {
        ShadowChoreographer.setPaused(true);
        ActivityController<FeedbackActivity> screen = Robolectric.buildActivity(FeedbackActivity.class).setup();
        FeedbackActivity feedback = screen.get();
        ((EditText) feedback.findViewById(R.id.feedback_text)).setText("The tram 5 is late");
        // Sending the feedback starts a chooser that wraps an intent carrying the typed text as
        // EXTRA_TEXT, and the feedback screen then finishes.
        feedback.findViewById(R.id.feedback_send).performClick();

        Intent chooser = shadowOf(feedback).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("The tram 5 is late", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(feedback.isFinishing());
        screen.pause().stop().destroy();
    }
}
