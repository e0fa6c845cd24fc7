/*
 * Runs the app's launch sequence. init tells the listener that loading has started, then startLoad
 * triggers the app start hook and submits one background job to an operation pool. That job parses
 * the language table, initializes the data context, reads the disease-status value from remote
 * config and waits briefly for billing and splash ad state. It then records whether the database
 * has a table for the current language, and when the job finishes the listener's onComplete is
 * called.
 */
package dravedex.acupoint;

import android.os.Looper;

import task.AsyncTaskCallback;

import easy.lib.AsyncOperationPool;
import easy.lib.CommonUtil;
import easy.lib.RemoteConfig;

import java.util.Calendar;

import liuyuns.ezlog.Logger;

import org.json.JSONObject;

/**
 * Initialize configurations, resources and data for the app.
 */
public class AppInitializer {
    static final Logger LOG = Logger.of("ee_AppInitializer");
    final AsyncOperationPool operationPool = new AsyncOperationPool("launch");

    public interface LoadListener {
        void onStart();

        void onComplete();
    }

    private void initSettings() {
        LOG.enter();
        getApp().getDataContext();
        getApp().getDataContext().init();
        LOG.leave();
    }

    /**
     * Starts the load job in the background and notifies the listener when it is done.
     */
    private void startLoad(LoadListener listener) {
        LOG.enterf("listener: %s", listener);
        // Only logs a warning; loading still goes ahead when called off the main thread.
        if (Looper.getMainLooper() != Looper.myLooper()) {
            LOG.warn("Calling from non main thread!");
        }
        getApp().onAppStart();

        operationPool.submit("[init_local_and_network_resources]", new AsyncTaskCallback() {
            @Override
            public void onPostExecute(Object result, Calendar resultTime) {
                listener.onComplete();
            }

            @Override
            public Object doInBackground(Object... params) {
                LOG.info("[[Begin Real load JOB]]");
                long sTime = CommonUtil.nowMillis();
                // Parse the language table.
                try {
                    // A parse failure is only logged; the previous languagesObject stays in place
                    // and the rest of the job still runs.
                    AppConfig.languagesObject = new JSONObject(AppConfig.languagesJson);
                } catch (Exception e) {
                    LOG.errorf("Error: %s", e);
                }

                initSettings();

                AppConfig.diseaseStatusTtl = RemoteConfig.getConfigLong("tcm_disease_status", 600, 10);
                try {
                    long timeLimitMillis = 1800;
                    LOG.infof("[Begin] checking, time limit by %d(millis) - purchase status and splash AD accordingly.", timeLimitMillis);
                    // Polls every 150 ms for at most about 1800 ms. The elapsed time is checked
                    // before each sleep, so the last pass can overrun the limit by up to one
                    // sleep: for example, a check at 1790 ms sleeps until about 1940 ms.
                    while (CommonUtil.nowMillis() - sTime < timeLimitMillis) {
                        CommonUtil.sleep(150);
                        // Stop waiting once the purchase status is known and the splash AD is settled.
                        if (getApp().isBillingReady() && (getApp().isPurchased() || getApp().isSplashAdReady()))
                            break;
                    }
                    LOG.infof("[END] checking, time cost: %d", CommonUtil.nowMillis() - sTime);
                } catch (Exception e) {
                    LOG.errorf("Exception during initialize: %s", e);
                }

                Interfaces.EnglishNameProvider.releaseLog();
                // Computed at the end of the job, so dbReady keeps its default of true until the
                // load finishes.
                AppConfig.dbReady = DbHelper.getInstance().hasLanguageTable(AppConfig.language);
                LOG.info("[[End Real load]]");
                return "Load complete";
            }
        }, 5000L);
        LOG.leave();
    }

    EthanAppBase getApp() {
        return EthanAppBase.getInstance();
    }

    public void init(LoadListener listener) {
        LOG.enterf("listener: %s", listener);
        // onStart fires before the background job is submitted, so it always comes before
        // onComplete.
        listener.onStart();
        startLoad(listener);
        LOG.leavef("listener: %s", listener);
    }
}
