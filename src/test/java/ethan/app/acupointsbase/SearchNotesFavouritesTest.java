/*
 * Drives the main activity through Robolectric the way a user would, checking that search, point
 * notes, favourites and the favourite-category editor change the screen, the SQLite database and
 * the shared preferences together. Each test first calls start(), then works only through helpers:
 * bottomBar and openEditor navigate, type fills the toolbar's SearchView, cell, names and rows
 * read the grid that is on screen, and dialog and ok handle the latest alert dialog. restart()
 * tears the activity down and clears the app's cached data objects, so the next start() has to
 * reload from storage; this is how the tests prove that changes were saved. The run and app fields
 * hold the current activity for the helpers and are replaced on every start().
 */
package ethan.app.acupointsbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.appcompat.widget.ActionMenuView;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import dravedex.acupoint.AppConfig;
import dravedex.acupoint.DataContext;
import dravedex.acupoint.DbHelper;
import dravedex.acupoint.EthanAppBase;
import dravedex.acupoint.ui.MainActivityBase;
import model.AcupointItem;

/** Issue 4: search, notes, favourites and the favourite-category editor, used as a user would. */
@RunWith(RobolectricTestRunner.class)
public class SearchNotesFavouritesTest
{
    /**
     * Controller of the launched activity; restart() uses it to pause, stop and destroy the
     * activity before a new one is launched.
     */
    private ActivityController<? extends Activity> run;
    /**
     * The current activity cast to the app's base class. Every helper reads views and the title
     * through it, so start() must reassign it after each launch.
     */
    private MainActivityBase app;

    /** Search view: empty text lists every point, typing and submitting search, no match is empty. */
    @Test
    public void searchViewListsTheMatchingPoints()
    {
        start();
        bottomBar(R.id.action_search);
        assertTrue(searchView().isShown());
        // With an empty query the grid must hold exactly as many point names as the data context
        // has items.
        assertEquals(DataContext.getInstance().getAllItems().size(), names().size());

        // Each call replaces the search view's text, so every query below stands on its own and
        // does not narrow the one before it.
        type("zhong", false);
        assertTrue(names().containsAll(Arrays.asList("Zhongfu", "Danzhong", "Zhongzhu (KI15)")));
        type("LU1", false); // the code, through the point's text
        assertTrue(names().contains("Zhongfu"));
        // A query that matches nothing must leave the grid empty rather than falling back to all
        // points.
        type("qqqq", false);
        assertEquals(0, names().size());

        // The earlier calls only filtered; this one also submits, and the search view is then
        // expected to be hidden.
        type("zhongfu", true);
        assertFalse(searchView().isShown());
        assertEquals(Arrays.asList("Zhongfu"), names()); // the collapse searched nothing again
        // The cell is built fresh from the adapter, so the click runs whatever handler the adapter
        // attaches to position 0.
        cell(0).performClick();
        AppRun.idle();
        assertEquals("Zhongfu", app.getTitle().toString());
        // page() reads the HTML last handed to the visible web view, so this checks that the
        // point's content loaded, not just the title.
        assertTrue(page().contains("LU1 Zhongfu is point 1"));
    }

    /** Note dialog from the viewer and from the points list: saved, shown, found, kept, cleared. */
    @Test
    public void noteIsSavedShownFoundAndCleared() throws Exception
    {
        start();
        bottomBar(R.id.action_search);
        type("zhong", true);
        cell(0).performClick();
        AppRun.idle();
        // shown() asserts that exactly one visible view has this id, so a hidden copy in another
        // fragment cannot be clicked by mistake.
        shown(R.id.t).performClick();
        AlertDialog dialog = dialog();
        EditText text = dialog.findViewById(R.id.note_text);
        // A point with no note opens the dialog with an empty field.
        assertEquals("", text.getText().toString());
        text.setText("press lightly");
        ok(dialog);
        // After OK the icon must come from the filled-note drawable, and the database must hold
        // the note keyed by the point's name.
        assertEquals(R.drawable.ic_note, icon(shown(R.id.t)));
        assertEquals("press lightly", DbHelper.getInstance().loadAllNotes().get("Zhongfu"));

        // After restart() the data is reloaded from storage, so the search below finds the note
        // only if it was written to the database.
        restart();
        bottomBar(R.id.action_search);
        // Searching for a word that appears only in the note must return the point, so note text
        // takes part in search.
        type("lightly", true);
        assertEquals(Arrays.asList("Zhongfu"), names());
        assertEquals(R.drawable.ic_note, icon(cell(0).findViewById(R.id.w)));
        cell(0).performClick();
        AppRun.idle();
        // The point's page embeds the note under a heading, in exactly this markup.
        assertTrue(page().contains("<h2>My note</h2><p>press lightly</p>"));

        // A back key-down leaves the point page, and the list's cell then offers its own note
        // button.
        app.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AppRun.idle();
        View button = cell(0).findViewById(R.id.w);
        button.performClick();
        text = dialog().findViewById(R.id.note_text);
        assertEquals("press lightly", text.getText().toString());
        // Saving an empty note clears it: the icon goes back to the empty-note drawable and no
        // notes remain in the database.
        text.setText("");
        ok(dialog());
        assertEquals(R.drawable.ic_note_empty, icon(button));
        assertTrue(DbHelper.getInstance().loadAllNotes().isEmpty());
        bottomBar(R.id.action_search);
        // With the note gone, the earlier search word matches nothing.
        type("light", true);
        assertEquals(0, names().size());
    }

