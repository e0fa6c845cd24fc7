/*
 * Intercepts the two-argument addView so that any ActionMenuView child is given MATCH_PARENT width
 * before Toolbar adds it, while other children pass through unchanged.
 */
package easy.fw;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Keep;
import androidx.appcompat.widget.ActionMenuView;
import androidx.appcompat.widget.Toolbar;

/**
 * Toolbar that stretches its action menu view to the full width.
 */
@Keep
public class MySplitToolbar extends Toolbar {
    public MySplitToolbar(final Context context) {
        super(context);
    }

    public MySplitToolbar(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public MySplitToolbar(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void addView(final View child, final ViewGroup.LayoutParams params) {
        if (child instanceof ActionMenuView) {
            // Changes the caller's params object in place, so the new width is the one the Toolbar
            // then uses.
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        }
        super.addView(child, params);
    }
}
