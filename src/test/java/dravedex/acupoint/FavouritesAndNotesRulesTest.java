package dravedex.acupoint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ethan.app.acupointsbase.AppRun;
import model.AcupointItem;
import model.BaseItem;

/** The rules search, notes and favourites rest on: look-ups, the favs and notes JSON, the search tables. */
@RunWith(RobolectricTestRunner.class)
public class FavouritesAndNotesRulesTest
{
    /** findItems: code or name, any case, looked up in the other table too; unknown keys are skipped. */
    @Test
    public void findItemsByCodeOrByName()
    {
        DataContext data = start();
        assertEquals(Arrays.asList("Zhongfu", "Hegu", "Fengchi"), names(data.findItems(Arrays.asList("LU1", "li4", "nope", "Fengchi"), true)));
        assertEquals(Arrays.asList("Zhongfu", "Shuigou"), names(data.findItems(Arrays.asList("ZHONGFU", "GV26"), false)));
        assertEquals("Hegu", data.findItem("li4").name);
        assertEquals("Hegu", data.findItem("hegu").name);
    }

    /** Favourites JSON: what toJson writes loadFromJson reads back; "" is the legacy default category. */
    @Test
    public void favouritesJsonRoundTripAndLegacy()
    {
        DataContext data = start();
        FavGroupRoot favs = data.favGroups;
        assertEquals(Arrays.asList("Default category"), names(favs.toList())); // first start: legacy ""
        favs.getOrCreate("Neck").addAll(data.findItems(Arrays.asList("LI4", "GB20"), true));
        String json = favs.toJson();
        assertEquals("{\"key\":\"fav\",\"v\":\"v1\",\"data\":[{\"title\":\"Default category\",\"items\":[],\"stds\":[]},"
            + "{\"title\":\"Neck\",\"items\":[\"Hegu\",\"Fengchi\"],\"stds\":[\"LI4\",\"GB20\"]}]}", json);

        favs.loadFromJson(json);
        assertEquals(json, favs.toJson());
        assertTrue(favs.get(1).id < favs.get(0).id && favs.get(0).id < favs.id);

        data.findItem("ST36").favorite = true; // legacy: items flagged favourite form the default category
        favs.loadFromJson("");
        assertEquals(Arrays.asList("Default category"), names(favs.toList()));
        assertEquals(Arrays.asList("Zusanli"), names(favs.get(0).toList()));

        favs.loadFromJson("{\"data\":[{\"title\":\"Neck\",\"items\":[\"Hegu\"]},{\"items\":[]}]}"); // broken: keeps what loaded
        assertEquals(Arrays.asList("Neck", "Default category"), names(favs.toList()));
    }

    /** Notes JSON: export and restore round trip; legacy prefs notes are read at start, then cleared. */
    @Test
    public void notesJsonRoundTripAndLegacyPrefs() throws Exception
    {
        DataContext data = start();
        AcupointItem hegu = data.findItem("Hegu");
        data.setNote(hegu, "press lightly");
        String backup = data.exportBackup();
        JSONObject notes = new JSONObject(new JSONObject(backup).getString("notes"));
        assertEquals("notes", notes.getString("key"));
        assertEquals("{\"Hegu\":\"press lightly\"}", notes.getJSONObject("data").toString());

        data.setNote(hegu, "");
        data.restoreBackup(backup);
        assertEquals("press lightly", hegu.note);
        assertEquals("press lightly", DbHelper.getInstance().loadAllNotes().get("Hegu"));

        SharedPreferences prefs = EthanAppBase.getInstance().getSharedPreferences("acupoints-config", 0);
        prefs.edit().putString("notes", "{\"key\":\"notes\",\"data\":{\"Zhongfu\":\"old note\",\"Nope\":\"x\",\"Fengchi\":\"\"}}").commit();
        data = restart();
        assertEquals("old note", data.findItem("Zhongfu").note);
        assertFalse(data.findItem("Fengchi").hasNote());
        assertEquals(2, DbHelper.getInstance().loadAllNotes().size());
        data.refresh();
        assertEquals("", prefs.getString("notes", null));
    }

    /** Search tables: names and text of the current language's table, plus notes. */
    @Test
    public void searchUsesTheLanguageTableAndNotes()
    {
        DataContext data = start();
        DbHelper db = DbHelper.getInstance();
        assertTrue(db.searchItems("%Lung Meridian%", "en").contains("Zhongfu"));
        assertTrue(db.searchItems("%Poumon%", "en").isEmpty());
        assertTrue(db.searchItems("%Poumon%", "fr").contains("Zhongfu"));
        data.setNote(data.findItem("GV26"), "for fainting, ask a doctor");
        assertEquals(Arrays.asList("Shuigou"), new ArrayList<>(db.searchItems("%fainting%", "fr")));
    }

    private static DataContext start()
    {
        AppRun.launch();
        AppRun.waitFor(() -> EthanAppBase.getInstance().isLoadComplete(), 5000);
        return DataContext.getInstance();
    }

    /** A new start of the data: DataContext and DbHelper load again from the DB and prefs. */
    private static DataContext restart()
    {
        EthanAppBase app = EthanAppBase.getInstance();
        app.dataContext = null;
        app.resetDbHelper(0);
        return DataContext.getInstance();
    }

    private static List<String> names(List<? extends BaseItem> items)
    {
        List<String> names = new ArrayList<>();
        for (BaseItem item : items) names.add(item.name);
        return names;
    }

}
