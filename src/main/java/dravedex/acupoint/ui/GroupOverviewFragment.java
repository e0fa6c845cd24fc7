/*
 * Renders a group's overview as HTML in a WebView built in code. The group arrives from the shared
 * view model's group pair, or after recreation from the id saved in the instance state.
 * loadOverviewHtml merges an asset template with the group's own asset and loads it with the asset
 * folder as base URL. A custom WebViewClient stops page loads whose URL holds a given token, and
 * turns links into in-app actions, showing the group's image for image links.
 */
package dravedex.acupoint.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import easy.fw.MyWebView;
import easy.lib.FileIo;
import easy.lib.WebViewUtil;
import easy.tzy.Group;

import dravedex.acupoint.AppConfig;
import dravedex.acupoint.DataContext;
import dravedex.acupoint.EthanAppBase;

import java.util.Locale;

import liuyuns.ezlog.Logger;

public class GroupOverviewFragment extends Fragment {

    static Logger LOG = Logger.forTag("ee_GroupOverviewFragment");
    WebView webView;
    Group group;

    public GroupOverviewFragment() {
        LOG.debug("me: %s", this);
    }

    private void onGroupPair(Pair<Group, Integer> gi) {
        showGroup(gi.first);
    }

    /**
     * Needs a group, a web view and an attached fragment. Otherwise, or when the group has no
     * overview, nothing loads. For group 12 it reads "meridians/12.dat", replaces every "9001" in
     * the template with "12", and puts the content at the CONTENT marker. The asset base URL makes
     * relative paths in the page resolve inside the app's assets.
     */
    private void loadOverviewHtml() {
        LOG.enter();
        if (group != null && webView != null && isAdded()) {
            if (!group.hasOverview()) {
                LOG.info("The group has no overview, skipping. e.g. It can be search result or favorite.");
                return;
            }
            String template = FileIo.readAsset("meridians/template.html", requireContext());
            String fileName = String.format(Locale.ENGLISH, "meridians/%d.dat", group.id);
            String html = FileIo.readAsset(fileName, requireContext());
            html = template.replace("9001", String.format(Locale.ENGLISH, "%d", group.id)).replace("<!--CONTENT-->", html);
            LOG.infoWith("HTML partial: [[[ %s ]]]", html.substring(0, 100));
            webView.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "utf-8", null);
        }
        LOG.exit();
    }

    /**
     * The group is kept even when the fragment is not attached, so onViewCreated can load it
     * later.
     */
    private void showGroup(Group group) {
        LOG.enterWith("group %s", group);
        this.group = group;
        if (isAdded()) {
            loadOverviewHtml();
        }
        LOG.exit();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        LOG.debug("me: %s", this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
        LOG.enter();
        webView = new MyWebView(getActivity());
        WebViewUtil.configure(webView);
        // Default font size follows the app's text size setting.
        webView.getSettings().setDefaultFontSize(AppConfig.getTextSize());
        webView.setWebViewClient(new OverviewWebViewClient());
        LOG.exit();
        return webView;
    }

    @Override
    public void onDestroy() {
        LOG.debug("me: %s", this);
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        LOG.enter();
        try {
            if (webView != null) {
                // The view is detached from its parent before destroy. Any failure is logged and
                // not rethrown.
                ViewGroup myParent = (ViewGroup) webView.getParent();
                if (myParent != null) {
                    myParent.removeAllViews();
                }
                webView.destroy();
            }
        } catch (Exception ex) {
            LOG.errorWith("Error when destroy web view, %s", ex);
            ex.printStackTrace();
        }
        LOG.exit();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        if (group != null) {
            outState.putInt(ArgumentKeys.argGid, group.id);
        }
        LOG.debug("me: %s", this);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewCreated(View view, Bundle state) {
        super.onViewCreated(view, state);
        LOG.enter();
        // The observer is registered before the restore below. LiveData delivers the latest pair
        // only once the view lifecycle starts, so a pair may replace the restored group after this
        // method returns.
        ActiveGroupViewModel.getInstance().getGroupIndexLiveData().observe(getViewLifecycleOwner(), this::onGroupPair);
        if (state != null) {
            // Only runs on recreation. The id saved in onSaveInstanceState is resolved through
            // DataContext.
            int id = state.getInt(ArgumentKeys.argGid);
            group = DataContext.getInstance().getGroup(id);
            LOG.infoWith("Retrieved group, id: %d, group: %s", id, group);
        }
        loadOverviewHtml();
        LOG.exit();
    }

    private final class OverviewWebViewClient extends WebViewClient {

        private final Logger log = Logger.forTag("ee_web-client");

        @Override
        public void onPageFinished(WebView view, String url) {
            log.enterWith("url %s", url);
            log.exit();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            log.enter();
            // Any page whose URL contains this token is stopped as soon as it starts.
            if (url.contains("taozhy")) {
                log.warn("Stopped loading" + url);
                view.stopLoading();
            }
            log.exit();
        }

        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // A crashed renderer is handled here; anything else gets the default handling.
            if (detail.didCrash()) {
                log.errorWith("web-view crashed, %s",detail);
                // Returning true tells the WebView the crash was handled, so the app process is
                // not killed with it.
                WebViewUtil.recover(view);
                return true;
            }
            return super.onRenderProcessGone(view, detail);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            log.verbose(url);
            if (url.startsWith("about://image")) {
                String imageName = String.format(Locale.ENGLISH, "meridians/%d.gif", group.id);
                EthanAppBase.getInstance().getDataContext().showAssetImage(imageName);
            }
            log.exit();
            return true;
        }
    }
}
