/*
 * Runs the app's start-up under Robolectric and checks what it leaves behind: parsed language
 * settings, a remote setting, the ready flag, a database copied into the preferred cache folder,
 * an index table rebuilt on demand, and older or newer files that keep their favourites and notes.
 * It also checks that notes move over from a file in another cache folder and that the debug panel
 * shows only for a package name ending in ".debug". Two Application subclasses set static state or
 * write database files before calling super.onCreate, so start-up sees them. Each test waits for
 * isLoadComplete before it looks, and the helpers read single values through a DbHelper, opening
 * and releasing it in pairs.
 */
package ethan.app.acupointsbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import dravedex.acupoint.AppConfig;
import dravedex.acupoint.DataContext;
import dravedex.acupoint.DbHelper;
import dravedex.acupoint.DebugModeTests;
import dravedex.acupoint.EthanAppBase;
import dravedex.acupoint.ui.SummaryViewFragment;
import easy.lib.CommonUtil;
import easy.lib.storage.CacheMgr;
import easy.tzy.Group;
import easy.tzy.IndexTable;
import model.AcupointItem;

@RunWith(RobolectricTestRunner.class)
public class StartupDataTest
{
    /**
     * Used as the expected count after a first copy, a reset or a fallback, and as the base for
     * the downgrade case, which keeps one extra row.
     */
    static final int BUNDLED_ROWS = 381; // index_tb rows of assets/data/acupoints.db

    /** The app, with the start-up's results cleared (static, they outlive earlier tests) and a remote value set. */
    public static class FreshStartApp extends AcupointsApp
    {
        @Override
        public void onCreate()
        {
            // Clearing these statics makes the assertions prove that this start-up set them, not
            // an earlier test.
            AppConfig.languagesObject = new JSONObject();
            AppConfig.dbReady = false;
            // Set before super.onCreate so the start-up can read 7;
            // startUpLoadsSettingsAndReportsReady then expects it in diseaseStatusTtl.
            FirebaseRemoteConfig.getInstance().setDefaultsAsync(Collections.singletonMap("tcm_disease_status", 7L));
            super.onCreate();
        }
    }

    /** The app, started over a version-10 database holding a note, with an older copy holding notes in another cache folder. */
    public static class LegacyNotesApp extends AcupointsApp
    {
        @Override
        public void onCreate()
        {
            // Both files are written before super.onCreate, so start-up finds a version-10 live
            // database with a Hegu note, and a legacy file with notes for Hegu and for Zusanli,
            // which has none live.
            File live = CacheMgr.getCacheDir(this, AppConfig.dataDirectory);
            oldDb(new File(live, "acupoints.db"), 10, "Hegu", "my note");
            oldDb(legacyFile(this), 10, "Hegu", "old note", "Zusanli", "old Zusanli note");
            super.onCreate();
        }
    }

    /**
     * Returns the last cache folder whose path differs from the live one, or null when
     * getCacheDirs lists no other folder.
     */
    static File legacyFile(Context context)
    {
        String live = CacheMgr.getCacheDir(context, AppConfig.dataDirectory).getAbsolutePath();
        File other = null;
        for (String dir : CacheMgr.getCacheDirs(context, AppConfig.dataDirectory))
            if (!dir.equals(live)) other = new File(dir, "acupoints.db");
        return other;
    }

