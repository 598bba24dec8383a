package app.discovery

import android.content.Context
import android.net.nsd.NsdManager
import com.google.firebase.analytics.FirebaseAnalytics
import k.h.a.n.Discovery.DeviceDiscovery
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * The app's one device discovery, with the settings it and billing share. Every device name it
 * finds is remembered in [TvNameRegistry].
 */
class DiscoveryManager private constructor(private val context: Context) {
    private val settings = Settings(context)
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    val discovery = DeviceDiscovery(
        context, FirebaseAnalytics.getInstance(context), scope,
        context.getSystemService(NsdManager::class.java)
    ).apply {
        ssdpHost = settings.ssdpHost
        ssdpPort = settings.ssdpPort
    }

    init {
        scope.launch {
            discovery.devices.collect { list ->
                list.forEach { TvNameRegistry.INSTANCE.rememberDeviceName(context, it.name) }
            }
        }
    }

    fun getSettings(): Settings = settings

    /** Kept in the app's preferences. */
    class Settings(context: Context) {
        private val prefs = context.getSharedPreferences("discovery_settings", Context.MODE_PRIVATE)

        fun isPremium(): Boolean = prefs.getBoolean("premium", false)

        fun setPremium(premium: Boolean) {
            prefs.edit().putBoolean("premium", premium).apply()
        }

        /** SSDP's multicast address and port; a run on one machine points them at a local responder. */
        val ssdpHost: String get() = prefs.getString("ssdp_host", null) ?: "239.255.255.250"
        val ssdpPort: Int get() = prefs.getInt("ssdp_port", 1900)
    }

    companion object {
        @Volatile
        private var instance: DiscoveryManager? = null

        @JvmStatic
        fun getInstance(context: Context): DiscoveryManager = instance ?: synchronized(this) {
            instance ?: DiscoveryManager(context.applicationContext).also { instance = it }
        }
    }
}
