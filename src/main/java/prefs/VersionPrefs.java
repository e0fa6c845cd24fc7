package prefs;

import android.content.Context;

import dravedex.acupoint.EthanAppBase;

import java.util.HashMap;
import java.util.Map;

import langs.LangConfig;

/**
 * The app's store of DB content versions per language, the same file DataContext reads through
 * LangConfig. Versions set here count at once but are only written by save().
 */
public final class VersionPrefs extends LangConfig {
    private static VersionPrefs instance;
    private final Map<String, Integer> versions = new HashMap<>();

    private VersionPrefs(Context context) {
        super(context, "acupoints-config.langs");
    }

    public static synchronized VersionPrefs getInstance() {
        if (instance == null) {
            instance = new VersionPrefs(EthanAppBase.getInstance());
        }
        return instance;
    }

    @Override
    public int getVersion(String lang) {
        Integer version = versions.get(lang);
        return version != null ? version : super.getVersion(lang);
    }

    public void setVersion(String lang, int version) {
        versions.put(lang, version);
    }

    @Override
    protected void onSave() {
        for (Map.Entry<String, Integer> entry : versions.entrySet()) {
            editor.putInt(entry.getKey(), entry.getValue());
        }
    }
}
