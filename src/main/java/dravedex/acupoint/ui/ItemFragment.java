/*
 * Shows one AcupointItem, chosen by the integer id in the fragment arguments, as HTML in a WebView
 * with note and favorite buttons. onViewCreated wires the buttons, configures the WebView and
 * reads the arguments; by default it then calls loadItemContent, which loads missing item text
 * from the database in the background and afterwards builds the page in loadIntoWebView. When
 * useInlineHtml is false, the WebView loads a bundled page and the content is injected by script,
 * waiting in pendingContent until onPageFinished if the page is not ready. isDestroyed stops a
 * late background result from touching a destroyed WebView, and ItemWebViewClient turns link taps
 * into app navigation.
 */
package dravedex.acupoint.ui;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import easy.fw.FragmentBase;
import easy.lib.AsyncExecuteTask;
import easy.lib.CommonUtil;
import easy.lib.FA;
import easy.lib.FileIo;
import easy.lib.WebViewUtil;
import easy.tzy.Group;

import dravedex.acupoint.AppConfig;
import dravedex.acupoint.DataContext;
import dravedex.acupoint.DbHelper;
import dravedex.acupoint.DebugModeTests;
import dravedex.acupoint.Interfaces;

import ethan.app.acupointsbase.R;

import model.AcupointItem;

import java.util.Calendar;
import java.util.Locale;

import liuyuns.ezlog.Logger;

import task.AsyncTaskCallback;

public final class ItemFragment extends FragmentBase implements View.OnClickListener {
	private WebView webView;
	private ImageView favoriteButton;
	private int itemId;
	AcupointItem item;
	/**
	 * Set by onPageFinished; when useInlineHtml is false it decides whether content is injected at
	 * once or queued in pendingContent.
	 */
	boolean isPageLoaded = false;
	String pendingContent = "";

	/**
	 * Chooses between a full HTML document loaded with loadDataWithBaseURL and content pushed into
	 * the asset page by script; this class never changes it.
	 */
	boolean useInlineHtml = true;

	/**
	 * Set in onDestroyView and cleared in onViewCreated, so the background callback can tell
	 * whether webView may still be used.
	 */
	private boolean isDestroyed = false;

	public ItemFragment() {
		getLogger().trace();
	}

	private void loadItemContent(){
		logger.enter();
		// With no item there is nothing to show; onResume reads the arguments and loads again
		// while item is still null.
		if(item == null) {
			logger.error("Item is null!!!!!!");
			return;
		}
		// The icons are set from in-memory state before the text loads, so they appear while the
		// background work runs.
		ImageView noteButton = getView().findViewById(R.id.t);
		int resId = item.hasNote() ? R.drawable.g : R.drawable.f ;
		noteButton.setImageResource(resId);

		boolean isFav = DataContext.getInstance().favGroups.containsItem(item);
		resId = isFav ? R.drawable.c : R.drawable.b;
		favoriteButton.setImageResource(resId);

		AsyncExecuteTask.execute(new AsyncTaskCallback() {
			@Override
			public Object doInBackground(Object... objects) {
				try {
					// The database is skipped only when text for the current language is present.
					// English needs non-empty main content, and another language needs non-empty
					// localized content tagged with that language. For example, language "fr" with
					// French localized text already loaded makes no database call, while English
					// with empty main content triggers one.
					boolean mainTextIsReady = item.getContent()!= null && item.getContent().length() > 0;
					boolean alternativeIsReady = item.getLocalizedContent() != null && item.getLocalizedContent().length() > 0;
					boolean readyForStartup = (AppConfig.language.equalsIgnoreCase("en") && mainTextIsReady)
							|| (alternativeIsReady && AppConfig.language.equalsIgnoreCase(item.getContentLanguage()));
					if(!readyForStartup){
						DbHelper dbHelper = DbHelper.getInstance();
						boolean loaded = dbHelper.loadItemText(item);
						// A failed load is retried once and the retry's result is not checked;
						// either way, onPostExecute builds the page from whatever the item holds.
						if(!loaded){
							logger.warn("2nd try to load item content from DB");
							dbHelper.loadItemText(item);
						}
					}
					logger.info("item content is ready: %b", item.isContentLoaded());
				} catch (Exception e) {
					logger.exception(e, "Error when loading content!!");
				}
				return null;
			}

			@Override
			public void onPostExecute(Object data, Calendar beginTime) {
				try {
					// Errors from building or loading the page are caught here so they do not
					// escape the callback.
					loadIntoWebView();
				}
				catch (Exception e){
					logger.exception(e, "Error when load to web view!!");
				}
			}
		});

		logger.leave();
	}

