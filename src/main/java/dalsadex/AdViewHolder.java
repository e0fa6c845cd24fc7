/*
 * Wraps an inflated native ad layout so a list adapter can reuse it. obtain returns the holder
 * kept in a recycled view's tag, or inflates a fresh layout and tags it with a new holder. loadAd
 * requests a native ad using the shared request id and then increments it. The result callback
 * passes the ad to setNativeAd, which destroys any different previous ad before showing the new
 * one in the template view.
 */
package dalsadex;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.google.android.ads.nativetemplates.TemplateView;
import com.google.android.gms.ads.nativead.NativeAd;

import ethan.app.acupointsbase.R;

import liuyuns.ezlog.Logger;

public class AdViewHolder {
    static final Logger LOG = Logger.of("ee_AdNativeViewHolder");
    TemplateView templateView;
    Context context;
    /**
     * Shared by all holders; each loadAd call uses the current value and then increments it, so
     * the first request is 2001, the next 2002, and so on.
     */
    static int adRequestId = 2001;
    NativeAd nativeAd;
    final View view;
    private boolean loading = false;

    protected AdViewHolder(Context context, View view) {
        this.context = context;
        this.view = view;
        LOG.infof("<CTOR> MyNativeAdViewHolder: AD ID: %d", adRequestId);
    }

    public static AdViewHolder obtain(Context context, View convertView) {
        AdViewHolder vh = null;
        if (convertView != null) {
            LOG.info("Get MyNativeAdViewHolder from convertView.");
            if (convertView.getTag() instanceof AdViewHolder) {
                vh = (AdViewHolder) convertView.getTag();
            } else {
                // A recycled view whose tag holds some other object is not reused; vh stays null
                // and a new layout is inflated below.
                LOG.warn("Tag object from convertView is not of my instance.");
            }
        }

        if (vh == null) {
            View view = LayoutInflater.from(context).inflate(R.layout.native_ad_holder, null);
            vh = new AdViewHolder(context, view);
            view.setTag(vh);
            vh.templateView = view.findViewById(R.id.native_ad_template);
        }
        return vh;
    }

    private void onAdLoaded(int adIdx, NativeAd adNative) {
        LOG.infof("Get Native AD!, ID: %d", adIdx);
        setNativeAd(adNative);
        loading = false;
    }

    public final View getView() {
        return view;
    }

    public void loadAd() {
        LOG.enter();
        loading = true;

        AdNative.create().setUnitId("ca-app-pub-0000000000000000/0000000000")
                .loadNativeAd(context, adRequestId, (adIdx, adNative) -> {
                    onAdLoaded(adIdx, adNative);
                });
        adRequestId++;
        LOG.leave();
    }

    public void setNativeAd(NativeAd newAd) {
        if (nativeAd != null && nativeAd != newAd) {
            LOG.info("Destroy old native Ad.");
            nativeAd.destroy();
        }
        nativeAd = newAd;
        // Only obtain assigns templateView, so a holder built through the constructor alone keeps
        // the ad without displaying it.
        if (templateView != null) {
            templateView.setNativeAd(newAd);
        }
    }
}
