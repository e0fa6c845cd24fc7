package easy.lib;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.channels.FileChannel;
import java.util.Locale;

import liuyuns.ezlog.Logger;

/**
 * Read and write file content
 */
public final class FileIo {

    static Logger logger = Logger.getLogger("ee_FileIo");
    /**
     * Read by readStream on every call; changing it affects all later reads.
     */
    public static String encoding = "UTF8";
    private final static int BUF_SZ = 8 * 1024;

    /**
     * Check whether the file can be written into.
     *
     * @param folder the folder
     * @return true is can write
     */
    public static boolean checkWritable(File folder) {
        logger.enterf("folder: %s", folder);

        try {
            // A mkdirs failure is not checked here; it shows up as the write failing below.
            if (!folder.exists())
                folder.mkdirs();

            // The probe file is left in the folder after the check.
            File tmpF = new File(folder, "__check_tmp.log");
            if (!tmpF.exists())
                tmpF.createNewFile();

            if (!writeTextFile(tmpF.getAbsolutePath(), "__t__")) {
                // Turns writeTextFile's false into an exception so every failure takes the one
                // reporting path below.
                throw new IOException("Cannot write to file");
            }
        } catch (Exception e) {
            FA.logError(String.format(Locale.ENGLISH, "Cannot_write_%s", folder.getAbsolutePath()));
            FA.logException(e);

            logger.exitWith("No");
            return false;
        }

        logger.exitWith("Yes");
        return true;
    }

    public static void deleteFile(String filePath) {

        try {
            File f = new File(filePath);
            // delete reports failure by returning false, which is ignored; a missing file is not
            // an error.
            f.delete();
        } catch (Exception e) {
            logger.exception(e);
        }
    }

    /**
     * Return the text content of a asset file.
     *
     * @param filePath the file to read
     * @param context  the current context
     * @return the file content text
     */
    public static String readAsset(String filePath, Context context) {
        logger.enterf("file: %s", filePath);

        // Stays empty when the asset cannot be opened.
        String content = "";
        InputStream in = null;
        try {
            AssetManager am = context.getAssets();
            in = am.open(filePath);
            content = readStream(in);

        } catch (IOException e) {
            logger.error(e, "Error when read file: %s", filePath);

        } finally {
            closeQuietly(in);
        }

        logger.exitf("content: %s.<more...>", (content.length() > 200) ? content.substring(0, 200) : content);
        return content;
    }

    /**
     * Read content from raw resources.
     *
     * @param context  the context
     * @param resource the resource
     * @return the string
     */
    public static String readRawResource(Context context, int resource) {
        logger.enterf("resId: %d", resource);

        String content = "";
        InputStream in = null;
        try {
            Resources res = context.getResources();
            in = res.openRawResource(resource);
            content = readStream(in);

        } catch (Resources.NotFoundException e) {
            // Only a missing id is caught here; readStream handles its own read errors.
            logger.error(e, "Error when reading raw resource.");

        } finally {
            closeQuietly(in);
        }

        logger.exit();
        return content;
    }

    public static void closeQuietly(Closeable stream) {
        try {
            if (stream != null) {
                stream.close();
            }
        } catch (Exception e) {
            logger.error(e, "error while closing stream");
        }
    }

    public static boolean copyFile(File fromFile, File toFile) {
        FileChannel fromChannel = null;
        FileChannel toChannel = null;
        try {
            fromChannel = new FileInputStream(fromFile).getChannel();
            toChannel = new FileOutputStream(toFile).getChannel();
            // One transferFrom of the source's size; the target was truncated on open, and any
            // failure, even while closing, returns false.
            toChannel.transferFrom(fromChannel, 0, fromChannel.size());
        } catch (Exception e) {
            return false;

        } finally {
            try {
                if (fromChannel != null && fromChannel.isOpen())
                    fromChannel.close();
                if (toChannel != null && toChannel.isOpen())
                    toChannel.close();
            } catch (Exception e) {
                return false;
            }
        }
        return true;
    }

    /**
     * Write the input stream to a new created file. The file is deleted if writing fails.
     * @param in    the stream
     * @param saveTo    the file
     * @return  true if success
     */
    public static boolean writeStreamToFile(InputStream in, File saveTo) {

        // The caller keeps ownership of in, which is not closed here. A null in throws inside the
        // try, so the freshly created file is deleted.
        logger.enterf("in!=null: %b ; file=%s", (in != null), saveTo);

        FileOutputStream fout = null;

        byte[] tmp = null;

        boolean ret;
        try {
            fout = new FileOutputStream(saveTo);
            tmp = new byte[BUF_SZ];

            int read;
            // read returns -1 at end of stream, which ends the loop.
            while ((read = in.read(tmp)) > 0) {
                fout.write(tmp, 0, read);
            }
            ret = true;
        } catch (Exception e) {
            logger.exception(e);
            saveTo.delete();
            ret = false;

        } finally {
            closeQuietly(fout);
        }

        logger.exitf("result = %b", ret);
        return ret;
    }

    /**
     * Read stream content as string
     *
     * @param in the input stream
     * @return the output string, or an empty string if reading failed
     */
    private static String readStream(InputStream in) {

        // Returns an empty string on a read error. Closing the reader also closes in, so the
        // callers' later closeQuietly is a second close.
        int charReadCount = -1;
        char[] tmp = new char[BUF_SZ];
        StringBuilder sb = new StringBuilder();
        BufferedReader inStreamReader = null;
        String result = "";

        try {
            inStreamReader = new BufferedReader(new InputStreamReader(in, encoding));

            while ((charReadCount = inStreamReader.read(tmp, 0, BUF_SZ)) >= 0) {
                sb.append(tmp, 0 , charReadCount);
            }
            result = sb.toString();
        } catch (IOException e) {
            logger.error(e, "Failed to read the stream.");
        } finally {
            if (inStreamReader != null) {
                closeQuietly(inStreamReader);
            }
        }

        return result;
    }

    /**
     * Write a string content to a file. Override any existing.
     *
     * @param filePath file to write
     * @param content  the string content.
     */
    public static boolean writeTextFile(String filePath, String content) {
        FileWriter out = null;

        try {
            // FileWriter uses the platform default charset, not encoding, and replaces any
            // existing content.
            out = new FileWriter(filePath);
            out.write(content);
            // Closed here so a failed flush counts as a failed write.
            out.close();
            return true;
        } catch (Exception e) { logger.exception(e);
        } finally { closeQuietly(out);
        }
        return false;
    }
}
