/*
 * Shows one image full screen on black inside a zoomable WebView. The two factory methods store a
 * path and a type string in the arguments. onCreateView reads an HTML template from a raw resource
 * and replaces its "paris.jpg" text with an image link. For "raw-image-path" the link is the
 * stored path as given. For "base64-image-path" it is a data URI built from the asset file's
 * contents. Clicking the view with idFirst dismisses the dialog.
 */
package easy.fw;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import easy.lib.FileIo;
import easy.lib.R$id;
import easy.lib.R$layout;
import easy.lib.R$raw;
import easy.lib.WebViewUtil;

import java.util.Locale;

import liuyuns.ezlog.Logger;

public class FullScreenImageDialogFragment extends DialogFragment implements View.OnClickListener {
    private final Logger logger = Logger.of("ee_FullScreenImageDialogFragment");

    /**
     * The path is later put into the HTML unchanged, so it must already be a link the WebView can
     * load.
     */
    public static FullScreenImageDialogFragment newRawImageInstance(final String imagePath) {
        final FullScreenImageDialogFragment frag = new FullScreenImageDialogFragment();
        final Bundle args = new Bundle();
        args.putString("path", imagePath);
        args.putString("type", "raw-image-path");
        frag.setArguments(args);
        return frag;
    }

    public static FullScreenImageDialogFragment newBase64ImageInstance(final String assetFilename, final String base64Type) {
        final FullScreenImageDialogFragment frag = new FullScreenImageDialogFragment();
        final Bundle args = new Bundle();
        args.putString("path", assetFilename);
        args.putString("type", "base64-image-path");
        args.putString("base64-type", base64Type);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onClick(View view) {
        logger.enter();
        if (view.getId() == R$id.idFirst) {
            try {
                dismiss();
            } catch (Exception e) {
                // A failed dismiss is only logged, so the click never throws.
                logger.error(e, "Error when dismiss the DialogFragment!");
            }
        }
        logger.exit();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        logger.enter();
        // Window features must be requested before the dialog's content is set, which is why this
        // runs first in onCreateView.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.BLACK));

        final View view = inflater.inflate(R$layout.layoutFirst, container);
        final WebView webView = view.findViewById(R$id.idSecond);
        WebViewUtil.configure(webView);
        // Pinch zoom works but the on-screen zoom buttons stay hidden.
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setDisplayZoomControls(false);
        // Setting a client keeps any link navigation inside this WebView.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
            }
        });

        final String html = FileIo.readRawResource(getContext(), R$raw.rawId);
        // Stays empty for an unknown type or on any exception, so the placeholder is then replaced
        // with nothing.
        String imageLink = "";
        try {
            final String type = getArguments().getString("type");
            if ("raw-image-path".equalsIgnoreCase(type)) {
                imageLink = getArguments().getString("path");
            } else if ("base64-image-path".equalsIgnoreCase(type)) {
                String fileContent = FileIo.readAsset(getArguments().getString("path"), getContext());
                String base64Type = getArguments().getString("base64-type");
                imageLink = String.format(Locale.ENGLISH, "data:image/%s;base64,%s", base64Type, fileContent);
            } else {
                logger.warn("Unsupported type: %s", type);
            }
        } catch (Exception e) {
            logger.warn("Exception:", e);
        }
        // Every occurrence of the placeholder is replaced, and the page is loaded with an empty
        // base URL.
        webView.loadDataWithBaseURL("", html.replace("paris.jpg", imageLink), "text/html", "utf-8", null);
        view.findViewById(R$id.idFirst).setOnClickListener(this);
        logger.exit();
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        logger.enter();
        logger.exit();
    }

    @Override
    public void onResume() {
        // The window is stretched to MATCH_PARENT in both directions on every resume, before super
        // runs.
        final WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        getDialog().getWindow().setAttributes(params);
        super.onResume();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        logger.trace();
    }

    @Override
    public void show(final FragmentManager manager, final String tag) {
        logger.enter();
        // The dialog is added with no container view, under the given tag, and commit schedules
        // the add rather than running it at once.
        final FragmentTransaction transaction = manager.beginTransaction();
        transaction.add(this, tag);
        transaction.commit();
        logger.exit();
    }
}