    /** Favourite button: dialog of categories, tick/untick, icon and DB flag, the list, a restart. */
    @Test
    public void favouritesFollowTheDialogAndSurviveARestart() throws Exception
    {
        start();
        bottomBar(R.id.action_search);
        type("zhongfu", true);
        View button = cell(0).findViewById(R.id.v);
        button.performClick();
        AlertDialog dialog = dialog();
        // The first row of the favourite dialog is the default category; clicking it ticks the
        // row, and OK confirms the choice.
        assertEquals("Default category", dialog.getListView().getAdapter().getItem(0).toString());
        dialog.getListView().performItemClick(null, 0, 0);
        ok(dialog);
        assertEquals(R.drawable.ic_fav_on, icon(button));
        // dbFavourite reads the favorite column straight from the database file, so this checks
        // what was stored, not only the icon.
        assertEquals(1, dbFavourite("Zhongfu"));

        cell(0).performClick();
        AppRun.idle();
        shown(R.id.h).performClick();
        dialog = dialog();
        // The viewer's dialog reflects the earlier choice with row 0 already checked; clicking it
        // unticks the row, and OK sets the stored flag to 0.
        assertTrue(dialog.getListView().isItemChecked(0));
        dialog.getListView().performItemClick(null, 0, 0);
        ok(dialog);
        assertEquals(R.drawable.ic_fav_off, icon(shown(R.id.h)));
        assertEquals(0, dbFavourite("Zhongfu"));
        // Ticks the default category again, so the point ends as a favourite before the
        // double-confirm check.
        shown(R.id.h).performClick();
        dialog().getListView().performItemClick(null, 0, 0);
        ok(dialog());
        shown(R.id.h).performClick(); // confirmed again: still held once
        ok(dialog());
        // Favourites are also saved in the acupoints-config prefs as a string under favs, and the
        // point's name must appear there in quotes.
        assertTrue(app.getSharedPreferences("acupoints-config", 0).getString("favs", "").contains("\"Zhongfu\""));

        restart();
        // After the restart the favourites tab lists category rows, not points; opening the first
        // row lists that category's points.
        bottomBar(R.id.action_favs);
        assertEquals("My Favorites", app.getTitle().toString());
        assertEquals(Arrays.asList("Default category"), rows());
        cell(0).performClick();
        AppRun.idle();
        assertEquals(Arrays.asList("Zhongfu"), names());
        cell(0).findViewById(R.id.v).performClick(); // inside a category the button removes the point
        assertEquals(0, names().size());
        // Removing the point from inside a category also drops its name from the saved favs
        // string.
        assertFalse(app.getSharedPreferences("acupoints-config", 0).getString("favs", "").contains("Zhongfu"));
    }

