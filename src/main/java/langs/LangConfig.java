package langs;

import android.content.Context;

import support.PrefsHelper;

/**
 * Version of the translation data per language code, 0 for a language never imported.
 */
public class LangConfig extends PrefsHelper {
    public LangConfig(Context context, String prefsName) {
        super(context, prefsName);
    }

    @Override
    protected void onLoad() {
    }

    @Override
    protected void onSave() {
    }

    public int getVersion(String lang) {
        return getInt(lang, 0);
    }
}
