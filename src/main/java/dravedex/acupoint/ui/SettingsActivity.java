/*
 * Shows the app's settings screen as one preference fragment and carries out its actions: theme
 * and language choice, sharing, opening a link, backup and restore through BackupManager, and
 * export and import of a plain text file picked with the system chooser. The fragment sends clicks
 * on its action preferences to public methods of the hosting activity, which it reaches by casting
 * getActivity(). Backup and restore register callbacks on the activity's BackupManager, and their
 * results hide the progress indicators through the fragment's static instance, so the fragment
 * must be created first. Export and import results come back through onActivityResult, keyed by
 * two request codes, and every other code is passed on to BackupManager.
 */
package dravedex.acupoint.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;

import easy.fw.AppCompatPreferenceActivity;
import easy.fw.BackupManager;
import easy.fw.ProgressPreference;
import easy.lib.CommonUtil;
import easy.lib.FA;

import dravedex.acupoint.AppConfig;
import dravedex.acupoint.DbHelper;
import dravedex.acupoint.DataContext;
import dravedex.acupoint.EthanAppBase;

import ethan.app.acupointsbase.R;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Vector;

import liuyuns.ezlog.Logger;

final public class SettingsActivity extends AppCompatPreferenceActivity {

    Logger log = Logger.getLogger(SettingsActivity.class.getSimpleName());
    /**
     * One manager is shared by startBackup, startRestore and onActivityResult, so the callbacks
     * registered last are the ones that handle a result.
     */
    BackupManager backupManager = new BackupManager(this);

    /**
     * A result carrying either code is handled in onActivityResult itself and never reaches
     * backupManager.
     */
    final int exportRequestCode = 4097, importRequestCode = 4098;

    public static class GeneralPreferenceFragment extends PreferenceFragment implements Preference.OnPreferenceClickListener {

        final static Logger log = Logger.getLogger("ee_GeneralPreferenceFragment");
        final String linkKey = CommonUtil.getString(R.string.link_pref_key);
        /**
         * Set at the end of onCreate and read by SettingsActivity.stopBackupProgress, which needs
         * the fragment's preferences to hide their progress indicators.
         */
        static GeneralPreferenceFragment instance;
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            PreferenceManager pm = getPreferenceManager();
            // The file name has to be set before the preferences are inflated, so that they read
            // and write the "acupoints-config" store and not the default one.
            pm.setSharedPreferencesName("acupoints-config");
            // Load the preferences from an XML resource
            addPreferencesFromResource(R.xml.settings_pref);
            setHasOptionsMenu(true);

            // findPreference returns null for an absent key, and bindSummary then does nothing.
            bindSummary(findPreference("active-theme"));
            // The language list is filled before "lang" is bound, so that updateSummary can find
            // the stored value among the entries and show its display name.
            populateLanguageList();
            bindSummary(findPreference("lang"));
            bindSummary(findPreference("_backup"));

            findPreference("_share_with_friends").setOnPreferenceClickListener(this);
            findPreference("_backup").setOnPreferenceClickListener(this);
            findPreference("_restore").setOnPreferenceClickListener(this);
            findPreference("export").setOnPreferenceClickListener(this);
            findPreference("import").setOnPreferenceClickListener(this);
            Preference link = findPreference(linkKey);
            link.setOnPreferenceClickListener(this);

            if(EthanAppBase.getInstance().isActivated()) {
                link.setTitle(CommonUtil.getString(R.string.link_pref_title) + "(active)");
            }

            instance = this;
        }

        /**
         * Builds the language choices: predefined pairs first, then every language key in
         * AppConfig. A LinkedHashSet keeps insertion order and rejects repeated keys, and a
         * display name is added only when its key was new, so keys and names stay matched by
         * index. Example: predefined keys en, zh and config keys zh, fr give en, zh, fr, with zh
         * keeping its predefined name.
         */
        private void populateLanguageList() {
            log.enter();
            ListPreference lp = (ListPreference) findPreference("lang");
            LinkedHashSet<String> keySet = new LinkedHashSet<>();
            Vector<String> values = new Vector<>();
            String[] predefVals = getActivity().getResources().getStringArray(R.array.localeDisplayNames);
            String[] predefKeys = getActivity().getResources().getStringArray(R.array.langNames);
            // Add all predefined names and keys.
            for(int i=0; i<predefVals.length; ++i) {
                if (keySet.add(predefKeys[i]))
                    values.add(predefVals[i]);
            }
            // Now add language variants from AppConfig.
            Iterator<String> langs = AppConfig.languagesObject.keys();
            while(langs.hasNext()) {
                String lang = langs.next();
                String displayName;
                try {
                    displayName = AppConfig.languagesObject.getJSONObject(lang).getString("displayName");
                } catch (Exception e) {
                    log.warn("Failed to get display name for: %s, e=%s", lang, e);
                    // If the config entry has no readable displayName, the language key itself is
                    // shown.
                    displayName = lang;
                }
                // Languages without a local table stay selectable but are marked in their label.
                if(!DbHelper.getInstance().hasLanguageTable(lang))
                    displayName += " (download needed)";
                if(keySet.add(lang))
                    values.add(displayName);
            }

            lp.setEntryValues(keySet.toArray(new String[0]));
            lp.setEntries(values.toArray(new String[0]));
            log.leave();
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            int id = item.getItemId();
            // The action bar's up button closes the settings screen.
            if (id == android.R.id.home) {
                getActivity().finish();
                return true;
            }
            return super.onOptionsItemSelected(item);
        }

