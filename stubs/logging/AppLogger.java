/* Stand-in for an obfuscated library logger (not served): http/HttpGetRequest's info lines go to android.util.Log. */
package logging;

import android.util.Log;

public class AppLogger {
    private static final AppLogger instance = new AppLogger();

    public static AppLogger getInstance() {
        return instance;
    }

    public void info(String message) {
        Log.i("AppLogger", message);
    }
}
