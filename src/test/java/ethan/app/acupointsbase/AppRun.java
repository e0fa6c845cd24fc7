package ethan.app.acupointsbase;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** Starts the app as a launcher does (the manifest's launcher activity) and runs its loopers. */
public final class AppRun
{
    private AppRun()
    {
    }

    public static ActivityController<? extends Activity> launch()
    {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        try
        {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
            idle();
            return controller;
        }
        catch (ClassNotFoundException e)
        {
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper until nothing is due, letting background work finish in between. */
    public static void idle()
    {
        waitFor(() -> false, 300);
    }

    /** Runs the main looper until the condition holds or the time (ms) is up; returns the condition. */
    public static boolean waitFor(BooleanSupplier condition, long millis)
    {
        long end = System.currentTimeMillis() + millis;
        do
        {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) return true;
            try
            {
                Thread.sleep(20);
            }
            catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
            }
        }
        while (System.currentTimeMillis() < end);
        ShadowLooper.idleMainLooper();
        return condition.getAsBoolean();
    }

    /** The first grid under the view that is shown (the list a page shows), or null. */
    public static GridView shownGrid(View view)
    {
        if (view instanceof GridView && view.isShown()) return (GridView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
        {
            GridView found = shownGrid(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }
}
