/*
 * Application object that sets up crash reporting, the Realm database, push notifications, ads and
 * the WebView user agent at startup, and builds the offline-download stack the rest of the app
 * shares. The download directory is resolved once, saved under the "directorio" preference, and
 * then reused for both the media cache and the action files. getDownloadManager and
 * getDownloadTracker each call initDownloadManager, so whichever runs first creates the cache,
 * manager and tracker together and registers the tracker as the manager's listener. HTTP sources
 * send userAgentDownload, which onCreate replaces with the device WebView's agent string when it
 * can be read.
 */
package com.calvinix.app;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;
import android.support.v7.preference.PreferenceManager;
import android.webkit.WebView;

import com.calvinix.app.helper.DownloadTracker;
import com.calvinix.app.manager.PlaylistManager;
import com.crashlytics.android.Crashlytics;
import com.google.android.exoplayer2.offline.DownloadManager;
import com.google.android.exoplayer2.offline.DownloaderConstructorHelper;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.upstream.FileDataSourceFactory;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.upstream.cache.Cache;
import com.google.android.exoplayer2.upstream.cache.CacheDataSourceFactory;
import com.google.android.exoplayer2.upstream.cache.NoOpCacheEvictor;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;
import com.google.android.gms.ads.MobileAds;
import com.onesignal.OneSignal;

import io.fabric.sdk.android.Fabric;
import io.realm.Realm;

import java.io.File;

public class MainApp extends MultiDexApplication {

    /**
     * File names under the download directory for the manager's action file, the tracker's action
     * file and the cache content folder, plus the cap on downloads running at once.
     */
    private static final String DOWNLOAD_ACTION_FILE = "actions";
    private static final String DOWNLOAD_TRACKER_ACTION_FILE = "tracked_actions";
    private static final String DOWNLOAD_CONTENT_DIRECTORY = "downloads";
    private static final int MAX_SIMULTANEOUS_DOWNLOADS = 2;

    /**
     * Fallback agent that onCreate overwrites; each HTTP factory receives the String value when it
     * is built, so factories built before the overwrite keep this one.
     */
    protected String userAgentDownload = "Mozilla/5.0 (Linux; Android 4.4.2; Nexus 4 Build/KOT49H) " +
            "AppleWebKit/537.36 (KHTML, like Gecko) Chrome/34.0.1847.114 Mobile Safari/537.36";
    private DownloadTracker downloadTracker;
    private DownloadManager downloadManager;
    private Cache downloadCache;
    private File downloadDirectory;
    private PlaylistManager playlistManager;
    private SharedPreferences prefs;

    /**
     * Passing null as the write sink makes this cache read-only here: spans already in the cache
     * are read from files, and anything else comes from upstream without being stored.
     */
    private static CacheDataSourceFactory buildReadOnlyCacheDataSource(DefaultDataSourceFactory upstreamFactory, Cache cache) {
        return new CacheDataSourceFactory(
                cache,
                upstreamFactory,
                new FileDataSourceFactory(),
                null,
                2,
                null);
    }

    /**
     * Built on first use under <download dir>/downloads with an evictor that never removes
     * entries, so downloaded media stays until removed explicitly; synchronized ensures only one
     * SimpleCache is ever opened on that folder.
     */
    private synchronized Cache getDownloadCache() {
        if (downloadCache == null) {
            File downloadContentDirectory = new File(getDownloadDirectory(), DOWNLOAD_CONTENT_DIRECTORY);
            downloadCache = new SimpleCache(downloadContentDirectory, new NoOpCacheEvictor());
        }
        return downloadCache;
    }

    /**
     * Creates the manager and tracker together on the first call and does nothing on later calls;
     * the manager saves pending actions to the "actions" file and runs at most
     * MAX_SIMULTANEOUS_DOWNLOADS at once.
     */
    private synchronized void initDownloadManager() {
        if (downloadManager == null) {
            DownloaderConstructorHelper downloaderConstructorHelper = new DownloaderConstructorHelper(getDownloadCache(), buildHttpDataSourceFactory());
            downloadManager = new DownloadManager(
                    downloaderConstructorHelper,
                    MAX_SIMULTANEOUS_DOWNLOADS,
                    5,
                    new File(getDownloadDirectory(), DOWNLOAD_ACTION_FILE));
            downloadTracker = new DownloadTracker(
                    this,
                    buildDataSourceFactory(),
                    new File(getDownloadDirectory(), DOWNLOAD_TRACKER_ACTION_FILE));
            // The tracker learns about download state changes only through this listener
            // registration.
            downloadManager.addListener(downloadTracker);
        }
    }

