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
     * Blocks the calling thread up to timoutMilSec waiting on the task from rcs.fetchAndActivate(); on timeout or
     * any error the result is defaultVal.
     */
    public static long getConfigLong(String key, int timoutMilSec, long defaultVal) {
        FirebaseRemoteConfig rcs = FirebaseRemoteConfig.getInstance();
        long ms = defaultVal;
        Task<Boolean> rcsTask = rcs.fetchAndActivate();

        try {
            synchronized (rcsTask) {
                // block the current thread until the task completes or times out
                Tasks.await(rcsTask, timoutMilSec, TimeUnit.MILLISECONDS);
                // Read only after the wait finishes in time.
                ms = rcs.getLong(key);

                logger.debugf("config value: %d, task completed: %b", ms, rcsTask.isComplete());
            }

        } catch (TimeoutException e) {
            logger.warnf("Cannot get config value due to timeout. %s", e);
            ms = defaultVal;
        } catch (Exception e) {
            logger.error(e, "Failed to get config value due to general error.");
            logger.warn("config value default to 0");
            ms = defaultVal;
        }
        return ms;
    }
}
