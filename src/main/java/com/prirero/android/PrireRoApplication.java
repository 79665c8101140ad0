/*
 * Sets up, once per process, what the rest of the app reads through getInstance(). That covers
 * crash reporters, the HTTP client, the Couchbase Lite manager and the device server that names
 * it, the image loader, the bundled translations, device facts for app scripts and push
 * registration. It also keeps shared mutable state: the active event, the last nav URIs, all
 * loaded navs, battery values from a broadcast and the last started activity. Because
 * getInstance() returns null until onCreate has run, onCreate stores the instance before it does
 * anything else.
 */
package com.prirero.android;

import android.app.Activity;
import android.app.Application;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.couchbase.lite.Manager;
import com.couchbase.lite.android.AndroidContext;
import com.couchbase.lite.javascript.JavaScriptViewCompiler;
import com.couchbase.lite.View;
import com.getsentry.raven.dsn.Dsn;
import com.google.android.gcm.GCMRegistrar;
import com.nostra13.universalimageloader.cache.disc.DiskCache;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.prirero.android.api.DirectoryService;
import com.prirero.android.api.PrireRoApi;
import com.prirero.android.api.PrireRoServer;
import com.prirero.android.api.UrlLoader;
import com.prirero.android.appscripts.context.AsDevice;
import com.prirero.android.appscripts.context.AsNode;
import com.prirero.android.helpers.DeviceHelper;
import com.prirero.android.helpers.NetworkHelper;
import com.prirero.android.models.PrireRoEvent;
import com.prirero.android.prirero.android.metadata.PreferenceKeys;
import com.prirero.android.reporting.CrashReportingExceptionHandler;
import com.prirero.android.reporting.reporter.SentryAndroidReporter;
import com.prirero.android.reporting.reporter.SentryAppScriptsReporter;
import com.prirero.android.services.CloudMessagingService;
import com.prirero.android.utils.AndroidUDID;
import com.prirero.android.utils.ObjectMapperFactory;
import com.prirero.android.utils.PrireRoLog;
import com.squareup.okhttp.OkHttpClient;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * The process-wide singleton. Everything the rest of the app reads through getInstance() is set
 * up in onCreate, before any activity, service or receiver class is loaded.
 */
public class PrireRoApplication extends Application {

    private static final String TAG = PrireRoApplication.class.getSimpleName();

    /**
     * The local device server is reached through Couchbase Lite's router, never over the network:
     * its address only names it in the URLs that the code builds.
     */
    private static final String DEVICE_SERVER_HOST = "127.0.0.1";
    private static final int DEVICE_SERVER_PORT = 5984;

    /**
     * Null until onCreate runs and never cleared afterwards.
     */
    private static PrireRoApplication mInstance;

    /**
     * Changed through setActiveEvent, which also points app scripts at the event's node.
     */
    private PrireRoEvent mActiveEvent;
    private Manager mCouchbaseManager;
    private PrireRoServer mDeviceServer;
    private OkHttpClient mHttpClient;
    private DiskCache mDiskCache;
    private SentryAndroidReporter mAndroidReporter;
    private SentryAppScriptsReporter mAppScriptsReporter;
    private Map<String, Object> mBundledTrDocument;
    private Map<String, Object> mAppManifest;

    /**
     * A concurrent map, so it may be filled and read from several threads without locking; it
     * takes no null keys or values.
     */
    private final Map<String, Map<String, Object>> mAllNavs = new ConcurrentHashMap<>();

    private String mAppVersion;
    private String mUserAgent;
    private String mGCMRegistrationToken;
    private String mLastNavFragmentUri;
    private String mLastRestoredNavFragmentUri;

    /**
     * The activity started last. It is cleared only when that same activity stops, so while A
     * opens B, B is started before A stops and B remains.
     */
    private Activity mVisibleActivity;

    /**
     * Placeholders until the first battery broadcast arrives; a level of -1 makes getBatteryLevel
     * report "unknown".
     */
    private int mBatteryLevel = -1;
    private int mBatteryScale = 100;
    private int mBatteryStatus = BatteryManager.BATTERY_STATUS_UNKNOWN;
    private int mBatteryPlugged;

