package ui.menu;

/**
 * The most favourite categories a user may keep, and what to do when that limit is reached.
 */
public interface Ticker {
    public long getMaxFavCategories();

    public void onFavCategoryLimitReached();
}
