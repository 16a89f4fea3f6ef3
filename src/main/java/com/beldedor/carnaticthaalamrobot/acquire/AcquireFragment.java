/*
 * Shows a dialog listing the in-app levels the user can still buy, fetched through the host
 * activity's billing manager. onCreateView builds the views, shows a waiting screen and passes the
 * activity to setBillingProvider; the activity must implement BillingProvider and also be a
 * MainActivity. setBillingProvider attaches a SkuAdapter and calls loadSkus. loadSkus asks the
 * manager which level items follow the highest one owned and requests their details. When the
 * asynchronous answer arrives, it hides the waiting screen and either fills the list or explains
 * why the list is empty.
 */
package com.beldedor.carnaticthaalamrobot.acquire;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.beldedor.carnaticthaalamrobot.MainActivity;
import com.beldedor.carnaticthaalamrobot.R;
import com.beldedor.carnaticthaalamrobot.acquire.row.SkuRowData;
import com.beldedor.carnaticthaalamrobot.billing.BillingProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * Dialog that lists the levels the user can still purchase.
 */
public class AcquireFragment extends DialogFragment {
    private static final String LOG_TAG = "CTR-AcquireFragment";

    private RecyclerView skuList;
    private SkuAdapter skuAdapter;
    private View waitScreen;
    private TextView errorText;
    private TextView purchasedLevelsText;

    private BillingProvider billingProvider;

    /**
     * Needs the views from onCreateView; before skuList exists it only stores the provider and
     * loads nothing.
     */
    private void setBillingProvider(BillingProvider provider) {
        billingProvider = provider;
        if (skuList != null) {
            skuAdapter = new SkuAdapter(billingProvider);
            // An adapter already attached to the list is kept, so the layout manager is set only
            // the first time.
            if (skuList.getAdapter() == null) {
                skuList.setAdapter(skuAdapter);
                skuList.setLayoutManager(new LinearLayoutManager(getContext()));
            }
            loadSkus();
        }
    }

    /**
     * Displays information about Google Play failures.
     *
     * @param responseCode as received from querySkuDetails
     */
    private void showBillingError(int responseCode) {
        // The response arrives asynchronously, so the dialog may outlive its activity; in that
        // case nothing is shown.
        if (getActivity() == null || getActivity().isFinishing()) {
            Log.i(LOG_TAG, "No need to show an error - activity is finishing already");
            return;
        }

        Log.w(LOG_TAG, "onBillingSetupFinished() error code: " + responseCode);
        waitScreen.setVisibility(View.GONE);
        errorText.setVisibility(View.VISIBLE);
        // Default heading naming the numeric billing response code; the code-0 case replaces it
        // below.
        String text = String.format("Google Play In-App-Purchase Error (%d)\n", responseCode);
        String errorName;

        switch (responseCode) {
        // Code 0 means the query succeeded but returned no items, which here means nothing is left
        // to buy, so a thank-you message replaces the error heading.
        case (0):
            errorName = "Please check back later, when new Levels are added";
            text = "THANK YOU!!!\n\n You have already purchased all available Levels\n";
            break;
        case (-1):
            errorName = "Play Store service is not connected now - potentially transient state";
            break;
        case (3):
            errorName = "Billing API version is not supported for the type requested";
            break;
        case(6):
            errorName = "Fatal error during the API action";
            break;
        case(8):
            errorName = "Failure to consume since item is not owned";
            break;
        case(7):
            errorName = "Failure to purchase since item is already owned";
            break;
        case(1):
            errorName = "User pressed back or canceled a dialog";
            break;
        case (4):
            errorName = "Requested product is not available for purchase";
            break;
        case (2):
            errorName = "Network connection is down";
            break;
        case (-2):
            errorName = "Requested feature is not supported by Play Store on the current device.";
            break;
        default:
            errorName = "Unknown Error";
            break;
        }

        // The troubleshooting checklist is added for every failure code, but not for the thank-you
        // case.
        String rem = (responseCode == 0 ? "" : "\nMake sure of following:\n\n1. Your internet/data connection is working and not denying access to Google Play store\n\n2. Your Google Play app is up-to-date and setup correctly\n\n3. Your Google Play store payment methods are setup correctly\n\n4. Your Google Play store account setup is correct\n\n\nIf you still have issues, Please contact the App Developer / Google Play Support with these details");

        errorText.setText(text + "\n" + errorName + "\n\n" + rem);
        return;
    }

    /**
     * Only one of the list and the waiting screen is visible at a time.
     */
    private void setLoading(boolean loading) {
        skuList.setVisibility(loading ? View.GONE : View.VISIBLE);
        waitScreen.setVisibility(loading ? View.VISIBLE : View.GONE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Initialize the UI
        View thisView = inflater.inflate(R.layout.acquire_fragment, container, false);

        purchasedLevelsText = thisView.findViewById(R.id.userPurchasedLevels);
        errorText = thisView.findViewById(R.id.error_textview);
        skuList = thisView.findViewById(R.id.list);
        waitScreen = thisView.findViewById(R.id.screen_wait);

        Toolbar toolbar = thisView.findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_up);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        toolbar.setTitle(R.string.title_upgrade);

        setLoading(true);

        // The cast fails unless the host activity implements BillingProvider.
        setBillingProvider((BillingProvider) getActivity());

        return thisView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, R.style.AppTheme);
    }

    /**
     * Reloads the list once billing is ready and after each purchase update
     */
    public void onBillingReady() {
        loadSkus();
    }

    /**
     * Queries the billing library for the levels the user can still buy
     * and offers them to the user
     */
    public void loadSkus() {
        // Filled inside the callback, which runs later when the billing response arrives; it is
        // handed to the adapter even when empty, which clears any earlier rows.
        final List<SkuRowData> skuDetailsList = new ArrayList<>();
        SkuDetailsResponseListener response = new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetails) {
                setLoading(false);
                // Any other code, or a null list, leaves the list empty and leads to the error
                // text below.
                if (responseCode == 0 && skuDetails != null) {
                    for (SkuDetails iab : skuDetails) {
                        Log.i(LOG_TAG, "Found sku: " + iab);
                        skuDetailsList.add(
                                new SkuRowData(
                                        iab.getSku(),
                                        iab.getTitle(),
                                        iab.getPrice(),
                                        iab.getDescription(),
                                        iab.getType()
                                )
                        );
                    }
                }

                // An empty result is reported even with code 0; e.g. once all three levels are
                // owned, getLevelsToBuy finds no item name containing "_4", and a code-0 reply
                // then shows the thank-you text.
                if (skuDetailsList.size() == 0) {
                    showBillingError(responseCode);
                }

                skuAdapter.setSkus(skuDetailsList);
            }
        };

        // Picks the items that contain the next level number after the highest owned one; e.g.
        // with level 1 owned it looks for "_2" and returns level_2 and levels_23.
        List<String> moreSkus = billingProvider.getBillingManager().getLevelsToBuy("inapp");
        MainActivity mainActivity = (MainActivity) getActivity();
        // The activity's description of the owned levels is shown above the list before the query
        // finishes.
        purchasedLevelsText.setText(mainActivity.describeLevel(), TextView.BufferType.SPANNABLE);

        billingProvider.getBillingManager()
            .querySkuDetails("inapp", moreSkus, response);
    }
}