	public static ItemFragment newInstance(int id) {

		ItemFragment f = new ItemFragment();

		Bundle args = new Bundle();
		// The key "id" is the same one that readArguments and onSaveInstanceState use.
		args.putInt("id", id);
		f.setArguments(args);

		return f;
	}

	private void readArguments(){
		logger.enter();
		Bundle args = getArguments();
		if(args != null) {
			// getInt returns 0 when the key is absent, and a null result from findById is checked
			// by loadItemContent.
			itemId = args.getInt("id");
			item = DataContext.getInstance().getIndexTable().findById(itemId, AcupointItem.class);
		}
		else{
			logger.warn("Argument is null!");
		}
		logger.verbose("item: %s, id: %d", item, itemId);
	}

	@Override
	public boolean isSearchable() {
		return false;
	}

	private String buildImageHtml(){
		logger.enter();
		String imageHtml = "";

		String iconName = AppConfig.imagePathProvider.getImagePath(item);

		String imageStyle;
		// In dual-panel mode the image floats left at no more than 45% of the width so the text
		// wraps beside it; otherwise it stands alone above the text.
		if(MainActivityBase.instance.dualPanel)
			imageStyle = "style='float:left;overflow:hidden;max-width:45%;margin-right:15px;'";
		else
			imageStyle = "style='float:none;overflow:hidden;'";

		try{		
			// The asset text is embedded directly as the base64 part of a data URI; a name ending
			// in ".myimage" is labelled webp, and any other name png.
			String base64Image = FileIo.readAsset(iconName, getContext());
			if(base64Image != null && !base64Image.isEmpty()){
				String type = iconName.endsWith(".myimage") ? "webp" : "png";

				imageHtml = String.format(Locale.ENGLISH, "<div align='center'><div class='imageContainer' %s><a href='about://image'><img src=\"data:image/%s;base64,%s\"/></a></div></div>", imageStyle, type, base64Image);
			}else{
				logger.warn("Cannot get image");
			}
		} catch (Exception e) {
			logger.exception(e, "Failed to get base64 string for image");
		}

		logger.verbose("image html: %.100s", imageHtml);
		return imageHtml;
	}
	private void loadIntoWebView() {
		logger.enterWith("load into web view");
		// The background load can finish after onDestroyView has destroyed the WebView, so nothing
		// is built in that case.
		if(isDestroyed) {
			logger.warn("My view is destroyed!");
		}
		else
		{
			String imageHtml = buildImageHtml();
			StringBuilder content = new StringBuilder();

			if(useInlineHtml) {
				String css = "<link rel='stylesheet' href='file:///android_asset/css/default.css'>";
				content.append("<html><head>");
				content.append(css);
				content.append("<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\">");
				content.append("</head>");
				content.append("<body style='background:").append("#FFFFFF").append("'>");
			}
			// The heading is added only in dual-panel mode; name "A" with alias "B" gives "A / B".
			if(MainActivityBase.instance.dualPanel) {
				String title = item.name;
				if(item.hasAlias())
					title += " / " + item.alias;
				content.append("<h1>" + title + "</h1>");
			}

			content.append("<div>");
			content.append(imageHtml);
			content.append("<div>");

			String engName = Interfaces.EnglishNameProvider.getEnglishName(item);
			if(!CommonUtil.isEmpty(item.subtitle)){
				content.append("<div>");
				content.append(item.subtitle);
				content.append("</div>");
			}
			if(CommonUtil.isEmpty(engName)){
			}else{
				content.append("<div><b>English Name: </b>");
				content.append(engName);
				content.append("</div>");
			}
			String itemText = "";
			// Localized text is used only for a non-English language that matches the item's
			// content language; if that text is empty, or in any other case, the main content is
			// used, and nothing is appended when that is null as well.
			if (!AppConfig.language.equalsIgnoreCase("en") && AppConfig.language.equalsIgnoreCase(item.getContentLanguage()))
				itemText = item.getLocalizedContent();
			if(  CommonUtil.isEmpty(itemText) ) {
				itemText = item.getContent();
			}
			if (itemText != null)
				content.append(itemText);

			// A note that is null or only whitespace is left out.
			String note = DataContext.getInstance().getNote(item);
			if(note != null && note.trim().length() > 0){
				content.append("<div><h2>My note</h2><p>");
				content.append(note);
				content.append("</p>");
			}
			// Closes the two divs opened before the image and adds bottom spacing before ending
			// the document.
			if(useInlineHtml) {
				content.append("</div>");
				content.append("<div style='height:25px'></div>");

				content.append("</div>");

				content.append("</body></html>");
				// The base URL carries the item name; the stylesheet uses an absolute file URL, so
				// it resolves regardless of that base.
				webView.loadDataWithBaseURL("about:blank?item=" + item.name, content.toString(), "text/html", "utf-8", null);
			}
			else{
				logger.info("WebView is ready: %b", isPageLoaded);
				// Script injection works only after the asset page has finished loading; until
				// then the content waits in pendingContent.
				if(isPageLoaded){
					WebViewUtil.runScript(webView, String.format(Locale.ENGLISH, "load('%s')", content.toString()));
				}
				else {
					pendingContent = content.toString();
				}
			}
			if (DebugModeTests.enabled) {
				webView.loadUrl("chrome://crash");
			}
			webView.setVisibility(View.VISIBLE);
		}


		logger.leave();
	}

