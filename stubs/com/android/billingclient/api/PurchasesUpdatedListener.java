// Stand-in for the Play Billing Library, which no registry serves: a store where nothing is paid.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(int responseCode, List<Purchase> purchases);
}
