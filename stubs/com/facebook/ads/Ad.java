// Stand-in for Facebook's Audience Network SDK (the ad service can't be had here): no ad ever fills.
package com.facebook.ads;

public interface Ad {
    void loadAd();

    void destroy();
}
