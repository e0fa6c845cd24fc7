/*
 * Holds the app's settings as mutable static fields, with defaults set here, that other classes
 * read and overwrite at run time. The embedded language table is parsed into languagesObject
 * during launch, and languageVersions is built once at class load from translatedLanguages. The
 * theme value is private and is reached through getTheme and setTheme; getTextSize and
 * getThemeResId are both derived from it.
 */
package dravedex.acupoint;

import ethan.app.acupointsbase.R;

import ui.menu.TitleProvider;

import java.util.HashMap;
import java.util.Map;

import liuyuns.ezlog.Logger;

import org.json.JSONObject;

/**
 * Configuration of current application.
 */
public final class AppConfig {
    public static String dataDirectory = "/.ethanapp/acupoints";

    public static int sizeLevel = 1;
    public static int sizeDefault = 1;
    public static boolean showStdNameInTitle = false;
    public static boolean enabledByDefault = true;
    public static int maxItems = 22;
    public static TitleProvider imagePathProvider = new Interfaces.EngImagePathProvider();
    public static String emptyText = "";
    public static boolean featureEnabled = false;
    private static int theme = 1;
    public static String language = "en";
    // Must be 11 or more: DbHelper.onUpgrade rebuilds the content tables from older versions.
    public static int dbVersion = 11;
    // Shown as the summary of the backup preference; saved as "_backup".
    public static String backupMessage = "";
    // 1 or 2: the column count of the points grid; saved as "view_mode".
    public static int viewMode = 1;
    // Column count of the group list grid.
    public static int numColumns = 1;
    // Whether the db has a table for the current language.
    public static boolean dbReady = true;
    /**
     * A JSON object keyed by language code, in which each entry gives a version string, a display
     * name and a download source; AppInitializer parses it into languagesObject in the background.
     */
    static public String languagesJson = "{\n" +
            "  \"en\": {\n" +
            "    \"ver\": \"7\",\n" +
            "    \"displayName\": \"English\",\n" +
            "    \"src\": \"https://rawcdn.githack.com/sample-user/acu/3586e65/langs/en.zip\"\n" +
            "  },\n" +
            "  \"fr\": {\n" +
            "    \"ver\": \"7\",\n" +
            "    \"displayName\": \"French/Français\",\n" +
            "    \"src\": \"https://rawcdn.githack.com/sample-user/acu/3586e65/langs/fr.zip\"\n" +
            "  },\n" +
            "  \"id\": {\n" +
            "    \"ver\": \"7\",\n" +
            "    \"displayName\": \"Indonesian\",\n" +
            "    \"src\": \"https://rawcdn.githack.com/sample-user/acu/3586e65/langs/id.zip\"\n" +
            "  },\n" +
            "  \"hi\": {\n" +
            "    \"ver\": \"7\",\n" +
            "    \"displayName\": \"Hindi/हिन्दी\",\n" +
            "    \"src\": \"https://rawcdn.githack.com/sample-user/acu/3586e65/langs/hi.zip\"\n" +
            "  },\n" +
            "  \"es\": {\n" +
            "    \"ver\": \"7\",\n" +
            "    \"displayName\": \"Spanish/Español\",\n" +
            "    \"src\": \"https://rawcdn.githack.com/sample-user/acu/3586e65/langs/es.zip\"\n" +
            "  },\n" +
            "  \"ko\": {\n" +
            "    \"ver\": \"7\",\n" +
            "    \"displayName\": \"Korean/한국어\",\n" +
            "    \"src\": \"https://rawcdn.githack.com/sample-user/acu/3586e65/langs/ko.zip\"\n" +
            "  },\n" +
            "  \"ta\": {\n" +
            "    \"ver\": \"7\",\n" +
            "    \"displayName\": \"Tamil/தமிழ்\",\n" +
            "    \"src\": \"https://rawcdn.githack.com/sample-user/acu/3586e65/langs/ta.zip\"\n" +
            "  },\n" +
            "  \"pt\": {\n" +
            "    \"ver\": \"7\",\n" +
            "    \"displayName\": \"Portuguese/Português\",\n" +
            "    \"src\": \"https://rawcdn.githack.com/sample-user/acu/3586e65/langs/pt.zip\"\n" +
            "  },\n" +
            "  \"ru\": {\n" +
            "    \"displayName\": \"Russian/русский\",\n" +
            "    \"ver\": \"7\",\n" +
            "    \"src\": \"https://rawcdn.githack.com/sample-user/acu/3586e65/langs/ru.zip\"\n" +
            "  }\n" +
            "}";

    public final static String[] translatedLanguages = new String[]{
            "fr",
            "de",
            "id",
            "es",
            "hi",
            "ko"};

    /**
     * Built during static initialization. It relies on translatedLanguages being declared above,
     * because a static field initialized later would still be null when buildLanguageVersions
     * runs.
     */
    public final static Map<String, Integer> languageVersions = buildLanguageVersions();
    /**
     * Maps "en" and every code in translatedLanguages to version 7; a code listed twice overwrites
     * the same entry.
     */
    static Map<String, Integer> buildLanguageVersions() {
        Map<String, Integer> map = new HashMap<>();
        map.put("en", 7);

        for(String lang : translatedLanguages){
            map.put(lang, 7);
        }

        return map;
    }
    /**
     * Empty until the launch job parses languagesJson; if parsing fails, it keeps its previous
     * value.
     */
    public static JSONObject languagesObject = new JSONObject();
    /**
     * The launch job replaces this with a remote config value; DiseaseGroupRoot treats the disease
     * categories as enabled only while it is above zero.
     */
    public static long diseaseStatusTtl = 11;

    public static int getTheme() {
        return theme;
    }

    /**
     * Adds two points per theme step around 15: theme 0 gives 13, theme 1 gives 15, theme 2 gives
     * 17 and theme 3 gives 19.
     */
    public static int getTextSize() {
        return 2 * (theme - 1) + 15;
    }

    /**
     * Calls Logger.of with this tag on every call instead of keeping the logger in a field.
     */
    public static Logger getLogger() {
        return Logger.of("[ee_AppConfig]");
    }

    public static int getThemeResId() {
        int resId;
        switch (theme) {
            case 0:
                resId = R.style.AppTheme_Small;
                break;
            case 2:
                resId = R.style.AppTheme_Large;
                break;
            case 3:
                resId = R.style.AppTheme_XLarge;
                break;
            // Theme 1, and any value other than 0, 2 or 3, falls back to the medium style.
            default:
                resId = R.style.AppTheme_Medium;
                break;
        }
        getLogger().debugf("Active theme: %d", theme);
        return resId;
    }

    /**
     * Stores the value as given with no range check; out-of-range values still resolve to the
     * medium style in getThemeResId.
     */
    public static void setTheme(int theme) {
        getLogger().debugf("Change theme from %d to %d", AppConfig.theme, theme);
        AppConfig.theme = theme;
    }
}
