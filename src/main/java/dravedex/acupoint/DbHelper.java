/*
 * Opens, builds and queries the app's SQLite acupoint database: the index tree of groups and
 * points, item texts, per-language translation tables and user notes. createHelper picks a
 * directory (external cache or the app database dir). It falls back to the other location when the
 * file cannot be opened. onCreate and onUpgrade rebuild tables and merge rows from a bundled asset
 * copy through an attached temp database. Every public reader or writer brackets its work with
 * openWritableDb and releaseDb, which share one cached SQLiteDatabase and a reference counter
 * guarded by lock, so each open must be paired with exactly one release.
 */
package dravedex.acupoint;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import easy.fw.MessageUtil;
import easy.lib.CommonUtil;
import easy.lib.FA;
import easy.lib.FileIo;
import easy.lib.storage.CacheMgr;
import easy.tzy.Group;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import liuyuns.ezlog.Logger;
import model.AcupointItem;
import model.BaseItem;
import prefs.VersionPrefs;

public final class DbHelper extends SQLiteOpenHelper {
    /**
     * Handed to SQLiteOpenHelper, so raising or lowering it makes the framework call onUpgrade or
     * onDowngrade on the next open.
     */
    private static final int DB_VERSION = AppConfig.dbVersion;
    private static final Logger logger = Logger.getLogger("ee_DbHelper");
    /**
     * Taken at class load; checkTooManyInstances measures the creation burst from this moment.
     */
    private static final long startTime = CommonUtil.nowMillis();
    /**
     * Counts helpers made by createHelper across the process, including the retries it makes for
     * the other location.
     */
    private static int instanceCount = 0;
    private final Context context;
    private final String fileName;
    private final String dirPath;
    public boolean upgraded = false;
    /**
     * Holds the preferred location passed to createHelper (0 external, 1 internal), even when the
     * directory fell back to the default one; openWritableDb reuses it when it must ask the app
     * for a fresh helper.
     */
    private int location = 0;
    private SQLiteDatabase database;
    /**
     * Guards database and refCount so concurrent openWritableDb and releaseDb calls see one
     * consistent count.
     */
    private final Object lock = new Object();
    /**
     * Starts at 1 and is reset to 1 whenever the database is first opened; each openWritableDb
     * adds one and each releaseDb removes one.
     */
    private int refCount = 1;
    /**
     * Cache of every note keyed by item name, filled by loadRootGroups; while null, loadGroup
     * falls back to a query per item.
     */
    private Map<String, String> notes = null;

    private DbHelper(Context context, String dirPath, String fileName) {
        // The full path is dirPath plus fileName, so dirPath must already end with a separator,
        // which createHelper ensures.
        super(context, dirPath + fileName, null, DB_VERSION);
        logger.enterWith("context: %s", context);
        this.context = context;
        this.dirPath = dirPath;
        this.fileName = fileName;
        logger.exit();
    }

    /**
     * Runs inside the framework's onCreate or onUpgrade transaction and leaves a new transaction
     * open for the framework to end. Returns true only if every copy step finished.
     */
    private boolean mergeTempData(SQLiteDatabase db) {
        boolean res = false;
        logger.enter();
        try {
            // SQLite refuses ATTACH while a transaction is open, so the framework's transaction is
            // committed and closed first.
            db.setTransactionSuccessful();
            endTx(db);

            String tempDbPath = dirPath + "temp.db";
            // Writes the bundled asset database to temp.db beside the live file so its tables can
            // be attached and copied.
            logger.infoFormat("Copy to template db result: %b", copyTemplate(tempDbPath));

            db.execSQL("ATTACH DATABASE ? AS tempdb", new String[]{tempDbPath});
            logger.info("Copy tables from attached temp DB.");
            db.beginTransaction();
            // Rows from the asset replace rows with the same primary key; rows that exist only in
            // the live database are kept.
            db.execSQL("insert or replace into index_tb select * from tempdb.index_tb");
            DatabaseUtils.queryNumEntries(db, ItemTable.TABLE_NAME);

            // Throws NullPointerException when unboxing if "en" has no entry in languageVersions. The
            // catch below logs it, and the merge reports false.
            int newVersion = AppConfig.languageVersions.get("en");
            int oldVersion = VersionPrefs.getInstance().getVersion("en");
            db.execSQL("insert or replace into items select * from tempdb.items");
            String stepName = String.format(Locale.ENGLISH, "update_en_%d_to_%d", oldVersion, newVersion);
            logger.info(stepName);
            FA.logUsageCategory("DbOperation", stepName);
            VersionPrefs.getInstance().setVersion("en", AppConfig.languageVersions.get("en"));

            // Copies each translated language table and records its new version in VersionPrefs,
            // logging the step as update_lang_old_to_new, for example update_fr_3_to_4.
            for (String lang : AppConfig.translatedLanguages) {
                newVersion = AppConfig.languageVersions.get(lang);
                oldVersion = VersionPrefs.getInstance().getVersion(lang);
                final String tableName = TranslateTable.tableName(lang);
                DatabaseUtils.queryNumEntries(db, tableName);
                db.execSQL(String.format(Locale.ENGLISH, "insert or replace into %s select * from tempdb.%s", tableName, tableName));
                VersionPrefs.getInstance().setVersion(lang, newVersion);
                stepName = String.format(Locale.ENGLISH, "update_%s_%d_to_%d", lang, oldVersion, newVersion);
                FA.logUsageCategory("DbOperation", stepName);
                logger.info(stepName);
            }
            // Versions are persisted only after every table copied; an exception earlier skips the
            // save and leaves the merge reporting false.
            VersionPrefs.getInstance().save();
            db.setTransactionSuccessful();
            endTx(db);
            db.execSQL("Detach tempdb");
            // Reopens a transaction so the framework's own endTransaction after onCreate or
            // onUpgrade has one to close.
            db.beginTransaction();
            res = true;
        } catch (Exception e) {
            logger.exceptionWith(e, "update/downgrade db error.");
        } finally {
            // temp.db is removed whether the merge succeeded or failed.
            FileIo.deleteFile(dirPath + "temp.db");
        }
        logger.exitWith("result: %b", res);
        return res;
    }

