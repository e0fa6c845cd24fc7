/*
 * Keeps the app's acupoint data in memory: a root index table loaded through DbHelper, lookup maps
 * by standard name and by name, a cache of groups by integer ID, and built category trees for
 * diseases, additional categories, favourites and search results. init() sets fixed IDs on the
 * built roots, calls loadData() to fill the table, maps and cache, migrates legacy notes, then
 * loads ConfigPrefs, which restores theme, language, favourites and view mode. Favourites and
 * notes are saved through prefs and DbHelper, exported or restored as JSON, and edited through
 * dialogs that save via DbHelper and refresh(). Language packs are downloaded as zips on a worker
 * pool and imported into DbHelper.
 */
package dravedex.acupoint;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import support.PrefsHelper;

import easy.fw.FullScreenImageDialogFragment;
import easy.lib.AsyncOperationPool;
import easy.lib.CommonUtil;
import easy.lib.FA;
import easy.lib.NetUtils;
import easy.tzy.Group;
import easy.tzy.IndexTable;

import dravedex.acupoint.model.DbMigration;
import dravedex.acupoint.ui.MainActivityBase;

import ethan.app.acupointsbase.R;

import model.AcupointItem;

import langs.LangConfig;

import task.AsyncTaskCallback;

import ui.menu.ProductGroup;

import java.io.ByteArrayOutputStream;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.zip.ZipInputStream;

import liuyuns.ezlog.Logger;

import org.json.JSONObject;
import org.json.JSONTokener;

public final class DataContext {
    private static final Logger LOG = Logger.create("ee_DataContext");
    /**
     * Maps IDs 9001 to 9012 to two-hour clock ranges; getTimeSlotLabel returns "" for any other
     * ID.
     */
    static HashMap<Integer, String> timeSlotLabels;

    /**
     * Counts constructions for the whole process; a second construction is logged as an error but
     * still goes ahead.
     */
    private static int instanceCount = 0;
    public final Group<AcupointItem> searchResults = new Group<>("Search result", null);
    /**
     * Keyed by lowercased stdName and filled in loadData; items with an empty stdName are skipped,
     * and a later item with the same key replaces the earlier one.
     */
    final HashMap<String, AcupointItem> itemsByKey = new HashMap<>();
    /**
     * Same as itemsByKey but keyed by the lowercased display name.
     */
    final HashMap<String, AcupointItem> itemsByName = new HashMap<>();
    final Group<Group> diseaseGroups = new DiseaseGroupRoot();
    final Group<Group> additionalCategories = new Group<>("Additional Categories", null);
    private final Context context;
    private final TableChecker tableChecker = new TableChecker();
    private final IndexTable indexTable = new IndexTable();
    public final AdditionalCategoryBuilder additionalBuilder = new AdditionalCategoryBuilder();
    public final FavGroupRoot favGroups = new FavGroupRoot();
    private LangConfig langConfig;
    private PrefsHelper prefs = null;
    private boolean initialized = false;
    /**
     * Holds the index groups, the built roots under the IDs set in init(), and the tree stored
     * under 40000.
     */
    private final Map<Integer, Group> groupCache = new HashMap<>(); // integer ID to Group object.
    /**
     * The array index is the theme index: onLoad passes it to AppConfig.setTheme and onSave reads
     * themeNames[AppConfig.getTheme()], so the theme must stay in 0..3.
     */
    private final String[] themeNames = {"small", "standard", "large", "extra_large"};
    /**
     * When false, onSave leaves the stored favs and notes untouched; setShallowMode sets it and it
     * stays set for later saves.
     */
    private boolean saveFavs = true;
    /**
     * Filled by the first getAllItems call that finds items, then returned as the same Vector to
     * every caller.
     */
    private final Vector<AcupointItem> cachedItems = new Vector<>();
    static {
        timeSlotLabels = new HashMap<>();
        timeSlotLabels.put(9001, "3AM - 5AM");
        timeSlotLabels.put(9002, "5AM - 7AM");
        timeSlotLabels.put(9003, "7AM - 9AM");
        timeSlotLabels.put(9004, "9AM - 11AM");
        timeSlotLabels.put(9005, "11AM - 1PM");
        timeSlotLabels.put(9006, "1PM - 3PM");
        timeSlotLabels.put(9007, "3PM - 5PM");
        timeSlotLabels.put(9008, "5PM - 7PM");
        timeSlotLabels.put(9009, "7PM - 9PM");
        timeSlotLabels.put(9010, "9PM - 11PM");
        timeSlotLabels.put(9011, "11PM - 1AM");
        timeSlotLabels.put(9012, "1AM - 3AM");
    }

