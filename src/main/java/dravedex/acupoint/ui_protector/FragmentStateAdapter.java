package dravedex.acupoint.ui_protector;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

/**
 * Base of the app's ViewPager2 adapters whose pages are fragments of the given host fragment.
 */
public abstract class FragmentStateAdapter extends androidx.viewpager2.adapter.FragmentStateAdapter {
    public FragmentStateAdapter(@NonNull Fragment fragment) {
        super(fragment);
    }
}
