/*
 * Initialised from a Context, queried for readiness and load state, then shown over an Activity.
 */
package ui.menu;

import android.app.Activity;
import android.content.Context;

public interface LifecycleHandler {

    boolean isReady();

    void show(Activity activity);

    boolean isLoaded();

    public void init(Context context);
}