    class TableChecker {
        /**
         * If the table is empty, resets DbHelper and runs loadData() to refill this same table,
         * then returns it; a table that still has rows is returned unchanged.
         */
        public IndexTable rebuildIfEmpty(IndexTable tbl) {
            if (tbl.size() == 0) {
                LOG.warn("Table is empty, re-build it. Re-generate DbHelper");
                EthanAppBase.getInstance().resetDbHelper(0);
                loadData();
            }
            return tbl;
        }
    }

    public interface ResultCallback {
        void onResult(boolean result);
    }

    /**
     * Keeps config and user data under the preference name "acupoints-config"; onLoad pushes the
     * values into AppConfig and favGroups, onSave writes them back.
     */
    final class ConfigPrefs extends PrefsHelper {
        public ConfigPrefs() {
            super(DataContext.this.context, "acupoints-config");
        }

        @Override
        protected void onLoad() {
            String themeName = getString("active-theme", "standard");
            int idx = themeIndex(themeName);
            // themeIndex returns -1 for an unknown name, which leaves the current theme as it is;
            // "LARGE" matches index 2 because the match ignores case.
            if (idx >= 0 && idx < 4) {
                AppConfig.setTheme(idx);
            }

            AppConfig.language = getString("lang", "en");
            LOG.debug("Loaded language: %s", AppConfig.language);

            String favs = getString("favs", "");
            // With no saved favourites, the default category is rebuilt from items already flagged
            // favorite before loadFromJson() runs, so those flags are not lost on first start.
            if ("".equals(favs)) {
                getDefaultFavCategory();
            }
            favGroups.loadFromJson(favs);
            String notes = getString("notes", "");
            if (!"".equals(notes)) {
                loadNotes(notes);
            }

            AppConfig.backupMessage = preferences.getString("_backup", "Google play service is needed for backup/restore");

            // Stored value mod 2 picks the mode: 2 gives 0 and viewMode 2, 1 gives 1 and viewMode
            // 1, and -1 gives -1 and viewMode 1.
            int v = getInt("view_mode", 1) % 2;
            AppConfig.viewMode = v == 0 ? 2 : 1;
        }

        @Override
        protected void onSave() {
            // Config prefs
            editor.putInt("v", 1); // version of prefs.
            editor.putString("active-theme", DataContext.this.themeNames[AppConfig.getTheme()]);
            editor.putString("lang", AppConfig.language);

            if (saveFavs) {
                // User data
                editor.putString("favs", favGroups.toJson());
                // Notes are stored as "", so after a save onLoad finds no notes to import; note
                // text itself is kept through DbHelper.saveNote.
                editor.putString("notes", "");
            }

            editor.putString("_backup", AppConfig.backupMessage);
            editor.putInt("view_mode", AppConfig.viewMode);
        }
    }

    private DataContext(Context context) {
        LOG.enter();
        LOG.info("!!!CTOR DataContext()!!!");
        if (++instanceCount > 1) {
            String msg = String.format(Locale.ENGLISH, "Creating the %d of DataContext",
                    instanceCount);
            LOG.error(msg);
            FA.logError(msg);
        }
        // Keeps the application context so this long-lived object does not hold on to an activity.
        this.context = context.getApplicationContext();
        LOG.leave();
    }

    /**
     * Linear search that ignores case; returns -1 when no theme name matches.
     */
    private int themeIndex(String themeName) {
        int i = 0;
        for (; i < themeNames.length; i++) {
            if (themeName.equalsIgnoreCase(themeNames[i]))
                return i;
        }
        return -1;
    }

    private static void ignoreClick(DialogInterface dialog, int whichButton) {
    }

