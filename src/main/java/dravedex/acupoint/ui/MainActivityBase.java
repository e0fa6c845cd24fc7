/*
 * Runs the app's main screen, where fragments share the left panel and are switched by hiding and
 * showing rather than by replacing. A layout with a right panel adds one more: an item viewer in
 * that right panel. Each fragment is found by a fixed tag and is created at most once, through
 * findOrCreateFragment or getGroupListFragment. Navigation calls such as openGroupOrItems, search,
 * showFavorites and showItem end in showFragment. That method hides whatever getActiveFragment
 * finds visible among the registered tags, shows the target and then syncs the search box and
 * action bar. Shared state is the static instance, the dualPanel flag set in onCreate, the tag set
 * scanned for the visible fragment and the last search text. Every transaction here is committed
 * through commitSafely.
 */
package dravedex.acupoint.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.ActionMenuView;
import androidx.core.splashscreen.SplashScreen;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import easy.fw.FragmentBase;
import easy.fw.MessageUtil;
import easy.lib.CommonUtil;
import easy.lib.FA;
import easy.tzy.Group;

import dravedex.acupoint.AppConfig;
import dravedex.acupoint.DataContext;
import dravedex.acupoint.DbHelper;
import dravedex.acupoint.DebugModeTests;
import dravedex.acupoint.EthanAppBase;
import dravedex.acupoint.FavEditorFragment;
import dravedex.acupoint.FavGroupRoot;

import ethan.app.acupointsbase.R;

import model.AcupointItem;
import model.BaseItem;

import ui.menu.SearchActionBarHandler;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.Vector;

import liuyuns.ezlog.Logger;

public class MainActivityBase extends AppCompatActivity {

    /**
     * Set in the constructor so fragments and adapters can reach the activity without a reference;
     * the most recently constructed activity replaces any earlier one.
     */
    public static MainActivityBase instance;
    protected Logger log = Logger.getLogger("ee_MainActivity");

    //left and right items panel.
    final String leftTag = "itemLeft__tag";
    final String rightTag = "itemRight_tag";
    /**
     * True only when the inflated layout contains a right_panel view; set in onCreate before
     * setupPanels, it decides which tag and panel hold the item viewer.
     */
    boolean dualPanel = false;

    //fragments
    final String indexTag = "index";
    final String groupTag = "group";
    final String categoriesTag = "additionalCategories";
    final String fiveElemsTag = "frag_fiveElems"; //five elements fragment tag.
    final String summaryTag = "frag_summary";
    /**
     * Last text searched, with null stored as an empty string; search compares against it to skip
     * requerying when the text is unchanged.
     */
    private String searchText = null; //搜索框中的文字。
    final String editFavsTag = "tag_editFAVs";

    //在这个Activity显示的各个Fragment列表；与有实例状态无关。用于查询当前显示的Fragment。
    final String[] tagNames = new String[]{
            indexTag, groupTag, leftTag, editFavsTag, categoriesTag, fiveElemsTag, summaryTag
    };
    /**
     * Tags scanned by getActiveFragment; it starts from tagNames, which leaves out rightTag, and
     * grows as findOrCreateFragment registers each tag it handles.
     */
    final Set<String> activeTags = new HashSet<>(
            Arrays.asList(tagNames));

    /**
     * Created in onCreate, so showFragment, onGroupChanged and the menu callbacks depend on
     * onCreate having run first.
     */
    SearchActionBarHandler optionsHelper;

    public MainActivityBase() {
        log.enter();
        instance = this;
        log.leave();
    }

    /**
     * 打开一个叶子组。
     *
     * @param group  要打开的组。
     * @param index  传给 GroupFragment 的序号。
     */
    private void showLeafGroup(Group group, int index) {
        log.enterf("leaf group: %s", group);
        // The fragment is looked up by groupTag, so an existing one is reused. The id and index
        // passed to the factory only matter when the fragment is first created.
        GroupFragment frag = getGroupFragment(group.id, index);
        // The view model receives the group and index on every call, including when an existing
        // fragment was reused above.
        ActiveGroupViewModel.getInstance().postGroupIndex(group, index);
        showFragment(frag);
        log.leave();
    }