    /**
     * Every statement uses "if not exists", so this is harmless on a database that already has
     * some of the tables.
     */
    private void createTables(SQLiteDatabase db) {
        logger.enter();
        db.execSQL(IndexTable.createSql);
        db.execSQL(ItemTable.createSql);
        db.execSQL(NoteTable.createSql);
        for (String lang : AppConfig.translatedLanguages)
            db.execSQL(TranslateTable.createTableSql(lang));
        logger.exit();
    }

    private static int oppositeLocation(int location) {
        // Flips between the two locations: 0 gives 1 and 1 gives 0.
        return (location + 1) % 2;
    }

    public static String locationName(int location) {
        return location == 0 ? "External" : "Internal";
    }

    /**
     * Shows a message and ends the process; posted from checkTooManyInstances when helpers are
     * being created in a runaway loop.
     */
    private static void quitApp() {
        MessageUtil.showMessage(EthanAppBase.getInstance().getApplicationContext(), "Something is wrong, quiting the App!", true);
        System.exit(0);
    }

    /**
     * The directory that Android would use for acupoints.db in app-private storage; this never
     * fails, so it is the last fallback.
     */
    public static String defaultDbDir(Context context) {
        File path = context.getDatabasePath("acupoints.db");
        logger.infoFormat("Use default db path: %s, parent dir: %s", path, path.getParent());
        String status = String.format(Locale.ENGLISH, "DB_UseInternal: %s", path.getParent());
        FA.logEvent(status);
        logger.info(status);
        return path.getParent();
    }

    /**
     * Returns an empty string when the cache directory is not writable, which createHelper treats
     * as the signal to use defaultDbDir.
     */
    private static String sdcardDbDir(Context context) {
        File cacheDir = CacheMgr.getCacheDir(context.getApplicationContext(), AppConfig.dataDirectory);
        if (FileIo.checkWritable(cacheDir)) {
            String status = String.format(Locale.ENGLISH, "DB_UseSdcard: %s", cacheDir.getAbsolutePath());
            FA.logEvent(status);
            logger.info(status);
            return cacheDir.getAbsolutePath();
        }
        return "";
    }

    public static DbHelper getInstance() {
        return EthanAppBase.getInstanceFrom(null).getDbHelper();
    }

    /**
     * Called once per createHelper call, so recursive retries count too.
     */
    private static void checkInstanceCount() {
        instanceCount++;
        if (instanceCount > 1)
            checkTooManyInstances();
    }