    /**
     * Expects the {"data": {key: text}} shape made by notesToJson; each key is resolved with
     * findItem, and unknown keys or empty texts are skipped. A parse error stops the loop, but
     * notes already applied stay set.
     */
    private void loadNotes(String notes) {
        LOG.enterWith("notes: %s", notes);
        if ("".equals(notes)) {
            LOG.leaveWith("empty string.");
            return;
        }

        try {
            JSONObject obj = new JSONObject(new JSONTokener(notes));
            JSONObject data = obj.getJSONObject("data");
            for (Iterator<String> it = data.keys(); it.hasNext(); ) {
                String key = it.next();
                String text = data.getString(key);
                AcupointItem item = findItem(key);
                if (item != null && text.length() > 0) {
                    setNote(item, text);
                }

                LOG.debug("load note for item: %s, note: %s", key, text);
            }
        } catch (Exception e) {
            LOG.exception(e, "Failed to load notes from serialized string!");
        }
        LOG.leave();
    }

    /**
     * Creates ConfigPrefs on first use, then loads it, which runs onLoad.
     */
    private void reloadPrefs() {
        LOG.enter();
        if (prefs == null) {
            prefs = new ConfigPrefs();
        }
        prefs.load();
        LOG.leave();
    }

    public static DataContext create(Context ctx) {
        return new DataContext(ctx);
    }

    /**
     * Starts from a template with an empty data object and adds every note from
     * DbHelper.loadAllNotes, giving the shape loadNotes reads; any failure returns "" so
     * exportBackup still gets a string.
     */
    private String notesToJson() {
        LOG.enter();
        try {
            JSONObject json = new JSONObject(new JSONTokener("{key:'notes', data:{}}"));
            JSONObject data = json.getJSONObject("data");

            Map<String, String> notes = DbHelper.getInstance().loadAllNotes();
            for (String k : notes.keySet()) {
                data.put(k, notes.get(k));
            }

            String result = json.toString();
            LOG.leaveWithResult("result: %s", result);
            return result;
        } catch (Exception e) {
            LOG.exception(e, "Failed to stringify notes!");
            LOG.leave();
            return "";
        }
    }

    /**
     * Loads the root groups, then each root's contents, caches the table and every group, and then
     * indexes all items by name. Exceptions in that block are only logged, so the category trees
     * below are still built after a partial load.
     */
    private void loadData() {
        LOG.enter();
        try {
            indexTable.name = context.getString(R.string.index_title);

            DbHelper helper = DbHelper.getInstance();
            helper.loadRootGroups(indexTable);

            for (Group group : indexTable.getChildren()) {
                helper.loadGroup(group, indexTable);
            }

            cacheGroup(indexTable);

            for (Group group : getAllGroups()) {
                cacheGroup(group);
            }

            for (AcupointItem item : getAllItems()) {
                if (item.stdName.length() > 0) {
                    itemsByKey.put(item.stdName.toLowerCase(), item);
                }
                if (item.name.length() > 0) {
                    itemsByName.put(item.name.toLowerCase(), item);
                }
            }
        } catch (Exception e) {
            LOG.exception(e, "Load data failed!");
            FA.logError("ERROR load DB:" + e);
        } finally {
            LOG.info("[End] basic loading.");
        }

        LOG.info("[BEGIN] Build five elements group.");
        additionalBuilder.getFiveElementsGroup();
        LOG.info("[END] Build five elements group.");

        getDiseaseCategories();
        getAdditionalCategories();

        // These keys are the IDs set in init() just before loadData runs.
        groupCache.put(favGroups.id, favGroups);
        groupCache.put(searchResults.id, searchResults);
        groupCache.put(additionalCategories.id, additionalCategories);
        groupCache.put(diseaseGroups.id, diseaseGroups);
        // getGroup asks the builder to rebuild the tree again when the group under 40000 is empty.
        groupCache.put(40000, additionalBuilder.createTree(false).group);
        LOG.leave();
    }

    private void cacheChildGroups(Group<Group> g) {
        // IDs count down from one below the parent's: under diseaseGroups (-2048) the first child
        // without an ID gets -2049 and the next gets -2050. Children that already have an ID keep
        // it and use no number.
        int baseID = g.id - 1;
        for (Group child : g.getChildren()) {
            if (child.id == -9999999) { // group has no ID yet, give it the next one below the parent's.
                child.id = baseID--;
            }
            cacheGroup(child);
        }
    }