    private boolean isSdkSupported() {
        return CommonUtil.checkSdkVersion();
    }

    private void updateTitle() {
        log.enter();

        FragmentBase f = getActiveFragment();
        // In dual panel mode the title is never changed here; in single panel mode an empty
        // fragment title leaves the current title in place.
        if (!dualPanel && f != null && f.getTitle().length() > 0) {
            // 在负责导航的Activity下，一般主Activity不显示标题。但如果当前Fragment设置了标题，那肯定就要显示了。
            setTitle(f.getTitle());
        }
        log.leave();
    }

    /**
     * Open group and see what's inside.
     *
     * @param group the group to show
     */
    private void showGroup(Group group) {
        log.enterf("group: %s", group);
        // Passing null lets getGroupListFragment commit its own transaction if it has to create
        // the fragment; an existing index fragment is reused and the id is ignored.
        GroupListFragment frag = getGroupListFragment(group.id, null);
        ActiveGroupViewModel.getInstance().setActiveGroup(group);
        showFragment(frag);
        log.leave();
    }

    private NavFragment getNavFragment(FragmentTransaction trans) {
        log.enterf("trans: %s", trans);
        // When setupPanels supplies a transaction, a new fragment is only recorded in it and takes
        // effect with the caller's commit; with null it is committed at once.
        FragmentBase frag = findOrCreateFragment(categoriesTag, NavFragment::newInstance, trans);
        log.leavef("Frag:%s", frag);
        return (NavFragment) frag;
    }

    //获取或创建 组内容类型 的Fragment
    private GroupFragment getGroupFragment(int groupId, int index) {

        // No transaction is passed, so a newly created fragment is added hidden and committed
        // immediately.
        return (GroupFragment) findOrCreateFragment(groupTag, () -> createGroupFragment(groupId, index), null);
    }

    //获取或创建 GroupList 类型的Fragment
    private GroupListFragment getGroupListFragment(int groupId, FragmentTransaction trans) {
        log.enterf("group: %d", groupId);
        // Unlike findOrCreateFragment, a fragment created here is added without being hidden and
        // its tag is not registered, since indexTag is already in tagNames.
        Fragment frag = getSupportFragmentManager().findFragmentByTag(indexTag);
        if (frag == null) {
            log.debug("creating the fragment");
            // Records whether this method owns the transaction; a transaction passed in by the
            // caller is left uncommitted for that caller.
            boolean needFinish = trans == null;
            if (trans == null) {
                trans = newTransaction();
            }
            GroupListFragment grpFrag = GroupListFragment.newInstance(groupId);
            trans.add(R.id.left_panel, grpFrag, indexTag);
            if (needFinish) {
                commitSafely(trans);
            }
            frag = grpFrag;
        }
        log.leavef("Frag:%s", frag);
        return (GroupListFragment) frag;
    }

    private FragmentTransaction newTransaction() {
        return getSupportFragmentManager().beginTransaction();
    }

    private void applyLanguage() {
        log.enter();

        // Captured before flushPrefs reloads settings, so the comparison below detects whether the
        // settings screen changed the language.
        String lang = AppConfig.language;
        getAppState().getDataContext().flushPrefs(); //reload language from settings.
        // No download is needed when the language is unchanged (ignoring case) or when the
        // database already has a table for it.
        if (lang.equalsIgnoreCase(AppConfig.language)) {
            return;
        }
        if (DbHelper.getInstance().hasLanguageTable(AppConfig.language)) {
            return;
        }
        //DO download the language now.
        FA.logUsageCategory("language", String.format(Locale.ENGLISH,
                "%s_not_ready", AppConfig.language));
        String url = DataContext.getInstance().getDownloadUrl(AppConfig.language);
        MessageUtil.showToast(getApplicationContext(), "Downloading language data now, will apply once done.", true);
        // The download completes through the callback; onLanguageDownloaded then shows a toast on
        // success or a dialog on failure.
        DataContext.getInstance().downloadLang(AppConfig.language, url,
                success -> MainActivityBase.this.onLanguageDownloaded(success));
        log.leave();
    }