    /** A database of an earlier (or later) version, schema as DbHelper makes it: Hegu a favourite, a row of its own, notes (name, note...). */
    static void oldDb(File file, int version, String... notes)
    {
        // Creates the folder first so SQLite can create the file in a cache folder that does not
        // exist yet.
        file.getParentFile().mkdirs();
        // Removes any earlier file and its side files, so the tables below are always created on
        // an empty database.
        SQLiteDatabase.deleteDatabase(file);
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        db.execSQL("create table index_tb (id integer primary key, favorite integer, title text, link text, parent text, pinyin text, stdname text, tags text)");
        // Hegu (id 204) is stored as a favourite, and row 1600 is not in the bundled data, so the
        // upgrade test can tell whether rows of the user's own are kept.
        db.execSQL("insert into index_tb values (204, 1, 'Hegu', 'LI4', '9002', 'Hegu', 'LI4', ''), (1600, 0, 'Own point', '', '9001', '', 'X1', '')");
        db.execSQL("create table item_notes (key text primary key, note text)");
        // Notes come in name/note pairs; an odd count throws ArrayIndexOutOfBoundsException on
        // notes[i + 1].
        for (int i = 0; i < notes.length; i += 2)
            db.execSQL("insert into item_notes values (?, ?)", new Object[]{notes[i], notes[i + 1]});
        db.setVersion(version);
        db.close();
    }

    static EthanAppBase startedApp()
    {
        EthanAppBase app = (EthanAppBase) RuntimeEnvironment.getApplication();
        // Polls isLoadComplete for up to 10000 ms and fails the test if start-up has not finished
        // by then.
        assertTrue("start-up finished", AppRun.waitFor(app::isLoadComplete, 10000));
        return app;
    }

    static long number(DbHelper helper, String sql, String... args)
    {
        // Each open is matched by releaseDb in finally, even when the query throws, so a failing
        // assertion leaves no open database for the next call.
        SQLiteDatabase db = helper.openWritableDb();
        try
        {
            // longForQuery returns the first column of the first row; a query with no rows throws
            // instead of returning 0.
            return DatabaseUtils.longForQuery(db, sql, args);
        }
        finally
        {
            helper.releaseDb();
        }
    }

    static String text(DbHelper helper, String sql, String... args)
    {
        SQLiteDatabase db = helper.openWritableDb();
        try
        {
            return DatabaseUtils.stringForQuery(db, sql, args);
        }
        finally
        {
            helper.releaseDb();
        }
    }

    /**
     * The file start-up copies the bundled database to, in the helper's preferred cache folder.
     */
    static File preferredDb()
    {
        return new File(CacheMgr.getCacheDir(RuntimeEnvironment.getApplication(), AppConfig.dataDirectory), "acupoints.db");
    }

    /** Job 1: onCreate -> AppInitializer parses the languages, reads the remote value, waits (unpaid), sets dbReady, reports ready. */
    @Test
    @Config(application = FreshStartApp.class)
    public void startUpLoadsSettingsAndReportsReady()
    {
        try
        {
            EthanAppBase app = startedApp();
            assertFalse(app.isPurchased());
            assertEquals("French/Français", AppConfig.languagesObject.optJSONObject("fr").optString("displayName"));
            assertEquals(7, AppConfig.diseaseStatusTtl);
            // A true flag here means the database has the table for the current language, "en"
            // mapping to items.
            assertTrue(AppConfig.dbReady); // the database has the table of the current language ("en": items)
            assertEquals(13, DataContext.getInstance().getIndexTable().size());
        }
        finally
        {
            // FirebaseRemoteConfig.getInstance is a shared instance, so the value is put back for
            // the tests that follow.
            FirebaseRemoteConfig.getInstance().setDefaultsAsync(Collections.singletonMap("tcm_disease_status", 0L)); // Firebase's default
        }
    }