    /**
     * Goes through the application object, which owns the single context in use.
     */
    public static DataContext getInstance() {
        LOG.trace();
        return EthanAppBase.getInstanceFrom(null).getDataContext();
    }

    public String getDownloadUrl(String lang) {
        try {
            // An unknown language makes getJSONObject throw, which returns ""; a language with no
            // "src" also yields "".
            String url = AppConfig.languagesObject.getJSONObject(lang).optString("src", "");
            // serve the files through rawcdn.githack.com instead of cdn.rawgit.com.
            url = url.replace("cdn.rawgit.com", "rawcdn.githack.com");
            return url;
        } catch (Exception e) {
            LOG.exception(e, "failed to get download url for lang: %s", lang);
        }
        return "";
    }

    public int getLangVersion(String lang) {
        // Needs init() to have created langConfig.
        return langConfig.getVersion(lang);
    }

    /**
     * Each key is lowercased and looked up in the chosen map, then in the other map. Keys found in
     * neither are logged and skipped, so the result can be shorter than the input; input order and
     * repeated keys are kept.
     */
    public Vector<AcupointItem> findItems(Iterable<String> keys, boolean keyMode) {
        Vector<AcupointItem> result = new Vector<>();

        HashMap<String, AcupointItem> tbl = keyMode ? itemsByKey : itemsByName;
        HashMap<String, AcupointItem> alt = keyMode ? itemsByName : itemsByKey;
        for (String key : keys) {
            String lowerKey = key.toLowerCase();
            AcupointItem item;
            if (tbl.containsKey(lowerKey)) {
                item = tbl.get(lowerKey);
            } else if (alt.containsKey(lowerKey)) {
                item = alt.get(lowerKey);
            } else {
                LOG.warnf("Item not found with key: %s", key);
                continue;
            }

            result.add(item);
        }
        return result;
    }

    public IndexTable getIndexTable() {
        // Every call checks for an empty table and may reload all data.
        return tableChecker.rebuildIfEmpty(indexTable);
    }

    /**
     * Runs only once per instance because of the initialized flag; later calls return at once.
     */
    public void init() {
        LOG.enterWith("_initialized: %b", initialized);

        if (initialized) {
            LOG.leaveWith("Already initialized!");
            return;
        }

        LOG.info("Load Language preference.");
        langConfig = new LangConfig(this.context, "acupoints-config.langs");
        langConfig.load();

        // The IDs must be set before loadData, which caches these roots by ID and numbers their
        // unnamed children downward from them.
        favGroups.id = -201;
        searchResults.id = -1;
        additionalCategories.id = -1024;
        diseaseGroups.id = -2048;

        loadData();

        LOG.info("Migrate notes from previous location of  DBs.");
        // Legacy notes are migrated before prefs are loaded.
        DbMigration.migrateLegacyNotes(context);
        reloadPrefs();

        LOG.debug("Lang:%s, ver: %d", AppConfig.language, getLangVersion(AppConfig.language));
        if (!initialized) {
            initialized = true;
        }
        LOG.leave();
    }

    /**
     * The worker reads the first zip entry fully and decodes it as UTF-8, returning null on any
     * failure. On completion the text is imported through DbHelper and the callback gets the
     * import result, or false when the download was empty or failed.
     */
    public void downloadLang(String lang, final String url, final ResultCallback callback) {
       LOG.debug("lang: %s, url: %s", lang, url);

       new AsyncOperationPool("langs")
            .submit(lang, new AsyncTaskCallback() {
                @Override
                public Object doInBackground(Object... params) {
                    try (ZipInputStream stream = NetUtils.openZipStream(url, 3000)) {
                        if (stream != null && stream.getNextEntry() != null) {
                            ByteArrayOutputStream os = new ByteArrayOutputStream();
                            byte[] buffer = new byte[2048];
                            int bytesRead;
                            while ((bytesRead = stream.read(buffer)) > 0) {
                                os.write(buffer, 0, bytesRead);
                            }
                            final String content = os.toString("UTF-8");
                            LOG.debug("content: %20s...", content);
                            return content;
                        }
                    } catch (Exception e) {
                        LOG.exception(e, "Failed to download and extract!");
                    }
                    return null;
                }

                @Override
                public void onPostExecute(Object result, Calendar time) {
                    LOG.enterWith("result: %s", result);
                    String content = (String)result;
                    if (content != null && content.length() > 0) {
                        boolean imported = DbHelper.getInstance().importTranslations(lang, content);
                        callback.onResult(imported);
                    } else {
                        callback.onResult(false);
                    }
                    LOG.leave();
                }
            }, 15000L);
        LOG.leave();
    }

