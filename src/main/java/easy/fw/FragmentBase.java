/*
 * Base fragment whose overridable flags (title, search, pull-to-refresh, retention) default to
 * fixed values, with a logger tagged "ee_" plus the subclass name that records lifecycle
 * callbacks. When the fragment is shown again after being hidden, a non-empty getTitle() is copied
 * onto the host activity.
 */
package easy.fw;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import java.util.Locale;

import liuyuns.ezlog.Logger;

public abstract class FragmentBase extends Fragment {
    /**
     * Set at construction; getLogger() rebuilds it with the same tag if it is ever null.
     */
    protected Logger logger = Logger.of(String.format(Locale.ENGLISH, "ee_%s", this.getClass().getSimpleName()));

    public boolean isTitleEnabled() {
        // Follows hasCustomName(), so overriding that also changes this result.
        return hasCustomName();
    }

    public boolean goUp() {
        // Subclasses change going up by overriding onBackPressed, not this method.
        return onBackPressed();
    }

    /**
     * Override to go up; return true when the back press was handled.
     */
    public boolean onBackPressed() {
        return false;
    }

    public boolean hasCustomName() {
        return true;
    }

    public boolean isSearchable() {
        return true;
    }

    public boolean isPullToRefreshEnabled() {
        return true;
    }

    public boolean isRetained() {
        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getLogger().debug(this.getClass().getSimpleName());
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        logger.enterFormat("hidden=%b", hidden);
        super.onHiddenChanged(hidden);
        // The default empty title leaves the activity title untouched.
        if (!hidden && getTitle().length() > 0)
            getActivity().setTitle(getTitle());
        logger.exit();
    }

    @Override
    public void onPause() {
        super.onPause();
        getLogger().debug(this.getClass().getSimpleName());
    }

    @Override
    public void onResume() {
        super.onResume();
        getLogger().debug("visible: %b, added: %b, resumed: %b", this.isVisible(), this.isAdded(), isResumed());
    }

    @Override
    public void onViewStateRestored(Bundle bundle) {
        super.onViewStateRestored(bundle);
        getLogger().debug("%s, bundle: %s", this.getClass().getSimpleName(), bundle);
    }

    protected Logger getLogger() {
        if (logger == null) {
            logger = Logger.of(String.format(Locale.ENGLISH, "ee_%s", this.getClass().getSimpleName()));
        }

        return logger;
    }

    public String getTitle() {
        return "";
    }
}
