/*
 * Passes the context of each of its four constructors through getFixedContext before handing it to
 * the WebView superclass, so the view is built on whichever context the probe accepts.
 */
package easy.fw;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.webkit.WebView;

import androidx.annotation.Keep;

@Keep
public class MyWebView extends WebView {
    public MyWebView(final Context context) {
        super(getFixedContext(context));
    }

    public MyWebView(final Context context, final AttributeSet attrs) {
        super(getFixedContext(context), attrs);
    }

    public MyWebView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(getFixedContext(context), attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public MyWebView(final Context context, final AttributeSet attrs, final int defStyleAttr, final int defStyleRes) {
        super(getFixedContext(context), attrs, defStyleAttr, defStyleRes);
    }

    // Falls back to the application context when a WebView cannot be created with the given one.
    static Context getFixedContext(final Context context) {
        // Builds a throwaway WebView as a probe and destroys it at once; only whether construction
        // throws matters.
        try {
            new WebView(context).destroy();
        }
        catch (final Exception unused) {
            // Only a probe that throws switches to the application context.
            return context.getApplicationContext();
        }
        return context;
    }
}