    public static PrireRoApplication getInstance() {
        return mInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Stored first so that code running in the rest of onCreate can already call
        // getInstance().
        mInstance = this;

        // The reporter passes crashes on to the platform's default handler, which Android always
        // has; a host without one (the JVM) keeps its own handling.
        if (Thread.getDefaultUncaughtExceptionHandler() != null) {
            Thread.setDefaultUncaughtExceptionHandler(new CrashReportingExceptionHandler());
        }

        // No DSN is built in: it comes from Raven's own settings (sentry.dsn, SENTRY_DSN), and
        // without one reports go nowhere.
        mAndroidReporter = new SentryAndroidReporter(Dsn.dsnLookup());
        // Two reporters, one for the app's own errors and one for app script errors, both found
        // through the same lookup.
        mAppScriptsReporter = new SentryAppScriptsReporter(Dsn.dsnLookup());

        PrireRoLog.loadLogsPrefs();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The override URL is applied only while the switch is on; the stored URL itself may be
        // null.
        if (prefs.getBoolean(PreferenceKeys.DS_OVERRIDE_ENABLED, false)) {
            DirectoryService.setCustomDsUrl(prefs.getString(PreferenceKeys.LAST_DS_OVERRIDE_URL, null));
        }

        try {
            mAppVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Used in the user agent and the manifest below, so they never hold a null version.
            mAppVersion = "unknown";
        }
        // For example, app name "App", version "2.3", Android "9" and branding "x" give "App/2.3
        // (Android 9; x)".
        mUserAgent = getString(R.string.app_name) + "/" + mAppVersion + " (Android " + Build.VERSION.RELEASE + "; " + getAppBranding() + ")";

        // A LinkedHashMap keeps the keys in this order when the manifest is serialised.
        mAppManifest = new LinkedHashMap<>();
        mAppManifest.put("platform", "android");
        mAppManifest.put("bundle", getPackageName());
        mAppManifest.put("version", mAppVersion);
        mAppManifest.put("branding", getAppBranding());
        mAppManifest.put("build_date", getAppBuildDate());

        // newHttpClient stores the client in mHttpClient as well as returning it.
        mHttpClient = newHttpClient();

        try {
            // Design documents of the events hold JavaScript map/reduce functions.
            View.setCompiler(new JavaScriptViewCompiler());
            // If this fails, the manager stays null and getCouchbaseManager returns null, while
            // the device server below is still created.
            mCouchbaseManager = new Manager(new AndroidContext(this), Manager.DEFAULT_OPTIONS);
        } catch (Exception e) {
            PrireRoLog.e(TAG, "Unable to open the local database manager", e);
        }
        mDeviceServer = new PrireRoServer("http", DEVICE_SERVER_HOST, DEVICE_SERVER_PORT);

        mDiskCache = new UnlimitedDiskCache(new File(getCacheDir(), "images"));
        // Must follow the disk cache assignment, because the configuration reads mDiskCache.
        updateUniversalImageLoaderConfig();

        // Never null, because a failed read gives an empty map.
        mBundledTrDocument = loadBundledTrDocument();

        registerReceiver(new android.content.BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // ACTION_BATTERY_CHANGED is sticky, so the last known values arrive soon after
                // registering and the defaults are replaced early.
                mBatteryLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                mBatteryScale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
                mBatteryStatus = intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
                mBatteryPlugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
            }
        }, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
                mVisibleActivity = activity;
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
                // Ignores an older activity stopping after a newer one has started, so the newer
                // one stays visible.
                if (mVisibleActivity == activity) {
                    mVisibleActivity = null;
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });

        // The device facts that app scripts read as context.device
        AsDevice.id = getDeviceUdid();
        AsDevice.modelCode = Build.DEVICE;
        AsDevice.modelName = DeviceHelper.getDeviceLongName();
        AsDevice.locale = Locale.getDefault().toString();
        AsDevice.language = Locale.getDefault().getLanguage();
        // Uses the same 600dp rule as isTablet, whatever the orientation.
        AsDevice.type = isTablet() ? "tablet" : "phone";

        // Push messages: a stored registration is taken, else CloudMessagingService gets the new one
        String registrationId = GCMRegistrar.getRegistrationId(this);
        // GCMRegistrar gives an empty string, not null, when nothing is stored.
        if (registrationId.isEmpty()) {
            GCMRegistrar.register(this, CloudMessagingService.CLOUD_MESSAGING_SENDER);
        } else {
            setGCMRegistrationToken(registrationId);
        }
    }

    private Map<String, Object> loadBundledTrDocument() {
        // The asset stream is closed by try-with-resources on every path, and any read or parse
        // failure gives an empty map.
        try (InputStream is = getAssets().open("i18n.json")) {
            return ObjectMapperFactory.getObjectMapper().readValue(is, Map.class);
        } catch (Exception e) {
            PrireRoLog.e(TAG, "Unable to read the bundled translations", e);
            return new HashMap<>();
        }
    }

    public PrireRoEvent getActiveEvent() {
        return mActiveEvent;
    }

    public void setActiveEvent(PrireRoEvent activeEvent) {
        mActiveEvent = activeEvent;
        // app scripts' event.node talks to the loaded event's node
        if (activeEvent != null) {
            // Setting null clears only the event; app scripts keep the node info of the previous
            // event.
            AsNode.setNodeInfo(PrireRoApi.getNodeApiEventUrl(activeEvent), activeEvent.getNodeDbUuid());
        }
    }

    public Manager getCouchbaseManager() {
        return mCouchbaseManager;
    }

    public PrireRoServer getDeviceServer() {
        return mDeviceServer;
    }

    public OkHttpClient getHttpClient() {
        return mHttpClient;
    }

    /**
     * A fresh client, e.g. after the device's address changed, so that no pooled connection of
     * the old network is reused.
     */
    public OkHttpClient newHttpClient() {
        OkHttpClient client = new OkHttpClient();
        client.setConnectTimeout(30, TimeUnit.SECONDS);
        client.setReadTimeout(60, TimeUnit.SECONDS);
        mHttpClient = client;
        return client;
    }

    public Map<String, Map<String, Object>> getAllNavs() {
        return mAllNavs;
    }

    public Map<String, Object> getAppManifest() {
        return mAppManifest;
    }

    public String getAppBranding() {
        return getString(R.string.app_branding);
    }

    public String getAppVersion() {
        return mAppVersion;
    }

    public String getAppBuildDate() {
        return getString(R.string.app_build_date);
    }

    public String getAppCommit() {
        return getString(R.string.app_build_commit);
    }

    public String getAppActivationScheme() {
        return getString(R.string.app_activation_scheme);
    }

    public String getDeviceUdid() {
        return AndroidUDID.getUdid();
    }

    public String getUserAgent() {
        return mUserAgent;
    }

    /**
     * Identifies this device's activation to the node of the active event.
     */
    public String getEventXPrireRoId() {
        // Null while no event is active.
        return mActiveEvent != null ? mActiveEvent.getActivationUuid() : null;
    }

    public String getGCMRegistrationToken() {
        return mGCMRegistrationToken;
    }

    public void setGCMRegistrationToken(String token) {
        mGCMRegistrationToken = token;
    }

    /**
     * The battery charge between 0 and 1, or a negative value while the level is unknown.
     */
    public double getBatteryLevel() {
        // For example, level 45 on a scale of 100 gives 0.45; before the first broadcast the level
        // is -1 and the result is -1.
        return mBatteryLevel < 0 ? -1 : (double) mBatteryLevel / mBatteryScale;
    }

    public int getBatteryStatus() {
        return mBatteryStatus;
    }

    public int getBatteryPlugged() {
        return mBatteryPlugged;
    }

    public Map<String, Object> getBundledTrDocument() {
        return mBundledTrDocument;
    }

    public DiskCache getDiskCache() {
        return mDiskCache;
    }

    /**
     * Reapplies the image loader configuration with the shared disk cache and the local-database
     * downloader.
     */
    public void updateUniversalImageLoaderConfig() {
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
                .diskCache(mDiskCache)
                .imageDownloader(new BaseImageDownloader(this) {
                    @Override
                    protected InputStream getStreamFromNetwork(String imageUri, Object extra) throws IOException {
                        // Images of the local database server are read from the database itself
                        if (NetworkHelper.isLocalIpAddress(new URL(imageUri))) {
                            return new UrlLoader(imageUri).getInputStream();
                        }
                        return super.getStreamFromNetwork(imageUri, extra);
                    }
                })
                .build();
        // init ignores a new configuration while the loader is already initialised, so the loader
        // is destroyed first to make the new one take effect.
        if (ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().destroy();
        }
        ImageLoader.getInstance().init(config);
    }

    public SentryAndroidReporter getAndroidReporter() {
        return mAndroidReporter;
    }

    public SentryAppScriptsReporter getAppScriptsReporter() {
        return mAppScriptsReporter;
    }

    public boolean isTablet() {
        // For example, a phone whose smallest width is 411dp is a phone, and a tablet at 800dp is
        // a tablet.
        return getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /**
     * Tablets in landscape show the navs side by side in sliding panes.
     */
    public boolean isDualPanes() {
        // For example, a tablet in portrait shows one pane, and so does any phone.
        return isTablet() && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public boolean isDualColumnHome() {
        return isTablet();
    }

    public boolean isVisible() {
        return mVisibleActivity != null;
    }

    public FragmentManager getJsFragmentManager() {
        // Null while no activity is started, for example when app scripts run with the app in the
        // background.
        return mVisibleActivity != null ? mVisibleActivity.getFragmentManager() : null;
    }

    public String getLastNavFragmentUri() {
        return mLastNavFragmentUri;
    }

    public void setLastNavFragmentUri(String uri) {
        mLastNavFragmentUri = uri;
    }

    public String getLastRestoredNavFragmentUri() {
        return mLastRestoredNavFragmentUri;
    }

    public void setLastRestoredNavFragmentUri(String uri) {
        mLastRestoredNavFragmentUri = uri;
    }
}
