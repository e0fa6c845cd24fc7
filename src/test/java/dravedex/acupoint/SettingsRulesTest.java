/*
 * Robolectric tests for the jobs behind the settings screen: importing language packs into
 * per-language tables, exporting and restoring favourites and notes as one backup string,
 * BackupManager's sign-in callbacks, and the language list shown in the settings. The tests share
 * the app's DataContext and DbHelper singletons. Two tests change static AppConfig fields and put
 * them back in finally blocks, so later tests still run in English with the normal languages
 * table.
 */
package dravedex.acupoint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import dravedex.acupoint.ui.SettingsActivity;
import easy.fw.BackupManager;
import model.AcupointItem;

/** The rules the settings jobs rest on: language packs, the backup content, BackupManager's callbacks, the language list. */
@RunWith(RobolectricTestRunner.class)
public class SettingsRulesTest
{
    @Test
    public void languagePackPairsAreTrimmedReplacedAndUsedForTextAndSearch()
    {
        DbHelper db = DbHelper.getInstance();
        AcupointItem zhongfu = DataContext.getInstance().findItem("LU1");
        assertFalse(db.hasLanguageTable("pt"));

        // The pack is split on "##" into key/text pairs. Here Zhongfu gets "<p>um</p>" and Yunmen
        // gets "<p>dois</p>", while the last key, Tianfu, has no text and is dropped.
        assertTrue(db.importTranslations("pt", " Zhongfu ## <p>um</p> ##Yunmen##<p>dois</p>##Tianfu"));
        assertTrue(db.hasLanguageTable("pt"));
        assertEquals(Arrays.asList("Yunmen"), db.searchItems("%dois%", "pt"));
        assertEquals(Arrays.asList(), db.searchItems("%Tianfu%", "pt")); // a key without its text is dropped
        assertEquals(Arrays.asList(), db.searchItems("%Lung Meridian%", "pt")); // English text is not searched

        // A second import for the same language replaces Zhongfu's text but keeps Yunmen's pair,
        // as the search below still shows.
        db.importTranslations("pt", "Zhongfu##<p>um, de novo</p>");
        // loadItemText reads the table of AppConfig.language, so the language is switched first
        // and reset afterwards; otherwise later tests would see Portuguese.
        AppConfig.language = "pt";
        try
        {
            db.loadItemText(zhongfu);
            assertEquals("<p>um, de novo</p>", zhongfu.getLocalizedContent());
            assertEquals(Arrays.asList("Yunmen"), db.searchItems("%dois%", "pt"));
        }
        finally
        {
            AppConfig.language = "en";
        }
    }

    @Test
    public void backupContentRoundTripsFavouritesAndNotesAndBadContentChangesNothing() throws Exception
    {
        DataContext dc = DataContext.getInstance();
        AcupointItem zhongfu = dc.findItem("LU1"), yunmen = dc.findItem("LU2");
        dc.favGroups.get(0).add(zhongfu);
        dc.favGroups.addGroup(dc.favGroups.newGroup("Daily"));
        dc.favGroups.get(1).add(yunmen);
        // A newline and quotes in the note check that the export escapes them.
        dc.setNote(yunmen, "two lines\n\"quoted\"");

        String backup = dc.exportBackup();
        assertFalse(backup.contains("\n")); // an import joins the lines of the file
        JSONObject json = new JSONObject(backup);
        assertEquals("fav", new JSONObject(json.getString("favs")).getString("key"));
        assertEquals("notes", new JSONObject(json.getString("notes")).getString("key"));

        // Favourites and the note are emptied first, so the checks below can tell whether a
        // restore changed anything.
        dc.favGroups.loadFromJson("{\"key\":\"fav\",\"v\":\"v1\",\"data\":[]}");
        dc.setNote(yunmen, "");
        // Empty text, text that is not JSON, and JSON without favourites must each leave the
        // emptied state as it is; this is checked after every attempt.
        for (String bad : Arrays.asList("", "not a backup", "{\"notes\":\"{}\"}"))
        {
            dc.restoreBackup(bad);
            assertEquals(0, dc.favGroups.size());
            assertEquals("", dc.getNote(yunmen));
        }

        dc.restoreBackup(backup);
        assertEquals(2, dc.favGroups.size());
        assertEquals("Daily", dc.favGroups.get(1).name);
        // Restored points are looked up by id, which shows the names in the backup were matched
        // back to the loaded points.
        assertTrue(dc.favGroups.get(0).findById(zhongfu.id, AcupointItem.class) != null);
        assertTrue(dc.favGroups.get(1).findById(yunmen.id, AcupointItem.class) != null);
        assertEquals("two lines\n\"quoted\"", dc.getNote(yunmen));
    }

