package easy.lib.storage;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.Vector;

/**
 * Folders named dirName under the storage roots the app keeps its data in.
 */
public final class CacheMgr {
    /**
     * The folder in the external cache, or in the internal cache when there is no external
     * storage. It may not exist yet.
     */
    public static File getCacheDir(Context context, String dirName) {
        File base = context.getExternalCacheDir();
        if (base == null) {
            base = context.getCacheDir();
        }
        return new File(base, dirName);
    }

    /**
     * Absolute paths, without a trailing separator, of every folder named dirName that may hold
     * data: under the external storage root, the external cache and the internal cache.
     */
    public static Vector<String> getCacheDirs(Context context, String dirName) {
        Vector<String> dirs = new Vector<>();
        File[] bases = {Environment.getExternalStorageDirectory(), context.getExternalCacheDir(), context.getCacheDir()};
        for (File base : bases) {
            if (base == null) {
                continue;
            }
            String path = new File(base, dirName).getAbsolutePath();
            if (!dirs.contains(path)) {
                dirs.add(path);
            }
        }
        return dirs;
    }
}
