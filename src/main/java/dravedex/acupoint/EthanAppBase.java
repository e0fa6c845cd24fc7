/*
 * Application base class that keeps a static reference to itself, sets up logging, analytics and
 * the subclass dependencies in onCreate, and then starts a background initializer. When that
 * initializer completes, it sets the ready flag that isLoadComplete reads. The class also owns two
 * lazily created objects, the DataContext and the DbHelper. Each is guarded by its own lock, so
 * concurrent first calls build only one instance. Subclasses supply their own answers through the
 * abstract methods and through initAppDependencies, which runs after CommonUtil and FA are
 * initialized.
 */
package dravedex.acupoint;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;

import androidx.multidex.MultiDex;

import easy.lib.BuildConfig;
import easy.lib.CommonUtil;
import easy.lib.FA;

import dravedex.acupoint.ui.MainActivityBase;

import ui.menu.Indexed;
import ui.menu.LifecycleHandler;
import ui.menu.Ticker;

import liuyuns.ezlog.LogConfig;
import liuyuns.ezlog.Logger;

public abstract class EthanAppBase extends Application implements Indexed, Validatable, LifecycleHandler, Ticker
{
	protected static Logger log = Logger.getLogger("ee_AppBase");

	/**
	 * Set in the constructor, attachBaseContext and onCreate, so it points at the newest
	 * application object; getInstanceFrom falls back to it.
	 */
	public static EthanAppBase instance;

    public boolean enabled = true;
    public Class<?> mainActivityClass = MainActivityBase.class;

    public abstract boolean isPremium();
    public abstract boolean isFreeVersion();
    public abstract boolean isBillingReady();
    public abstract boolean isPurchased();
    public abstract boolean isSplashAdReady();
    public abstract boolean isActivated();
    public abstract int getAdInterval();
    public abstract int getAdLimit();
    public abstract void openLink(Activity activity);
    protected abstract void initAppDependencies(Context context);

    AppInitializer initializer = new AppInitializer();
	DataContext dataContext;

    private final Object dataLock = new Object();
    boolean ready = false;

    public boolean isLoadComplete()
	{
		return this.ready;
	}

	public EthanAppBase()
	{
		super();

		log.enter();

		// A second construction in the same process logs a warning but still replaces the static
		// instance.
		if(instance != null)
			log.warn("Woo, the application instance is not NULL!!!");

		instance = this;

		log.leave();
	}

	@Override
    protected void attachBaseContext(Context base)
    {
        // Assigned here too, so getInstance returns this object even before onCreate runs.
        instance = this;
        super.attachBaseContext(base);
		// MultiDex.install needs the base context, so it must follow super.attachBaseContext.
		MultiDex.install(this);
	}

    /**
     * Closes any current helper and opens a new one at preferredLocation, all under dbLock, so
     * getDbHelper never sees a half-replaced helper. If closeQuietly throws, the field is not
     * cleared, and openDbHelper then returns the old helper rather than a new one at the requested
     * location.
     */
    public DbHelper resetDbHelper(int preferredLocation)
    {
        log.enter();

        synchronized (dbLock)
        {
            if (dbHelper != null)
            {
                try
                {
                    dbHelper.closeQuietly();
                    dbHelper = null;
                }
                catch(Exception x)
                {
                    log.logException(x);
                    FA.logException(x);
                }
            }

            // re-create it
            openDbHelper(preferredLocation).flushLog();
        }

        log.leave();
        return dbHelper;
    }

    public void onAppStart()
    {
    }

