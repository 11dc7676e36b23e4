// Stand-in for the AdMob SDK (Google's ad service can't be had here): no ad ever fills.
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public final class MobileAds {
    private MobileAds() {
    }

    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        // This calls back at once, where the real SDK calls back later.
        listener.onInitializationComplete(new InitializationStatus());
    }
}
