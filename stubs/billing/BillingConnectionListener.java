// Stand-in for Play Billing's BillingClientStateListener under its renamed package (billing.*).
package billing;

import com.android.billingclient.api.BillingResult;

public interface BillingConnectionListener {

    void onSetupFinished(BillingResult billingResult);

    void onServiceDisconnected();
}
