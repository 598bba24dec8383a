/*
 * Keeps one container per process, built from the application context; its BillingManager lasts as
 * long as the container.
 */
package discovery

import android.content.Context
import app.ads.AdManager
import app.ads.BillingManager

/** Holds the app's single billing and ad managers. */
class AppContainer private constructor(private val context: Context) {
    private val billingManager = BillingManager(context)

    fun billing(): BillingManager = billingManager

    fun ads(): AdManager = AdManager.getInstance(context)

    companion object {
        @Volatile
        private var instance: AppContainer? = null

        // The volatile read avoids locking once the container is set, and the second check under
        // the lock stops two threads from each building one.
        fun from(context: Context): AppContainer = instance ?: synchronized(this) {
            instance ?: AppContainer(context.applicationContext).also { instance = it }
        }
    }
}