    /**
     * text goes straight into LIKE, so callers supply any % wildcards; matches on either the note
     * key or the note text return the key. Errors are logged and yield whatever keys were
     * collected.
     */
    private Vector<String> searchNotes(String text) {
        logger.enterWith("search text: %s", text);
        final SQLiteDatabase db = openWritableDb();
        db.beginTransaction();
        Vector<String> res = new Vector<>();
        try (Cursor cur = db.query(NoteTable.TABLE, new String[]{NoteTable.KEY_COL}, NoteTable.KEY_COL + " like ? or " + NoteTable.VALUE_COL + " like ?", new String[]{text, text}, null, null, null)) {
            int keyIndex = cur.getColumnIndex(NoteTable.KEY_COL);
            while (cur.moveToNext())
                res.add(cur.getString(keyIndex));
            db.setTransactionSuccessful();
        } catch (Exception e) {
            logger.exceptionWith(e, "error while querying '%s'", text);
        } finally {
            endTx(db);
        }
        releaseDb();
        logger.exit();
        return res;
    }

    /**
     * Looks the name up in sqlite_master; it opens and releases its own reference, so it may be
     * called while another caller holds one.
     */
    private boolean tableExists(String table) {
        logger.enterWith("table: %s", table);
        final SQLiteDatabase db = openWritableDb();

        boolean exists = false;
        try (Cursor cur = db.rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = ?", new String[]{table})) {
            if (cur != null) {
                exists = cur.getCount() > 0;
            }
        }
        releaseDb();
        logger.exitWith("exists: %b, table: %s", exists, table);
        return exists;
    }

    /**
     * Quits only for a burst: more than 18 helpers within 6 seconds of class load. For example,
     * the 19th at 3000 ms quits, while the 19th at 7000 ms or the 18th at any time does not.
     */
    private static void checkTooManyInstances() {
        long timeUsed = CommonUtil.nowMillis() - startTime;
        if (instanceCount <= 18 || timeUsed >= 6000)
            return;
        FA.logEvent(String.format(Locale.ENGLISH, "quit app, db instances: %d", instanceCount));
        // Posted rather than called directly, so createHelper returns before the app exits.
        EthanAppBase.getInstance().postDelayed(DbHelper::quitApp, 0);
    }

    /**
     * Collects the titles of rows whose favorite column is 1, in id order; onUpgrade calls it
     * before dropping tables so favorites survive the rebuild.
     */
    private Set<String> queryFavorites(SQLiteDatabase db) {
        String where = String.format(Locale.ENGLISH, "%s = ?", IndexTable.FAVORITE_COL);
        String columns[] = new String[]{IndexTable.ID_COL, IndexTable.TITLE_COL, IndexTable.FAVORITE_COL};
        String[] where_values = new String[]{"1"};
        Set<String> favs = new LinkedHashSet<>();
        try (Cursor cur = db.query(IndexTable.TABLE, columns, where, where_values, null, null, IndexTable.ID_COL)) {
            int titleIndex = cur.getColumnIndex(IndexTable.TITLE_COL);
            while (cur.moveToNext()) {
                String title = cur.getString(titleIndex);
                favs.add(title);
            }
        }
        return favs;
    }

    /**
     * Exceptions from endTransaction are logged and reported but not rethrown, so cleanup in
     * finally blocks never masks the original result.
     */
    private void endTx(SQLiteDatabase db) {
        try {
            db.endTransaction();
        } catch (Exception e) {
            logger.warnFormat("Error when endTransaction, %s", e);
            FA.logException(e);
        }
    }

    /**
     * Skips silently when no table exists for the current language; otherwise copies the matching
     * translation onto the item. A missing row leaves the item unchanged.
     */
    private void loadTranslation(AcupointItem item) {
        logger.enter();
        if (!this.hasLanguageTable(AppConfig.language)) {
            logger.exitWithMessage("Language is not ready!");
            return;
        }
        final SQLiteDatabase db = openWritableDb();
        String where = " key=?";
        String where_values[] = new String[]{item.name};
        try (Cursor cur = db.query(TranslateTable.tableName(AppConfig.language), null, where, where_values, null, null, null)) {
            String text;
            if (cur.moveToFirst()) {
                logger.info("found item");
                try {
                    text = cur.getString(cur.getColumnIndex(TranslateTable.textColumn));
                    item.setTranslation(text, AppConfig.language);
                } catch (Exception e) {
                    logger.exception(e);
                }
            } else {
                logger.warn("No row found!");
            }
        }
        releaseDb();
        logger.exit();
    }

    /**
     * Reads data/ plus the database file name from the app assets and writes it to templatePath;
     * the IOException from a missing asset reaches mergeTempData's catch.
     */
    private boolean copyTemplate(String templatePath) throws IOException {
        logger.enter();
        AssetManager assetManager = context.getAssets();
        InputStream inputStream = assetManager.open(String.format(Locale.ENGLISH, "data/%s", fileName));
        boolean res = FileIo.writeStreamToFile(inputStream, new File(templatePath));
        FileIo.closeQuietly(inputStream);
        logger.exit();
        return res;
    }