    private void enableStrictMode()
    {
        if (BuildConfig.DEBUG)
        {
            // Debug builds only: each detected thread violation is logged, flashes the screen and
            // kills the process, except disk reads, disk writes and custom slow calls, which are
            // permitted.
            StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().detectAll().penaltyLog().permitCustomSlowCalls().penaltyFlashScreen().penaltyDeath().permitDiskReads().permitDiskWrites().detectNetwork().build());
        }
    }

	@Override
    public void onCreate()
    {
        log.enter();

        // Set before super.onCreate so the policy covers the rest of startup on the main thread.
        enableStrictMode();

        super.onCreate();

        log.info("onCreate, assign this to static inst");
        instance = this;

        CommonUtil.init(getApplicationContext());
        FA.init(getApplicationContext());
	    // Logging stays on only for debug or staging builds.
	    LogConfig.enabled = CommonUtil.isDebugVersion() || CommonUtil.isStagingVersion();
        initAppDependencies(getApplicationContext());

		// Loading runs through AppInitializer and onCreate returns without waiting for it, so
		// callers check isLoadComplete before relying on loaded data.
		initializer.init(
		    new AppInitializer.LoadListener()
		    {
				public void onStart()
				{
					log.info("dummy background job.");

				}

				public void onComplete()
				{
					log.info("Complete loading from app.");
					// ready becomes true only here, so isLoadComplete returns false until the
					// initializer reports completion.
					EthanAppBase.this.ready = true;
				}
		    }
		);

       	log.leavef("onCreated, log enabled: %b", LogConfig.enabled);
    }

    /**
     * Posts to the main-thread handler, so run executes on the UI thread after delayMillis even
     * when called from a background thread.
     */
    public final void postDelayed(Runnable run, int delayMillis)
    {
        mainHandler.postDelayed(run, delayMillis);
    }

    /**
     * Bound to the main looper at construction, whatever thread creates the application.
     */
    protected final Handler mainHandler = new Handler(Looper.getMainLooper());

	/**
	 * Creates and initializes the DataContext on the first call. Because init runs inside the
	 * lock, a concurrent caller waits and never receives an uninitialized context.
	 */
	public final DataContext getDataContext()
    {
        synchronized (dataLock)
        {
            if (dataContext == null)
            {
                log.info("create new instance of DataContext!");
                this.dataContext = DataContext.create(getApplicationContext());
	            this.dataContext.init();
            }
            return dataContext;
        }
    }

    private DbHelper dbHelper = null;
    private final Object dbLock = new Object();

    public DbHelper getDbHelper()
    {
        synchronized (dbLock)
        {
            // Location 0 is used only when no helper exists yet; an existing helper is returned
            // whatever its location.
            return openDbHelper(0);
        }
    }

    /**
     * Callers in this class hold dbLock; preferredLocation matters only when no helper exists yet.
     */
    DbHelper openDbHelper(int preferredLocation)
    {
        if(dbHelper == null)
        {
            log.info("create new instance of DbHelper!");

            dbHelper = DbHelper.createHelper(getApplicationContext(), preferredLocation);
        }

        return dbHelper;
    }

    /**
     * Index i holds the name for id 9001 + i, so the twelve entries cover ids 9001 to 9012.
     */
    private static final String[] meridianNames = new String[]
        {
            "Lung Meridian", //9001
            "Large Intestine Meridian",
            "Stomach Meridian",
            "Spleen Meridian",

            "Heart Meridian",
            "Small Intestine Meridian",
            "Bladder Meridian",
            "Kidney Meridian",

            "Pericardium Meridian",
            "Sanjiao Meridian",
            "Gall Bladder Meridian",
            "Liver Meridian"
        };

	//Return empty string for invalid input
	public String getMeridianName(int id)
	{
		// For example, id 9003 gives index 2, "Stomach Meridian"; id 9013 gives 12, past the end,
		// so the result is "".
		int index = id - 9001;
		if(index < 0 || index >= meridianNames.length) return "";

		return meridianNames[index];
	}

	/**
	 * Return the base name of meridian, ie., "Lung", or an empty string if the id is not supported
	 */
    public String getMeridianBaseName(int id)
    {
		String meridianName = getMeridianName(id);
	    if(meridianName.length() > 0)
      {
          // Cuts at the last space, so "Large Intestine Meridian" becomes "Large Intestine"
          // (offset 15); an empty name is returned unchanged.
          int findOffset = meridianName.lastIndexOf(' ');
          if(findOffset > 0)
          {
            meridianName = meridianName.substring(0, findOffset);
          }
      }

      return meridianName;
    }


	/**
	 * Same as getInstanceFrom(null), so it returns the static instance.
	 */
	public static EthanAppBase getInstance() {
		return getInstanceFrom(null);
	}

	/**
	 * Returns the application of the given activity, or the static instance if there is none.
	 */
	public static EthanAppBase getInstanceFrom(Activity foreActivity) {
		// If the activity's application is not an EthanAppBase, the failing cast is caught and
		// logged, and the static instance is returned.
		try {
			if(foreActivity != null) {
				EthanAppBase app = (EthanAppBase) foreActivity.getApplication();
				if(app != null) return app;

				// While this would be a hard-to-find case, we at least can log it
				FA.logError("Activity gets null app");
			}
		}
		catch(Exception x) {
			log.logException(x);
			FA.logException(x);
		}

		return instance;
	}

	public void shareApp(Activity activity)
	{
		log.enter();

		// Plain-text send intent wrapped in a chooser. With a null activity nothing is started and
		// only a warning is logged.
		Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
		shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "I'd share this nice app to you!");
		shareIntent.putExtra(android.content.Intent.EXTRA_TEXT,
               "TCM Acupuncture Index: https://store.example/apps/acupoints; IOS version: https://apps.example/acupoints");
		if(activity != null)
		{
			activity.startActivity(Intent.createChooser(shareIntent, "Share with friends"));
		}
		else
		{
			log.warn("Activity to start share is NULL!");
		}

		log.leave();
	}
}
