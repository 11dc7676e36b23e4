// Stand-in for Google Play services' LocationSettingsResponse (Google Play services are not on these machines).
package com.google.android.gms.location;

public final class LocationSettingsResponse {
    LocationSettingsResponse() {
    }
}