    /** Category editor from the favourites menu: add up to the cap, rename, drag, delete; kept. */
    @Test
    public void categoryEditorChangesAreKept() throws Exception
    {
        start();
        openEditor();
        // The cap is a static field that the whole process shares, so its old value is kept here
        // and put back in finally; otherwise later tests would run with a cap of 3.
        int cap = AppConfig.maxItems;
        try
        {
            AppConfig.maxItems = 3; // the app's Ticker: AcupointsApp.getMaxFavCategories()
            addCategory("Neck");
            addCategory("Back");
            // Clearing the recorded dialogs lets the next assertion prove that the add button
            // opened none.
            ShadowDialog.reset();
            app.getActiveFragment().getView().findViewById(R.id.btn_add).performClick();
            AppRun.idle();
            // Default category plus Neck and Back makes 3, which equals the cap, so a fourth add
            // is refused with a toast instead of a dialog.
            assertEquals(null, ShadowDialog.getLatestDialog());
            assertEquals("You have reached the maximum number of favorite categories.", ShadowToast.getTextOfLatestToast());
        }
        finally
        {
            AppConfig.maxItems = cap;
        }
        assertEquals(Arrays.asList("Default category", "Neck", "Back"), categories());

        bottomBar(R.id.action_search);
        type("zhongfu", true);
        cell(0).findViewById(R.id.v).performClick();
        // Rows 1 and 2 are Neck and Back, so the point is added to both new categories.
        dialog().getListView().performItemClick(null, 1, 1);
        dialog().getListView().performItemClick(null, 2, 2);
        ok(dialog());

        openEditor();
        // Row 2 is Back, and its edit dialog must come prefilled with the current name.
        categoryRow(2).findViewById(R.id.btn_edit).performClick();
        EditText name = dialog().findViewById(R.id.edit_name);
        assertEquals("Back", name.getText().toString());
        name.setText("Upper back");
        ok(dialog());
        // Dragging row 2 onto row 1 swaps Upper back and Neck.
        drag(2, 1);
        assertEquals(Arrays.asList("Default category", "Upper back", "Neck"), categories());
        // Row 2 is now Neck, which is deleted; the point stays in Upper back.
        categoryRow(2).findViewById(R.id.btn_delete).performClick();
        AppRun.idle();
        assertEquals(Arrays.asList("Default category", "Upper back"), categories());

        restart();
        bottomBar(R.id.action_favs);
        assertEquals(Arrays.asList("Default category", "Upper back"), rows());
        // Row 1 is Upper back, which must still hold the point that was ticked under Back before
        // the rename and the move.
        cell(1).performClick();
        AppRun.idle();
        assertEquals(Arrays.asList("Zhongfu"), names());
    }

    /**
     * Launches a fresh activity and keeps its controller and instance. Tests call this first, and
     * restart() calls it last.
     */
    private void start()
    {
        run = AppRun.launch();
        app = (MainActivityBase) run.get();
    }

    /** The app ends and starts again: its data (DataContext, DbHelper) is loaded anew from the DB and prefs. */
    private void restart() throws Exception
    {
        // The activity goes through its full teardown before the cached data is dropped.
        run.pause().stop().destroy();
        // Sets the app singleton's dataContext field to null by reflection; setAccessible allows
        // the write whatever the field's visibility.
        Field data = EthanAppBase.class.getDeclaredField("dataContext");
        data.setAccessible(true);
        data.set(EthanAppBase.getInstance(), null);
        EthanAppBase.getInstance().resetDbHelper(0);
        start();
    }

    /**
     * Triggers a bottom-bar action by id, as if its menu item were tapped, then calls
     * AppRun.idle() before returning, so callers read views only after that call.
     */
    private void bottomBar(int id)
    {
        ((ActionMenuView) app.findViewById(R.id.bottom_bar)).getMenu().performIdentifierAction(id, 0);
        AppRun.idle();
    }

    private Menu actionBarMenu()
    {
        return ((Toolbar) app.findViewById(androidx.appcompat.R.id.action_bar)).getMenu();
    }

    /**
     * The search view is the action view of an item in the toolbar menu, not a standalone view in
     * the layout.
     */
    private SearchView searchView()
    {
        return (SearchView) actionBarMenu().findItem(R.id.action_search_view).getActionView();
    }

    private void type(String text, boolean submit)
    {
        searchView().setQuery(text, submit);
        AppRun.idle();
    }

    /** The favourites list's menu (group_menu) item opens the category editor. */
    private void openEditor()
    {
        bottomBar(R.id.action_favs);
        Menu menu = actionBarMenu();
        for (int i = 0; i < menu.size(); i++)
        {
            MenuItem item = menu.getItem(i);
            // contentEquals compares with the title CharSequence whatever its concrete type.
            if (item.isVisible() && "Edit favorites".contentEquals(item.getTitle()))
                app.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
        }
        AppRun.idle();
        assertEquals("Edit Favorite Categories", app.getTitle().toString());
    }

    private void addCategory(String name)
    {
        app.getActiveFragment().getView().findViewById(R.id.btn_add).performClick();
        ((EditText) dialog().findViewById(R.id.edit_name)).setText(name);
        ok(dialog());
    }

    private RecyclerView categoryList()
    {
        return app.getActiveFragment().getView().findViewById(R.id.recycler_view);
    }

    private View categoryRow(int pos)
    {
        // findViewHolderForAdapterPosition returns null for a row that is not laid out, so pos
        // must be a row that is currently bound on screen.
        return categoryList().findViewHolderForAdapterPosition(pos).itemView;
    }