    @Override
    public void onClick(View v) {
        // Button clicks before the item is resolved are ignored.
        if(item == null)
            return;

        int viewId = v.getId();
        // These are the ids bound in onViewCreated; the favorite branch passes the favoriteButton
        // field rather than v.
        if (R.id.t == viewId) {
            DataContext.getInstance().showNoteDialog(getContext(), (ImageView) v, item);
        } else if (R.id.h == viewId) {
			DataContext.getInstance().showFavDialog(getContext(), favoriteButton, item);
        }
    }

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		logger.debug("bundle: %s", savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		logger.debug("saved bundle: %s", savedInstanceState);
		View view = inflater.inflate(R.layout.h, container, false);
		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		logger.debug("Item id=%d", itemId);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		logger.enter();
		// Marked first, so a pending background callback stops before it uses webView.
		isDestroyed = true;

		try{
			// The WebView is detached from its parent before it is destroyed; any failure, such as
			// a null parent, is only logged.
			ViewParent parent = webView.getParent();
			((ViewGroup)parent).removeView(webView);

			webView.removeAllViews();
			webView.destroy();
		}
		catch (Exception e){
			logger.warnFormat("Exception when remove and destroy web view: %s", e);
		}

		logger.leave();
	}

	@Override
	public void onResume() {
		super.onResume();
		getLogger().enterFormat("visible: %b, added: %b, mItem exists: %b", isVisible(), isAdded(), item != null);
		// Covers the case where onViewCreated found no item; once item is set, resuming does not
		// reload the page.
		if(item == null){
			readArguments();
			try {
				loadItemContent();
			}
			catch (Exception e){
				FA.logError("Error LoadItemToView:" + e.toString());
			}
		}
		getLogger().leave();

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		logger.enter();

		outState.putInt("id", itemId);
		super.onSaveInstanceState(outState);

		logger.leave();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		logger.enterFormat("saved bundle: %s", savedInstanceState);
		// Cleared because the view can be created again for the same fragment instance after
		// onDestroyView.
		isDestroyed = false;

		favoriteButton = view.findViewById(R.id.h);
		webView = view.findViewById(R.id.f0);
		favoriteButton.setOnClickListener(this);
		view.findViewById(R.id.t).setOnClickListener(this);
		WebViewUtil.configure(webView);
		// The client is installed and the arguments are read before any load, because
		// loadItemContent needs item and the asset page reports completion through this client.
		webView.setWebViewClient(new ItemWebViewClient());
		webView.getSettings().setDefaultFontSize(AppConfig.getTextSize());
		readArguments();
		if(!useInlineHtml) {
			// "un" is put in the URL when no item was found.
			webView.loadUrl("file:///android_asset/www/item.html?item=" + ((item != null) ? item.name : "un"));
		}
		else{
			loadItemContent();
		}
		logger.leave();
	}

