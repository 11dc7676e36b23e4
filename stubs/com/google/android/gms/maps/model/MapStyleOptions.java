// Stand-in for the Google Maps SDK's MapStyleOptions (Google Play services are not on these machines).
package com.google.android.gms.maps.model;

import android.content.Context;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public final class MapStyleOptions {
    private final String json;

    public MapStyleOptions(String json) {
        this.json = json;
    }

    public static MapStyleOptions loadRawResourceStyle(Context context, int resourceId) {
        try (InputStream in = context.getResources().openRawResource(resourceId)) {
            return new MapStyleOptions(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (java.io.IOException e) {
            throw new android.content.res.Resources.NotFoundException("style " + resourceId);
        }
    }

    public String getJson() {
        return json;
    }
}
