// Stand-in for the Play Billing Library, which no registry serves: a store where nothing is paid.
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(int responseCode);

    void onBillingServiceDisconnected();
}
