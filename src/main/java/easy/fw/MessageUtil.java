/*
 * Every helper ends in showMessage, which builds and shows a toast at once; showMessageRes first
 * resolves the string resource through the given context.
 */
package easy.fw;

import android.content.Context;
import android.widget.Toast;

/**
 * Short messages shown as toasts; longDuration picks the long toast.
 */
public final class MessageUtil {
    public static void showMessage(Context context, String message, boolean longDuration) {
        Toast.makeText(context, message, longDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
    }

    public static void showToast(Context context, String message, boolean longDuration) {
        showMessage(context, message, longDuration);
    }

    public static void showMessageRes(Context context, int resId, boolean longDuration) {
        // An unknown resId makes getString throw before any toast is built.
        showMessage(context, context.getString(resId), longDuration);
    }
}
