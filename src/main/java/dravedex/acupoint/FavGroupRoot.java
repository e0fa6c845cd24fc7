/*
 * Root of the favorites tree, whose children are ProductGroup categories holding AcupointItem
 * entries. toJson serializes the categories, and loadFromJson rebuilds them by looking items up by
 * name through DataContext. newGroup hands out ids below the root's and every existing category's.
 * addGroup both stores a category and caches it in DataContext.
 */
package dravedex.acupoint;

import easy.lib.FA;
import easy.tzy.Group;

import model.AcupointItem;

import ui.menu.ProductGroup;

import java.util.Locale;
import java.util.Vector;

import liuyuns.ezlog.Logger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class FavGroupRoot extends Group<ProductGroup>
{
	private static final Logger log = Logger.getLogger("ee_FavGroupRoot");

	public FavGroupRoot() { super("My Favorites", null); }

	@Override
	public final boolean isExpandable() { return true; }

	/**
	 * addOrReplace stores the category here and cacheGroup registers it with DataContext;
	 * loadFromJson calls addOrReplace directly and skips the cache step.
	 */
	public final void addGroup(ProductGroup pg){
		addOrReplace(pg);

		// also cache it in data context
		DataContext dc = DataContext.getInstance();
		dc.cacheGroup(pg);
	}

	public final boolean containsItem(AcupointItem item)
	{
		log.enterf("Item: %s", item);
		boolean result = (item != null && findById(item.id, AcupointItem.class) != null);

		log.leavef("result: %b", result);
		return result;
	}

	public final ProductGroup newGroup(String name)
	{
		// look for min id, and allocate smaller ones as you add
		// this one may only get called once in editor, so the extra traversing shouldn't be an issue

		int lowId = this.id - 1;

		// Each id at or below the running minimum lowers it. With root id 0 and children -1 and
		// -3, lowId goes -1, -2, -4, so the new id is below the root's and every child's.
		for (ProductGroup pg : this.toList())
		{
			if (lowId >= pg.id) lowId = pg.id - 1;
		}

		// The group is created with this root as parent but is not added; callers decide whether
		// to add it.
		ProductGroup g = new ProductGroup(name, this);
		g.id = lowId;

		return g;
	}

	/**
	 * Returns the category with this name, creating and adding it when there is none.
	 */
	public final ProductGroup getOrCreate(String name)
	{
		for (ProductGroup pg : this.toList())
		{
			// The match is exact and case-sensitive, unlike the editor's duplicate check.
			if (name.equals(pg.name)) return pg;
		}

		ProductGroup g = newGroup(name);
		addGroup(g);
		return g;
	}

	public final void loadFromJson(String json)
	{
		log.enter();
		// Existing categories are dropped before loading.
		this.clear();

		// For now, just allow "" as legacy imports
		if ("".equals(json))
        {
            addOrReplace(DataContext.getInstance().getDefaultFavCategory());
            log.leaveWith("Add legacy default group");
            return;
        }
		else // now we have a v1 key with version:v0.1
		{
			try
			{
				JSONObject jobj = (JSONObject) new JSONTokener(json).nextValue();

				JSONArray gps = jobj.getJSONArray("data");
				for (int i = 0; i < gps.length(); i++)
				{
					JSONObject gobj = gps.getJSONObject(i);
					String t = gobj.getString("title");
					// Each category gets a fresh id from newGroup; the stds array written by
					// toJson is not read back.
					ProductGroup pg = this.newGroup(t);
					JSONArray items = gobj.getJSONArray("items");
					// look up these items from the item lib
                    Vector<String> names = new Vector<String>();

                    for(int k = 0; k < items.length(); k++)
                    {
                        names.add(items.getString(k));
                    }

                    pg.addAll(DataContext.getInstance().findItems(names, false));

                    this.addOrReplace(pg);
				}
			}
			catch (Exception e)
			{
                log.logError(e, "Failed to load favs!");

                FA.logError(String.format(Locale.ENGLISH, "LoadFavoritesFailure-%s", e));

                // On any parse error, the categories read so far stay and the default category is
                // added. toJson's fallback "{}" has no data array, so loading it also ends here.
                addOrReplace(DataContext.getInstance().getDefaultFavCategory());
			}
		}

		log.leave();
	}

    public final String toJson()
    {
        log.enter();
        String result;
        try
        {
            JSONObject root = new JSONObject();

            root.put("key", "fav");
            root.put("v", "v1");

            JSONArray groups = new JSONArray();
            root.put("data", groups);

            int ind = 0;

            for(ProductGroup gp : toList())
            {
                JSONObject gobj = new JSONObject();
                gobj.put("title", gp.name);
                groups.put(ind++, gobj);

                JSONArray items = new JSONArray();
                gobj.put("items", items);

                JSONArray stds = new JSONArray();
                gobj.put("stds", stds);

                for (AcupointItem apt : gp.toList())
                {
                    items.put(apt.name);
                    stds.put(apt.stdName);
                }
            }

            result = root.toString();
            log.leavef("Good result, %s", result);
        }
        catch (Exception e)
        {
            log.logError(e, "Failed!");
            // Any exception yields "{}" rather than partial JSON.
            result = "{}";
            log.leaveWith("Something wrong, return empty");
        }

        return result;
    }
}
