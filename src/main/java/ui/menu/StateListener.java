/*
 * A callback that receives a LifecycleHandler together with its new PurchaseState.
 */
package ui.menu;

public interface StateListener {
    void onStateChanged(LifecycleHandler handler, PurchaseState state);
}
