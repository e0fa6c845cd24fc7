/*
 * Wires a panel of debug buttons. They flip a static debug flag, clear the data context's index
 * table, show the summary, reset state, or hide the panel and reset the main activity. In
 * non-debug builds the panel is hidden and no button gets a listener.
 */
package dravedex.acupoint;

import android.view.View;

import easy.lib.CommonUtil;

import dravedex.acupoint.ui.MainActivityBase;

import ethan.app.acupointsbase.R;

import liuyuns.ezlog.Logger;

public class DebugModeTests {
    static final Logger LOG = Logger.of("ee_DebugModeTests");
    public static boolean enabled = false;

    public static void setupDebugButtons(View view) {
        LOG.enterf("view: %s", view);
        View v;
        // Returns early, so release builds never reach the findViewById calls below.
        if (!CommonUtil.isDebugVersion()) {
            view.setVisibility(View.GONE);
            LOG.leave();
            return;
        }
        // Initialize buttons
        if ((v = view.findViewById(R.id.debug_toggle_button)) != null) {
            v.setOnClickListener(btn -> toggleDebugMode(btn));
        }

        if ((v = view.findViewById(R.id.debug_clear_table_button)) != null)
        {
            // This is the only button made visible here; the others keep whatever visibility the
            // layout gives them.
            v.setVisibility(View.VISIBLE);
            v.setOnClickListener(btn -> clearTable(btn));
        }
        if ((v = view.findViewById(R.id.debug_summary_button)) != null)
            v.setOnClickListener(btn -> showSummary(btn));

        if ((v = view.findViewById(R.id.debug_reset_state_button)) != null)
            v.setOnClickListener(btn -> resetState(btn));
        if ((v = view.findViewById(R.id.debug_hide_button)) != null) {
            final View viewToHide = view;
            v.setOnClickListener(btn -> hideAndRefresh(viewToHide, btn));
        }
        LOG.leave();
    }

    private static void toggleDebugMode(View view) {
        enabled = !enabled;
    }

    private static void clearTable(View view) {
        LOG.info("Test: Begin clear table!");
        DataContext.getInstance().getIndexTable().clear();
        LOG.info("Test: End Clear table!");
    }

    private static void showSummary(View view) {
        // These handlers go through the static MainActivityBase.instance, so the main activity
        // must exist when a button is tapped.
        MainActivityBase.instance.showSummary();
    }

    private static void resetState(View view) {
        MainActivityBase.instance.onResetState();
    }

    private static void hideAndRefresh(View viewToHide, View view) {
        viewToHide.setVisibility(View.GONE);
        MainActivityBase.instance.onReset();
    }
}
