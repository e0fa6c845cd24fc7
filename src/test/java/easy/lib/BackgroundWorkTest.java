package easy.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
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

    /** A result younger than its validity is handed back at once without a run; an older one runs the job again. */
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
        assertTrue(AppRun.waitFor(() -> told.size() == 4, 5000));
        assertEquals(2, runs.get());
        assertEquals(Arrays.asList("a: run 2 on main", "c: run 2 on main"), told.subList(2, 4));
    }
}
