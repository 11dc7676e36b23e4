/*
 * Static helpers for location, map markers, toasts, the keyboard, locale, list conversion, hashing
 * and screen metrics, plus one piece of shared state: a server clock offset. updateServerTime
 * learns that offset from a response header, and currentServerTime and signedServerTime read it;
 * calls made before any response carrying the header use the device clock unchanged. The location
 * path runs requestLocation, then onLocationResult, which either centers the map or falls back to
 * requestLocationUpdates and then startResolution when the device settings fall short. Helpers
 * that accept a null Context fall back to the CityBusApplication instance.
 */
package app.core;

import android.content.Context;
import android.content.IntentSender;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.maps.model.LatLng;

import com.google.android.gms.tasks.Task;

import io.reactivex.Observable;

import retrofit2.Response;

import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import androidx.collection.LongSparseArray;

import androidx.core.content.ContextCompat;

import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;

import ua.in.citybus.CityBusApplication;
import ua.in.citybus.kharkiv.R;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;

import androidx.core.graphics.drawable.DrawableCompat;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;

import io.reactivex.android.schedulers.AndroidSchedulers;

import io.reactivex.schedulers.Schedulers;

public abstract class CityBusUtils {

    /**
     * Reads only the cached last known location and starts no fresh updates; if either argument is
     * null, nothing happens.
     */
    public static void requestLocation(@Nullable final FragmentActivity activity, @Nullable final GoogleMap map){
        if(activity == null || map == null) return;

        Task<Location> locationResult = LocationServices.getFusedLocationProviderClient(activity).getLastLocation();
        if(locationResult != null) locationResult.addOnCompleteListener(l -> onLocationResult(map, activity , l));
    }

