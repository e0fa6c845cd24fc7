package easy.lib;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import liuyuns.ezlog.Logger;

public class RemoteConfig {

    static Logger logger = Logger.getLogger("ee_RemoteConfig");

    /**
     * Blocks the calling thread up to timeoutMillis waiting on the task from rcs.fetchAndActivate(); on timeout or
     * any error the result is defaultVal.
     */
    public static long getConfigLong(String key, int timeoutMillis, long defaultVal) {
        FirebaseRemoteConfig rcs = FirebaseRemoteConfig.getInstance();
        long value = defaultVal;
        Task<Boolean> rcsTask = rcs.fetchAndActivate();

        try {
            synchronized (rcsTask) {
                // block the current thread until the task completes or times out
                Tasks.await(rcsTask, timeoutMillis, TimeUnit.MILLISECONDS);
                // Read only after the wait finishes in time.
                value = rcs.getLong(key);

                logger.debugf("config value: %d, task completed: %b", value, rcsTask.isComplete());
            }

        } catch (TimeoutException e) {
            logger.warnf("Cannot get config value due to timeout. %s", e);
            value = defaultVal;
        } catch (Exception e) {
            logger.error(e, "Failed to get config value due to general error.");
            logger.warn("config value default to 0");
            value = defaultVal;
        }
        return value;
    }
}
