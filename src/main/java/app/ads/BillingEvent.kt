package app.ads

/** Purchase lifecycle events that [BillingManager] emits for the UI. */
sealed class BillingEvent {
    object Loading : BillingEvent()
    object Restored : BillingEvent()
    object SubscriptionStarted : BillingEvent()
    object SubscriptionChanged : BillingEvent()
    data class Error(val message: String) : BillingEvent()
}