    /**
     * Tries preferredLocation first and, if the file there cannot be opened, recurses with the
     * other location. For example, preferred 0 with an unwritable cache dir opens in the default
     * dir; if that open fails, the call retries with location 1.
     */
    static DbHelper createHelper(Context context, int preferredLocation) {
        logger.enterWith("DB_Preferred location: %s", locationName(preferredLocation));
        checkInstanceCount();
        // Only location 0 tries the external cache; an empty result from either branch means use
        // the app database dir.
        String dbDir = preferredLocation == 0 ? sdcardDbDir(context) : "";
        if (dbDir.length() == 0)
            dbDir = defaultDbDir(context);

        String status = String.format(Locale.ENGLISH, "DB_Preferred: %s, result: %s", locationName(preferredLocation), dbDir);
        logger.info(status);
        FA.logEvent(status);

        if (!dbDir.endsWith(File.separator))
            dbDir += File.separator;

        DbHelper helper = new DbHelper(context.getApplicationContext(), dbDir, "acupoints.db");
        helper.location = preferredLocation;
        // checkValid opens the database here, so onCreate or onUpgrade runs during this call.
        if (helper.checkValid()) {
            logger.exitWithMessage("return with valid.");
            return helper;
        }

        // The failed helper is closed before trying the other location so it does not keep the
        // file open.
        helper.closeQuietly();
        int location = oppositeLocation(preferredLocation);
        FA.logEvent(String.format(Locale.ENGLISH, "DB_New_Inst_Try: %s", locationName(location)));
        helper = createHelper(context, location);
        logger.exitWithMessage("new created with different DB location");
        return helper;
    }

    public void closeQuietly() {
        logger.enter();
        try {
            super.close();
        } catch (Exception e) {
            logger.warnFormat("bad thing when close: %s", e);
        }
        logger.exit();
    }

    /**
     * Searches keys and texts with LIKE in the language's translation table when it exists,
     * otherwise in the base items table, then adds note keys. The LinkedHashSet drops duplicates
     * and keeps table matches ahead of note matches.
     */
    public Vector<String> searchItems(String text, String lang) {
        logger.enterWith("search: %s, lang: %s", text, lang);
        Set<String> set = new LinkedHashSet<>();
        final SQLiteDatabase db = openWritableDb();

        db.beginTransaction();
        try {
            String col[] = new String[]{ItemTable.KEY_COL};
            String values[] = new String[]{text, text};
            String tableName = this.hasLanguageTable(lang) ? TranslateTable.tableName(lang) : ItemTable.TABLE_NAME;
            try (Cursor cur = db.query(tableName, col, ItemTable.KEY_COL + " like ? or " + ItemTable.TEXT_COL + " like ?", values, null, null, null)) {
                int keyIndex = cur.getColumnIndex(ItemTable.KEY_COL);
                while (cur.moveToNext())
                    set.add(cur.getString(keyIndex));
                db.setTransactionSuccessful();
            }
        } catch (Exception e) {
            logger.exceptionWith(e, "error while querying '%s'", text);
        } finally {
            endTx(db);
        }
        // Runs after the first transaction has ended, because searchNotes begins its own
        // transaction on the same connection.
        Vector<String> noteKeys = searchNotes(text);
        set.addAll(noteKeys);
        releaseDb();
        logger.exit();
        return new Vector<>(set);
    }

    public String getDirPath() {
        return dirPath;
    }

    public boolean hasLanguageTable(String langCode) {
        return tableExists(TranslateTable.tableName(langCode));
    }