    private static void onLocationResult(@Nullable GoogleMap map, @NonNull FragmentActivity activity, @NonNull Task<Location> locationResult){
        // A failed task or a null location shows a message and asks for high-accuracy location
        // settings instead of moving the camera.
        if(!locationResult.isSuccessful() || locationResult.getResult() == null){
            CityBusUtils.showToast(activity, activity.getString(R.string.message_location_not_available), Toast.LENGTH_SHORT);
            CityBusUtils.requestLocationUpdates(activity);
            return;
        }
        Location location = locationResult.getResult();
        if(map != null) map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(location.getLatitude(), location.getLongitude())));
    }

    /**
     * On API 21 and up the tint comes from a color state list resource, and below that the
     * background drawable is wrapped and tinted with a single color, so color must be a color
     * resource id on both paths.
     */
    public static void setTint(View view, int color, Context context){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            view.setBackgroundTintList(ContextCompat.getColorStateList(context, color));
        }else{
            Drawable drawable = DrawableCompat.wrap(view.getBackground());
            DrawableCompat.setTint(drawable, ContextCompat.getColor(context, color));
        }
    }

    public static void setLightStatusBar(Window w, boolean value){
        int flags = w.getDecorView().getSystemUiVisibility();
        // Sets or clears only the light status bar bit and leaves the other system UI visibility
        // flags as they were.
        w.getDecorView().setSystemUiVisibility(value ? flags | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR : flags & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    }

    @SuppressWarnings("deprecation")
    public static void showToast(Context context, String sentence, int duration) {
        Toast toast = Toast.makeText(context, sentence, duration);

        // getView is deprecated from API 30, so centering the text is only tried below it; a null
        // view or a missing message view is skipped.
        if (Build.VERSION.SDK_INT < 30) {
            View view = toast.getView();

            if (view != null) {
                TextView message = view.findViewById(android.R.id.message);
                if (message != null) {
                    message.setGravity(Gravity.CENTER);
                }
            }
        }

        toast.show();
    }

    public static void showKeyboard(final View v){
        if(v!=null){
            final InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) imm.showSoftInput(v,0);
        }
    }

    /**
     * Milliseconds to add to the device clock to get server time; 0 means no offset has been
     * learned yet, and updateServerTime treats it as unset.
     */
    private static long serverTimeOffset;

    public static <T> void updateServerTime(Response<T> response) {
        String timestamp = response.headers().get("Current-Timestamp");
        if (timestamp != null) {
            // A non-numeric header makes parseLong throw out of this method.
            long serverTime = Long.parseLong(timestamp);
            // Despite its name, this is the request round-trip time taken from the raw response's
            // sent and received timestamps.
            long serverTimeOffsetCurrent = response.raw().receivedResponseAtMillis() - response.raw().sentRequestAtMillis();
            long serverTimeOffsetNext = serverTime - System.currentTimeMillis();
            // A sample is used when the round trip is under 1.2 s, or when the raw offset exceeds
            // the round trip, and half the round trip is added as the one-way delay. Example: a
            // stored offset of 700 is kept for a next sample of 1,200, since they differ by 500,
            // but it is replaced by a next sample of 1,400, since they differ by 700.
            if (serverTimeOffsetCurrent < 1200L || serverTimeOffsetNext > serverTimeOffsetCurrent) {
                serverTimeOffsetNext += serverTimeOffsetCurrent / 2L;
                // store the offset if none is set yet or it moved by more than 600 ms
                if (serverTimeOffset == 0L || Math.abs(serverTimeOffset - serverTimeOffsetNext) > 600L) {
                    serverTimeOffset = serverTimeOffsetNext;
                }
            }
        }
    }

    /**
     * Sets the JVM default locale. On API 17 and up it returns a new context that overrides only
     * the locale; older versions change the shared Resources in place and return the same context.
     * Callers must use the returned context.
     */
    public static Context applyLocale(Context context, Locale locale) {
        Locale.setDefault(locale);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
            Configuration config = new Configuration();
            config.setLocale(locale);
            context = context.createConfigurationContext(config);
        } else {
            Resources res = context.getResources();
            Configuration conf = new Configuration(res.getConfiguration());
            conf.locale = locale;
            res.updateConfiguration(conf, res.getDisplayMetrics());
        }
        return context;
    }

    public static ArrayList<Long> toLongList(long[] array) {
        ArrayList<Long> result = new ArrayList<>(array.length);
        for(long item : array) result.add(item);
        return result;
    }

    @SuppressWarnings("unchecked")
    public static <C> List<C> toList(LongSparseArray<C> array) {
        if (array == null) {
            return null;
        }
        List<C> l = new ArrayList<>(array.size());
        for (int i = 0; i < array.size(); i++) {
            l.add(array.valueAt(i));
        }
        return l;
    }

    public static List<Integer> toIntList(int[] array) {
        List<Integer> result = new ArrayList<>(array.length);
        for(int item : array) result.add(item);
        return result;
    }

    /**
     * Sizes are in dp, scaled by the application's density, so 24 dp at density 3.0 gives a 72 by
     * 72 pixel bitmap; a size that rounds to zero pixels makes createBitmap throw.
     */
    public static BitmapDescriptor drawableToDescriptor(Drawable drawable, int widthDp, int heightDp) {
        Canvas canvas = new Canvas();
        float density = getDensity(null);
        int width = (int)(widthDp * density);
        int height = (int)(heightDp * density);

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        canvas.setBitmap(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        BitmapDescriptor descriptor = BitmapDescriptorFactory.fromBitmap(bitmap);
        bitmap.recycle();
        return descriptor;
    }

    /**
     * Inclusive at both ends, so isWithin(10.5, 10, 0.5) is true.
     */
    static boolean isWithin(double value, double target, double delta){
        return  (target - delta <= value && value <= target + delta);
    }

    /**
     * Only checks whether the device settings allow a 10 s high-accuracy request and registers no
     * location callback; a resolvable failure lets the user change the settings, and the outcome
     * reaches the activity under request code 5001.
     */
    public static void requestLocationUpdates(FragmentActivity activity){
        LocationRequest locationRequest = LocationRequest.create();
        locationRequest.setInterval(10000L);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);
        LocationServices.getSettingsClient(activity).checkLocationSettings(builder.build()).addOnFailureListener((Exception e) -> CityBusUtils.startResolution(activity, e));
    }

    private static void startResolution(FragmentActivity activity , Exception e){
        // Non-resolvable failures and a resolution intent that fails to send are both ignored.
        if (!(e instanceof ResolvableApiException)) return;
        try { ((ResolvableApiException)e).startResolutionForResult(activity, 5001);
        } catch (IntentSender.SendIntentException sendEx) {}
    }

    public static Spanned fromHtmlText(String source){
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Html.fromHtml(source, 0) : Html.fromHtml(source);
    }

    public static Observable<String> reverseGeocode(@NonNull LatLng mapCenter) {
        Geocoder geocoder = new Geocoder(CityBusApplication.getInstance());
        // The lookup runs on the io scheduler and delivers on the main thread; a failed or empty
        // lookup completes without emitting, because getAddressList turns exceptions into an empty
        // list, which hasAddresses filters out.
        return Observable.fromCallable(() -> getAddressList(geocoder, mapCenter))
                .filter(CityBusUtils::hasAddresses)
                .map(firstAddress -> firstAddressLine(firstAddress))
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    private static List getAddressList(Geocoder geocoder, @NonNull LatLng mapCenter){
        try {
            return geocoder.getFromLocation(mapCenter.latitude, mapCenter.longitude, 1);
        } catch (Exception e){
            return new ArrayList();
        }
    };

    private static boolean hasAddresses(List addresses){
        return addresses.size() > 0;
    }

    private static String firstAddressLine(List addresses){
        // Only the first line of the first address is used, and a null line becomes an empty
        // string.
        String firstAddress = ((Address)addresses.get(0)).getAddressLine(0);
        return firstAddress == null ? "" : firstAddress;
    }

    public static long signedServerTime(String url) {
        // Hashes the current server time with the url through AppPrefs.hashWithSeed, so the
        // learned offset applies only after updateServerTime has run.
        return AppPrefs.hashWithSeed(currentServerTime(), url);
    }

    public static long currentServerTime() {
        return System.currentTimeMillis() + serverTimeOffset;
    }

    public static String formatDate(String format, long time){
        try {
            // A time of 0 means now, and the UK locale keeps month names and digits independent of
            // the user's locale; any failure, such as an invalid pattern, yields a dash.
            Date date = time == 0 ? Calendar.getInstance().getTime() : new Date(time);
            SimpleDateFormat sdm = new SimpleDateFormat(format, Locale.UK);
            return sdm.format(date);
        } catch (Exception e) {
            return "-";
        }
    }

    public static String getScreenSize() {
        @SuppressWarnings("ConstantConditions")
        WindowManager wm = (WindowManager) CityBusApplication.getInstance().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();

        // On API 17 and up the real size includes system decorations such as the navigation bar,
        // while older versions report the usable area; the result looks like 1080*2340.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            display.getRealSize(size);
        } else {
            display.getSize(size);
        }
        return size.x + "*" + size.y;
    }

    public static String sha512Hex(String original) {
        String secret = "ua.in.citybus.kharkiv";
        // Any .debug in the seed is removed; the digest then covers the seed followed by original
        // and is returned as 128 lowercase hex characters, or null if hashing fails.
        secret = secret.replace(".debug", "");
        String generatedPassword = null;
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-512");
            md.update(secret.getBytes("UTF-8"));
            byte[] bytes = md.digest(original.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            // Adding 0x100 forces three hex digits, and dropping the first keeps a leading zero,
            // e.g. byte 0x0a becomes 10a and then 0a.
            for(byte b : bytes) sb.append(Integer.toString((b & 0xff) + 0x100, 16).substring(1));
            generatedPassword = sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return generatedPassword;
    }

    public static float getAbsoluteX(View v){
        // Adds the view's x to that of each ancestor up to the child of the root view, giving a
        // position relative to the root that includes translations; every parent below the root
        // must be a View for the cast to hold.
        return v.getParent() == v.getRootView() ? v.getX() : v.getX() + getAbsoluteX((View)v.getParent());
    }

    public static float getAbsoluteY(View v){
        return v.getParent() == v.getRootView() ? v.getY() : v.getY() + getAbsoluteY((View)v.getParent());
    }

    public static int getResourceId(Context context, String name, String type) {
        if(context == null) context = CityBusApplication.getInstance();
        // Returns 0 when the app package has no resource with that name and type.
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public static float getDensity(Context context){
        if(context == null) context = CityBusApplication.getInstance();
        return context.getResources().getDisplayMetrics().density;
    }

    public static int getStatusBarHeight() {
        Resources resources = CityBusApplication.getInstance().getResources();
        // Looks up the platform's own status_bar_height dimension and returns 0 when the platform
        // does not define it.
        int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            return resources.getDimensionPixelSize(resourceId);
        }
        return 0;
    }

    public static float getScreenWidthDp(Context context) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        // Without a context the default display's metrics are used; the width is then converted to
        // dp, e.g. 1080 px at density 2.625 gives about 411.4 dp.
        if(context == null) {
            WindowManager windowManager = (WindowManager) CityBusApplication.getInstance().getSystemService(Context.WINDOW_SERVICE);
            windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        } else displayMetrics = context.getResources().getDisplayMetrics();
        return displayMetrics.widthPixels / displayMetrics.density;
    }

    public static void hideKeyboard(View view) {
        if(view!=null) {
            InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            // Uses the view's window token, so a view that is not attached to a window hides
            // nothing.
            if (imm != null) imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

}