	/**
	 * Keeps link taps inside the app and recovers the WebView after a renderer crash; it reads and
	 * writes the fragment's page-loading state.
	 */
	private final class ItemWebViewClient extends WebViewClient{
		private Logger logger = Logger.of("ee_web-client");

		@Override
		public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail){

			// Returning true reports the crash as handled, so the platform does not end the app
			// process; other renderer losses get the default handling.
			if (detail.didCrash()) {
				logger.warnFormat("web-view crashed, %s", detail);
				WebViewUtil.recover(view);
				return true; // The app continues executing.
			}
			return super.onRenderProcessGone(view, detail);
		}
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			logger.enterWith(url);

			// An empty URL is left to the WebView; every other URL returns true, so the WebView
			// never navigates by itself.
			if (url == null || url.length() == 0){
				logger.leave();
				return false;
			}

			// URLs containing this marker name an item, which is opened at its index within its
			// parent; the cast assumes that parent is a Group.
			if(url.contains("taozhy")){
				AcupointItem foundItem = DataContext.getInstance().getIndexTable().find(AcupointItem.class, Group.SearchBuilder.fromUrl(url, AcupointItem.class));
				if(foundItem != null){
					Group group = (Group)foundItem.parent;
					int index = group.indexOf(foundItem);
					MainActivityBase.instance.showItem(group, index, -1);
				}
			}
			else if(url.startsWith("about://image")){
                // Builds the same asset name and type as buildImageHtml, so the full image matches
                // the inline one.
                String iconName = AppConfig.imagePathProvider.getImagePath(item);
                String type = iconName.endsWith(".myimage") ? "webp" : "png";
				DataContext.getInstance().showImage(iconName, type);
			}
			else {
				// Any other URL is looked up as a group; if none matches, the tap is consumed
				// without action.
				Group selectedGroup = DataContext.getInstance().getIndexTable().find(Group.class, Group.SearchBuilder.fromUrl(url, Group.class));
				if (selectedGroup != null)
					MainActivityBase.instance.openGroup(selectedGroup);
			}
			logger.leave();

			return true;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			logger.enterFormat("urL: %s", url);
			// A second guard that stops marker URLs which start loading without passing through
			// shouldOverrideUrlLoading.
			if (url != null && url.contains("taozhy")) {
				logger.warn("Stopped loading" + url);
				view.stopLoading();

			}
			logger.leave();
		}

		@Override
		public void onPageFinished(WebView view, String url){
			logger.enterFormat("url: %s, pending content: '%s'", url, pendingContent);
			// Queued content is injected once and then cleared; for the inline document this only
			// sets isPageLoaded, since pendingContent stays empty.
			isPageLoaded = true;
			if(pendingContent.length() > 0){
				WebViewUtil.runScript(webView, String.format(Locale.ENGLISH, "load(`%s`)", pendingContent));
				pendingContent = "";
			}
			logger.leave();
		}

	}

	@Override
	public boolean isPullToRefreshEnabled() {
		return false;
	}

	@Override
	public void setArguments(Bundle args) {
		super.setArguments(args);
		getLogger().trace();
	}
}