        @Override
        public boolean onPreferenceClick(Preference preference) {
            log.begin("key: %s", preference.getKey());
            // Any progress-style preference starts its spinner before dispatch; stopBackupProgress
            // hides it again for backup and restore.
            if(preference instanceof ProgressPreference) {
                ((ProgressPreference) preference).showProgress();
            }
            if(preference.getKey().equalsIgnoreCase(linkKey)) {
                EthanAppBase.getInstance().openLink(getActivity());
            }
            else if (preference.getKey().equalsIgnoreCase("_share_with_friends")) {
                log.info("Shared with friend!");
                FA.logUsageItem("share_with_friends");
                EthanAppBase.getInstance().shareApp(getActivity());
            }
            else if(preference.getKey().equalsIgnoreCase("_backup")) {
                ((SettingsActivity)getActivity()).startBackup();
            }
            else if(preference.getKey().equalsIgnoreCase("_restore")) {
                ((SettingsActivity)getActivity()).startRestore();
            }
            // Export and import are tested apart from the if/else chain above, each on its own
            // key.
            if(preference.getKey().equalsIgnoreCase("export")) {
                ((SettingsActivity)getActivity()).startExport();
            }
            if(preference.getKey().equalsIgnoreCase("import")) {
                ((SettingsActivity)getActivity()).startImportPicker();
            }
            log.leave();
            // Returning false reports the click as not consumed, so the preference's default click
            // handling still runs.
            return false;
        }
    }

    /**
     * Binds a preference's summary to its value. More specifically, when the
     * preference's value is changed, its summary (line of text below the
     * preference title) is updated to reflect the value. The summary is also
     * immediately updated upon calling this method. The exact display format is
     * dependent on the type of preference.
     *
     * @see #summaryUpdater
     */
    private static void bindSummary(Preference preference) {
        // Both the listener and the first summary update are skipped for a missing preference.
        if(preference != null) {
            // Set the listener to watch for value changes.
            preference.setOnPreferenceChangeListener(summaryUpdater);

            // Trigger the listener immediately with the preference's
            // current value.
            summaryUpdater.onPreferenceChange(preference,
                    preference.getPreferenceManager().getSharedPreferences()
                            .getString(preference.getKey(), ""));
        }
    }

    /**
     * A preference value change listener that updates the preference's summary
     * to reflect its new value.
     */
    private static Preference.OnPreferenceChangeListener summaryUpdater = (preference, value) -> updateSummary(preference, value);

    /**
     * For a list preference the summary is the entry whose value matches; for example, if "lang"
     * holds "fr" at index 2 of the values, entry 2 is shown. A value not in the list clears the
     * summary to null. Other preferences show the value's text. Returning true lets the new value
     * be stored.
     */
    private static boolean updateSummary(Preference preference, Object value) {
        // The value must not be null; bindSummary passes "" when nothing is stored.
        String stringValue = value.toString();

        if (preference instanceof ListPreference) {
            // For list preferences, look up the correct display value in
            // the preference's 'entries' list.
            ListPreference listPreference = (ListPreference) preference;
            int index = listPreference.findIndexOfValue(stringValue);

            // Set the summary to reflect the new value.
            preference.setSummary(
                    index >= 0
                            ? listPreference.getEntries()[index]
                            : null);

        } else {
            // For all other preferences, set the summary to the value's
            // simple string representation.
            preference.setSummary(stringValue);
        }
        return true;
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        log.begin("savedInstanceState: %s", savedInstanceState);
        // The file name is set before any backup or restore callback can be used.
        backupManager.setFileName("appconfig.txt");
        // Display the fragment as the main content.
        getFragmentManager().beginTransaction().replace(android.R.id.content, new GeneralPreferenceFragment()).commit();
        setupHomeButton();
        log.leave();
    }

    private void setupHomeButton() {
        ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar can return null, for example under a theme without an action bar.
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Asks for any text/plain document through a chooser; the picked URI comes back in
     * onActivityResult under importRequestCode.
     */
    public void startImportPicker() {
        Intent importIntent = new Intent();
        importIntent.setType("text/plain");
        importIntent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(importIntent, "Select a file to import from"), importRequestCode);
    }

    /**
     * Hides the spinners of both backup and restore, whichever one was started; it relies on
     * GeneralPreferenceFragment.instance and both preferences being ProgressPreference.
     */
    private void stopBackupProgress() {
        log.mark();
        ((ProgressPreference)GeneralPreferenceFragment.instance.findPreference("_backup")).hideProgress();;
        ((ProgressPreference)GeneralPreferenceFragment.instance.findPreference("_restore")).hideProgress();
    }

    /**
     * Registers the write callback on backupManager: the text to save comes from
     * DataContext.exportBackup, success records the backup and failure shows the message and stops
     * the spinners.
     */
    public void startBackup() {
        log.enter();
        backupManager.setWriteCallback(new BackupManager.BackupListener() {
            @Override
            public String getContent() {
                return DataContext.getInstance().exportBackup();
            }

            @Override
            public void onSuccess() {
                FA.logEventWithItem("persist", "backup_ok");
                onBackupSucceeded();
            }

            @Override
            public void onError(String errMessage) {
                showToast(errMessage);
                FA.logEventWithItem("persist", "backup_fail");
                log.error("Failed to load: %s", errMessage);
                stopBackupProgress();
            }
        });
        log.leave();
    }

    /**
     * Shows a toast and stops the spinners first, so the user sees the result even if the steps
     * below throw.
     */
    private void onBackupSucceeded() {
        showToast("Backup succeed!");
        stopBackupProgress();
        try {
            // Save and format time.
            Calendar currentTime = Calendar.getInstance();
            // The pattern gives weekday, date and 12-hour time with an AM/PM marker in the default
            // locale.
            AppConfig.backupMessage = "Last backup: "+new SimpleDateFormat("EEE, yyyy-MM-dd, h:mm a").format(currentTime.getTime());
            DataContext.getInstance().setShallowMode(true);
        } catch (Exception ex) {
            log.exception(ex, "Failed to format date and save pref.");
            FA.logError("Backup Error:"+ex);
        }
    }

    /**
     * Registers the read callback: on success the backup text is restored into DataContext before
     * the spinners stop and the toast shows; on failure only the logging, spinner stop and toast
     * happen.
     */
    public void startRestore() {
        log.enter();
        backupManager.setReadCallback(new BackupManager.RestoreListener() {
            @Override
            public void onSuccess(String backupContent) {
                FA.logEventWithItem("persist", "restore_ok");
                log.debug("Get content successfully! %s", backupContent);
                DataContext.getInstance().restoreBackup(backupContent);
                stopBackupProgress();
                showToast("Restore succeed!");
            }

            @Override
            public void onError(String errMessage) {
                FA.logEventWithItem("persist", "restore_fail");
                log.error("Failed to load: %s", errMessage);
                stopBackupProgress();
                showToast(errMessage);
            }
        });

        log.leave();
    }

    /**
     * ACTION_CREATE_DOCUMENT lets the user choose a new text document; its URI comes back under
     * exportRequestCode.
     */
    public void startExport() {
        Intent exportIntent = new Intent();
        exportIntent.setType("text/plain");
        exportIntent.setAction(Intent.ACTION_CREATE_DOCUMENT);
        startActivityForResult(Intent.createChooser(exportIntent, "Select a file to export to"), exportRequestCode);
    }

    /**
     * Export and import results other than RESULT_OK are ignored, so a cancelled picker changes
     * nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == exportRequestCode) {
            if (resultCode == RESULT_OK) {
                // The URI of the chosen document is contained in the returned intent.
                Uri uri = data.getData();
                String uriStr = data.getDataString();
                log.debug("%s; %s", uri, uriStr);
                // try-with-resources closes the output stream even when opening the writer or
                // writing throws.
                try (OutputStream out = getApplicationContext().getContentResolver().openOutputStream(uri)) {
                    BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(out));
                    bw.write(DataContext.getInstance().exportBackup());
                    // Closing flushes the buffer; without it the document can be left empty. On an
                    // exception the stream is still closed.
                    bw.close();
                    showToast("Wow, Export succeeded!");
                } catch (Exception ex) {
                    log.error("Exception", "File write failed: " + ex.toString());
                    showToast("Oops, Export failed, please try again.");
                }
            }
        } else if (requestCode == importRequestCode) {
            if (resultCode == RESULT_OK) {
                // The whole document is read into one string and then handed to restoreBackup.
                try (InputStream in = getApplicationContext().getContentResolver().openInputStream(data.getData())) {
                    BufferedReader br = new BufferedReader(new InputStreamReader(in));
                    String content = "";
                    String line;
                    // readLine drops line terminators, so lines are joined with nothing between
                    // them; "a" and "b" on two lines become "ab".
                    while ((line = br.readLine()) != null) {
                        content += line;
                    }
                    br.close();
                    log.debug("Read %s", content);
                    DataContext.getInstance().restoreBackup(content);
                    showToast("Wow, import succeeded!");
                } catch (Exception ex) {
                    log.exception(ex, "Failed to import.");
                    showToast("Oops, import failed, please try again.");
                }
            }
        } else {
            // Any other request code belongs to backupManager's own flow.
            backupManager.onActivityResult(requestCode, resultCode, data);
        }
    }
}
