package cysalin.tvremote.philips

import android.app.Application
import app.ads.AdManager
import app.ads.AppOpenAdManager
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

/**
 * The app's process: joins the app-open ad manager to the activity and process lifecycles, and
 * keeps it in step with the remove-ads choice.
 */
class TvRemoteApplication : Application() {
    private lateinit var appOpenAdManager: AppOpenAdManager

    override fun onCreate() {
        super.onCreate()
        appOpenAdManager = AppOpenAdManager(this)
        MainScope().launch {
            AdManager.getInstance(this@TvRemoteApplication).removeAdsFlow.collect { appOpenAdManager.setAdsRemoved(it) }
        }
    }
}