    /**
     * Each call builds a new chain: DefaultDataSourceFactory (HTTP with the current agent, plus
     * local URIs) behind the read-only download cache, so downloaded media plays from disk.
     */
    public DataSource.Factory buildDataSourceFactory() {
        DefaultDataSourceFactory upstreamFactory = new DefaultDataSourceFactory(this, buildHttpDataSourceFactory());
        return buildReadOnlyCacheDataSource(upstreamFactory, getDownloadCache());
    }

    public HttpDataSource.Factory buildHttpDataSourceFactory() {
        return new DefaultHttpDataSourceFactory(userAgentDownload);
    }

    // или сохраненная или внутренняя
    public File getDownloadDirectory() {
        // Fallback order is app-specific external storage, then the internal files dir, then the
        // app data dir.
        if (downloadDirectory == null) {
            downloadDirectory = getExternalFilesDir(null);
            if (downloadDirectory == null) {
                downloadDirectory = getFilesDir();
            }
            if (downloadDirectory == null) {
                downloadDirectory = new File(getApplicationInfo().dataDir);
            }
            // Preferences are consulted only while prefs is still null, which is only during the
            // first resolution in this process.
            if (prefs == null) {
                prefs = PreferenceManager.getDefaultSharedPreferences(this);
                if (prefs != null) {
                    if (!prefs.contains("directorio")) {
                        prefs.edit().putString("directorio", downloadDirectory.getAbsolutePath()).apply();
                    } else {
                        // A saved path overrides the fresh one: if external storage was used on
                        // first launch and later becomes unavailable, the old external path is
                        // still returned, so the location never moves.
                        downloadDirectory = new File(prefs.getString("directorio", downloadDirectory.getAbsolutePath()));
                    }
                }
            }
        }
        return downloadDirectory;
    }

    /**
     * Calling this or getDownloadTracker first is what triggers creation of the cache, manager and
     * tracker.
     */
    public DownloadManager getDownloadManager() {
        initDownloadManager();
        return downloadManager;
    }

    public DownloadTracker getDownloadTracker() {
        initDownloadManager();
        return downloadTracker;
    }

    /**
     * Null until onCreate reaches its last step, where the manager is created.
     */
    public PlaylistManager getPlaylistManager() {
        return playlistManager;
    }


    @Override
    public void onCreate() {
        super.onCreate();

        // Each startup step has its own try block so a failure in one library does not stop the
        // steps after it.
        try {
            MultiDex.install(this);
        } catch (Exception e) {

        }
        try {
            Fabric.with(this, new Crashlytics());
        } catch (Exception e) {

        }
        try {
            Realm.init(this);
        } catch (Exception e) {
            // Realm failures go to Crashlytics, which the block just above set up.
            Crashlytics.logException(e);
        }

        try {
            final MainApp context = this;
            // A tapped notification with the fixed title opens its launch URL in an external
            // viewer; any other tap brings SplashActivity forward. FLAG_ACTIVITY_NEW_TASK is
            // needed because startActivity is called on the application, not an activity.
            OneSignal.startInit(this).autoPromptLocation(false)
                    .setNotificationOpenedHandler(result -> {
                        if (result != null && result.notification.payload.title != null && result.notification.payload.title.equals("ДляпользователейАудиокниги!")) {
                            try {
                                if (result.notification.payload.launchURL != null) {
                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                    intent.setData(Uri.parse(result.notification.payload.launchURL));
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    context.startActivity(intent);
                                }
                            } catch (Exception e) {

                            }
                        } else {
                            try {
                                Intent intent = new Intent(context.getApplicationContext(), SplashActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK);
                                context.startActivity(intent);
                            } catch (Exception e) {

                            }
                        }
                    }).unsubscribeWhenNotificationsAreDisabled(true)
                    .disableGmsMissingPrompt(true)
                    .inFocusDisplaying(OneSignal.OSInFocusDisplayOption.None)
                    .filterOtherGCMReceivers(true)
                    .init();
        } catch (Exception e) {

        }


        try {
            OneSignal.provideUserConsent(true);
        } catch (Exception e) {

        }

        try {
            MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");
        } catch (Exception e) {

        }

        try {
            // Constructing a WebView reads the device's browser agent; on failure the same string
            // as the field initializer is restored.
            userAgentDownload = new WebView(this).getSettings().getUserAgentString();
        } catch (Exception e) {
            userAgentDownload = "Mozilla/5.0 (Linux; Android 4.4.2; Nexus 4 Build/KOT49H) " +
                    "AppleWebKit/537.36 (KHTML, like Gecko) Chrome/34.0.1847.114 Mobile Safari/537.36";
        }

        // Built last, after Realm and the user agent are ready.
        playlistManager = new PlaylistManager(this);

    }
}
