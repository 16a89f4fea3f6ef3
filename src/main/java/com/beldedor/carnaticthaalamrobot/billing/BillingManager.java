package com.beldedor.carnaticthaalamrobot.billing;

import android.app.Activity;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Sets up the billing client, queries owned levels and SKU details and starts purchase flows.
 */
public class BillingManager implements PurchasesUpdatedListener {
    private static final String LOG_TAG = "CTR-BillingManager";
    private final Activity activity;
    private final BillingClient billingClient;
    /**
     * Maps item type to every level SKU. The digits in a name are the levels it unlocks, so
     * "levels_23" unlocks 2 and 3.
     */
    private final static HashMap<String, List<String>> SKU_LEVELS = new HashMap<>();
    Runnable purchaseListener = null;

    static {
        SKU_LEVELS.put(
                "inapp",
                Arrays.asList(
                        "level_1", "levels_12", "levels_123",
                        "level_2", "levels_23",
                        "level_3"
                )
        );
    }

    /**
     * Creates the billing client and starts connecting it.
     *
     * @param activity the current activity
     * @param connListener runs once connected and after each purchase update
     */
    public BillingManager(Activity activity, Runnable connListener) {
        this.activity = activity;
        this.billingClient = BillingClient.newBuilder(activity)
                .setListener(this)
                .build();
        // The same runnable runs on first connection and again after every purchase update.
        this.purchaseListener = connListener;
        whenConnected(connListener);
    }

    /**
     * Start a connection to Billing Service. If the setup is already complete,
     * it will run the optional listener immediately
     * @param connListener listener to run when connection and setup is complete
     */
    private void whenConnected(final Runnable connListener) {
        // When already connected, the listener runs synchronously on the caller's thread.
        if (billingClient.isReady()) {
            if (connListener != null) connListener.run();
            return;
        }

        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(int billingResponseCode) {
                if (billingResponseCode == 0) {
                    // The billing client is ready.
                    Log.i(LOG_TAG, "onBillingSetupFinished() response: " + billingResponseCode);
                    if (connListener != null) connListener.run();
                } else {
                    // On a setup failure the listener never runs, so the pending query or purchase
                    // is dropped.
                    Log.w(LOG_TAG, "onBillingSetupFinished() error code: " + billingResponseCode);
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // The disconnect is only logged; nothing reconnects here.
                Log.w(LOG_TAG, "onBillingServiceDisconnected()");
            }
        });
    }

    /**
     * Queries the owned purchases of the given item type
     * @param itemType item type of the purchases
     * @return identifiers of the owned purchases
     */
    private List<String> queryPurchases(String itemType) {
        List<String> retval = new ArrayList<>();

        List<Purchase> purchases = billingClient.queryPurchases(itemType).getPurchasesList();
        // A null purchase list yields an empty result.
        if (purchases != null) {
            for (Purchase pp : purchases) {
                String tok = pp.getSku().toString();
                retval.add(tok);
            }
        }
        return retval;
    }

    /**
     * Returns 0 when nothing is owned. Otherwise it returns the highest digit from 1 to 3 found in
     * any owned SKU, so owning "levels_12" gives 2.
     */
    public int getHighestPurchasedLevel(String s) {
        int highest = 0;
        List<String> purchaseTokens = queryPurchases(s);

        // Level numbers appear as digits in the purchased item identifiers
        for (String tok : purchaseTokens) {
            for (int i = 1; i <= 3; i++) {
                // Levels not above the current highest are skipped.
                if (i <= highest) continue;

                if (tok.contains(String.format("%d", i))) {
                    highest = i;
                }
            }
        }
        return highest;
    }

    /**
     * Ends the connection to the billing service.
     */
    public void endConnection() {
        billingClient.endConnection();
    }

    @Override
    public void onPurchasesUpdated(int responseCode, List<Purchase> list) {
        Log.i(LOG_TAG, "onPurchasesUpdated() response: " + responseCode);
        // This runs for every response code, including cancelled purchases.
        if (purchaseListener != null) purchaseListener.run();
    }

    /**
     * Start a purchase flow
     * @param skuType          type of the item being purchased
     * @param sku              the SKU of the item being purchased
     */
    public void launchPurchaseFlow(final String skuType, final String sku) {
        Runnable connListener = new Runnable() {
            @Override
            public void run() {
                BillingFlowParams params = BillingFlowParams.newBuilder()
                        .setSku(sku)
                        .setType(skuType)
                        .build();

                billingClient.launchBillingFlow(activity, params);
            }
        };
        whenConnected(connListener);
    }

    /**
     * Query inventory details for given list of items
     */
    public void querySkuDetails(final String skuType, final List<String> skuList,
                                final SkuDetailsResponseListener listener) {
        Runnable connListener = new Runnable() {
            @Override
            public void run() {
                SkuDetailsParams params = SkuDetailsParams.newBuilder()
                        .setSkusList(skuList)
                        .setType(skuType)
                        .build();
                billingClient.querySkuDetailsAsync(
                    params,
                    new SkuDetailsResponseListener() {
                        @Override
                        public void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList) {
                            listener.onSkuDetailsResponse(responseCode, skuDetailsList);
                        }
                    }
                );
            }
        };
        whenConnected(connListener);
    }

    /**
     * skuType must be a key of SKU_LEVELS. The result is the SKUs containing "_" followed by the
     * next level. Highest 0 gives level_1, levels_12 and levels_123; highest 3 gives an empty
     * list.
     */
    public List<String> getLevelsToBuy(String skuType) {
        List<String> retval = SKU_LEVELS.get(skuType);
        int highest = getHighestPurchasedLevel(skuType);

        List<String> lst = new ArrayList<>();
        for (String l : retval) {
            if (l.contains(String.format("_%d", highest+1))) {
                lst.add(l);
            }
        }
        return lst;
    }

}