    private void commitSafely(FragmentTransaction trans) {
        log.enter();
        try {
            trans.commit();
        } catch (Exception e) {
            // Debug builds rethrow so commit errors surface at once; release builds report the
            // exception and the transaction is dropped.
            log.warnf("Error when commit transaction. %s", e);
            if (CommonUtil.isDebugVersion()) throw e;
            FA.logException(e);
        }
        log.leave();
    }

    /**
     * Builds the initial fragments in one shared transaction: index list, navigation grid and an
     * item viewer placed to suit dualPanel. Fragments that survive recreation are found by tag and
     * reused.
     */
    private void setupPanels() {
        log.enter();
        FragmentManager mgr = getSupportFragmentManager();
        FragmentTransaction trans = newTransaction();

        // In the left panel this is the only fragment added without being hidden, so on a fresh
        // start the index list is what appears.
        getGroupListFragment(DataContext.getInstance().getIndexTable().id, trans);

        //add a default GroupFragment to show the items.
        findOrCreateFragment(groupTag,
                MainActivityBase::createDefaultGroupFragment, null);

        //Add the navigation fragment
        getNavFragment(trans);

        if (dualPanel) {
            // A left-panel viewer found here came from an earlier single panel layout; its
            // arguments are carried over to the right-panel viewer so the same item stays open.
            Fragment oldLeft = mgr.findFragmentByTag(leftTag);
            Bundle arg = null;
            if (oldLeft != null) {
                arg = oldLeft.getArguments();
                trans.remove(oldLeft);

                Fragment indexFrag = mgr.findFragmentByTag(indexTag);
                if(indexFrag != null){
                    // The index list is shown because the removed viewer may have been the visible
                    // left-panel fragment.
                    trans.show(indexFrag);
                }else {
                    log.error("Index Fragment found by MGR is null!");
                    FA.logError("Index Fragment found by MGR is null!");
                }

                log.debugf("remove ItemViewerFragment in left container. bundle: %s", arg);
            }
            Fragment rightFrag = mgr.findFragmentByTag(rightTag);
            if (rightFrag == null) {
                log.debug("Add new ItemViewerFragment to right container.");
                rightFrag = ItemViewerFragment.newInstance(9001, 0);
                if (arg != null) {
                    // Overrides the default arguments from newInstance with those of the removed
                    // left viewer.
                    rightFrag.setArguments(arg);
                }
                trans.add(R.id.right_panel, rightFrag, rightTag);
            }
        } else {
            // Single panel: a viewer left over from a dual layout is removed, and the item viewer
            // lives hidden in the left panel.
            Fragment rightFrag = mgr.findFragmentByTag(rightTag);
            if (rightFrag != null) {
                trans.remove(rightFrag);
            }

            findOrCreateFragment(leftTag,
                    MainActivityBase::createItemViewerFragment, trans);
        }

        commitSafely(trans);
        log.leave();
    }

    private boolean isTopLevel(FragmentBase f) {
        // Only a group list showing group id 0 counts as top level; a null or any other fragment
        // gives false.
        return (f instanceof GroupListFragment)
                && ((GroupListFragment) f).getGroupId() == 0;
    }

    private static boolean containsItem(Vector<String> titles, BaseItem it){
        // Matches by item name against the titles returned by the database search, so every item
        // sharing a matching name is included.
        return titles.contains(it.name);
    }

    private static FragmentBase createGroupFragment(int groupId, int index){
        return GroupFragment.newInstance(groupId, index);
    }

