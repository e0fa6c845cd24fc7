/*
 * Wraps Firebase Analytics in static helpers that build a Bundle and send every event through
 * logEvent(String, Bundle). That method logs each event at debug level and forwards it only once
 * init has obtained an analytics instance. The error, status and usage helpers differ only in the
 * event name and the item parameters they set. Each helper prints its exceptions instead of
 * throwing, so callers can report failures from inside their own catch blocks.
 */
package easy.lib;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import liuyuns.ezlog.Logger;

/**
 * Firebase Analytics Services.
 */
public class FA {

    /**
     * ******** init *********
     */
    private static FirebaseAnalytics analytics;

    public static void init(Context context) {
        try {
            // If getInstance throws, analytics stays null and events are only logged locally.
            analytics = FirebaseAnalytics.getInstance(context);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /***
     * ***** log errors ********
     */
    public static void logException(Exception e) {
        try {
            Bundle bundle = new Bundle();
            // toString puts the exception class name and its message into the item name.
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, e.toString());
            logEvent("ERROR", bundle);

        } catch (Exception e2) {
            e.printStackTrace();
        }

    }

    public static void logError(String error) {
        logEventWithItem("ERROR", error);
    }

    /**
     * ******** basic log function *********
     */
    public static void logEvent(String event, Bundle bundle) {
        try {
            // A null bundle is replaced with an empty one, so an event without parameters is still
            // sent.
            if (bundle == null) {
                bundle = new Bundle();
            }
            Logger.getLogger("FA").debugf("name:%s, bundle:%s", event, bundle);

            if (analytics != null) {
                analytics.logEvent(event, bundle);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Free-text status messages (spaces, colons, paths) are not valid event names, so they go as
     * the item of a "status" event.
     */
    public static void logEvent(String message) {
        logEventWithItem("status", message);
    }

    public static void logEventWithItem(String event, String item) {
        try {
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, item);

            logEvent(event, bundle);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * ******* usage events ******
     */
    public static void logUsage(Bundle bundle) {
        logEvent("usage", bundle);
    }

    public static void logUsageItem(String itemName) {
        logEventWithItem("usage", itemName);
    }

    public static void logUsageCategory(String category, String itemName) {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, category);
        // A null or empty item name is left out, and only the category is sent.
        if (!CommonUtil.isEmpty(itemName)) {
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, itemName);
        }
        logUsage(bundle);
    }
}
