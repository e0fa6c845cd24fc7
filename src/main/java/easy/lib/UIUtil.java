package easy.lib;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

/**
 * View helpers.
 */
public final class UIUtil {
    /**
     * A ViewPager2 pages through its inner RecyclerView; giving that the paging touch slop makes
     * a page turn need a longer swipe, so slanted vertical scrolls inside a page do not turn it.
     */
    public static void enlargeTouchSlop(ViewPager2 pager) {
        View child = pager.getChildAt(0);
        if (child instanceof RecyclerView) {
            ((RecyclerView) child).setScrollingTouchSlop(RecyclerView.TOUCH_SLOP_PAGING);
        }
    }
}
