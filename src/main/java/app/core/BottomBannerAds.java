/*
 * Fills the bottom ad container with a banner chosen from a priority list, and keeps that space
 * empty when the user holds a verified subscription. updateAds either goes straight to refreshAds
 * or first queries Play Billing through purchaseObservable and startBillingConnection;
 * handlePurchases then hides the container or calls refreshAds. refreshAds reloads the shared
 * adPriorities list and calls loadNextBanner, which picks a source; each failure listener zeroes
 * its own slot and calls loadNextBanner again. When every slot is zero, a share/rate substitute
 * view is shown and a timer restarts the cycle. destroy cancels pending timers and subscriptions
 * and frees the ad views and billing connection.
 */
package app.core;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.google.firebase.analytics.FirebaseAnalytics;

import billing.PurchaseVerifier;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;

import com.google.android.gms.ads.AdRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import com.android.billingclient.api.PurchasesUpdatedListener;

import ua.in.citybus.CityBusApplication;
import ua.in.citybus.MainActivity;
import ua.in.citybus.kharkiv.R;

public class BottomBannerAds implements PurchasesUpdatedListener {

    /**
     * Read once, when the class is loaded, from the application instance, so CityBusApplication
     * must already exist by then; it is the key passed to PurchaseVerifier.
     */
    private static final String playKey = CityBusApplication.getInstance().getString(R.string.play_key);
    private final float density;
    private final MainActivity activity;
    private final com.google.android.gms.ads.AdSize adSize;
    private final FrameLayout bottomContainer;
    private final LinearLayout substituteView;
    private final io.reactivex.disposables.CompositeDisposable disposables = new io.reactivex.disposables.CompositeDisposable();
    private BillingClient billingClient;
    /**
     * One value per ad source, indexed 0 to 3 as in loadNextBanner; the load listeners write 0
     * into it to mark a source as failed.
     */
    private List<Long> adPriorities;
    private com.google.android.gms.ads.AdView bannerView;
    private AdView adView;
    private boolean adBlockCheckStarted;

    public BottomBannerAds(MainActivity activity) {
        this.activity = activity;
        bottomContainer = activity.findViewById(R.id.ad_bottom_container);
        substituteView = activity.findViewById(R.id.ad_bottom_substitute);

        DisplayMetrics outMetrics = activity.getResources().getDisplayMetrics();
        density = outMetrics.density;
        // Screen size in dp, e.g. 1080x1920 px at density 3.0 gives w=360 and h=640, which takes
        // the adaptive branch; h=800 would give a fixed 90 dp banner.
        final int h = (int) (outMetrics.heightPixels / density);
        final int w = (int) (outMetrics.widthPixels / density);

        // medium screens get an adaptive banner, the others a fixed height of 50 or 90 dp
        if (h > 400 && h <= 720) {
            adSize = com.google.android.gms.ads.AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(activity, w);

        } else {
            // A width of -1 is the library's full-width value, so only the height is fixed here.
            adSize = new com.google.android.gms.ads.AdSize(-1, h > 720 ? 90 : 50);
        }

        // Only a positive height is applied, so the container otherwise keeps its layout minimum;
        // reserving the space up front stops content from jumping when the ad arrives.
        int minHeight = adSize.getHeightInPixels(activity);
        if (minHeight > 0) {
            bottomContainer.setMinimumHeight(minHeight);
        }

        // With fast init on, the container is shown before billing answers; handlePurchases turns
        // this off and hides the container once a valid subscription is found.
        if (AppPrefs.isFastInitEnabled()) {
            bottomContainer.setVisibility(View.VISIBLE);
        }
    }