    /**
     * Gets or creates the category and adds every item whose favorite flag is set; the
     * LinkedHashSet keeps index order and drops repeats.
     */
    public ProductGroup getDefaultFavCategory() {
        LOG.enter();
        ProductGroup g = favGroups.getOrCreate("Default category");
        Set<AcupointItem> items = new LinkedHashSet<>();
        for (AcupointItem item : getAllItems()) {
            if (item.favorite) {
                items.add(item);
            }
        }
        g.addAll(items);
        LOG.leave();
        return g;
    }

    /**
     * Loads the stored prefs again; does nothing until init has created them.
     */
    public void flushPrefs() {
        if (prefs != null) {
            prefs.load();
        }
    }

    /**
     * Expects "favs" and "notes" string fields as made by exportBackup. Null or empty input is
     * ignored. Favourites are loaded and saved before notes are parsed, so a missing "notes" field
     * still keeps the restored favourites.
     */
    public void restoreBackup(String content) {
        LOG.enterWith("content: %s", content);
        if(content == null || content.isEmpty()) {
            LOG.leave();
            return;
        }

        JSONObject obj = null;
        try {
            obj = new JSONObject(new JSONTokener(content));
            String favs = obj.getString("favs");
            favGroups.loadFromJson(favs);
            // Writes the restored favourites to prefs, so the next reload keeps them.
            refresh();

            String notes = obj.getString("notes");
            loadNotes(notes);
        } catch (Exception e) {
            FA.logException(e);
            LOG.exception(e, "Failed to restore favorite points and notes!");
        }
        LOG.leave();
    }

    /**
     * Turns full saving back on and saves at once.
     */
    public void refresh() {
        LOG.enter();
        setShallowMode(false);
        LOG.leave();
    }

    /**
     * With shallow set, the save and every later one skip favs and notes until refresh() is
     * called.
     */
    public void setShallowMode(boolean shallow) {
        LOG.enterWith("shallow: %b", shallow);
        saveFavs = !shallow;
        if (prefs != null) {
            prefs.save();
        }
        LOG.leave();
    }

    /**
     * Builds {"favs": ..., "notes": ...} where both values are JSON text stored as strings,
     * matching restoreBackup's getString calls; returns "" on failure.
     */
    public String exportBackup() {
        LOG.enter();
        String content = "";
        try {
            JSONObject backup = new JSONObject();
            String favs = favGroups.toJson();

            backup.put("favs", favs);

            String notes = notesToJson();
            backup.put("notes", notes);
            content = backup.toString();
            LOG.leaveWithResult("result: %s", content);
            return content;
        } catch (Exception e) {
            LOG.leaveWithResult("Error, empty record: %s", "");
        }
        return "";
    }

    /**
     * Needs MainActivityBase.instance to be set, since its fragment manager hosts the dialog.
     */
    public void showImage(String url, String title) {
        FullScreenImageDialogFragment
                .newBase64ImageInstance(url, title)
                .show(MainActivityBase.instance.getSupportFragmentManager(), "image");
    }

    /**
     * Writes each toggle into the array shared with the OK handler, which reads the final choices
     * from it.
     */
    private static void setFavChoice(boolean[] selected, DialogInterface dialog, int which, boolean isChecked) {
        selected[which] = isChecked;
    }

