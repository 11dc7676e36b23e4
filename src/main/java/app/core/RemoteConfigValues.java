/*
 * Static accessors that read typed values from the application's Firebase Remote Config, looking
 * the instance up on each call, plus two helpers that log to Firebase Analytics. Some values are
 * converted: JSON into a Bundle or a per-city version map, days into milliseconds, and a delimited
 * string into an array.
 */
package app.core;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import com.google.gson.reflect.TypeToken;

import ua.in.citybus.CityBusApplication;
import ua.in.citybus.model.City;

public abstract class RemoteConfigValues {

    public static boolean isSearchSuggestsEnabled() {
        return getRemoteConfig().getBoolean("search_suggests_enabled");
    }

    public static String getFanBannerId() {
        return getRemoteConfig().getString("ad_fan_banner_id");
    }

    /**
     * Always four values in fixed order: target, mediation, admob, fan, in a new modifiable list.
     */
    public static List<Long> getAdPriorityOrder() {
        FirebaseRemoteConfig remoteConfig = getRemoteConfig();

        return new ArrayList<Long>(Arrays.asList(
                remoteConfig.getLong("ad_priority_target"),
                remoteConfig.getLong("ad_priority_mediation"),
                remoteConfig.getLong("ad_priority_admob"),
                remoteConfig.getLong("ad_priority_fan")
        ));
    }

    /**
     * With city selection on, the current city's full URL; otherwise the primary URL with kharkiv/
     * appended.
     */
    public static String getApiUrl() {
        return isCitySelectionEnabled()
                ? CityBusApplication.getCurrentCity().getFullUrl()
                : getRemoteConfig().getString("api_url_primary") + "kharkiv/";
    }

    public static String getApiSecondaryUrl() {
        return getRemoteConfig().getString("api_url_secondary");
    }

    public static String getNewestVersion() {
        return getRemoteConfig().getString("app_newest_version");
    }

    public static long getNewestVersionCode() {
        return getRemoteConfig().getLong("app_newest_version_code");
    }

    /**
     * An empty value or JSON that fails to parse gives null; otherwise the JSON is turned into a
     * Bundle by BundleAdapterFactory.
     */
    public static Bundle getBroadcastMessage() {
        String message = getRemoteConfig().getString("broadcast_message");
        if (message.length() != 0) {
            Gson gson = new GsonBuilder().registerTypeAdapterFactory(new util.BundleAdapterFactory()).create();
            try {
                return gson.fromJson(message, Bundle.class);
            } catch (JsonSyntaxException e) {
                return null;
            }
        }
        return null;
    }

    public static long getDbVersion() {
        return getRemoteConfig().getLong("db_version");
    }

    /**
     * current picks db_versions, otherwise db_major_versions; either is a JSON object keyed by
     * city id. E.g. {"10": 5} with cityId 10 gives 5. An empty value, a missing key or any parse
     * error gives 0.
     */
    public static long getCityDbVersion(long cityId, boolean current) {
        String versionsMap = getRemoteConfig().getString(current ? "db_versions" : "db_major_versions");
        if (versionsMap.length() != 0) {
            try {
                Gson gson = CityBusApplication.getGson();
                Map<Long, Long> map = gson.fromJson(versionsMap,
                        new TypeToken<Map<Long, Long>>() {
                        }.getType());
                if (map != null && map.containsKey(cityId)) {
                    return map.get(cityId);
                }
            } catch (Exception ignored) {
                return 0;
            }
        }
        return 0;
    }

    private static FirebaseRemoteConfig getRemoteConfig() {
        return CityBusApplication.getInstance().getRemoteConfig();
    }

    public static long getLikeDialogPeriod() {
        // Config holds days; converted to milliseconds, e.g. 7 gives 604800000.
        return getRemoteConfig().getLong("like_dialog_show_period") * 86400 * 1000;
    }

    public static String getLogoUrlFormat() {
        return getRemoteConfig().getString("api_logo_url_format");
    }

    public static long getSearchSuggestsLimit() {
        return getRemoteConfig().getLong("search_suggests_limit");
    }

    public static String[] getSubscriptionIds() {
        // Splits on semicolon followed by a space exactly, so "a; b" gives two ids but "a;b" gives
        // one.
        return getRemoteConfig().getString("subscriptions_ids").split("; ");
    }

    public static boolean isAdBannerEnabled() {
        return getRemoteConfig().getBoolean("ad_bottom_banner_enabled");
    }

    public static boolean isCitySelectionEnabled() {
        return getRemoteConfig().getBoolean("city_selection_enabled");
    }

    /**
     * Enabled by any non-zero period, the same key getLikeDialogPeriod reads.
     */
    public static boolean isLikeDialogEnabled() {
        return getRemoteConfig().getLong("like_dialog_show_period") != 0;
    }

    public static boolean isSubscriptionsEnabled() {
        return getRemoteConfig().getBoolean("subscriptions_enabled");
    }

    /**
     * A null city logs nothing; otherwise the city's URL becomes the user property city.
     */
    public static void logCitySelected(City city) {
        if (city != null) {
            FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics
                    .getInstance(CityBusApplication.getInstance());
            firebaseAnalytics.setUserProperty("city", city.getUrl());
        }
    }

    /**
     * Logs a screen event with the name under item_name.
     */
    public static void logScreenView(Context context, String screenName) {
        Bundle bundle = new Bundle();
        bundle.putString("item_name", screenName);
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics
                .getInstance(context);
        firebaseAnalytics.logEvent("screen", bundle);
    }
}