    /** Job 2: the first start copies the bundled database to the preferred location; resetDbHelper; an emptied index is rebuilt; a group holds the rows whose parent is its id. */
    @Test
    public void databaseIsCopiedResetAndRebuilt()
    {
        EthanAppBase app = startedApp();
        DbHelper first = app.getDbHelper();
        assertTrue(preferredDb().isFile());
        // Shows that the helper opened the copy in the preferred folder and not some other file.
        assertEquals(preferredDb().getParentFile(), new File(first.getDirPath()));
        assertEquals(BUNDLED_ROWS, number(first, "select count(*) from index_tb"));
        assertEquals(1, number(first, "select count(*) from items where key = 'Hegu'"));

        // The new helper replaces the old one as DbHelper.getInstance() and sees the same copied
        // file, with all bundled rows.
        DbHelper second = app.resetDbHelper(0);
        assertNotSame(first, second);
        assertSame(second, DbHelper.getInstance());
        assertEquals(BUNDLED_ROWS, number(second, "select count(*) from index_tb"));

        IndexTable table = DataContext.getInstance().getIndexTable();
        // After clear, size() refills the same table object from the database. The last check
        // shows the rebuild leaves a different helper as the shared instance.
        table.clear();
        assertSame(table, DataContext.getInstance().getIndexTable());
        assertEquals(13, table.size());
        assertEquals("Hegu", DataContext.getInstance().findItem("LI4").name);
        assertNotSame(second, DbHelper.getInstance());

        // A group with id 1 that no row points to as its parent; loadGroup must add nothing to it.
        Group<AcupointItem> one = new Group<>("one", null);
        one.id = 1;
        DbHelper.getInstance().loadGroup(one, table);
        assertEquals(0, one.size()); // no row's parent is 1 ("9001", "20001" are other groups)
    }

    /** An unusable location (a folder where the file should be) sends the database to the other one, either way. */
    @Test
    public void unusableLocationFallsBackToTheOther()
    {
        EthanAppBase app = startedApp();
        // The helper is closed first so the file can be deleted. A folder created at the file's
        // path then makes the preferred location unusable.
        app.getDbHelper().closeQuietly();
        assertTrue(SQLiteDatabase.deleteDatabase(preferredDb()) && preferredDb().mkdir());

        // With the preferred path blocked, the helper opens a copy at the app's internal database
        // path instead.
        DbHelper internal = app.resetDbHelper(0);
        File internalDb = app.getDatabasePath("acupoints.db");
        assertEquals(internalDb.getParentFile(), new File(internal.getDirPath()));
        assertEquals(BUNDLED_ROWS, number(internal, "select count(*) from index_tb"));

        internal.closeQuietly();
        // Now the internal path is blocked and the preferred path freed again; the helper made
        // with argument 1 ends up in the preferred folder.
        assertTrue(SQLiteDatabase.deleteDatabase(internalDb) && internalDb.mkdir() && preferredDb().delete());
        DbHelper external = app.resetDbHelper(1);
        assertEquals(preferredDb().getParentFile(), new File(external.getDirPath()));
        assertEquals(BUNDLED_ROWS, number(external, "select count(*) from index_tb"));
    }

    /** An older version is upgraded, a newer one downgraded: favourites and notes stay, bundled rows are merged again. */
    @Test
    public void olderDatabaseUpgradedNewerDowngradedKeepingFavouritesAndNotes()
    {
        EthanAppBase app = startedApp();
        app.getDbHelper().closeQuietly();
        // A version-10 file, below the current 11, with Hegu as a favourite and one note.
        oldDb(preferredDb(), 10, "Hegu", "my note");
        DbHelper upgraded = app.resetDbHelper(0);
        assertTrue(upgraded.upgraded);
        assertEquals(BUNDLED_ROWS, number(upgraded, "select count(*) from index_tb"));
        assertEquals(1, number(upgraded, "select favorite from index_tb where title = 'Hegu'"));
        // Zhongfu is not in the old file, so its favourite value of 1 comes from the bundled rows
        // merged in.
        assertEquals(1, number(upgraded, "select favorite from index_tb where title = 'Zhongfu'"));
        assertEquals(0, number(upgraded, "select count(*) from index_tb where id = 1600")); // content tables rebuilt below 11
        assertEquals("my note", text(upgraded, "select note from item_notes where key = 'Hegu'"));
        assertEquals(11, number(upgraded, "pragma user_version"));

        upgraded.closeQuietly();
        // Version 12, above the current 11. The downgrade also sets upgraded, keeps the own row
        // (bundled count + 1) and the note, and ends at version 11.
        oldDb(preferredDb(), 12, "Hegu", "later note");
        DbHelper downgraded = app.resetDbHelper(0);
        assertTrue(downgraded.upgraded);
        assertEquals(BUNDLED_ROWS + 1, number(downgraded, "select count(*) from index_tb")); // own row kept
        assertEquals(1, number(downgraded, "select favorite from index_tb where title = 'Hegu'"));
        assertEquals("later note", text(downgraded, "select note from item_notes where key = 'Hegu'"));
        assertEquals(11, number(downgraded, "pragma user_version"));
    }

