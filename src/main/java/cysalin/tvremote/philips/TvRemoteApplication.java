package cysalin.tvremote.philips;

import android.app.Application;

import app.ads.AppOpenAdManager;

/**
 * The app's process: joins the app-open ad manager to the activity and process lifecycles.
 */
public class TvRemoteApplication extends Application {
    private AppOpenAdManager appOpenAdManager;

    @Override
    public void onCreate() {
        super.onCreate();
        appOpenAdManager = new AppOpenAdManager(this);
    }
}