    private List<String> categories()
    {
        List<String> names = new ArrayList<>();
        for (int pos = 0; pos < categoryList().getAdapter().getItemCount(); pos++)
            names.add(((TextView) categoryRow(pos).findViewById(R.id.title)).getText().toString());
        return names;
    }

    /** Presses a row's drag handle and moves the finger up or down to another row. */
    private void drag(int from, int to)
    {
        // The finger starts at the centre of the handle, in window coordinates, and travels (to -
        // from) row heights times 1.2; for drag(2, 1) with 100-pixel rows that is -120 px, a
        // little more than one row upward.
        View row = categoryRow(from), handle = row.findViewById(R.id.drag_handle);
        int[] at = new int[2];
        handle.getLocationInWindow(at);
        float x = at[0] + handle.getWidth() / 2f, y = at[1] + handle.getHeight() / 2f, dy = (to - from) * row.getHeight() * 1.2f;
        View window = app.getWindow().getDecorView();
        // All events share downTime t; event times advance 20 ms per step, and the up event comes
        // at t + 300.
        long t = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int step = 1; step <= 10; step++)
        {
            // Ten move events spread the travel evenly, each one a tenth of dy further; waitFor,
            // given a condition that is never true, is used for its timeout of 30 between moves.
            window.dispatchTouchEvent(MotionEvent.obtain(t, t + step * 20, MotionEvent.ACTION_MOVE, x, y + dy * step / 10, 0));
            AppRun.waitFor(() -> false, 30);
        }
        window.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, x, y + dy, 0));
        AppRun.idle();
    }

    /**
     * Finds the one visible view with this id anywhere in the window and fails the test if there
     * are none or several.
     */
    private View shown(int id)
    {
        List<View> found = shown(app.getWindow().getDecorView(), id, new ArrayList<>());
        assertEquals(1, found.size());
        return found.get(0);
    }

    /**
     * A depth-first walk over the view tree. isShown also requires every ancestor to be visible,
     * so views inside hidden containers are skipped.
     */
    private static List<View> shown(View view, int id, List<View> found)
    {
        if (view.getId() == id && view.isShown()) found.add(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                shown(((ViewGroup) view).getChildAt(i), id, found);
        return found;
    }

    private View cell(int pos)
    {
        GridView grid = (GridView) shown(R.id.s);
        // getView with a null convertView builds a detached view for the position; clicks on it
        // run the adapter's handlers, but it is not the cell on screen.
        return grid.getAdapter().getView(pos, null, grid);
    }

    /** Names of the points in the shown grid. */
    private List<String> names()
    {
        ListAdapter adapter = ((GridView) shown(R.id.s)).getAdapter();
        List<String> names = new ArrayList<>();
        for (int pos = 0; pos < adapter.getCount(); pos++)
            if (adapter.getItem(pos) instanceof AcupointItem) names.add(((AcupointItem) adapter.getItem(pos)).name);
        return names;
    }

    /** Titles of the rows in the shown group list. */
    private List<String> rows()
    {
        GridView grid = (GridView) shown(R.id.s);
        List<String> titles = new ArrayList<>();
        for (int pos = 0; pos < grid.getAdapter().getCount(); pos++)
            titles.add(((TextView) grid.getAdapter().getView(pos, null, grid).findViewById(R.id.group_title)).getText().toString());
        return titles;
    }

    private String page()
    {
        // Reads the HTML that the visible web view received through loadDataWithBaseURL, as
        // Robolectric's shadow recorded it; if nothing was loaded, the null record throws.
        return shadowOf((WebView) shown(R.id.f0)).getLastLoadDataWithBaseURL().data;
    }

    private static int icon(View image)
    {
        // Identifies a drawable by the resource id Robolectric recorded when it was created, so
        // icons are compared by resource, not by pixels.
        return shadowOf(((ImageView) image).getDrawable()).getCreatedFromResId();
    }

    private static AlertDialog dialog()
    {
        // Calls idle before reading, so the latest recorded dialog includes any dialog opened by
        // work that runs during that call.
        AppRun.idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void ok(AlertDialog dialog)
    {
        // Taps the positive button, then idles so that the dialog's action has run before the
        // caller checks its effects.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.idle();
    }

    private static int dbFavourite(String title)
    {
        // Opens acupoints.db in the helper's directory read-only, on a separate connection outside
        // the app's data layer.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(DbHelper.getInstance().getDirPath() + "/acupoints.db", null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor cur = db.rawQuery("select favorite from index_tb where title = ?", new String[]{title}))
        {
            // The result of moveToFirst is ignored; if no row has the title, getInt throws and the
            // test fails.
            cur.moveToFirst();
            return cur.getInt(0);
        }
        finally
        {
            db.close();
        }
    }
}