    /** Job 3: notes of an old database in another cache folder land at start on points without a note; the old file goes. */
    @Test
    @Config(application = LegacyNotesApp.class)
    public void legacyNotesMigratedAtStart()
    {
        EthanAppBase app = startedApp();
        DataContext data = DataContext.getInstance();
        // Zusanli had no live note, so the legacy note lands both in memory and in item_notes.
        assertEquals("old Zusanli note", data.findItem("Zusanli").note);
        assertEquals("old Zusanli note", text(app.getDbHelper(), "select note from item_notes where key = 'Zusanli'"));
        assertEquals("my note", data.findItem("Hegu").note); // a point with a note keeps it
        assertEquals("my note", text(app.getDbHelper(), "select note from item_notes where key = 'Hegu'"));
        // The legacy file is removed once its notes are merged.
        assertFalse(legacyFile(app).exists());
    }

    static void packageName(Context context) throws Exception
    {
        // The cached flag is cleared by reflection so CommonUtil.init judges debug mode again from
        // the given context's package name.
        Field checked = CommonUtil.class.getDeclaredField("debugChecked"); // isDebugVersion() caches its answer
        checked.setAccessible(true);
        checked.setBoolean(null, false);
        CommonUtil.init(context);
    }

    /** Job 4: the debug panel is hidden in release; in a ".debug" package its buttons clear, show the summary, reset, hide, toggle. */
    @Test
    public void debugPanelOnlyInDebugMode() throws Exception
    {
        EthanAppBase app = startedApp();
        try
        {
            // Initialising with the unwrapped app gives release mode, so a freshly launched
            // activity hides the panel.
            packageName(app);
            Activity release = AppRun.launch().get();
            assertEquals(View.GONE, release.findViewById(R.id.debug_panel).getVisibility());

            // The wrapper appends ".debug" to the package name, which switches the next launched
            // activity into debug mode.
            packageName(new ContextWrapper(app)
            {
                @Override
                public String getPackageName()
                {
                    return super.getPackageName() + ".debug";
                }
            });
            Activity debug = AppRun.launch().get();
            View panel = debug.findViewById(R.id.debug_panel);
            assertEquals(View.VISIBLE, panel.getVisibility());

            panel.findViewById(R.id.debug_toggle_button).performClick();
            assertTrue(DebugModeTests.enabled);

            panel.findViewById(R.id.debug_summary_button).performClick();
            // Lets the pending fragment transaction run before the summary fragment is looked up
            // by its tag.
            AppRun.idle();
            Fragment summary = ((FragmentActivity) debug).getSupportFragmentManager().findFragmentByTag("frag_summary");
            assertTrue(summary instanceof SummaryViewFragment && summary.isVisible());

            panel.findViewById(R.id.debug_reset_state_button).performClick();

            // The table is taken before the click, so the size check is made on the same object
            // the button cleared.
            IndexTable table = DataContext.getInstance().getIndexTable();
            View clear = panel.findViewById(R.id.debug_clear_table_button);
            assertEquals(View.VISIBLE, clear.getVisibility());
            clear.performClick();
            assertEquals(0, table.size());

            panel.findViewById(R.id.debug_hide_button).performClick();
            assertEquals(View.GONE, panel.getVisibility());
        }
        finally
        {
            // Both statics outlive this test, so debug mode and the cached package check are put
            // back to release for later tests.
            DebugModeTests.enabled = false;
            packageName(app);
        }
    }
}
