/*
 * Tests the settings screen opened from the main activity's bottom-bar menu: preference summaries,
 * the language and theme choices, language packs downloaded from a local HTTP server, export and
 * import through document pickers, Drive backup and restore against a local server, and the share
 * and link entries. The static helpers are shared: launch starts the app and waits until loading
 * is complete, openSettings builds the SettingsActivity from the intent the main activity started
 * for result, click and choose tap preferences and dialog rows, and up finishes the settings and
 * hands the result back so the main activity applies the changes. Tests that change static
 * endpoints put them back in finally blocks.
 */
package ethan.app.acupointsbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.ActionMenuView;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import dravedex.acupoint.AppConfig;
import dravedex.acupoint.DataContext;
import dravedex.acupoint.ui.MainActivityBase;
import dravedex.acupoint.ui.SettingsActivity;
import drive.LocalDriveServer;
import easy.fw.BackupManager;
import easy.fw.ProgressPreference;
import model.AcupointItem;

/** Issue 6: the settings screen and its jobs, reached from the app's menu. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SettingsTest.ShadowStartIfNeeded.class)
public class SettingsTest
{
    /** Robolectric's task manager starts nothing for startActivityIfNeeded; a device starts it for result. */
    @Implements(Activity.class)
    public static class ShadowStartIfNeeded extends ShadowActivity
    {
        /**
         * Forwards to startActivityForResult on the real activity, so the start is recorded and
         * can be read as a started-for-result intent; returning true tells the caller that a start
         * happened.
         */
        @Implementation
        protected boolean startActivityIfNeeded(Intent intent, int requestCode, Bundle options)
        {
            realActivity.startActivityForResult(intent, requestCode, options);
            return true;
        }
    }

    /** Opens the settings from the bottom bar's menu (onSecondaryAction). */
    static SettingsActivity openSettings(Activity main)
    {
        ActionMenuView bar = main.findViewById(R.id.bottom_bar);
        // performIdentifierAction returns true only if the menu item was handled.
        assertTrue(bar.getMenu().performIdentifierAction(R.id.action_secondary, 0));
        // peek leaves the recorded start in place, so up() can later take it with
        // getNextStartedActivityForResult.
        ShadowActivity.IntentForResult started = shadowOf(main).peekNextStartedActivityForResult();
        assertEquals(0, started.requestCode);
        assertEquals(SettingsActivity.class.getName(), started.intent.getComponent().getClassName());
        // The settings activity is built from the exact intent the main activity sent, because
        // Robolectric starts no activity itself.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, started.intent).setup().get();
        AppRun.idle();
        return settings;
    }

    /** Leaves the settings by the up button; the main activity gets its result (request code 0). */
    static void up(Activity main, SettingsActivity settings)
    {
        shadowOf(settings).clickMenuItem(android.R.id.home);
        assertTrue(settings.isFinishing());
        // Delivers RESULT_CANCELED with no data for the recorded request. The language test shows
        // the main activity acting on this result, since AppConfig.language changes only after
        // this call.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        AppRun.idle();
    }

    static PreferenceFragment screen(SettingsActivity settings)
    {
        // The preferences live in a framework PreferenceFragment in the content container, not in
        // a support fragment.
        return (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
    }

    static Preference pref(SettingsActivity settings, String key)
    {
        return screen(settings).findPreference(key);
    }

    /** Taps a preference; the main looper is not run, so what the tap shows at once can be seen. */
    static void click(SettingsActivity settings, String key)
    {
        // The list's adapter holds the Preference objects themselves, so they are matched by
        // identity; the test fails if the key is not among them.
        ListView list = screen(settings).getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++)
        {
            if (list.getAdapter().getItem(i) == pref(settings, key))
            {
                list.performItemClick(null, i, i);
                return;
            }
        }
        fail("no preference " + key);
    }

    /** Picks a row of the dialog a preference opened. */
    static ListView choose(int row)
    {
        AppRun.idle();
        ListView rows = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        rows.performItemClick(rows.getAdapter().getView(row, null, rows), row, row);
        AppRun.idle();
        return rows;
    }

    /** Opens the Lung meridian from the index, then its first point (LU1 Zhongfu); returns the point's page. */
    static WebView openFirstPoint(Activity main)
    {
        // The points grid lives inside the first child fragment of the group fragment, not
        // directly in the activity's fragment manager.
        FragmentManager fm = ((FragmentActivity) main).getSupportFragmentManager();
        GridView index = fm.findFragmentByTag("index").getView().findViewById(R.id.s);
        index.getAdapter().getView(0, null, index).performClick();
        AppRun.idle();
        GridView points = fm.findFragmentByTag("group").getChildFragmentManager().getFragments().get(0).getView().findViewById(R.id.s);
        points.getAdapter().getView(0, null, points).performClick();
        AppRun.idle();
        WebView page = fm.findFragmentByTag("itemLeft__tag").getView().findViewById(R.id.f0);
        // Waits up to 3000 for the page to have loaded a document before returning it.
        AppRun.waitFor(() -> shadowOf(page).getLastLoadDataWithBaseURL() != null, 3000);
        return page;
    }

    static String html(WebView page)
    {
        return shadowOf(page).getLastLoadDataWithBaseURL().data;
    }

    static String toast()
    {
        // String.valueOf turns a missing toast into the text null, so comparing it gives false
        // instead of dealing with a null reference.
        return String.valueOf(ShadowToast.getTextOfLatestToast());
    }

    static boolean spinning(SettingsActivity settings, String key)
    {
        // A preference counts as running a job while its widget layout is the progress layout.
        return pref(settings, key).getWidgetLayoutResource() == R.layout.preference_progress;
    }

    /** The app is started and its start-up job (which parses the language table) has run. */
    static Activity launch()
    {
        Activity main = AppRun.launch().get();
        // Waits up to 20000 for the app state's load-complete flag before any test opens the
        // settings.
        assertTrue(AppRun.waitFor(() -> MainActivityBase.instance.getAppState().isLoadComplete(), 20000));
        return main;
    }

    @Test
    public void settingsOpenFromTheMenuWithSummariesAndUpReappliesTheLanguage()
    {
        Activity main = launch();
        SettingsActivity settings = openSettings(main);

        assertEquals("Standard", pref(settings, "active-theme").getSummary());
        assertEquals("English", pref(settings, "lang").getSummary());
        // The backup summary stays empty until a backup has been made.
        assertEquals("", pref(settings, "_backup").getSummary());
        for (String key : Arrays.asList("_restore", "export", "import", "_share_with_friends"))
            assertNotNull(key, pref(settings, key));
        assertEquals("Visit website", pref(settings, "link").getTitle()); // not activated: no "(active)"

        click(settings, "lang");
        choose(1); // French/Français
        assertEquals("French/Français", pref(settings, "lang").getSummary());
        // Choosing a language only saves it; AppConfig.language stays en until the settings are
        // left and the main activity handles the result.
        assertEquals("en", AppConfig.language);

        up(main, settings);
        assertEquals("fr", AppConfig.language);
        // The first point's page must now carry the French text.
        assertTrue(html(openFirstPoint(main)).contains("Zhongfu est le point 1"));
    }

    @Test
    public void largeFontSizeRestartsTheAppWithTheLargeThemeAndText()
    {
        Activity main = launch();
        SettingsActivity settings = openSettings(main);
        click(settings, "active-theme");
        // Row 2 of the theme dialog is Large; choosing it saves large in the prefs and finishes
        // both activities.
        ListView rows = choose(2);

        assertEquals(4, rows.getAdapter().getCount());
        assertEquals("Large", ((TextView) rows.getAdapter().getView(2, null, rows).findViewById(R.id.T)).getText().toString());
        assertEquals("large", settings.getSharedPreferences("acupoints-config", Context.MODE_PRIVATE).getString("active-theme", ""));
        assertTrue(settings.isFinishing());
        assertTrue(main.isFinishing());

        // The main activity started itself again, and the new instance is built from that intent
        // to check that the theme was applied.
        Intent restart = shadowOf(main).getNextStartedActivity();
        Activity again = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
        AppRun.idle();
        assertEquals(R.style.AppTheme_Large, (int) shadowOf(again).callGetThemeResId());
        TextView title = ((FragmentActivity) again).getSupportFragmentManager().findFragmentByTag("group").getView().findViewById(R.id.group_title);
        // Text size in pixels divided by scaledDensity gives sp; the expected 17 matches the web
        // view's default font size below.
        assertEquals(17f, title.getTextSize() / again.getResources().getDisplayMetrics().scaledDensity, 0.01f); // inflated in the theme
        assertEquals(17, openFirstPoint(again).getSettings().getDefaultFontSize());

        AppConfig.setTheme(1); // as a new process starts; the saved choice comes back from the prefs
        DataContext.getInstance().flushPrefs();
        assertEquals(R.style.AppTheme_Large, AppConfig.getThemeResId());
    }

    @Test
    public void languagePackIsDownloadedFromTheTableUrlAndUsed() throws Exception
    {
        // The pack text pairs point names with HTML, separated by ##, and the spacing around the
        // marker differs between entries.
        byte[] zip = zip("Zhongfu ## <p>Zhongfu, ponto 1 do meridiano do Pulmão.</p> ##Yunmen##<p>Yunmen, ponto 2.</p>");
        // Port 0 lets the OS choose a free port, which is read back through getAddress when the
        // URL is built.
        HttpServer packs = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only this path is served; any other path, such as missing.zip, gets the server's 404
        // response.
        packs.createContext("/langs/pt.zip", ex -> {
            ex.sendResponseHeaders(200, zip.length);
            ex.getResponseBody().write(zip);
            ex.close();
        });
        packs.start();
        try
        {
            Activity main = launch();
            String base = "http://127.0.0.1:" + packs.getAddress().getPort() + "/langs/";
            // The src entries for pt and ru are pointed at the local server only after launch has
            // loaded the language table.
            AppConfig.languagesObject.getJSONObject("pt").put("src", base + "pt.zip");
            AppConfig.languagesObject.getJSONObject("ru").put("src", base + "missing.zip");

            SettingsActivity settings = openSettings(main);
            CharSequence[] entries = ((ListPreference) pref(settings, "lang")).getEntries();
            // Languages without a local pack are marked download needed; Portuguese is entry 8 and
            // Russian entry 9, which the choices below use.
            assertEquals(Arrays.asList("English", "French/Français", "German/Deutsch", "Indonesian", "Spanish/Español",
                "Hindi/हिन्दी", "Korean/한국어", "Tamil/தமிழ் (download needed)", "Portuguese/Português (download needed)",
                "Russian/русский (download needed)"), Arrays.stream(entries).map(String::valueOf).toList());

            click(settings, "lang");
            choose(9); // Russian: its pack is not on the server
            // The current dialog is remembered so that the wait below can tell when a new one, the
            // download error, has appeared.
            Dialog failed = ShadowDialog.getLatestDialog();
            up(main, settings);
            // The download is attempted only after up(), when the main activity receives the
            // result.
            assertTrue(AppRun.waitFor(() -> ShadowDialog.getLatestDialog() != failed, 20000));
            assertEquals("Cannot download the language pack",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());

            settings = openSettings(main);
            click(settings, "lang");
            choose(8); // Portuguese
            up(main, settings);
            // Success is signalled by a toast, after which both the point's page and search must
            // use the Portuguese text.
            assertTrue(AppRun.waitFor(() -> "Updated language data".equals(toast()), 20000));
            assertTrue(html(openFirstPoint(main)).contains("Zhongfu, ponto 1 do meridiano do Pulmão."));
            ((MainActivityBase) main).search("Pulmão");
            AppRun.idle();
            // search fills the data context's searchResults; a word that appears only in the
            // pack's text must find Zhongfu first.
            assertEquals("Zhongfu", DataContext.getInstance().searchResults.get(0).name);
        }
        finally
        {
            // stop(0) shuts the server down without waiting for open exchanges.
            packs.stop(0);
        }
    }

    /**
     * Builds an in-memory zip with the single entry pt.txt, holding the pack as UTF-8; closing the
     * stream in the try writes the zip's directory before the bytes are taken.
     */
    static byte[] zip(String pack) throws Exception
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes))
        {
            out.putNextEntry(new ZipEntry("pt.txt"));
            out.write(pack.getBytes(StandardCharsets.UTF_8));
        }
        return bytes.toByteArray();
    }

    @Test
    public void exportAndImportThroughTheDocumentPickers() throws Exception
    {
        Activity main = launch();
        AcupointItem yunmen = DataContext.getInstance().findItem("LU2");
        // A note on LU2 gives the export something to carry.
        DataContext.getInstance().setNote(yunmen, "press gently");
        SettingsActivity settings = openSettings(main);
        Uri doc = Uri.parse("content://documents/backup.txt");
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        // Writes to this document through the content resolver land in the byte buffer, so the
        // exported text can be read back.
        shadowOf(settings.getContentResolver()).registerOutputStream(doc, written);

        click(settings, "export");
        ShadowActivity.IntentForResult picker = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(4097, picker.requestCode);
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, ((Intent) picker.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        // Returning the document uri as the picker's result is what makes the settings activity
        // write the export.
        shadowOf(settings).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(doc));
        assertEquals("Wow, Export succeeded!", toast());
        // The export is JSON whose notes field is itself a JSON string, with notes keyed by point
        // name under data.
        JSONObject exported = new JSONObject(written.toString("UTF-8"));
        assertEquals("press gently", new JSONObject(exported.getString("notes")).getJSONObject("data").getString("Yunmen"));

        // The note is cleared before importing, so finding it again proves that the import
        // restored it.
        DataContext.getInstance().setNote(yunmen, "");
        shadowOf(settings.getContentResolver()).registerInputStream(doc, new ByteArrayInputStream(written.toByteArray()));
        click(settings, "import");
        picker = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(4098, picker.requestCode);
        shadowOf(settings).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(doc));
        assertEquals("Wow, import succeeded!", toast());
        assertEquals("press gently", DataContext.getInstance().getNote(yunmen));

        click(settings, "import");
        picker = shadowOf(settings).getNextStartedActivityForResult();
        // A uri with no registered stream makes the import fail, and the note keeps its value.
        shadowOf(settings).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://documents/gone.txt")));
        assertEquals("Oops, import failed, please try again.", toast());
        assertEquals("press gently", DataContext.getInstance().getNote(yunmen));
    }

    @Test
    public void backupAndRestoreThroughDriveAfterSignIn() throws Exception
    {
        LocalDriveServer drive = LocalDriveServer.start();
        // The backup manager's static root url is pointed at the local Drive server, and finally
        // puts back the default.
        BackupManager.driveRootUrl = drive.getRootUrl();
        try
        {
            Activity main = launch();
            SettingsActivity settings = openSettings(main);

            click(settings, "_restore"); // nothing backed up yet
            // Restore shows a progress widget at once and asks for sign-in before any Drive call.
            assertTrue(spinning(settings, "_restore"));
            ShadowActivity.IntentForResult signIn = shadowOf(settings).getNextStartedActivityForResult();
            assertEquals(8193, signIn.requestCode);
            // The sign-in request is answered with RESULT_OK and its own intent as the data.
            shadowOf(settings).receiveResult(signIn.intent, Activity.RESULT_OK, signIn.intent);
            // Nothing has been backed up yet, so the restore ends with this toast and the progress
            // widget goes away.
            assertTrue(AppRun.waitFor(() -> "Cannot find the file".equals(toast()), 20000));
            assertFalse(spinning(settings, "_restore"));

            AcupointItem zhongfu = DataContext.getInstance().findItem("LU1");
            // Adds LU1 to the first favourite group, so the backup carries a favourite that can be
            // removed and then restored.
            DataContext.getInstance().favGroups.get(0).add(zhongfu);
            click(settings, "_backup");
            assertTrue(spinning(settings, "_backup"));
            assertTrue(AppRun.waitFor(() -> "Backup succeed!".equals(toast()), 20000));
            assertFalse(spinning(settings, "_backup"));
            // A successful backup stores a summary starting with Last backup: under _backup in the
            // prefs.
            assertTrue(settings.getSharedPreferences("acupoints-config", Context.MODE_PRIVATE).getString("_backup", "").startsWith("Last backup: "));

            DataContext.getInstance().favGroups.get(0).remove(zhongfu);
            assertFalse(DataContext.getInstance().favGroups.containsItem(zhongfu));
            click(settings, "_restore");
            assertTrue(AppRun.waitFor(() -> "Restore succeed!".equals(toast()), 20000));
            // LU1 is looked up again rather than reusing the held instance.
            assertTrue(DataContext.getInstance().favGroups.containsItem(DataContext.getInstance().findItem("LU1")));
            up(main, settings); // the prefs are reloaded: the restored favourites stay
            assertTrue(DataContext.getInstance().favGroups.containsItem(zhongfu));
        }
        finally
        {
            BackupManager.driveRootUrl = com.google.api.services.drive.Drive.DEFAULT_ROOT_URL;
            drive.stop();
        }
    }

    @Test
    public void shareOpensTheChooserAndLinkOpensTheAppsPage()
    {
        Activity main = launch();
        SettingsActivity settings = openSettings(main);

        // Sharing starts a chooser around an ACTION_SEND intent whose text begins with the app
        // name and an https link.
        click(settings, "_share_with_friends");
        Intent chooser = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("TCM Acupuncture Index: https://"));

        click(settings, "link");
        // The link entry opens the app's store page with an ACTION_VIEW intent.
        Intent link = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals(AcupointsApp.STORE_LINK, link.getDataString());
    }
}