    /**
     * Pre-ticks each favourite category that already holds the item, found by item ID. The dialog
     * is not shown while MainActivityBase.instance is finishing; that check uses the main
     * activity, not the context passed in.
     */
    public void showFavDialog(Context context, ImageView targetBtn, AcupointItem item) {
        LOG.enter();
        final int groupCount = this.favGroups.size();
        final String[] groupTitles = new String[this.favGroups.size()];
        final boolean[] selected = new boolean[this.favGroups.size()];
        for (int i = 0; i < groupCount; ++i) {
            ProductGroup g = this.favGroups.get(i);
            groupTitles[i] = g.name;
            selected[i] = (g.findById(item.id, AcupointItem.class) != null);
        }

        AlertDialog.Builder builder = (new AlertDialog.Builder(context))
                .setTitle("Favorite categories for " + item.name)
                .setMultiChoiceItems(groupTitles, selected, (dialog, which, isChecked) -> setFavChoice(selected, dialog, which, isChecked))
                .setPositiveButton(android.R.string.ok,
                        (dialog, which) -> applyFavChoices(groupCount, selected, item, targetBtn, dialog, which))
                .setNegativeButton(android.R.string.cancel,
                        (dialog, which) -> ignoreClick(dialog, which));

        AlertDialog dialog = builder.create();
        if (MainActivityBase.instance.isFinishing()) {
            LOG.leaveWith("The activity is finishing, do not continue to show.");
            return;
        }
        dialog.show();
        LOG.leave();
    }

    /**
     * Index i stands for favGroups.get(i) as it is when OK is pressed. Ticked categories get the
     * item and unticked ones lose it; the item counts as favourite if any box is ticked, then the
     * icon, the database and the prefs are updated.
     */
    private void applyFavChoices(int groupCount, boolean[] selected, AcupointItem item, ImageView targetBtn, DialogInterface dialog, int which) {
        boolean fav = false;
        for (int i = 0; i < groupCount; ++i) {
            ProductGroup g = this.favGroups.get(i);
            if (selected[i]) {
                fav = true;
                g.add(item);
            } else {
                g.remove(item);
            }
        }

        targetBtn.setImageResource(fav ? R.drawable.ic_fav_on : R.drawable.ic_fav_off);
        item.favorite = fav;
        DbHelper.getInstance().updateFavorite(item);
        refresh();
    }

    public void showAssetImage(String fileName) {
        FullScreenImageDialogFragment
                .newRawImageInstance("file:///android_asset/" + fileName)
                .show(MainActivityBase.instance.getSupportFragmentManager(), "image");
    }

    /**
     * Saves through DbHelper on every call, including empty text.
     */
    public void setNote(AcupointItem item, String note) {
        LOG.enter();
        item.note = note;
        item.noteModified = true;
        DbHelper.getInstance().saveNote(item);
        LOG.leave();
    }

    /**
     * Built on the first call; if building adds nothing, each later call tries again.
     */
    public Group<Group> getAdditionalCategories() {
        if (additionalCategories.size() == 0) {
            additionalBuilder.buildCategories(additionalCategories);
            cacheChildGroups(additionalCategories);
        }
        return  additionalCategories;
    }

    /**
     * An existing entry with the same ID is replaced. Recursion stops at the first child that is
     * not a Group, so groups listed after an item are not cached here.
     */
    public void cacheGroup(final Group group) {
        if (!group.hasValidId()) {
            LOG.warnf("Trying to cache group with invalid ID: %s", group);
            return;
        }

        if (groupCache.containsKey(group.id)) {
            LOG.debug("Group ID Cached already. ID: %d", group.id);
        }
        groupCache.put(group.id, group);

        for (Object item : group.getChildren()) {
            if (!(item instanceof Group)) {
                break;
            }
            cacheGroup((Group) item);
        }
    }

    /**
     * Prefills the editor with the note read from the database; the Cancel button just closes the
     * dialog.
     */
    public void showNoteDialog(Context context, final ImageView targetBtn, AcupointItem item) {
        LOG.enter();
        String title = "My Note of " + item.name;
        String existing = getNote(item);
        LayoutInflater inflater = LayoutInflater.from(context);
        View dialogView = inflater.inflate(R.layout.dialog_note, null);
        EditText et = dialogView.findViewById(R.id.note_text);
        if (existing != null) {
            et.append(existing);
        }
        et.setHint("My note for " + item.name);
        AlertDialog dialog = (new AlertDialog.Builder(context))
                .setTitle(title)
                .setView(dialogView)
                .setPositiveButton("Ok", (dialogInterface, whichButton) -> saveNoteFromDialog(et, item, targetBtn, dialogInterface, whichButton))
                .setNegativeButton("Cancel", null)
                .create();

        if (MainActivityBase.instance.isFinishing()) {
            LOG.warn("The activity is finishing, do not continue to show the dialog.");
        } else {
            dialog.show();
        }
        LOG.leave();
    }

