/*
 * Drives the action bar of a MainActivityBase. The constructor enables home and title display,
 * setUpMenu inflates the main menu and binds the search view to this handler, and handleMenuItem
 * sends menu ids to activity actions. The searchActive flag is set by expandSearch and cleared by
 * collapseSearch, and it decides whether typed text triggers a search. Submitted text always
 * searches, is logged as an analytics event when non-empty, and then collapses the view.
 * expandSearch reads searchView directly, so bindSearchView has to run first.
 */
package ui.menu;

import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SearchView;

import easy.lib.FA;

import dravedex.acupoint.DataContext;
import dravedex.acupoint.ui.MainActivityBase;

import ethan.app.acupointsbase.R;

import liuyuns.ezlog.Logger;

public class SearchActionBarHandler implements SearchView.OnQueryTextListener, SearchView.OnCloseListener, View.OnClickListener, View.OnFocusChangeListener {

    private Logger logger = Logger.getLogger("ee_ActionBarHandler");

    MainActivityBase activity;

    /**
     * A failure from setHomeButtonEnabled is only logged, so construction still completes.
     */
    public SearchActionBarHandler(MainActivityBase activity) {
        this.activity = activity;
        ActionBar bar = activity.getSupportActionBar();
        bar.setDisplayShowHomeEnabled(true);
        bar.setDisplayShowTitleEnabled(true);
        try {
            bar.setHomeButtonEnabled(true);
        } catch (Exception e) {
            logger.warn("What's wrong?? %s", e);
        }
    }

    /**
     * Stays true from expandSearch until collapseSearch. While it is false, text changes, such as
     * those caused by collapsing the view, do not reach the activity.
     */
    private boolean searchActive = false;

    /**
     * The flag is set before expanding the view so that any text callbacks fired during expansion
     * already search. The final call searches the text already in the view, so reopening shows
     * matching results at once.
     */
    private void expandSearch() {
        searchActive = true;
        if (searchMenuItem != null) {
            searchMenuItem.expandActionView();
        }

        activity.search(searchView.getQuery().toString());
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        logger.beginWith("onQueryTextChange, text change to: %s; in search mode:%b", newText, searchActive);
        if (searchActive) {
            activity.search(newText);
        } else {
            logger.info("search view collapsed, ignore the text change");
        }

        logger.endWith("text='%s'", newText);
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        logger.beginWith("text: %s", query);
        activity.search(query);

        if (query != null && query.length() > 0) {
            FA.logEventWithItem("search_item", query);
        }
        collapseSearch();

        logger.endWith("text: %s", query);
        return false;
    }

    @Override
    public boolean onClose() {
        logger.begin();
        logger.end();
        return true;
    }

    /**
     * The flag is cleared before collapsing so that text changes raised by the collapse are
     * ignored.
     */
    public void collapseSearch() {
        searchActive = false;
        if (searchMenuItem != null) {
            searchMenuItem.collapseActionView();
        }
    }


    private MenuItem searchMenuItem;
    private SearchView searchView;

    /**
     * Registers this object for the view's click, close, query-text and focus callbacks.
     */
    public void bindSearchView(final MenuItem menuItem, SearchView searchView) {
        this.searchMenuItem = menuItem;
        this.searchView = searchView;
        this.searchView.setOnClickListener(this);
        this.searchView.setOnCloseListener(this);
        this.searchView.setOnQueryTextListener(this);
        this.searchView.setOnQueryTextFocusChangeListener(this);
    }

    /**
     * The search item starts hidden, and the expand-hidden item is shown only when the activity
     * enables it. A missing item or an action view that is not a SearchView throws, and the
     * exception is logged and reported. The method returns false in every case.
     */
    public boolean setUpMenu(Menu menu) {
        logger.begin();
        logger.info("action-bar mode");
        activity.getMenuInflater().inflate(R.menu.main_menu, menu);

        MenuItem item = menu.findItem(R.id.action_search_view);

        try {
            SearchView searchView = (SearchView) item.getActionView();
            bindSearchView(item, searchView);

            //invisible by default
            item.setVisible(false);

            MenuItem expandHidden = menu.findItem(R.id.action_expand_hidden);
            if (expandHidden != null) {
                expandHidden.setVisible(activity.isExpandHiddenEnabled());
            }
        } catch (Exception e) {
            logger.error(e);
            FA.logException(e);
        }

        logger.end();
        return false;
    }

    /**
     * Returns true when the id matches one of the nine handled actions and false otherwise, so the
     * caller can pass the item on. Some branches go through the static MainActivityBase.instance
     * rather than the activity field.
     */
    public boolean handleMenuItem(MenuItem item) {
        logger.begin();
        boolean result = true;

        int rid = item.getItemId();
        if (rid == R.id.action_primary) {
            activity.onPrimaryAction();
        } else if (rid == android.R.id.home) {
            activity.handleBack();
        } else if (rid == R.id.action_search) {
            expandSearch();
        } else if (rid == R.id.action_seigemen) {
            MainActivityBase.instance.showSeigemen();
        } else if (rid == R.id.action_long) {
            MainActivityBase.instance.showLong();
        } else if (rid == R.id.action_diseases) {
            MainActivityBase.instance.openGroup(DataContext.getInstance().getDiseaseCategories());
        } else if (rid == R.id.action_favs) {
            MainActivityBase.instance.showFavorites();
        } else if (rid == R.id.action_secondary) {
            activity.onSecondaryAction();
        } else if (rid == R.id.action_expand_hidden) {
            activity.expandHidden();
        } else {
            result = false;
        }

        logger.end();
        return result;
    }

    /**
     * Switches the up arrow and the home button together and leaves the title alone.
     */
    public void setActionBarVisible(boolean visible) {
        activity.getSupportActionBar().setDisplayHomeAsUpEnabled(visible);
        activity.getSupportActionBar().setHomeButtonEnabled(visible);
    }

    @Override
    public void onClick(View view) {
        if (searchView == view) {
            activity.search(searchView.getQuery().toString());
        }
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        logger.beginWith("focus=%b", hasFocus);
        logger.endWith("focus=%b", hasFocus);
    }
}
