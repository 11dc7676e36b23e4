/*
 * Connects to the billing client, asks for details of the subscription ids from RemoteConfigValues
 * and lists each offer's title and price. The offers list and the adapter are filled in the same
 * order, so a tapped row's position indexes the offer to buy. Purchase results arrive in
 * onPurchasesUpdated, where the first purchased item whose signed JSON passes PurchaseVerifier
 * closes the activity. The connection opened in onCreate is ended in onDestroy.
 */
package ua.in.citybus;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.core.RemoteConfigValues;
import billing.PurchaseVerifier;
import ua.in.citybus.kharkiv.R;

/**
 * The subscriptions that remote config offers, as the store describes them; a tap starts the
 * store's purchase, and a purchase that passes the banner's check closes the screen, so that the
 * main screen's own purchase query hides the ads.
 */
public class SubscriptionsActivity extends AppCompatActivity implements PurchasesUpdatedListener {

    private BillingClient billingClient;
    /**
     * Kept index-aligned with the adapter's rows; it is only appended to, and only after a
     * successful, non-empty query.
     */
    private final List<SkuDetails> offers = new ArrayList<>();
    private ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subscriptions);
        ListView list = findViewById(R.id.subscriptions_list);
        list.setEmptyView(findViewById(R.id.subscriptions_empty));
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<>());
        list.setAdapter(adapter);
        // Rows exist only after setup succeeds and the query returns, so billingClient is always
        // built by the time a row can be tapped.
        list.setOnItemClickListener((parent, view, position, id) -> billingClient.launchBillingFlow(this,
                BillingFlowParams.newBuilder().setSkuDetails(offers.get(position)).build()));
        // Pending purchases are allowed, but onPurchasesUpdated ignores them until their state is
        // PURCHASED.
        billingClient = BillingClient.newBuilder(this).setListener(this).enablePendingPurchases().build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult result) {
                // Offers are queried only after the connection is ready; any other response shows
                // the unavailable text instead.
                if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    queryOffers();
                } else {
                    showUnavailable();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    private void queryOffers() {
        SkuDetailsParams params = SkuDetailsParams.newBuilder()
                .setSkusList(Arrays.asList(RemoteConfigValues.getSubscriptionIds()))
                .setType(BillingClient.SkuType.SUBS)
                .build();
        billingClient.querySkuDetailsAsync(params, (result, details) -> {
            // A failed query, a null list and an empty list all put the unavailable text in the
            // empty view rather than leaving the list blank.
            if (result.getResponseCode() != BillingClient.BillingResponseCode.OK || details == null || details.isEmpty()) {
                showUnavailable();
                return;
            }
            offers.addAll(details);
            for (SkuDetails offer : details) {
                adapter.add(offer.getTitle() + " · " + offer.getPrice());
            }
        });
    }

    private void showUnavailable() {
        ((TextView) findViewById(R.id.subscriptions_empty)).setText(R.string.subscriptions_unavailable);
    }

    @Override
    public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        // Cancellations and errors arrive with a non-OK code and are ignored, so the screen stays
        // open.
        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK || purchases == null) {
            return;
        }
        for (Purchase purchase : purchases) {
            // The play_key string is passed as the key for the signature check; an unverified
            // purchase, or one that is still pending, leaves the screen open.
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED
                    && PurchaseVerifier.verify(getString(R.string.play_key), purchase.getOriginalJson(), purchase.getSignature())) {
                finish();
                return;
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Releases the billing connection opened in onCreate.
        billingClient.endConnection();
        super.onDestroy();
    }
}
