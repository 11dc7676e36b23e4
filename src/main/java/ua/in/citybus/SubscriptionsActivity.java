package ua.in.citybus;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.SkuDetailsParams;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import app.core.RemoteConfigValues;
import ua.in.citybus.kharkiv.R;

/**
 * The subscriptions that remote config offers; a tap asks the store for the product to buy.
 */
public class SubscriptionsActivity extends AppCompatActivity {

    private BillingClient billingClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subscriptions);
        List<String> ids = Arrays.asList(RemoteConfigValues.getSubscriptionIds());
        ListView list = findViewById(R.id.subscriptions_list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, ids));
        list.setOnItemClickListener((parent, view, position, id) -> subscribe(ids.get(position)));
        billingClient = BillingClient.newBuilder(this).setListener((result, purchases) -> { })
                .enablePendingPurchases().build();
    }

    private void subscribe(String sku) {
        SkuDetailsParams params = SkuDetailsParams.newBuilder()
                .setSkusList(Collections.singletonList(sku))
                .setType(BillingClient.SkuType.SUBS)
                .build();
        billingClient.querySkuDetailsAsync(params, (result, details) -> {
            if (result.getResponseCode() != BillingClient.BillingResponseCode.OK || details == null || details.isEmpty()) {
                Toast.makeText(this, R.string.subscriptions_unavailable, Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    protected void onDestroy() {
        billingClient.endConnection();
        super.onDestroy();
    }
}
