/*
 * Decides in the background whether an ad blocker appears active and reports one boolean to a
 * caller-supplied listener on the main thread. detect starts a DetectionTask, whose doInBackground
 * runs checkAll. checkAll tries installed packages first, then DNS answers for ad host names (only
 * when hostsCheckEnabled), then the hosts file, and stops at the first check that returns true.
 * The context and the listener are both held weakly, so a listener that has been collected gets no
 * callback. Any throwable raised during the checks is reported as not detected.
 */
package app.core;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.lang.ref.WeakReference;
import java.net.InetAddress;

/**
 * Checks whether an ad blocker is likely active on the device.
 * 1. An installed package from a list of known ad blocking apps counts as a detection.
 * 2. If host resolution checks are enabled, an ad host name that resolves to a local,
 * link-local or loopback address counts as a detection.
 * 3. A non-comment line of the hosts file that mentions an ad network counts as a detection.
 */
public class AdBlockDetector {
    /**
     * Package names probed through the package manager; a match on any one of them ends the
     * installed-app check with a detection.
     */
    private static final String[] knownAdBlockerPackages = new String[]{
            "com.adguard.android",
            "org.adblockplus.android",
            "de.ub0r.android.adBlock",
            "com.bigtincan.android.adfree",
            "eu.faircode.netguard",
            "org.adaway",
            "org.czzsunset.adblock",
            "com.pasvante.adblocker",
            "com.perlapps.MyInternetSecurity",
            "net.xdevelop.adblocker_t",
            "net.xdevelop.adblocker",
            "com.jrummy.apps.ad.blocker",
            "com.atejapps.advanishlite",
            "com.atejapps.advanish",
            "pl.adblocker.free",
            "de.resolution.blockit",
            "org.jak_linux.dns66",
    };

    public static class DetectionResult {
    }

    public interface DetectionListener {
        void onDetectionResult(boolean detected, DetectionResult result);
    }

    /**
     * A non-static inner class, so doInBackground can reach the detector's checks and contextRef.
     */
    private class DetectionTask extends AsyncTask<Void, Void, Boolean> {
        private WeakReference<DetectionListener> listenerRef;
        private DetectionResult result;

        DetectionTask(DetectionListener listener) {
            listenerRef = new WeakReference<>(listener);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Catching Throwable turns any failure in the checks, errors included, into a plain
            // not-detected result instead of an exception on the background thread.
            try {
                result = new DetectionResult();
                return checkAll(result);
            } catch (Throwable e) {
                return Boolean.FALSE;
            }
        }

        @Override
        protected void onPostExecute(Boolean success) {
            DetectionListener listener = listenerRef.get();
            // The listener may have been collected while the task ran, and then the result is
            // dropped; doInBackground never returns null, but the check also guards the unboxing
            // below.
            if (listener == null || success == null) {
                return;
            }
            listener.onDetectionResult(success.booleanValue(), result);
        }
    }

    private enum DetectionMethod {
        NONE,
        BY_HOSTS_FILE,
        BY_APP_NAME,
        BY_HOST_RESOLUTION
    }

    private static final String[] adHostNames = new String[]{
            "a.admob.com",
            "mm.admob.com",
            "p.admob.com",
            "r.admob.com",
            "mmv.admob.com"
    };
    private static final String[] hostsFilePaths = new String[]{"/etc/hosts", "/system/etc/hosts", "/data/data/hosts"};
    private static final String[] adKeywords = new String[]{"admob", "amazon-adsystem"};
    /**
     * When false, checkAll skips the host resolution check entirely.
     */
    private boolean hostsCheckEnabled = false;

    private WeakReference<Context> contextRef;

    public AdBlockDetector(Context context) {
        contextRef = new WeakReference<>(context);
    }

    /**
     * Short-circuits, so the first check that returns true decides the result and the later checks
     * never run; result is passed along, but none of the checks writes to it.
     */
    private boolean checkAll(DetectionResult result) {
        if (checkInstalledApps(result)) {
            return true;
        }
        if (hostsCheckEnabled && checkHostResolution(result)) {
            return true;
        }
        if (checkHostsFile(result)) {
            return true;
        }
        return false;
    }

    private boolean checkInstalledApps(DetectionResult result) {
        if (contextRef != null) {
            for (String appName : knownAdBlockerPackages) {
                if (isPackageInstalled(appName)) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean checkHostResolution(DetectionResult result) {
        for (String host : adHostNames) {
            if (resolveHost(host) != null) {
                return true;
            }
        }
        return false;
    }

    private boolean checkHostsFile(DetectionResult result) {
        File file = null;
        // Keeps the first readable path; if none is readable, file is left at the last path tried,
        // and the canRead test below turns that case into false.
        for (String str : hostsFilePaths) {
            file = new File(str);
            if (file.canRead()) {
                break;
            }
        }
        if (file == null || !file.canRead()) {
            return false;
        }
        BufferedReader br = null;
        try {
            br = new BufferedReader(new FileReader(file));
            while (true) {
                String readLine;
                // skip empty lines and comments
                do {
                    readLine = br.readLine();
                    // Reaching end of file without a keyword match means no detection.
                    if (readLine == null) {
                        br.close();
                        return false;
                    }
                    readLine = readLine.trim();
                } while (readLine.length() <= 0 || readLine.charAt(0) == '#');
                for (String keyword : adKeywords) {
                    if (readLine.contains(keyword)) {
                        br.close();
                        return true;
                    }
                }
            }
        } catch (Exception e) {
        } finally {
            // Runs on every exit, including when reading threw; a second close after the early
            // closes above has no further effect.
            if (br != null) {
                try {
                    br.close();
                } catch (Throwable th) {
                }
            }
        }
        return false;
    }

    private boolean isPackageInstalled(String packageName) {
        try {
            Context context = contextRef.get();
            // getPackageInfo throws for a package that is not installed, and the catch turns that
            // into false; a context that has been collected also yields false.
            if (context == null || context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_ACTIVITIES) == null) {
                return false;
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private String resolveHost(String hostname) {
        String address = null;
        try {
            InetAddress addr = InetAddress.getByName(hostname);
            if (!(addr == null || !(addr.isAnyLocalAddress() || addr.isLinkLocalAddress() || addr.isLoopbackAddress()))) {
                address = addr.getHostAddress();
            }
        } catch (Exception e) {
        }
        return address;
    }


    /**
     * Each call starts a new task, and execute must be called on the main thread, as AsyncTask
     * requires.
     */
    public void detect(DetectionListener listener) {
        new DetectionTask(listener).execute();
    }
}