    private void shareApp(View view) {
        // Any failure while building or starting the share chooser is swallowed, so a tap on the
        // substitute never crashes the screen.
        try {
            FirebaseAnalytics.getInstance(CityBusApplication.getInstance()).logEvent("share", null);

            Intent i = new Intent(Intent.ACTION_SEND);
            i.setType(activity.getString(R.string.share_intent_type));
            i.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name));
            String shareText = String.format(Locale.getDefault(), activity.getString(R.string.share_text_formatter), "ua.in.citybus.kharkiv");
            i.putExtra(Intent.EXTRA_TEXT, shareText);
            activity.startActivity(Intent.createChooser(i, activity.getString(R.string.share_title)));
        } catch (Exception ignore) {
        }
    }

    private void rateApp(View view) {
        FirebaseAnalytics.getInstance(activity.getApplicationContext()).logEvent("ad_substitute_clicked", null);
        final String packageName = view.getContext().getPackageName();
        // Opens the store app first; if no activity handles that scheme, it falls back to the
        // store's web page for the same package.
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException anfe) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    private void onAdBlockDetected(boolean blocked, AdBlockDetector.DetectionResult result) {
        activity.onAdBlockedChanged(blocked);
    }

    /**
     * position is this source's index in adPriorities, so a failed load disables exactly the slot
     * that was chosen.
     */
    private void loadAdUnitBanner(int adUnitId, final int position) {
        bannerView = new com.google.android.gms.ads.AdView(activity);
        bannerView.setAdUnitId(activity.getString(adUnitId));
        bottomContainer.addView(bannerView);
        bannerView.setAdSize(adSize);
        AdRequest adRequest = new AdRequest.Builder().build();
        bannerView.setAdListener(new com.google.android.gms.ads.AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                // Zeroing the slot keeps loadNextBanner from picking this source again until
                // refreshAds reloads the priorities.
                adPriorities.set(position, 0L);
                bottomContainer.removeView(bannerView);
                bannerView.destroy();
                //try next
                loadNextBanner();
            }

            @Override
            public void onAdLoaded() {
                substituteView.setVisibility(View.GONE);
                // The container takes the loaded banner's real height, which for an adaptive size
                // can differ from the value set in the constructor.
                bottomContainer.setMinimumHeight(adSize.getHeightInPixels(activity));

                bannerView.setVisibility(View.VISIBLE);
                activity.onAdBlockedChanged(false);
            }

        });
        bannerView.loadAd(adRequest);
    }

    private void loadFacebookBanner() {
        final boolean isTablet = activity.getResources().getBoolean(R.bool.is_tablet);
        // The Facebook banner has only fixed heights, so tablets get 90 dp and others 50 dp,
        // independent of the adSize chosen for the other sources.
        AdSize size = isTablet ? AdSize.BANNER_HEIGHT_90 : AdSize.BANNER_HEIGHT_50;
        adView = new AdView(activity, RemoteConfigValues.getFanBannerId(), size);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER;
        bottomContainer.addView(adView, layoutParams);

        final AdListener adListener = new AdListener() {
            @Override
            public void onError(Ad ad, AdError adError) {
                if (adView != null) {
                    adView.setVisibility(View.GONE);
                }
                // The Facebook source always sits at index 3, matching the branch in
                // loadNextBanner.
                adPriorities.set(3, 0L);
                loadNextBanner();
            }

            @Override
            public void onAdLoaded(Ad ad) {
                substituteView.setVisibility(View.GONE);
                // Converts dp to pixels, e.g. 50 dp at density 2.75 gives 137 px after truncation.
                bottomContainer.setMinimumHeight((int) ((isTablet ? 90 : 50) * density));
                if (adView != null) {
                    adView.setVisibility(View.VISIBLE);
                }
                activity.onAdBlockedChanged(false);
            }

            @Override
            public void onAdClicked(Ad ad) {
                FirebaseAnalytics.getInstance(activity).logEvent("ad_click_fan", null);
            }

            @Override
            public void onLoggingImpression(Ad ad) {
                FirebaseAnalytics.getInstance(activity).logEvent("ad_impression_fan", null);
            }
        };

        AdView.AdViewLoadConfig loadAdConfig = adView.buildLoadAdConfig().withAdListener(adListener).build();
        adView.loadAd(loadAdConfig);
    }

    private void loadNextBanner() {
        // Failure listeners can fire after the activity starts closing or rotating, and this check
        // stops them from starting another load then.
        if (activity.isFinishing() || activity.isChangingConfigurations()) {
            return;
        }
        // the source with the highest value is tried next, a failed source is set to 0
        Long max = Collections.max(adPriorities);
        if (max > 0) {
            // indexOf returns the first match, so on a tie the lower index wins: [2, 2, 1, 0]
            // loads the target unit. Trace [3, 0, 2, 1]: index 0, then after its failure [0, 0, 2,
            // 1] gives index 2, then index 3, then the substitute. A maximum at an index above 3
            // also falls through to the substitute.
            int pos = adPriorities.indexOf(max);
            if (pos == 0) {
                loadAdUnitBanner(R.string.ad_bottom_banner_target_id, 0);
                return;
            } else if (pos == 1) {
                loadAdUnitBanner(R.string.ad_bottom_banner_mediation_id, 1);
                return;
            } else if (pos == 2) {
                loadAdUnitBanner(R.string.ad_bottom_banner_id, 2);
                return;
            } else if (pos == 3) {
                loadFacebookBanner();
                return;
            }
        }
        //no ad source left, show the substitute view
        showSubstituteBanner();
    }

    private void showSubstituteBanner() {
        // Copies the container's reserved height so the substitute fills the same area the banner
        // would.
        substituteView.setMinimumHeight(bottomContainer.getMinimumHeight());
        substituteView.findViewById(R.id.ad_bottom_share).setOnClickListener(this::shareApp);
        substituteView.findViewById(R.id.ad_bottom_like).setOnClickListener(this::rateApp);
        substituteView.setVisibility(View.VISIBLE);
        // The ad block check runs at most once per instance, even though the substitute can be
        // shown again after every retry.
        if (!adBlockCheckStarted) {
            adBlockCheckStarted = true;
            AdBlockDetector adBlockDetector = new AdBlockDetector(activity);
            adBlockDetector.detect(this::onAdBlockDetected);
        }
        // retry the ads after 30 seconds
        disposables.add(Completable.timer(30, TimeUnit.SECONDS)
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(this::refreshAds));
    }

    /**
     * Runs when the Observable from purchaseObservable is subscribed and needs the billingClient
     * created there. It emits one list on success or an error on any other response; a disconnect
     * emits nothing, so the stream never completes by itself.
     */
    private void startBillingConnection(ObservableEmitter emitter) {
        billingClient.startConnection(new com.android.billingclient.api.BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(final BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    com.android.billingclient.api.Purchase.PurchasesResult purchasesResult = billingClient.queryPurchases(BillingClient.SkuType.SUBS);
                    List<com.android.billingclient.api.Purchase> purchasesList = purchasesResult.getPurchasesList();
                    if (purchasesList == null) {
                        // A null list is replaced by an empty one, so handlePurchases treats it as
                        // no subscription and shows ads.
                        purchasesList = new ArrayList<>(0);
                    }
                    emitter.onNext(purchasesList);
                } else {
                    emitter.onError(new Exception());
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    private static void onBillingAcknowledged(BillingResult billingResult) {
    }

    private void handlePurchases(List<com.android.billingclient.api.Purchase> purchases) {
        // keep only purchased subscriptions with a valid signature
        Iterator<com.android.billingclient.api.Purchase> iterator = purchases.iterator();
        while (iterator.hasNext()) {
            com.android.billingclient.api.Purchase pur = iterator.next();
            if (!(pur.getPurchaseState() == com.android.billingclient.api.Purchase.PurchaseState.PURCHASED && PurchaseVerifier.verify(playKey, pur.getOriginalJson(), pur.getSignature()))) {
                // Removing through the iterator edits the emitted list in place, so the size check
                // below counts only verified purchases.
                iterator.remove();
            }
        }

        if (purchases.size() > 0) {
            if (AppPrefs.isFastInitEnabled()) {
                AppPrefs.setFastInitEnabled(false);
                bottomContainer.setVisibility(View.GONE);
            }

            for (com.android.billingclient.api.Purchase pur : purchases) {
                // Only purchases not yet acknowledged are sent to acknowledgePurchase; the result
                // callback is ignored.
                if (pur.getPurchaseState() == com.android.billingclient.api.Purchase.PurchaseState.PURCHASED && !pur.isAcknowledged()) {
                    com.android.billingclient.api.AcknowledgePurchaseParams acknowledgePurchaseParams =
                            com.android.billingclient.api.AcknowledgePurchaseParams.newBuilder()
                                    .setPurchaseToken(pur.getPurchaseToken())
                                    .build();
                    billingClient.acknowledgePurchase(acknowledgePurchaseParams, BottomBannerAds::onBillingAcknowledged);
                }
            }
        } else {
            // With no valid subscription, fast init is turned back on so the next launch shows the
            // container at once.
            AppPrefs.setFastInitEnabled(true);
            refreshAds();
        }
    }

    private void onPurchasesError(Throwable error) {
        // A billing error falls back to showing ads.
        refreshAds();
    }

    private static void onAdsInitialized(com.google.android.gms.ads.initialization.InitializationStatus status) {
    }

    public void refreshAds() {
        if (activity == null || activity.isChangingConfigurations() || activity.isFinishing()) {
            return;
        }
        // Shown again here because handlePurchases may have hidden it earlier.
        bottomContainer.setVisibility(View.VISIBLE);

        com.google.android.gms.ads.MobileAds.initialize(activity, BottomBannerAds::onAdsInitialized);

        // Taking the list fresh from RemoteConfigValues on each refresh lets sources zeroed in the
        // previous round be tried again.
        adPriorities = RemoteConfigValues.getAdPriorityOrder();
        loadNextBanner();
    }

    public void updateAds(boolean hasPurchase) {
        if (hasPurchase) {
            // The subscription is kept in disposables so destroy can cancel a billing query still
            // in flight.
            disposables.add(purchaseObservable()
                    .subscribe(this::handlePurchases, this::onPurchasesError));
        } else {
            refreshAds();
        }

    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<com.android.billingclient.api.Purchase> list) {
    }

    public Observable<List<com.android.billingclient.api.Purchase>> purchaseObservable() {
        // A new client is built on each call and replaces the field, so destroy only ends the most
        // recent connection.
        billingClient = BillingClient
                .newBuilder(activity)
                .enablePendingPurchases().setListener(this).build();
        return Observable.create(this::startBillingConnection);
    }

    public void destroy() {
        // Clearing cancels the 30-second retry timer and the billing subscription, so neither
        // calls back after the activity is gone.
        disposables.clear();
        // endConnection is called only when the client reports ready.
        if (billingClient != null && billingClient.isReady()) {
            billingClient.endConnection();
        }
        if (adView != null) {
            adView.destroy();
            adView = null;
        }
        if (bannerView != null) {
            bannerView.destroy();
        }
    }
}
