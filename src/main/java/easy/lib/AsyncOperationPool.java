package easy.lib;

import task.AsyncTaskCallback;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import liuyuns.ezlog.Logger;

/**
 * To make sure the async operation only executes once. With same key, it should execute only once,
 * and the result will be posted to multiple AsyncTaskCallback listeners.
 */
public class AsyncOperationPool {

    /**
     * One track per key; tracks are never removed, so each key's last result stays for the pool's
     * lifetime.
     */
    private final HashSet<AsyncOpResultTrack> tracks = new HashSet<>();
    private final Logger logger;

    public AsyncOperationPool(String poolName) {
        logger = Logger.getLogger("ee_AsyncPool_" + poolName);
    }

    /**
     * Execute the task only when same task doesn't run.
     *
     * @param key                   the key for a task.
     * @param asyncTaskCallback     the task.
     * @param invalidAfterMillis how long a previous result stays valid, in milliseconds
     */
    public synchronized void submit(String key, AsyncTaskCallback asyncTaskCallback, long invalidAfterMillis) {

        logger.enterf("key=%s; invalid milliseconds=%d", key, invalidAfterMillis);

        AsyncOpResultTrack foundTrack = null;
        for (AsyncOpResultTrack track : tracks) {
            // Keys match case-insensitively by linear scan; "Feed" and "feed" share one task and
            // result.
            if (key.equalsIgnoreCase(track.key)) {
                logger.debugf("find item. item=%s", track);
                foundTrack = track;

                // A fresh result is handed back synchronously on the caller's thread and the task
                // is not rerun.
                if (foundTrack.isValid(invalidAfterMillis)) {
                    logger.exitWith("last result is still valid, post execute with it directly.");
                    asyncTaskCallback.onPostExecute(foundTrack.result, foundTrack.resultTime);
                    return;
                }
                break;
            }
        }

        logger.debugf("existing async executable result found: %b", foundTrack != null);

        if (foundTrack == null) {
            foundTrack = new AsyncOpResultTrack();
            foundTrack.key = key;
            // The first callback's doInBackground does the work for every listener of this key.
            foundTrack.task = new ExecutionTask(foundTrack, asyncTaskCallback, logger);
            tracks.add(foundTrack);

        } else {
            logger.debug("add the async-operation to item's post execute.");
            // Listeners are dropped once told, so each is notified of one run only.
            foundTrack.task.addListener(asyncTaskCallback);
        }

        // A non-null running marks an in-flight task; later submits for the key only join its
        // listener list.
        if (foundTrack.running == null) {
            logger.debug("Start the task.");
            foundTrack.running = new Object();
            AsyncExecuteTask.executeAsync(foundTrack.task);
        }

        logger.exit();
    }

    /**
     * The last result of one key and whether its task is running.
     */
    static private class AsyncOpResultTrack {
        String key;
        /**
         * Valid only for a non-null result younger than the limit: stored at t=10000 ms with limit
         * 5000, it is valid until t=14999 and stale from t=15000. A limit of 0 or less never
         * matches.
         */
        boolean isValid(long invalidAfterMillis) {
            return resultTime != null
                    && System.currentTimeMillis() - resultTime.getTimeInMillis() < invalidAfterMillis
                    && result != null;
        }
        Object result;
        Calendar resultTime;
        ExecutionTask task;
        Object running;

        @Override
        public String toString() {
            return String.format(Locale.ENGLISH, "key:%s; result != null:%b; %20s...", key, result != null, result);
        }
    }

    private class ExecutionTask implements AsyncTaskCallback {

        LinkedList<AsyncTaskCallback> listeners = new LinkedList<>();
        private AsyncOpResultTrack track;
        private Logger logger;

        public ExecutionTask(AsyncOpResultTrack track, AsyncTaskCallback asyncTaskCallback, Logger logger) {
            listeners.add(asyncTaskCallback);
            this.track = track;
            this.logger = logger;
        }

        @Override
        public void onPostExecute(Object result, Calendar resultTime) {
            logger.enterf("result is null:%b, listeners: %d", result == null, listeners.size());

            // The in-flight mark is cleared on delivery; a null result is stored but fails
            // isValid, so the next submit reruns. Under the pool's lock, so a submit meanwhile
            // either joins this delivery or starts a new run.
            List<AsyncTaskCallback> told;
            synchronized (AsyncOperationPool.this) {
                track.running = null;
                track.result = result;
                track.resultTime = resultTime;
                told = new ArrayList<>(listeners);
                listeners.clear();
            }

            for (AsyncTaskCallback listener : told) {
                try {
                    listener.onPostExecute(result != null ? result : track.result, track.resultTime);
                } catch (Exception e) {
                    // A failing listener is logged and the rest are still notified.
                    logger.error(e, "Error with post execute");
                }
            }

            logger.exit();
        }

        @Override
        public Object doInBackground(Object... objects) {
            logger.verbose("********");

            Object taskRet = null;
            try {
                // Exceptions become a null result, which counts as no result for caching.
                taskRet = listeners.iterator().next().doInBackground();
            } catch (Exception e) {
                logger.errorMsg("exception in execute: " + e.getMessage());
            }
            logger.exitf("result=%50s...", taskRet);
            return taskRet;
        }

        void addListener(AsyncTaskCallback listener) {
            listeners.remove(listener);
            listeners.add(listener);
        }
    }
}