    /**
     * Children are the rows whose parent column is the group's id (LIKE with no wildcard).
     */
    public void loadGroup(Group<AcupointItem> group, easy.tzy.IndexTable indexTable) {
        // Builds the group's children from index rows, reusing items already in indexTable so each
        // id maps to one object. Row errors are logged and leave the group partly filled.
        logger.enterWith("Group: %s", group.name);
        // Ids of zero or below mark groups that have no rows of their own, so nothing is queried.
        if (group.id <= 0) {
            logger.warnFormat("Group id is invalid: %d", group.id);
            logger.exit();
            return;
        }

        String where = String.format(Locale.ENGLISH, "%s like ?", IndexTable.PARENT_COL);
        final SQLiteDatabase db = openWritableDb();
        String[] where_values = new String[]{String.valueOf(group.id)};
        try (Cursor cur = db.query(IndexTable.TABLE, null, where, where_values, null, null, IndexTable.ID_COL)) {
            int idIndex = cur.getColumnIndex(IndexTable.ID_COL);
            int titleIndex = cur.getColumnIndex(IndexTable.TITLE_COL);
            int linkIndex = cur.getColumnIndex(IndexTable.LINK_COL);
            int favoriteIndex = cur.getColumnIndex(IndexTable.FAVORITE_COL);
            int pinyinIndex = cur.getColumnIndex(IndexTable.PINYIN_COL);
            int stdNameIndex = cur.getColumnIndex(IndexTable.STDNAME_COL);
            int tagsIndex = cur.getColumnIndex(IndexTable.TAGS_COL);

            BaseItem item;
            while (cur.moveToNext()) {
                int id = cur.getInt(idIndex);
                item = indexTable.findItem(id, AcupointItem.class);
                if (item != null) {
                    group.addItem(item);
                    continue;
                }
                int favorite = cur.getInt(favoriteIndex);
                String title = cur.getString(titleIndex);
                String link = cur.getString(linkIndex);
                // Ids below 9001 are leaf points; any other id becomes a nested group whose own
                // children are not loaded here, except under group 20000 below.
                if (id < 9001) {
                    item = new AcupointItem(title, group);
                    item.id = id;
                    // Optional columns are read only when present, because older table layouts may
                    // lack them; null stdname and tags become empty strings.
                    if (pinyinIndex >= 0)
                        ((AcupointItem) item).pinyin = cur.getString(pinyinIndex);
                    ((AcupointItem) item).favorite = favorite != 0;
                    item.link = link;
                    if (stdNameIndex >= 0) {
                        String stdName = cur.getString(stdNameIndex);
                        if (stdName == null) stdName = "";
                        item.stdName = stdName;
                    }
                    if (tagsIndex >= 0) {
                        item.tags = cur.getString(tagsIndex);
                        if (item.tags == null) item.tags = "";
                    }
                    // Uses the note cache from loadRootGroups when present; otherwise each point
                    // costs one query on the notes table.
                    if (this.notes != null) {
                        ((AcupointItem)item).setNote(notes.get(item.name));
                    } else {
                        loadNote((AcupointItem) item);
                    }
                } else {
                    item = new Group<>(title, group);
                    item.id = id;
                    item.name = title;
                    item.link = link;
                }
                group.addItem(item);
            }
        } catch (Exception e) {
            logger.exception(e);
        }
        // Only group 20000 loads its sub-groups eagerly, recursing one level per nested group.
        if (group.id == 20000) {
            for (Object child : group.getChildren()) {
                if (!(child instanceof Group))
                    continue;
                final Group<AcupointItem> subGroup = (Group<AcupointItem>) child;
                logger.infoFormat("Load sub group: %s", subGroup.name);
                loadGroup(subGroup, indexTable);
            }
        }
        releaseDb();
        logger.exit();
    }