    private void saveNoteFromDialog(EditText et, AcupointItem item, ImageView targetBtn, DialogInterface dialog, int whichButton) {
        String text = et.getText().toString();
        setNote(item, text);
        // Empty text is still saved as the note and only switches the icon to the empty state.
        targetBtn.setImageResource(CommonUtil.isEmpty(text) ? R.drawable.ic_note_empty : R.drawable.ic_note);
        dialog.dismiss();
    }

    public Group<AcupointItem> getAdditionalItems() {
        return additionalBuilder.getFiveElementsGroup();
    }

    public Vector<AcupointItem> getAllItems() {
        if (cachedItems.size() == 0) {
            // the LinkedHashSet drops repeated items and keeps their order.
            Set<AcupointItem> items = new
                    LinkedHashSet<>(indexTable.findAll(AcupointItem.class, Group.SearchBuilder.ofType(AcupointItem.class)));
            cachedItems.addAll(items);
        }
        return cachedItems;
    }

    /**
     * Not cached: it walks the whole index tree on each call.
     */
    public Vector<Group> getAllGroups() {
        return indexTable.findAll(Group.class, Group.SearchBuilder.ofType(Group.class));
    }

    /**
     * Built on the first call and its unnamed children get descending IDs, as in
     * getAdditionalCategories.
     */
    public Group<Group> getDiseaseCategories() {
        if (diseaseGroups.size() == 0) {
            DiseaseCategoryBuilder.build(diseaseGroups);
            cacheChildGroups(diseaseGroups);
        }
        return diseaseGroups;
    }

    /**
     * Looks in the cache first, then searches the favourites tree for IDs below favGroups.id, then
     * searches the index table and caches any match. With favGroups at -201, an uncached ID -205
     * is searched in the favourites. Exceptions are logged and the result can be null.
     */
    public Group getGroup(int id) {
        LOG.enterWith("id: %d", id);
        Group g = null;
        try {
            if (groupCache.containsKey(id)) {
                g = groupCache.get(id);
            } else if (id < favGroups.id) {
                g = favGroups.findById(id, Group.class);
            }

            if (g == null) {
                LOG.warnf("Missing group from cache. ID: %d", id);

                g = indexTable.findById(id, Group.class);
                if (g != null) {
                    cacheGroup(g);
                }
            }

            if (g != null) {
                // For an empty 40000 or 40001 group the builder is asked to build the tree (false
                // or true), but the group already found is what is returned.
                if (g.id == 40000 && g.size() == 0) {
                    additionalBuilder.createTree(false);
                }
                if (g.id == 40001 && g.size() == 0) {
                    additionalBuilder.createTree(true);
                }
            } else {
                String msg = String.format(Locale.ENGLISH, "NULLGroup_%d", id);
                FA.logError(msg);
            }
        } catch (Exception e) {
            LOG.exception(e, "Failed to get group by ID!");
            FA.logException(e);
        }

        if (g == null) {
            LOG.warnf("Failed to find group with ID: %d", id);
        }
        LOG.leaveWithResult("Group found: %s", g);
        return g;
    }

    public Group findGroup(String id) {
        // Returns the first group in the index tree whose string ID matches.
        return indexTable.findFirst(Group.class, Group.SearchBuilder.byId(id, Group.class));
    }

    public String getTimeSlotLabel(int id) {
        // getTimeSlotLabel(9001) gives "3AM - 5AM", and any ID outside 9001 to 9012 gives "".
        if (timeSlotLabels.containsKey(id)) {
            return timeSlotLabels.get(id);
        }

        return "";
    }

    public AcupointItem findItem(String key) {
        // Searches the index tree by key; loadNotes uses this to turn stored note keys into items.
        return indexTable.findFirst(AcupointItem.class, Group.SearchBuilder.byKey(key, AcupointItem.class));
    }

    public String getNote(AcupointItem item) {
        // Loads the note from the database into item.note, replacing the in-memory value, and
        // returns it.
        DbHelper.getInstance().loadNote(item);
        return item.note;
    }
}
