/*
 * Launches the app's start activity under Robolectric and checks that it shows its action bar and
 * a grid of group rows. For each group item, the test builds the row view through the adapter and
 * joins its two text fields with " | ", giving one string per row that is compared in order.
 */
package ethan.app.acupointsbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import dravedex.acupoint.ui.MainActivityBase;
import easy.tzy.Group;

@RunWith(RobolectricTestRunner.class)
public class StartTest
{
    /** Issue 2: the launcher activity shows the index of the 12 meridians from the bundled database. */
    @Test
    public void launcherShowsTheIndexOfTwelveMeridians()
    {
        Activity activity = AppRun.launch().get();
        assertTrue(activity instanceof MainActivityBase);
        assertTrue(((MainActivityBase) activity).getSupportActionBar().isShowing());

        GridView grid = activity.findViewById(R.id.s);
        ListAdapter adapter = grid.getAdapter();
        List<String> rows = new ArrayList<>();
        for (int pos = 0; pos < adapter.getCount(); pos++)
        {
            // Only group items are rendered and counted, so the expected 13 covers groups alone
            // and any other item in the adapter is skipped.
            if (!(adapter.getItem(pos) instanceof Group)) continue;
            // Passing null as the recycled view makes the adapter build a fresh row for each
            // position.
            View row = adapter.getView(pos, null, grid);
            rows.add(((TextView) row.findViewById(R.id.group_title)).getText() + " | "
                + ((TextView) row.findViewById(R.id.group_detail)).getText());
        }
        assertEquals(13, rows.size()); // the 12 meridians, then the vessels and extra points
        assertEquals("Lung Meridian | LU, Hand-Taiyin, 3AM - 5AM", rows.get(0));
        assertTrue(rows.get(9), rows.get(9).startsWith("Sanjiao Meridian | TE, "));
        assertTrue(rows.get(11), rows.get(11).startsWith("Liver Meridian | LR, "));
    }
}
