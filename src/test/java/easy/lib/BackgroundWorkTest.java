package easy.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Build;
import android.os.Looper;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import ethan.app.acupointsbase.AppRun;
import task.AsyncTaskCallback;

/** The pool needs only the main looper, so the app itself is not started. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BackgroundWorkTest
{
    final AtomicInteger runs = new AtomicInteger();
    final CountDownLatch gate = new CountDownLatch(1);
    final List<String> told = new Vector<>();

    /** A job that waits for the gate and returns "run N"; its listener notes the result and whether it ran on the main thread. */
    AsyncTaskCallback job(String listener)
    {
        return new AsyncTaskCallback()
        {
            @Override
            public Object doInBackground(Object... params)
            {
                int run = runs.incrementAndGet();
                try
                {
                    gate.await(5, TimeUnit.SECONDS);
                }
                catch (InterruptedException e)
                {
                    Thread.currentThread().interrupt();
                }
                return "run " + run;
            }

            @Override
            public void onPostExecute(Object result, Calendar resultTime)
            {
                told.add(listener + ": " + result + (Looper.myLooper() == Looper.getMainLooper() ? " on main" : " off main"));
            }
        };
    }

    /** A second submit with the same key while the first runs joins it: one run, both listeners told on the main thread. */
    @Test
    public void sameKeyWhileRunningJoinsTheRun()
    {
        AsyncOperationPool pool = new AsyncOperationPool("test");
        pool.submit("load", job("a"), 60000);
        assertTrue(AppRun.waitFor(() -> runs.get() == 1, 5000)); // running
        pool.submit("LOAD", job("b"), 60000);
        gate.countDown();
        assertTrue(AppRun.waitFor(() -> told.size() == 2, 5000));
        assertEquals(1, runs.get());
        assertEquals(Arrays.asList("a: run 1 on main", "b: run 1 on main"), told);
    }

    /** A result younger than its validity is handed back at once without a run; an older one runs the job again, telling only its new listener. */
    @Test
    public void resultIsReusedOnlyWithinItsValidity() throws InterruptedException
    {
        gate.countDown();
        AsyncOperationPool pool = new AsyncOperationPool("test");
        pool.submit("load", job("a"), 60000);
        assertTrue(AppRun.waitFor(() -> told.size() == 1, 5000));

        pool.submit("load", job("b"), 60000);
        assertEquals(Arrays.asList("a: run 1 on main", "b: run 1 on main"), told);
        assertEquals(1, runs.get());

        Thread.sleep(60);
        pool.submit("load", job("c"), 30);
        assertTrue(AppRun.waitFor(() -> told.size() == 3 && runs.get() == 2, 5000));
        AppRun.idle();
        assertEquals(Arrays.asList("a: run 1 on main", "b: run 1 on main", "c: run 2 on main"), told);
    }

    /** A listener that submits its key again while being told starts a new run, which tells the new listener. */
    @Test
    public void submitWhileTellingStartsANewRun()
    {
        gate.countDown();
        AsyncOperationPool pool = new AsyncOperationPool("test");
        AsyncTaskCallback again = job("again");
        pool.submit("load", new AsyncTaskCallback()
        {
            @Override
            public Object doInBackground(Object... params)
            {
                return job("a").doInBackground();
            }

            @Override
            public void onPostExecute(Object result, Calendar resultTime)
            {
                told.add("a: " + result);
                pool.submit("load", again, 0);
            }
        }, 0);
        assertTrue(AppRun.waitFor(() -> told.size() == 2, 5000));
        assertEquals(Arrays.asList("a: run 1", "again: run 2 on main"), told);
    }

    /** Before API 25 the job runs on the pool's executor: the caller goes on at once and the result comes on the main thread. */
    @Test
    public void executorPathDoesNotBlockTheCaller()
    {
        int sdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 24);
        try
        {
            AsyncExecuteTask.executeAsync(job("a"));
            assertTrue(told.isEmpty()); // still running
            gate.countDown();
            assertTrue(AppRun.waitFor(() -> told.size() == 1, 5000));
            assertEquals(Arrays.asList("a: run 1 on main"), told);
        }
        finally
        {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }
}