    /**
     * Adds a Group for each index row with no parent (null or 0), in id order, then caches all
     * notes for later loadGroup calls. Call it before loadGroup so notes come from the cache.
     */
    void loadRootGroups(easy.tzy.IndexTable indexTable) {
        logger.enter();
        final SQLiteDatabase db = openWritableDb();
        db.beginTransaction();
        String where = String.format(Locale.ENGLISH, "%s is null or %s is 0", IndexTable.PARENT_COL, IndexTable.PARENT_COL);
        try (Cursor cur = db.query(IndexTable.TABLE, null, where, null, null, null, IndexTable.ID_COL)) {
            int idIndex = cur.getColumnIndex(IndexTable.ID_COL);
            int textIndex = cur.getColumnIndex(IndexTable.TITLE_COL);
            int linkIndex = cur.getColumnIndex(IndexTable.LINK_COL);
            int stdNameIndex = cur.getColumnIndex(IndexTable.STDNAME_COL);
            int tagsIndex = cur.getColumnIndex(IndexTable.TAGS_COL);

            while (cur.moveToNext()) {
                int id = cur.getInt(idIndex);
                String title = cur.getString(textIndex);
                final Group<AcupointItem> group = new Group<>(title, indexTable);
                group.id = id;
                group.link = cur.getString(linkIndex);
                if (stdNameIndex >= 0) {
                    String stdName = cur.getString(stdNameIndex);
                    if (stdName == null) stdName = "";
                    group.stdName = stdName;
                }
                // Unlike stdname, tags is read without checking the index; a missing column throws
                // and the catch ends the loop.
                group.tags = cur.getString(tagsIndex);
                if (group.tags == null) group.tags = "";
                indexTable.addItem(group);
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            logger.exception(e);
            FA.logException(e);
        } finally {
            endTx(db);
        }
        this.notes = loadAllNotes();
        releaseDb();
        logger.exit();
    }

    /**
     * Writes the item's current note, replacing any existing note with the same key; failures are
     * logged and not reported to the caller.
     */
    void saveNote(AcupointItem item) {
        logger.enterWith("Item: %s", item.name);
        final SQLiteDatabase db = openWritableDb();
        try {
            db.beginTransaction();
            NoteTable.insertNote(item, db);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            logger.exceptionWith(e, "Error when update item note!");
        } finally {
            endTx(db);
        }
        releaseDb();
        logger.exit();
    }

    /**
     * Returns false when no items row exists for the item's name or reading fails. The translation
     * is still loaded for any language other than English.
     */
    public boolean loadItemText(AcupointItem item) {
        logger.enter();
        String values[] = new String[]{item.name};
        boolean res = true;
        final SQLiteDatabase db = openWritableDb();
        try (Cursor cur = db.query(ItemTable.TABLE_NAME, null, ItemTable.KEY_COL + "=?", values, null, null, null)) {
            String text;
            if (cur.moveToFirst()) {
                logger.info("found item");
                try {
                    text = cur.getString(cur.getColumnIndex(ItemTable.TEXT_COL));
                    item.setText(text);
                } catch (Exception e) {
                    logger.exception(e);
                    res = false;
                }
            } else {
                res = false;
            }
        } catch (Exception e) {
            logger.exceptionWith(e, "Failed to load item texts!");
            res = false;
        }
        if (!AppConfig.language.equalsIgnoreCase("en"))
            loadTranslation(item);
        releaseDb();
        logger.exit();
        return res;
    }

    /**
     * Returns at once if the note is already loaded; otherwise a missing row sets an empty note.
     */
    public void loadNote(AcupointItem item) {
        logger.enterWith("Item: %s", item.name);
        if (item.noteLoaded) {
            logger.exitWithMessage("Note is already loaded");
            return;
        }
        final SQLiteDatabase db = openWritableDb();
        String where = " key=?";
        String where_values[] = new String[]{item.name};
        try (Cursor cur = db.query(NoteTable.TABLE, null, where, where_values, null, null, null)) {
            String text = "";
            if (cur.moveToFirst()) {
                logger.info("found item");
                text = cur.getString(cur.getColumnIndex(NoteTable.VALUE_COL));
            }
            item.setNote(text);
        } catch (Exception e) {
            logger.exceptionWith(e, "Failed to load note for item: %s", item.name);
        }
        releaseDb();
        logger.exitWith("note: %s", item.note);
    }

    /**
     * Rows with an empty key or empty note are skipped, so the map holds only items that carry a
     * real note. On error the map holds whatever was read before it.
     */
    public Map<String, String> loadAllNotes() {
        logger.enter();
        Map<String, String> res = new HashMap<>();
        final SQLiteDatabase db = openWritableDb();
        try (Cursor cur = db.query(NoteTable.TABLE, null, null, null, null, null, null)) {
            while (cur.moveToNext()) {
                int keyIndex = cur.getColumnIndex(NoteTable.KEY_COL);
                int valueIndex = cur.getColumnIndex(NoteTable.VALUE_COL);
                String key = cur.getString(keyIndex);
                String value = cur.getString(valueIndex);
                if (CommonUtil.isEmpty(key) || CommonUtil.isEmpty(value))
                    continue;
                res.put(key, value);
            }
        } catch (Exception e) {
            logger.exception(e);
            FA.logException(e);
        }
        releaseDb();
        logger.exitWith("result: %s", res);
        return res;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        logger.enter();
        createTables(db);
        boolean res = mergeTempData(db);
        logger.infoFormat("Copy data from assets result: %b", res);
        logger.exit();
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        logger.enterWith("old version: %d; new version: %d", oldVersion, newVersion);
        Set<String> favs = queryFavorites(db);
        logger.infoFormat("favorite points size: %d", favs.size());
        if (oldVersion < 11) {
            db.execSQL("DROP TABLE IF EXISTS index_tb");
            db.execSQL("DROP TABLE IF EXISTS items");
            for (String lang : AppConfig.translatedLanguages)
                db.execSQL(TranslateTable.dropTableSql(lang));
        }
        createTables(db);
        mergeTempData(db);
        // Zhongfu is marked as a favorite on every upgrade in addition to the saved ones.
        favs.add("Zhongfu");
        try {
            // upsertFavorite inserts a bare title row when no index row matches, so a favorite
            // whose title vanished from the new data is still kept.
            for (String title : favs)
                IndexTable.upsertFavorite(title, 1, db);
        } catch (Exception e) {
            logger.exceptionWith(e, "Error when update favorite points collection!");
        }
        // Public flag that callers can read after opening to learn that an upgrade or downgrade
        // ran.
        upgraded = true;
        logger.exit();
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        logger.enter();
        onUpgrade(db, oldVersion, newVersion);
        logger.exit();
    }

    /**
     * Returns false when the import failed and rolled back.
     */
    public boolean importTranslations(String langCode, String langContent) {
        // Creates the language table if needed and inserts each key/text pair, replacing existing
        // keys. All rows commit together or none do.
        logger.enterWith("lang code: %s", langCode);
        final SQLiteDatabase db = openWritableDb();
        db.beginTransaction();
        boolean imported = false;
        try {
            String createSql = TranslateTable.createTableSql(langCode);
            db.execSQL(createSql);

            // Content is a flat "##"-separated list of key/text pairs.
            String[] lines = langContent.split("##");
            // Pairs are read two at a time and a trailing unpaired element is dropped:
            // "A##x##B##y##C" stores A to x and B to y and ignores C.
            for (int i = 0; i + 1 < lines.length; i += 2) {
                String name = lines[i].trim(), value = lines[i + 1].trim();
                ContentValues values = new ContentValues();
                values.put(TranslateTable.keyColumn, name);
                values.put(TranslateTable.textColumn, value);
                db.insertWithOnConflict(TranslateTable.tableName(langCode), null, values, SQLiteDatabase.CONFLICT_REPLACE);
            }
            db.setTransactionSuccessful();
            imported = true;
        } catch (Exception e) {
            logger.exception(e);
            FA.logException(e);
        } finally {
            endTx(db);
        }
        releaseDb();
        logger.exit();
        return imported;
    }

    public void flushLog( ) {
        logger.flush();
    }

    /**
     * Gives back one reference taken by openWritableDb; the database is never closed here, even
     * when the count reaches zero.
     */
    public void releaseDb() {
        logger.enter();
        synchronized (lock) {
            refCount--;
            if (refCount <= 0 && database != null) {
                logger.info("Perhaps time to close opened DB?");
            }
            if (database != null)
                database.releaseReference();
        }
        logger.exitWith("count: %d", refCount);
    }

    /**
     * Opens the database on first use, then takes one reference and raises refCount; every call
     * must be matched by one releaseDb.
     */
    public final SQLiteDatabase openWritableDb() {
        logger.enter();
        int count;
        synchronized (lock) {
            try {
                if (database == null) {
                    database = super.getWritableDatabase();
                    refCount = 1;
                    FA.logEvent("get_writable_db");
                    logger.info("Get writable DB!");
                }
                // acquireReference throws if the database object has already been closed, so this
                // pair probes validity without changing the count.
                database.acquireReference();
                database.releaseReference();
            } catch (Exception e) {
                String status = String.format(Locale.ENGLISH, "DB_OpenError: %s", e.toString());
                logger.error(status);
                FA.logError(status);
                try {
                    // Retries once with a fresh open; if that also fails, this helper is closed
                    // and the app supplies a helper for the same location whose database is
                    // returned instead.
                    database = super.getWritableDatabase();
                } catch (Exception ex) {
                    closeQuietly();
                    String msg = String.format(Locale.ENGLISH, "DB_OPEN_at: %s", locationName(location));
                    FA.logEvent(msg);
                    logger.warn(msg);
                    return EthanAppBase.getInstance().openDbHelper(location).openWritableDb();
                }
            }
            database.acquireReference();
            count = ++refCount;
        }
        logger.exitWith("count: %d", count);
        return database;
    }

    /**
     * Same probe as openWritableDb but takes no lasting reference; any exception, including one
     * from onCreate or onUpgrade, makes the helper invalid.
     */
    protected boolean checkValid() {
        logger.enter();
        boolean valid = false;
        synchronized (lock) {
            try {
                if (database == null) {
                    database = super.getWritableDatabase();
                    refCount = 1;
                }
                database.acquireReference();
                database.releaseReference();
                valid = true;
            } catch (Exception e) {
                String msg = String.format(Locale.ENGLISH, "DB_INVALID, ex:%s", e);
                logger.error(msg);
                FA.logEvent(msg);
            }
        }
        logger.exitWith("Is_Valid: %b", valid);
        return valid;
    }

    /**
     * Returns true when the update ran without throwing, even if no row matched the item's name.
     */
    public boolean updateFavorite(AcupointItem item) {
        logger.enter();
        boolean res = false;
        final SQLiteDatabase db = openWritableDb();
        db.beginTransaction();
        try {
            IndexTable.updateFavorite(item, db);
            db.setTransactionSuccessful();
            res = true;
        } catch (Exception e) {
            logger.exceptionWith(e, "Error when update favorite for %s", item.name);
        } finally {
            endTx(db);
        }
        releaseDb();
        logger.exit();
        return res;
    }

    private static class TranslateTable {
        public static String keyColumn = "key";
        public static String textColumn = "text";

        /**
         * English text lives in the base items table, so "en" maps there; every other code maps to
         * a lower-cased lang_ table, such as FR to lang_fr.
         */
        public static String tableName(String langCode) {
            return "en".equalsIgnoreCase(langCode) ? ItemTable.TABLE_NAME :
                    String.format(Locale.ENGLISH, "lang_%s", langCode.toLowerCase());
        }

        public static String createTableSql(String langCode) {
            return String.format(Locale.ENGLISH,
                    "create table if not exists lang_%s (%s text primary key, %s text)",
                    langCode, keyColumn, textColumn);
        }

        public static String dropTableSql(String langCode) {
            return String.format(Locale.ENGLISH, "drop table if exists lang_%s", langCode.toLowerCase());
        }
    }

    public abstract static class NoteTable {
        public static final String TABLE = "item_notes", KEY_COL = "key", VALUE_COL = "note";
        public static final String createSql = String.format(
                "create table if not exists %s (%s text primary key, %s text)",
                TABLE, KEY_COL, VALUE_COL);

        /**
         * Replaces any existing note with the same key, so saving twice keeps only the latest
         * text.
         */
        public static void insertNote(AcupointItem item, SQLiteDatabase db) {
            ContentValues cv = new ContentValues();
            cv.put(KEY_COL, item.name);
            cv.put(VALUE_COL, item.note);
            db.insertWithOnConflict(TABLE, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
        }
    }

    private abstract static class ItemTable {
        public static final String TABLE_NAME = "items", KEY_COL = "key", TEXT_COL = "text",
                INTERNETTEXT_COL = "internettext", IMAGE_COL = "images";
        public static final String createSql = String.format(
                "create table if not exists %s (%s text primary key,  %s text, %s text, %s text)",
                TABLE_NAME, KEY_COL, TEXT_COL, INTERNETTEXT_COL, IMAGE_COL);
    }

    private abstract static class IndexTable {
        public static final String TABLE = "index_tb", ID_COL = "id", FAVORITE_COL = "favorite",
                TITLE_COL = "title", LINK_COL = "link", PARENT_COL = "parent", PINYIN_COL = "pinyin",
                STDNAME_COL = "stdname", TAGS_COL = "tags";
        public static final String createSql = String.format(
                "create table if not exists %s (%s integer primary key, %s integer, %s text, %s text, %s text, %s text, %s text, %s text )",
                TABLE, ID_COL, FAVORITE_COL, TITLE_COL, LINK_COL, PARENT_COL, PINYIN_COL, STDNAME_COL, TAGS_COL);

        public static boolean updateFavorite(AcupointItem item, SQLiteDatabase db) {
            ContentValues favCv = new ContentValues();
            favCv.put(FAVORITE_COL, item.favorite ? 1 : 0);
            // LIKE matches the title case-insensitively, so every row whose title matches is updated.
            int res = db.updateWithOnConflict(TABLE, favCv,
                    String.format(Locale.ENGLISH, " %s like ?", TITLE_COL),
                    new String[]{item.name}, SQLiteDatabase.CONFLICT_IGNORE);
            logger.infoFormat("Affected rows=%d", res);
            return true;
        }

        /**
         * Updates every row whose title matches; when none match, inserts a new row holding only
         * the title and flag, and SQLite assigns the integer id.
         */
        public static boolean upsertFavorite(String title, int fav, SQLiteDatabase db) {
            logger.enter();
            ContentValues favCv = new ContentValues();
            favCv.put(IndexTable.FAVORITE_COL, fav);
            int res = db.updateWithOnConflict(IndexTable.TABLE, favCv,
                    String.format(Locale.ENGLISH, " %s like ?", IndexTable.TITLE_COL),
                    new String[]{title}, SQLiteDatabase.CONFLICT_IGNORE);
            logger.infoFormat("Affected rows with update: %d", res);
            if (res == 0) {
                favCv.put(IndexTable.TITLE_COL, title);
                long rowId = db.insertWithOnConflict(IndexTable.TABLE, null, favCv, SQLiteDatabase.CONFLICT_REPLACE);
                logger.infoFormat("Affect rows with insert: %d", rowId);
            }
            logger.exit();
            return true;
        }
    }
}
