package model;

import java.util.Locale;

/**
 * A node of the index tree: an acupoint or a group, with the columns of its index_tb row.
 */
public class BaseItem {
    /**
     * -9999999 means "no ID yet".
     */
    public int id = -9999999;
    public String name;
    public BaseItem parent;
    /**
     * Secondary line shown under the name; never null.
     */
    public String subtitle = "";
    public String link;
    /**
     * The standard code, e.g. "LU5" for a point or "LU" for a meridian.
     */
    public String stdName;
    public String tags;

    public BaseItem(String name, BaseItem parent) {
        this.name = name;
        this.parent = parent;
    }

    @Override
    public String toString() {
        return String.format(Locale.ENGLISH, "%s[id=%d, name=%s]", getClass().getSimpleName(), id, name);
    }
}
