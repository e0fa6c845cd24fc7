/*
 * Holds app-wide static state that init captures: the application context, package name,
 * orientation and screen size in pixels and dp. It also copies the system proxy choice into the
 * JVM's http proxy properties. getString, the network checks and the staging check all read
 * appContext, so init must run first. The debug and staging answers are computed once and cached
 * in static flags. The remaining helpers are stateless string, time and sleep utilities.
 */
package easy.lib;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.util.List;
import java.util.Locale;

import liuyuns.ezlog.Logger;

public final class CommonUtil {
    static Logger logger = Logger.getLogger("ee_CommonUtil");
    /**
     * Set only by init; getString throws NullPointerException before that, while the network
     * checks catch the failure and report false.
     */
    static Context appContext;
    private static int orientation;
    private static String packageName = "";
    public static float density;
    /**
     * These 320x480 defaults stay in place until init reaches the metrics assignments, so a
     * failure earlier in init leaves them unchanged.
     */
    public static int screenWidth = 320;
    public static int screenHeight = 480;
    public static int widthDp = 320;
    public static int heightDp = 480;

    public static String getString(int resId) {
        return appContext.getResources().getString(resId);
    }

    /**
     * Called in library init.
     *
     * @param context app context
     */
    public static void init(Context context) {
        logger.enter();
        // A failure anywhere in this block is only logged, and the proxy setup below still runs.
        try {
            appContext = context;
            packageName = appContext.getPackageName();
            orientation = appContext.getResources().getConfiguration().orientation;
            logger.debugf("SDK Version: %s", Build.VERSION.SDK_INT);

            DisplayMetrics metrics = new DisplayMetrics();
            WindowManager windowManager = (WindowManager) appContext.getSystemService(Context.WINDOW_SERVICE);
            windowManager.getDefaultDisplay().getMetrics(metrics);

            String orientationStr = Configuration.ORIENTATION_LANDSCAPE == appContext.getResources().getConfiguration().orientation ?
                    "LandScape" : "Portrait";
            logger.debugf("orientation: %s", orientationStr);

            density = metrics.density;
            screenWidth = metrics.widthPixels;
            screenHeight = metrics.heightPixels;

            // dp is pixels divided by density, truncated; for example, 1080 px at density 2.75
            // gives 392.7, which is stored as 392.
            widthDp = (int) (screenWidth / density);
            heightDp = (int) (screenHeight / density);
            logger.debugf("width: %dpx; height: %dpx; density: %f; densityDpi: %d, xdpi: %.2f, ydpi: %.2f",
                    screenWidth, metrics.heightPixels, metrics.density, metrics.densityDpi, metrics.xdpi, metrics.ydpi);
            logger.debugf("width dp: %d, height dp: %d", widthDp, heightDp);

            // Both checks depend on appContext, which was assigned at the start of this block.
            logger.debugf("Network: wifi: %b, data: %b", isWifiConnected(), isMobileDataConnected());
        } catch (Exception e) {
            logger.error(e, "Failed to initialize CommonUtil");
        }

        // use the system proxy for http connections, if there is one.
        try {
            // Asks the default ProxySelector which proxies apply to an https URI; only the first
            // entry returned is used.
            List<Proxy> proxies = ProxySelector.getDefault().select(URI.create("https://www.google.com"));
            if (proxies.size() > 0) {
                Proxy proxy = proxies.get(0);

                if (proxy.type() != Proxy.Type.DIRECT) {
                    // Assumes a non-DIRECT proxy has an InetSocketAddress; a ClassCastException
                    // here falls to the catch below.
                    InetSocketAddress address = (InetSocketAddress) proxy.address();
                    logger.debugf("Proxy: host: %s, port: %d", address.getHostName(), address.getPort());
                    // As system properties, these become the default proxy for later http
                    // connections anywhere in this process.
                    System.setProperty("http.proxyHost", address.getHostName());
                    System.setProperty("http.proxyPort", Integer.toString(address.getPort()));

                } else {
                    logger.debug("Proxy is DIRECT");
                }

            } else {
                logger.debug("No Proxy found!");
            }
        } catch (Exception exc) {
            // Goes to analytics rather than the local logger; if FA.init has not run, the event is
            // only logged at debug level.
            FA.logException(exc);
        }
        logger.exit();
    }

    /**
     * Checks if this APP (module) is a debug version: by the build flag or a ".debug" package name suffix.
     */
    static boolean debugChecked = false;
    static boolean isDebug = false;
    public static boolean isDebugVersion() {

        // Computed on the first call only; if that call comes before init, packageName still has
        // its initial value and the cached answer never changes.
        if (!debugChecked) {
            debugChecked = true;
            // For example, a package named "com.x.debug" yields true even when the build flag is
            // false.
            isDebug = BuildConfig.DEBUG || packageName.endsWith(".debug");

            Log.i("CommonUtil",
                    String.format(Locale.ENGLISH, " is debug version: %b, app: %s", isDebug, packageName));
        }
        return isDebug;
    }

    public static boolean isMobileDataConnected() {
        try {
            ConnectivityManager cm = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo networkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            // A null NetworkInfo throws here, and the catch turns that into false.
            return networkInfo.getState() == NetworkInfo.State.CONNECTED;
        } catch (Exception exc) {
            logger.error(exc, "Failed to check isMobileDataConnection");
            return false;
        }
    }

    public static boolean isEmpty(String str) {
        // Both null and the empty string count as empty; a string of spaces does not.
        return (null == str || str.length() == 0);
    }

    /**
     * Checks if this APP (module) is staging, by a ".staging" version name suffix.
     */
    static boolean stagingChecked = false;
    static boolean isStaging = false;
    public static boolean isStagingVersion() {

        if (!stagingChecked) {
            // The flag is set before the lookup, so a failed lookup is never retried and isStaging
            // stays false.
            stagingChecked = true;

            try {
                PackageInfo pinfo = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), PackageManager.GET_ACTIVITIES);
                // A null versionName throws and is caught, leaving isStaging false.
                isStaging = pinfo.versionName.endsWith(".staging");

            } catch (Exception exc) {
                Log.e("CommonUtil", "Error", exc);
            }

            Log.i("CommonUtil",
                    String.format(Locale.ENGLISH, " is staging version: %b, app: %s", isStaging, packageName));
        }
        return isStaging;
    }

    public static boolean isWifiConnected() {
        try {
            ConnectivityManager cm = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo networkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            return networkInfo.getState() == NetworkInfo.State.CONNECTED;
        } catch (Exception exc) {
            logger.error(exc, "Failed to check isWifi");
            return false;
        }
    }

    public static String join(String delim, Iterable<String> list) {
        // The delimiter goes only between elements: join(",", [a, b, c]) gives "a,b,c", and an
        // empty iterable gives an empty string.
        StringBuffer sb = new StringBuffer();
        boolean start = true;
        for (String s : list) {
            if (!start) {
                sb.append(delim);
            } else {
                start = false;
            }

            sb.append(s);
        }
        return sb.toString();
    }

    public static long nowMillis() { return System.currentTimeMillis(); }

    public static void sleep(int millis) {
        try {
            // An interrupt ends the sleep early and is swallowed, and Thread.sleep leaves the
            // thread's interrupt status cleared.
            Thread.sleep(millis);
        } catch (Exception e) {}
    }

    public static boolean checkSdkVersion() {
        logger.enter();
        int androidVer = Build.VERSION.SDK_INT;
        boolean suitable = true;
        logger.exitf("result: %b, sdk ver: %d", suitable, androidVer);
        return suitable;
    }
}
