/*
 * Lists the four states that StateListener receives for a LifecycleHandler.
 */
package ui.menu;

public enum PurchaseState {
    None,
    Loaded,
    NewPurchase,
    Timeout,
}