    @Test
    public void backupManagerTakesOneReadAndOneWriteAtATimeAndReportsEachOnce()
    {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BackupManager manager = new BackupManager(activity);
        List<String> heard = new ArrayList<>();
        BackupManager.BackupListener write = new BackupManager.BackupListener()
        {
            public String getContent() { return "{}"; }
            public void onSuccess() { heard.add("written"); }
            public void onError(String error) { heard.add("write: " + error); }
        };
        BackupManager.RestoreListener read = new BackupManager.RestoreListener()
        {
            public void onSuccess(String content) { heard.add("read"); }
            public void onError(String error) { heard.add("read: " + error); }
        };

        assertTrue(manager.setWriteCallback(write));
        // While a write is pending, a second one is refused; reads follow the same rule, one at a
        // time.
        assertFalse(manager.setWriteCallback(write));
        assertTrue(manager.setReadCallback(read));
        assertFalse(manager.setReadCallback(read));
        // The sign-in activity's request code; the same code is fed back to onActivityResult
        // below.
        assertEquals(8193, shadowOf(activity).getNextStartedActivityForResult().requestCode);

        manager.onActivityResult(8193, Activity.RESULT_CANCELED, null); // a cancelled sign-in fails both
        // Idling the main looper runs anything the manager posted there before the heard list is
        // checked.
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("read: Cannot sign-in to google drive!", "write: Cannot sign-in to google drive!"), heard);
        // Once a failure has been reported, both slots take a new callback, and each listener was
        // told exactly once.
        assertTrue(manager.setWriteCallback(write));
        assertTrue(manager.setReadCallback(read));
        heard.clear();

        manager.onActivityResult(8193, Activity.RESULT_OK, new Intent()); // a result without an account
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("read: Cannot sign-in to google drive!", "write: Cannot sign-in to google drive!"), heard);
        assertTrue(manager.setWriteCallback(write));
        assertTrue(manager.setReadCallback(read));
    }

    @Test
    public void languageListPutsTheArraysFirstThenNewTableLanguagesMarkingThoseWithoutATable() throws Exception
    {
        // The real table is kept so the finally block can put it back.
        JSONObject table = AppConfig.languagesObject;
        // zz gets a table, so it is listed by its displayName with no mark. xx has no displayName
        // and shows its code. fr is already in the arrays, so "Other French" is not used.
        DbHelper.getInstance().importTranslations("zz", "Zhongfu##z");
        AppConfig.languagesObject = new JSONObject(
            "{\"fr\":{\"displayName\":\"Other French\"},\"zz\":{\"displayName\":\"Zed\"},\"xx\":{},\"ta\":{\"displayName\":\"Tamil\"}}");
        try
        {
            SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
            ListPreference lang = (ListPreference) ((PreferenceFragment) settings.getFragmentManager()
                .findFragmentById(android.R.id.content)).findPreference("lang");
            assertEquals(Arrays.asList("English", "French/Français", "German/Deutsch", "Indonesian", "Spanish/Español",
                "Hindi/हिन्दी", "Korean/한국어", "Zed", "xx (download needed)", "Tamil (download needed)"), strings(lang.getEntries()));
            assertEquals(Arrays.asList("en", "fr", "de", "id", "es", "hi", "ko", "zz", "xx", "ta"), strings(lang.getEntryValues()));
        }
        finally
        {
            AppConfig.languagesObject = table;
        }
    }

    /**
     * Turns the preference's CharSequence arrays into strings, so assertEquals compares their
     * text.
     */
    static List<String> strings(CharSequence[] values)
    {
        List<String> list = new ArrayList<>();
        for (CharSequence value : values) list.add(value.toString());
        return list;
    }
}
