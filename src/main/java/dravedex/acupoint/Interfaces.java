/*
 * Turns acupoint items into an image asset path and an English display name. EnglishNameProvider
 * reads a JSON array from an asset once, when the class is first used. It indexes each entry
 * twice, by lowercased standard code and by lowercased name, with both keys pointing at the same
 * MappingItem. getEnglishName looks an item up in those maps and keeps the answer on the item, so
 * later calls skip the maps. A parse failure is logged and leaves the maps holding only the
 * entries read before it.
 */
package dravedex.acupoint;

import easy.lib.CommonUtil;
import easy.lib.FileIo;

import model.AcupointItem;

import ui.menu.TitleProvider;

import java.util.HashMap;
import java.util.Locale;

import liuyuns.ezlog.Logger;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class Interfaces
{
	public static class EngImagePathProvider implements TitleProvider
	{
		@Override
		public String getImagePath(AcupointItem item)
		{
			// Items under a parent with id below 10000 use the standard code: stdCode "X1" gives
			// "imgs/X1.jpg.webp.myimage".
			boolean acupointMode = (item.parent != null && item.parent.id < 10000);
			// Any other item, including one with no parent or a parent id of 10000 or more, uses
			// its name: name "Foo" gives "imgs/Foo.jpg.webp.myimage".
			return String.format(Locale.ENGLISH, "%s%s%s", "imgs/", acupointMode ? item.stdName : item.name, ".jpg.webp.myimage");
		}
	}

    public static class EnglishNameProvider
    {
        static Logger log = Logger.getLogger("ee_EnglishNameProvider");

        static class MappingItem { public String stdCode, name, englishName; };

        /**
         * Filled only by the static block and read afterwards; a later entry with the same key
         * replaces the earlier one.
         */
        static HashMap<String, MappingItem> byStdCode = new HashMap<>();
        static HashMap<String, MappingItem> byName = new HashMap<>();

        static {
            // load the json array
            String allInfo = FileIo.readAsset("data/english-mapping.txt", EthanAppBase.getInstance().getApplicationContext());
            JSONParser parser = new JSONParser();
            try {
                // A top-level value that is not an array, or an entry that is not an object,
                // throws here and ends the loop in the catch below.
                JSONArray entries = (JSONArray)parser.parse(allInfo);
                for (int i = 0; i < entries.size(); i++) {
                    JSONObject obj = (JSONObject)entries.get(i);
                    String stdCode = (String)obj.get("std");
                    String name = (String)obj.get("name");
                    String englishName = (String)obj.get("eng");

                    MappingItem m = new MappingItem();
                    m.stdCode = stdCode;
                    m.name = name;
                    m.englishName = englishName;

                    // Keys are lowercased; lookups lowercase their input the same way.
                    if (stdCode != null && !stdCode.isEmpty()) byStdCode.put(stdCode.toLowerCase(), m);
                    if (!(CommonUtil.isEmpty(name))) byName.put(name.toLowerCase(), m);
                }
            }
            catch(Exception e) {
                log.logException(e);
                e.printStackTrace();
            }
        }

        public static String getEnglishName(AcupointItem item)
        {
            // A null item gets an empty string and nothing is cached.
            if (item == null) return "";
            if (item.englishName != null) return item.englishName;
            // Storing "" before the lookup caches a miss, so a missing translation is looked up and
            // warned about only once per item.
            item.englishName = "";
            String std = item.stdName;
            if (!(CommonUtil.isEmpty(std))) std = std.toLowerCase();

            String nm = item.name;
            if (!(CommonUtil.isEmpty(nm))) nm = nm.toLowerCase();

            // The standard code is tried first, and the name only when it finds nothing.
            MappingItem mapping = byStdCode.get(std);
            mapping = mapping != null?mapping:byName.get(nm);
            if(mapping != null) {
                // An entry without an "eng" value stores null here, so the next call looks the
                // item up again.
                item.englishName = mapping.englishName;
            }
            else {
                Logger.defaultLogger.warnf("Translation not found for point: %s", item);
            }
            return item.englishName;
        }

        public static void releaseLog()
        {
            log.trace();
        }
    }
}
