package ethan.app.acupointsbase;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import drive.LocalDriveServer;
import easy.fw.BackupManager;

/**
 * The start command (not part of the test suite): mvn test -Dtest=AppStart [-Dqualifiers=w900dp-h600dp].
 * Starts the local Drive replacement server (backup/restore) and the app from its launcher activity, and
 * saves a screenshot of the window to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart
{
    @Test
    public void start() throws Exception
    {
        String qualifiers = System.getProperty("qualifiers", "");
        if (!qualifiers.isEmpty()) RuntimeEnvironment.setQualifiers(qualifiers);
        LocalDriveServer drive = LocalDriveServer.start();
        BackupManager.driveRootUrl = drive.getRootUrl();
        System.out.println("Drive replacement server: " + drive.getRootUrl());
        Activity activity = AppRun.launch().get();
        AppRun.waitFor(() -> false, 2000);

        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(file))
        {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot saved: " + file.getAbsolutePath());
        drive.stop();
    }
}