    /**
     * Empty on purpose; an AlertDialog button dismisses the dialog by itself, so the button needs
     * no further action.
     */
    private static void ignoreDialogClick(DialogInterface dialog, int which) {
    }

    /**
     * Called from the download callback; the AlertDialog is built on this activity.
     */
    private void onLanguageDownloaded(boolean success) {
        if (success) {
            MessageUtil.showToast(getApplicationContext(), "Updated language data", false);
        } else {
            FA.logError(String.format(Locale.ENGLISH, "Cannot_download_%s", AppConfig.language));
            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivityBase.this);
            builder.setTitle("Cannot download the language pack")
                    .setMessage("It will switch back to English. Please check network and try it later.")
                    .setPositiveButton("Continue", MainActivityBase::ignoreDialogClick);
            builder.show();

        }
    }

    private static FragmentBase createDefaultGroupFragment(){
        // Uses the same arguments as the search lookup in showFragment; both go through groupTag,
        // so only one group fragment ever exists.
        return GroupFragment.newInstance(9001, 1);
    }

    private static FragmentBase createItemViewerFragment(){
        return ItemViewerFragment.newInstance(9001, 0);
    }

    private boolean isAppReady() {
        // Used as the splash screen's keep-on-screen condition, so the splash stays up as long as
        // this returns true.
        return getAppState().isPremium();
    }

    private void onGroupChanged(Group aGroup) {
        // A group without a parent hides the action bar; for any other group visibility is left to
        // showFragment.
        if (aGroup.parent == null) {
            //if at root page, then do not show the menu.
            optionsHelper.setActionBarVisible(false);
        }
    }

    private void showFiveElements(){
        log.enter();
        showFragment(findOrCreateFragment(fiveElemsTag, FiveElementsFragment::newInstance, null));
        log.leave();
    }

    private void setupBottomBar(){
        ActionMenuView bottombar  = findViewById(R.id.bottom_bar);
        if(bottombar == null) return;
        log.debug("inflate menu to bottom bar.");
        // Widths under 321 dp use the narrow menu, e.g. 320 dp gets main_narrow and 360 dp gets
        // main; bottom bar clicks go through the same handler as the action bar.
        int menuId = CommonUtil.widthDp < 321 ? R.menu.main_narrow : R.menu.main;
        getMenuInflater().inflate(menuId, bottombar.getMenu());
        bottombar.setOnMenuItemClickListener(MainActivityBase.this::onOptionsItemSelected);
    }

    /**
     * 注册一个可能显示的 Fragment 的 tag。
     * @param tag 需要注册的tag.
     */
    private void registerTag(String tag){
        // Adding to a set, so registering the same tag twice has no effect.
        activeTags.add(tag);
    }
    /**
     * 以单屏的形式显示一个Fragment。
     */
    private void showFragment(final FragmentBase f) {

        log.enterf("frag: %s", f);
        // Skips committing transactions on an activity that is finishing.
        if (isFinishing()) {
            log.leaveEarly("Activity is finishing, skip the work");
            return;
        }

        FragmentBase activeFrag = getActiveFragment();
        log.debugf("Current visible fragment: %s", activeFrag);

        FragmentTransaction trans = newTransaction();

        if (activeFrag != null) {
            // If f is already the active fragment, the hide is followed by the show in the same
            // transaction, so f stays visible.
            trans.hide(activeFrag);
        }

        trans.show(f);
        commitSafely(trans);

        // Looks up the single group fragment by groupTag; the search box stays expanded only when
        // that fragment is being shown and it still holds the search results group.
        GroupFragment search = getGroupFragment(9001, 1);
        if (f != search || search.group != DataContext.getInstance().searchResults) {
            optionsHelper.collapseSearch();
        }
        // The action bar follows the shown fragment's title setting; onFragmentShown then lets
        // subclasses react to every switch.
        optionsHelper.setActionBarVisible(f.isTitleEnabled());
        onFragmentShown();
        log.leave();
    }

    public void openGroup(Group group) {
        log.enter();
        // The additional categories group opens the navigation grid instead of a group list.
        if (group == DataContext.getInstance().getAdditionalCategories()) {
            showNavigation();
        } else {
            showGroup(group);
        }
        log.leave();
    }

    public void openSettings() {
        log.enter();
        Intent it = new Intent(MainActivityBase.instance, SettingsActivity.class);
        // Request code 0 is the one onActivityResult checks, so returning from settings reapplies
        // the language.
        startActivityIfNeeded(it, 0);
        log.leave();
    }

    public void showSummary(){
        showFragment(findOrCreateFragment(summaryTag, SummaryViewFragment::newInstance, null));
    }
    /**
     * 搜索。
     *
     * @param searchText 搜索字符串。
     */
    public void search(String searchText) {
        log.enterf("text: '%s'", searchText);

        DbHelper dbHelper = DbHelper.getInstance();
        if (dbHelper == null) {
            FA.logError("DBHelper is null, something wrong!!!");
            log.error("dbHelper is null? what's going wrong??");
            log.leaveEarly("dbHelper is null");
            return;
        }

        DataContext dataContext = DataContext.getInstance();

        // Null is treated as empty, and empty text lists every acupoint item.
        String text = (searchText == null) ? "" : searchText;
        // Unchanged text keeps the previous results; the name update and display below still run
        // on every call.
        if (!text.equals(this.searchText)) {
            this.searchText = text;
            Vector<? extends BaseItem> ret;
            if (text.length() == 0) {
                log.debug("Get all items.");
                ret = dataContext.getIndexTable().queryItems(
                        AcupointItem.class,
                        Group.SearchBuilder.byType(AcupointItem.class));
            } else {
                // Wrapped in percent signs on both sides, e.g. "lung" becomes "%lung%", before
                // being passed to the database search; the debug log below prints this wrapped
                // form.
                text = "%" + text + "%";
                Vector<String> titles = dbHelper.searchItems(text, AppConfig.language);
                log.debugf("queried titles' count: %d", titles.size());

                ret = dataContext.getIndexTable().queryItems(AcupointItem.class,
                        item -> MainActivityBase.containsItem(titles, item));
            }
            // Duplicates are dropped while query order is kept, then the shared search group's
            // contents are replaced.
            LinkedHashSet<? extends BaseItem> ls = new LinkedHashSet<>(ret);

            dataContext.searchResults.clear();
            dataContext.searchResults.addAll(ls);

            log.debugf("search Group updated with search text: %s", text);

        }
        // Formats the raw parameter, so a null search is named "Search:(null)"; openGroupOrItems
        // then routes the results group like any other.
        dataContext.searchResults.name = String.format(Locale.ENGLISH,
                "Search:(%s)", searchText);
        openGroupOrItems(dataContext.searchResults);
        log.leavef("text: '%s'", searchText);
    }

    /**
     * 查找或创建以指定tag为Tag的Fragment。
     * @param tag 要查找的Fragment的tag
     * @param factory 创建Fragment的工厂函数。它返回一个 【新建】的Fragment。
     * @param trans 搜索使用的 FragmentTransaction
     * @return 搜索到的或新建的Fragment，不能保证是 visible 或 not visible 状态。
     */
    FragmentBase findOrCreateFragment(String tag, FragmentFactory factory, FragmentTransaction trans){
        // A fragment created here always goes into the left panel hidden, so callers must show it
        // themselves, usually through showFragment. A supplied transaction only records the add.
        // The tag is registered whether the fragment was found or created.
        log.enterf("tag: %s, trans: %s", tag, trans);
        Fragment frag = getSupportFragmentManager().findFragmentByTag(tag);
        if (frag == null) {
            log.debug("creating fragment");
            boolean needFinish = trans == null;
            if (trans == null) {
                trans = newTransaction();
            }
            // The factory runs only when no fragment has this tag and must return a new instance.
            frag = factory.create();
            trans.add(R.id.left_panel, frag, tag);
            trans.hide(frag);
            if (needFinish) {
                commitSafely(trans);
            }
        }
        registerTag(tag);
        log.leavef("Frag: %s", frag);
        return (FragmentBase)frag;
    }

    /**
     * 子类可重写此方法。
     */
    public void onReset(){

    }
    public void openFavEditor(){
        log.enter();

        FA.logUsageCategory("edit_bookmark", "");
        showFragment(findOrCreateFragment(editFavsTag, FavEditorFragment::new, null));

        log.leave();
    }

    /**
     * Scans every registered tag for a fragment that is added and visible. If more than one is, a
     * warning is logged and the last found wins; HashSet order decides which. Returns null when
     * none is visible.
     */
    public FragmentBase getActiveFragment() {
        log.enter();
        FragmentBase activeFrag = null;
        for (String tag : activeTags) {
            FragmentBase frag = (FragmentBase) getSupportFragmentManager().findFragmentByTag(tag);
            if (frag != null && frag.isAdded() && frag.isVisible()) {
                if (activeFrag != null && activeFrag != frag) {
                    log.warnf("Multiple active frag found: %s, %s", activeFrag, frag);
                }
                activeFrag = frag;
            }

        }
        log.leavef("result: %s", activeFrag);
        return activeFrag;
    }

    public EthanAppBase getAppState() {
        return EthanAppBase.getInstanceFrom(this);
    }

    public final void showNavigation() {
        // The null transaction means a new navigation fragment is committed hidden before
        // showFragment shows it.
        showFragment(getNavFragment(null));
    }

    public void showFavorites() {
        log.enter();
        isOptionsEnabled();
        FavGroupRoot fav = DataContext.getInstance().favGroups;
        // Favorites reuse the same index-tag list fragment as ordinary groups; what it lists comes
        // from the group set on the view model next.
        GroupListFragment frag = getGroupListFragment(fav.id, null);
        ActiveGroupViewModel.getInstance().setActiveGroup(fav);
        showFragment(frag);
        log.leave();
    }

    public void showRoot() {
        log.enter();
        showGroup(DataContext.getInstance().getIndexTable());
        log.leave();
    }

    /**
     * Menu hooks. Subclasses may override them.
     */
    public void onPrimaryAction() {
        showRoot();
    }

    public void onSecondaryAction() {
        openSettings();
    }

    public void showSeigemen() {
        showNavigation();
    }

    /**
     * The long table of point categories by meridian (the summary).
     */
    public void showLong() {
        showSummary();
    }

    /**
     * Only expandable groups (the favourite categories) have hidden parts; expanding them opens
     * the category editor.
     */
    public boolean isExpandHiddenEnabled() {
        // Reads the group held by the shared view model; before any group is posted the value is
        // null and the action is disabled.
        Group g = ActiveGroupViewModel.getInstance().getGroupLiveData().getValue();
        return g != null && g.isExpandable();
    }

    public void expandHidden() {
        openFavEditor();
    }

    public void openCategoryItem(Group group, int pos, int columns) {
        showItem(group, pos, columns);
    }

    /**
     * The summary table belongs to the additional categories, so going back shows their grid.
     */
    public void navigateBack() {
        showNavigation();
    }

    public final void selectGroup(Group<Group> group) {
        openGroup(group);
    }

    public boolean handleBack() {
        log.enter();
        FragmentBase f = getActiveFragment();
        // True consumes the back key in onKeyDown. This happens only when the active fragment's
        // title is enabled and the fragment goes up.
        boolean handled = f != null && f.isTitleEnabled() && f.goUp();
        log.leavef("handled: %b", handled);
        return handled;
    }

    protected void onFragmentShown() {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        log.enter();
        // Any other request code skips the language check and goes straight to the default
        // handling.
        if (requestCode == 0) {
            applyLanguage();
        }
        super.onActivityResult(requestCode, resultCode, data);
        log.leave();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        log.enter();
        super.onConfigurationChanged(newConfig);
        CommonUtil.init(getApplicationContext());
        log.leave();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Installed before super.onCreate, as the splash screen library requires.
        SplashScreen splash = SplashScreen.installSplashScreen(this);
        splash.setKeepOnScreenCondition(this::isAppReady);
        // The text-size theme replaces the post-splash theme before any view is inflated.
        setTheme(AppConfig.getThemeResId());

        super.onCreate(savedInstanceState);
        log.enterf("saved instance state: %s ", savedInstanceState);
        setContentView(R.layout.activity_main);
        optionsHelper = new SearchActionBarHandler(this);

        // The layout variant alone decides the mode: only layouts containing a right_panel view
        // enable dual panels.
        dualPanel = findViewById(R.id.right_panel) != null;
        log.debugf("is dual panel: %b", dualPanel);
        try {
            setupPanels();
            setupBottomBar(); //be careful! MAYBE null.
            DebugModeTests.setupDebugButtons(findViewById(R.id.debug_panel));
        } catch (Exception e) {
            // A setup exception is logged and not rethrown, so onCreate continues and still
            // registers the group observer.
            log.failure(e, "initialize failed.");
        }
        // The observer is bound to this activity's lifecycle, so it stops with the activity.
        ActiveGroupViewModel.getInstance().getGroupLiveData().observe(this,
                this::onGroupChanged);
        log.leave();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        log.enter();
        optionsHelper.setUpMenu(menu);

        if (dualPanel) {
            //双页模式下，有时也需要搜索按钮。
            getMenuInflater().inflate(R.menu.main, menu);
        }

        FragmentBase f = getActiveFragment();
        if (f != null && f.isTitleEnabled())
            optionsHelper.setActionBarVisible(true);

        updateTitle();
        log.leave();
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        log.enter();
        super.onDestroy();
        log.leave();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        log.enter();
        boolean handled = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            handled = handleBack();
        }
        if (!handled) handled = super.onKeyDown(keyCode, event);
        log.leavef("handled: %b", handled);
        return handled;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // optionsHelper is consulted only when isSdkSupported is true; otherwise the default
        // handling applies.
        boolean handled = isSdkSupported() && optionsHelper.handleMenuItem(item);
        if (!handled)
            handled = super.onOptionsItemSelected(item);
        return handled;

    }

    @Override
    public void onPause() {
        log.enter();
        super.onPause();
        log.leave();
    }

    @Override
    public void onResume() {
        log.enter();
        super.onResume();
        // Restores action bar visibility and title from whichever fragment is visible on return.
        FragmentBase f = getActiveFragment();
        if (f != null && f.isTitleEnabled()) {
            optionsHelper.setActionBarVisible(true);
        }
        if (f != null && f.getTitle().length() > 0) {
            setTitle(f.getTitle());
        }
        log.leave();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        log.enterf("bundle: %s", outState);
        try {
            super.onSaveInstanceState(outState);
        } catch (IllegalStateException ex) {
            // An IllegalStateException while saving state is reported and swallowed so the
            // activity keeps running.
            FA.logException(ex);
            log.exception(ex);
        }
        log.leavef("bundle: %20s...", outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        log.trace();
    }

    @Override
    protected void onStop() {
        super.onStop();
        log.trace();
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        log.enterf(" new title: '%s'", title);
        super.onTitleChanged(title, color);
        log.leave();
    }

    protected boolean isOptionsEnabled() {
        return true;
    }

    /**
     * 子类可重写此方法。
     */
    public void onResetState(){

    }

    /**
     * 重新创建本 Activity
     */
    public void restartActivity(){
        // Reuses the launching intent so the new instance starts the same way; this one finishes
        // first.
        Intent intent = getIntent();
        finish();
        startActivity(intent);
    }

    /**
     * 设置显示 Item 时的标题。
     *
     * @param item 要显示的 Item 对象。
     */
    void updateTitleForItem(AcupointItem item) {
        log.enterf("Item: %s", item.toString());
        // In dual mode the title is left unchanged.
        if (dualPanel) {
            //use the default title.
            return;
        }

        String title = item.name;
        //add the id to title if available.
        if (AppConfig.showStdNameInTitle) {
            String id = item.stdName;
            if (id != null && id.length() > 0) {
                title = title + "/" + id;
            }
        }
        if (!CommonUtil.isEmpty(item.subtitle)) {
            // Example: name N, stdName S and subtitle T give "N/S/T"; with showStdNameInTitle off
            // or S empty, "N/T"; with T empty as well, just "N".
            title += "/" + item.subtitle;
        }
        setTitle(title);
        log.leavef("title: %s", title);
    }

    public boolean hasFullAccess(){
        return getAppState().isFreeVersion();
    }


    /**
     * 返回根Activity是否是 根 Fragment 。（因为根Fragment可能不止一个）
     */
    public boolean isAtRoot() {
        return isTopLevel(getActiveFragment());
    }

    /**
     * 显示指定组的内容。如果是项目的话，就打开项目查看器进行显示。
     * @param group 显示的组
     */
    public void openGroupOrItems(Group group) {
        //attention: this method must handle ALL groups passed in.
        if (group == null) {
            FA.logError("group is null.");
            log.error("Group passed in is null!!!");
            return;
        }
        log.enterf("group: %s", group);
        if (group == DataContext.getInstance().getAdditionalItems()) {
            showFiveElements();
            log.leave();
            return;
        }
        int groupId = group.id;
        if(groupId == 40000){
            showSummary();
            log.leave();
            return;
        }
        if (groupId == 20000 || group instanceof FavGroupRoot) {
            openGroup(group); // 打开顶级组
        } else {
            int index = group.indexInParent();
            showLeafGroup(group, index);
        }
        log.leave();
    }

    public void showItem(Group group, int pos, int itemId){
        log.enter();
        // Picks the viewer tag for the current layout and removes any viewer under the other tag,
        // so at most one item viewer exists.
        String activeTag = dualPanel? rightTag : leftTag;
        String inactiveTag = dualPanel? leftTag : rightTag;
        FragmentManager mgr = getSupportFragmentManager();
        FragmentTransaction trans = newTransaction();
        Fragment inactiveFrag = mgr.findFragmentByTag(inactiveTag);
        if(inactiveFrag != null){
            trans.remove(inactiveFrag);
        }
        ItemViewerFragment itemFrag = (ItemViewerFragment) mgr.findFragmentByTag(activeTag);
        if (itemFrag == null) {
            //创建一个新的ItemViewer, 加入到Activity
            log.debugf("ItemViewerFragment not found with tag: %s; Add one.", activeTag);
            // A new viewer is added without being hidden; in single panel mode showFragment below
            // then hides the previously active fragment.
            itemFrag = ItemViewerFragment.newInstance(group.id, pos, itemId);
            trans.add(dualPanel ? R.id.right_panel : R.id.left_panel,
                    itemFrag, activeTag);
        }else{
            //已经找到 tag 对应的 ItemViewer, 替换数据显示。
            itemFrag.setGroup(group, pos, itemId);
        }
        commitSafely(trans);

        // In single panel the viewer shares the left panel with other fragments, so it must be
        // switched in through showFragment; the right panel needs no switching.
        if (!dualPanel) {
            showFragment(itemFrag);
        }
        log.leave();
    }
    /**
     * Supplies fragments to findOrCreateFragment, which calls it only when no fragment has the
     * requested tag.
     */
    interface FragmentFactory{
        FragmentBase create();
    }
}
