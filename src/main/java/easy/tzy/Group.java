package easy.tzy;

import dravedex.acupoint.EthanAppBase;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import model.BaseItem;

/**
 * A named node of the index tree holding items and sub-groups in order. Searches walk the whole
 * subtree, depth first.
 */
public class Group<T extends BaseItem> extends BaseItem {

    /**
     * Tells whether an item is the one searched for.
     */
    public interface Filter {
        boolean test(BaseItem item);
    }

    /**
     * Ready-made filters for find, findFirst and findAll.
     */
    public static class SearchBuilder {
        public static Filter ofType(Class<?> cls) {
            return cls::isInstance;
        }

        public static Filter byType(Class<?> cls) {
            return ofType(cls);
        }

        /**
         * Matches by standard code, e.g. "LU" for the lung meridian, ignoring case.
         */
        public static Filter byId(String code, Class<?> cls) {
            return it -> cls.isInstance(it) && code.equalsIgnoreCase(it.stdName);
        }

        /**
         * Matches by name or standard code, ignoring case.
         */
        public static Filter byKey(String key, Class<?> cls) {
            return it -> cls.isInstance(it) && (key.equalsIgnoreCase(it.name) || key.equalsIgnoreCase(it.stdName));
        }

        /**
         * Matches the item whose link is the last path segment of an in-page link, e.g.
         * "http://taozhy/LU5" finds the item with link "LU5".
         */
        public static Filter fromUrl(String url, Class<?> cls) {
            String target = url.substring(url.lastIndexOf('/') + 1);
            return it -> cls.isInstance(it) && it.link != null && it.link.length() > 0 && it.link.equalsIgnoreCase(target);
        }
    }

    public String prefix;
    private final List<T> children = new ArrayList<>();

    public Group(String name, BaseItem parent) {
        super(name, parent);
    }

    /**
     * A placeholder group with no valid ID, shown where a group is missing.
     */
    public static <X extends BaseItem> Group<X> errorGroup() {
        return new Group<>("Error", null);
    }

    public static <X extends BaseItem> Group<X> createInvalid() {
        return errorGroup();
    }

    public boolean hasValidId() {
        return id != -9999999;
    }

    public boolean isEnabled() {
        return true;
    }

    public boolean isExpandable() {
        return false;
    }

    /**
     * Only expandable groups (the favourites) offer the group menu.
     */
    public boolean hasMenu() {
        return isExpandable();
    }

    /**
     * Whether the asset meridians/&lt;id&gt;.dat exists for this group.
     */
    public boolean hasOverview() {
        String fileName = String.format(Locale.ENGLISH, "meridians/%d.dat", id);
        try (InputStream in = EthanAppBase.getInstance().getAssets().open(fileName)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public CharSequence formatTitle(String lang, int number, boolean numbered) {
        return numbered ? String.format(Locale.ENGLISH, "%d. %s", number, name) : name;
    }

    public int size() {
        return children.size();
    }

    public int getChildCount() {
        return size();
    }

    public boolean hasItems() {
        return size() > 0;
    }

    public T get(int index) {
        return children.get(index);
    }

    public T getChild(int index) {
        return get(index);
    }

    public T getOrNull(int index) {
        return (index >= 0 && index < children.size()) ? children.get(index) : null;
    }

    public List<T> getChildren() {
        return children;
    }

    public List<T> toList() {
        return new ArrayList<>(children);
    }

    public void add(T item) {
        children.add(item);
    }

    @SuppressWarnings("unchecked")
    public void addItem(BaseItem item) {
        children.add((T) item);
    }

    public void addAll(Collection<? extends BaseItem> items) {
        for (BaseItem item : items) {
            addItem(item);
        }
    }

    /**
     * Replaces the child with the same valid ID, else the one with the same name; appends when
     * there is neither.
     */
    public void addOrReplace(T item) {
        int index = -1;
        for (int i = 0; i < children.size() && index < 0 && item.id != -9999999; i++) {
            if (children.get(i).id == item.id) index = i;
        }
        for (int i = 0; i < children.size() && index < 0 && item.name != null; i++) {
            if (item.name.equals(children.get(i).name)) index = i;
        }
        if (index >= 0) {
            children.set(index, item);
        } else {
            children.add(item);
        }
    }

    public boolean remove(BaseItem item) {
        return children.remove(item);
    }

    public boolean removeItem(BaseItem item) {
        return remove(item);
    }

    public void clear() {
        children.clear();
    }

    public void swap(int from, int to) {
        Collections.swap(children, from, to);
    }

    public int indexOf(BaseItem item) {
        return children.indexOf(item);
    }

    public int positionOf(BaseItem item) {
        return indexOf(item);
    }

    public int indexInParent() {
        return (parent instanceof Group) ? ((Group<?>) parent).indexOf(this) : -1;
    }

    /**
     * First item of the class in the subtree that the filter accepts, or null.
     */
    public <X extends BaseItem> X findFirst(Class<X> cls, Filter filter) {
        for (T child : children) {
            if (cls.isInstance(child) && filter.test(child)) return cls.cast(child);
            if (child instanceof Group) {
                X found = ((Group<?>) child).findFirst(cls, filter);
                if (found != null) return found;
            }
        }
        return null;
    }

    public <X extends BaseItem> X find(Class<X> cls, Filter filter) {
        return findFirst(cls, filter);
    }

    public <X extends BaseItem> X findById(int id, Class<X> cls) {
        return findFirst(cls, it -> it.id == id);
    }

    public <X extends BaseItem> X find(int id, Class<X> cls) {
        return findById(id, cls);
    }

    /**
     * Every item of the class in the subtree that the filter accepts; an item held by several
     * groups is listed once per group.
     */
    public <X extends BaseItem> Vector<X> findAll(Class<X> cls, Filter filter) {
        Vector<X> result = new Vector<>();
        for (T child : children) {
            if (cls.isInstance(child) && filter.test(child)) result.add(cls.cast(child));
            if (child instanceof Group) {
                result.addAll(((Group<?>) child).findAll(cls, filter));
            }
        }
        return result;
    }
}
