package easy.lib;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.zip.ZipInputStream;

import liuyuns.ezlog.Logger;

/**
 * Network helpers.
 */
public class NetUtils {

    private final static Logger logger = Logger.getLogger("ee_NetUtils");

    /**
     * Get a zipped stream.
     *
     * @param url      the url of the zip
     * @param timeout  connect and read timeout in milliseconds
     * @return the zip stream, or null on failure
     */
    public static ZipInputStream openZipStream(String url, int timeout) {

        // Returns null on any failure; otherwise the caller owns the stream and must close it.
        logger.debugf("url=%s; timeout=%d", url, timeout);

        ZipInputStream result = null;
        InputStream in = null;
        URLConnection connection = null;

        // get connection.
        try {
            URL urlObj = new URL(url);
            connection = urlObj.openConnection();
        } catch (MalformedURLException mue) {
            logger.errorMsg(mue.getMessage());
        } catch (IOException e) {
            logger.errorMsg("IO exception: " + e);
        }

        try {
            if (connection != null) {
                // One value serves both connect and each read; 0 means wait indefinitely.
                connection.setConnectTimeout(timeout);
                // set the timeout for reading InputStreams
                connection.setReadTimeout(timeout);
                in = connection.getInputStream();

                logger.debug("Return the ZipInputStream");
                // The body is not checked here; a non-zip response only fails when entries are
                // read.
                return new ZipInputStream(in);
            }

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IOException ioe) {
            logger.errorf("io exception: %s", ioe);
            ioe.printStackTrace();
        }
        logger.debug("Failed");
        return result;
    }
}
