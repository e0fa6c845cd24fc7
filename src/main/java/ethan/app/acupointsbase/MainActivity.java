package ethan.app.acupointsbase;

import android.os.Bundle;

import dalsadex.AdMob;
import dravedex.acupoint.EthanAppBase;
import dravedex.acupoint.ui.MainActivityBase;

/**
 * The launcher activity: the main screen, with the banner asked for once the ads are set up (unless
 * a video reward still holds), and the app-open ad on resume.
 */
public class MainActivity extends MainActivityBase
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        AdMob.getInstance().initGlobal(this, false, null);
        AdMob.getInstance().requestBannerShow(!EthanAppBase.getInstanceFrom(this).isPremium()
                && !AdMob.getInstance().isAdxAllowed());
    }

    @Override
    public void onResume()
    {
        super.onResume();
        EthanAppBase.getInstanceFrom(this).show(this);
    }
}
