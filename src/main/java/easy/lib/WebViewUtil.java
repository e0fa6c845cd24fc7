package easy.lib;

import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

import liuyuns.ezlog.Logger;

/**
 * Set-up and care of the app's WebViews.
 */
public final class WebViewUtil {
    static Logger logger = Logger.getLogger("ee_WebViewUtil");

    /**
     * JavaScript on, for the pages' load() scripts, and file access for file:///android_asset
     * pages and images.
     */
    public static void configure(WebView webView) {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setAllowFileAccess(true);
    }

    public static void runScript(WebView webView, String script) {
        webView.evaluateJavascript(script, null);
    }

    /**
     * A WebView whose renderer is gone can not be used again: it is taken out of the view tree and
     * destroyed, so the app goes on without it.
     */
    public static void recover(WebView webView) {
        logger.enter();
        if (webView.getParent() instanceof ViewGroup) {
            ((ViewGroup) webView.getParent()).removeView(webView);
        }
        webView.destroy();
        logger.leave();
    }
}
