package easy.lib;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import task.AsyncTaskCallback;

import java.util.Calendar;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Execute the AsyncTaskCallback tasks in proper way.
 */
public final class AsyncExecuteTask {

    /**
     * Bound to the main looper, so posted results run on the UI thread whichever thread finished
     * the work.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    // default executor:
    private static ExecutorService executor = Executors.newCachedThreadPool();

    public static final void execute(AsyncTaskCallback asyncTaskCallback) {
        executeAsync(asyncTaskCallback);
    }

    private static Object runInBackground(AsyncTaskCallback asyncTaskCallback) {
        return asyncTaskCallback.doInBackground();
    }

    private static void postResult(AsyncTaskCallback callback, Object res) {
        // The result time is the moment of delivery, not the moment doInBackground returned.
        callback.onPostExecute(res, Calendar.getInstance());
    }

    private static void postResultOnMain(AsyncTaskCallback callback, Object res) {
        try {
            mainHandler.post(() -> {
                postResult(callback, res);
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*
     * Run the task in background thread. For SDK Ver <= 24
     */
    private static Object runTask(AsyncTaskCallback asyncTaskCallback) throws Exception {
        return asyncTaskCallback.doInBackground();
    }

    /**
     * Execute the asynctask in executor defined in this class.
     *
     * @param asyncTaskCallback AsyncTaskCallback object
     */
    public static void executeAsync(AsyncTaskCallback asyncTaskCallback) {
        executeOn(asyncTaskCallback, executor);
    }

    /**
     * Execute the asynctask on the given executor.
     *
     * @param asyncTaskCallback AsyncTaskCallback object
     * @param executor          current ExecutorService
     */
    public static void executeOn(AsyncTaskCallback asyncTaskCallback, ExecutorService executor) {

        // At API 25 and above the task runs on the common ForkJoin pool and the given executor is
        // not used; only the else branch submits to it.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N) {
            executeWithCompletableFuture(asyncTaskCallback);
        } else {
            executeWithFuture(asyncTaskCallback, executor);
        }
    }

    @TargetApi(24)
    public static void executeWithCompletableFuture(AsyncTaskCallback asyncTaskCallback) {
        Objects.requireNonNull(asyncTaskCallback);
        CompletableFuture.supplyAsync(() -> {
            return runInBackground(asyncTaskCallback);
        }).thenAccept((obj) -> {
            // thenAccept runs only after a normal return; if doInBackground throws, onPostExecute
            // is never called.
            postResultOnMain(asyncTaskCallback, obj);
        });
    }

    /**
     * Run task on a background thread of the pool and post its result on the main thread; the
     * caller does not wait.
     */
    private static void executeWithFuture(final AsyncTaskCallback asyncTaskCallback, ExecutorService executor) {
        executor.submit(() -> {
            try {
                // A thrown task is printed and skips onPostExecute.
                Object ret = AsyncExecuteTask.runTask(asyncTaskCallback);
                postResultOnMain(asyncTaskCallback, ret);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }
}
