/*
 * Moves user notes from older copies of acupoints.db in other cache folders into the database now
 * in use. migrateLegacyNotes copies each such file to mig.db beside the live database and opens
 * the copy through MigrationHelper at version 2. It then collects the copy's item_notes rows as
 * key-to-note maps. After every folder is scanned, each collected note is written through
 * DataContext to its matching item.
 */
package dravedex.acupoint.model;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import easy.lib.CommonUtil;
import easy.lib.FA;
import easy.lib.FileIo;
import easy.lib.storage.CacheMgr;

import dravedex.acupoint.AppConfig;
import dravedex.acupoint.DataContext;
import dravedex.acupoint.DbHelper;

import model.AcupointItem;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import liuyuns.ezlog.Logger;

public class DbMigration {

    static Logger logger = Logger.getLogger("ee_migration");

    /**
     * Reads the live folder from DbHelper and writes through DataContext, so both must be set up
     * first; failures in a folder or in the write phase are logged rather than thrown.
     */
    public static void migrateLegacyNotes(Context context) {
        logger.enter();
        Vector<String> dirs = CacheMgr.getCacheDirs(context, AppConfig.dataDirectory);
        String useDirPath = new File(DbHelper.getInstance().getDirPath()).getAbsolutePath();
        logger.info("in use DB folder: %s; candidate folders: %s", useDirPath, dirs);

        Vector<Map<String, String>> allItemNotes = new Vector<>();
        for (String dirPath: dirs) {
            File acuFile = new File(dirPath, "acupoints.db");
            // Skips folders without the file and the folder whose path equals the live one, so the
            // database in use is passed over.
            if (!acuFile.exists() || useDirPath.equals(dirPath)) continue;
            try {
                File srcFile = new File(dirPath, "acupoints.db");
                // Each candidate is copied to the same mig.db path beside the live database, and
                // only that copy is opened as SQLite.
                File destFile = new File(useDirPath, "mig.db");
                if (FileIo.copyFile(srcFile, destFile)) {
                    MigrationHelper mh = MigrationHelper.open(context, destFile.getAbsolutePath());
                    Map<String, String> notes = mh.readNotes();
                    allItemNotes.add(notes);
                    mh.close();
                    // The old file is deleted only after its copy was read; a failed copy or an
                    // exception leaves it in place.
                    acuFile.delete();
                }
            } catch (Exception ex) {
                logger.logException(ex);
            }
        }
        try {
            DataContext ctx = DataContext.getInstance();
            for (Map<String, String> notes: allItemNotes) {
                for (Map.Entry<String, String> note: notes.entrySet()) {
                    String gid = note.getKey();
                    String value = note.getValue();
                    AcupointItem foundItem;
                    // A note is applied only when it is non-empty, its gid names an existing item
                    // and that item has no note yet, so notes already in the live database are
                    // kept.
                    if (!"".equals(value) && value != null && (foundItem = ctx.findItem(gid))!=null && !foundItem.hasNote()) {
                        logger.info("Migrated note for %s, note: %s", gid, value);
                        ctx.setNote(foundItem, value);
                    }
                }
            }
        } catch (Exception ex) {
            logger.logFailure(ex, "Failed to migrate notes.");
            FA.logException(ex);
        }
        logger.leave();
    }

    static class MigrationHelper extends SQLiteOpenHelper {
        final static Logger logger = Logger.getLogger("ee_DBMigrator");

        // Cleared when opening the copied database needs an upgrade or downgrade.
        boolean migrated = true;
        public MigrationHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version);
            logger.debug(name);
        }


        public static MigrationHelper open(Context ctx, String path) {
            // Opening compares the copy's stored version with 2: a different version runs
            // onUpgrade or onDowngrade, and a file with version 0 runs onCreate, before readNotes
            // goes on.
            return new MigrationHelper(ctx, path, null, 2);
        }

        public Map<String, String> readNotes() {
            logger.enter();
            Map<String, String> result = new HashMap<>();
            SQLiteDatabase db = getReadableDatabase();
            if (migrated) {
                logger.warn("Seems migrated!");
                return result;
            }

            // The extra reference keeps the database open while the cursor is read, and the
            // finally block gives it back.
            db.acquireReference();
            try {
                try (Cursor cursor = db.query("item_notes", null, null, null, null, null, null)) {
                    while(cursor.moveToNext()) {
                        int keyIndex = cursor.getColumnIndex("key");
                        int noteIndex = cursor.getColumnIndex("note");
                        String key = cursor.getString(keyIndex);
                        String note = cursor.getString(noteIndex);

                        // Rows with an empty key or note are dropped; a repeated key keeps the
                        // note of the last row read.
                        if (!CommonUtil.isEmpty(key) && !CommonUtil.isEmpty(note)) {
                            result.put(key, note);
                        }
                    }
                }
            } catch (Exception ex) {
                logger.logException(ex);
                FA.logException(ex);
            } finally {
                db.releaseReference();
            }

            logger.verbose("result: %d", result.size());
            return result;
        }

        @Override
        public void onCreate(SQLiteDatabase sqLiteDatabase) {
            logger.note("onCreate");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            logger.note("onUpgrade");
            migrated = false;
        }

        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            logger.note("onDowngrade");
            migrated = false;
        }
    }
}
