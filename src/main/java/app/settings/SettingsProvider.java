/*
 * Gives a Crashlytics settings object of type b_2, both directly and as an asynchronous Task.
 */
package app.settings;

import com.google.android.gms.tasks.Task;

public interface SettingsProvider {
    com.google.firebase.crashlytics.internal.settings.b_2 getSettings();
     Task<com.google.firebase.crashlytics.internal.settings.b_2> getSettingsTask();
}
