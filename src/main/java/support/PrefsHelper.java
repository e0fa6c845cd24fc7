package support;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Wraps one named SharedPreferences file. load() hands it to onLoad; save() opens an editor for
 * onSave and applies what onSave put into it.
 */
public abstract class PrefsHelper {
    protected final SharedPreferences preferences;
    /**
     * Open only while onSave runs.
     */
    protected SharedPreferences.Editor editor;

    public PrefsHelper(Context context, String prefsName) {
        preferences = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    }

    protected abstract void onLoad();

    protected abstract void onSave();

    public String getString(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    public int getInt(String key, int defaultValue) {
        return preferences.getInt(key, defaultValue);
    }

    public void load() {
        onLoad();
    }

    public void save() {
        editor = preferences.edit();
        onSave();
        editor.apply();
        editor = null;
    }
}
