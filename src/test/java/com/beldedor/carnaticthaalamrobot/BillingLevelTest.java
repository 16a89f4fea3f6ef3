package com.beldedor.carnaticthaalamrobot;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class BillingLevelTest extends AppTest {
    /**
     * The text for a user who owns no SKUs and picks nothing above Basic.
     */
    static final String BASIC = "Your App: Basic Level\nYour Selections need: Basic Level";

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    String info() {
        click(R.id.info);
        return text(dialog("info"), R.id.userPurchasedLevels);
    }

    /**
     * Chaukam needs Level 2, which Basic plays for only 4 cycles of 16 beats (48 s at 80). 300 s
     * is far past that. The unlock button stays GONE only while play goes on.
     */
    boolean playsPastLimit() {
        click(R.id.chaukam);
        click(R.id.play);
        advance(300_000);
        return activity.findViewById(R.id.unlock).getVisibility() == View.GONE;
    }

    // titles of the rows of the upgrade list, each row checked for its price and buy button
    String rows(RecyclerView list) {
        // Without measure and layout the list creates no rows and getChildCount is 0. A height of
        // 2000 fits every row.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        String titles = "";
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // isShown is true only if the view and all its ancestors are visible.
            assertTrue(row.findViewById(R.id.price).isShown() && row.findViewById(R.id.buyButton).isShown());
            titles += text(row, R.id.title) + " ";
        }
        return titles.trim();
    }

    @Test
    public void levelIsReadFromBillingAtLaunch() {
        launch();
        assertFalse(playsPastLimit());
        // Owned SKUs are read when an activity starts, so a second launch is needed to see them.
        BillingClient.setOwnedSkusForTest("levels_12");
        launch();
        assertEquals("Your App: Basic + Levels 1,2\nYour Selections need: Basic Level", info());
        back("info");
        assertTrue(playsPastLimit());
    }

    @Test
    public void infoShowsLevelsFeaturesAndGuideAndBackArrowCloses() {
        launch();
        assertEquals(BASIC, info());
        View v = dialog("info");
        assertEquals(activity.getString(R.string.featuresList), text(v, R.id.featuresList));
        assertEquals(activity.getString(R.string.usageGuide), text(v, R.id.usageGuide));
        back("info");
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("info"));
    }

    @Test
    public void upgradeListsLevelsToBuyAndBuyLeavesLevel() {
        launch();
        click(R.id.unlock);
        View v = dialog("dialog");
        assertEquals(BASIC, text(v, R.id.userPurchasedLevels));
        RecyclerView list = v.findViewById(R.id.list);
        assertEquals("level_1 levels_12 levels_123", rows(list));
        // An array so the anonymous observer can change the count.
        final int[] loads = {0};
        list.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                loads[0]++;
            }
        });
        // Child 1 is the levels_12 row. Buying reloads the list once and leaves the level at
        // Basic.
        list.getChildAt(1).findViewById(R.id.buyButton).performClick();
        idle();
        assertEquals(1, loads[0]);
        assertEquals("level_1 levels_12 levels_123", rows(list));
        assertEquals(BASIC, text(v, R.id.userPurchasedLevels));
        assertEquals(View.GONE, v.findViewById(R.id.error_textview).getVisibility());
    }

    @Test
    public void upgradeOffersOnlyLevelsNotOwned() {
        BillingClient.setOwnedSkusForTest("level_1");
        launch();
        click(R.id.unlock);
        // Owning level_1 leaves level_2 and levels_23 for sale.
        assertEquals("level_2 levels_23", rows((RecyclerView) dialog("dialog").findViewById(R.id.list)));
        BillingClient.setOwnedSkusForTest("levels_123");
        launch();
        click(R.id.unlock);
        View v = dialog("dialog");
        assertTrue(text(v, R.id.error_textview).startsWith("THANK YOU!!!"));
        // Owning levels_123 leaves nothing to buy: the list has no rows and a thank-you message
        // shows.
        assertEquals("", rows((RecyclerView) v.findViewById(R.id.list)));
    }

    @Test
    public void closingTheAppEndsTheBillingConnection() {
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        // Read by reflection from the private field, to check the same client before and after
        // destroy.
        Object client = ReflectionHelpers.getField(app.get().getBillingManager(), "billingClient");
        assertTrue(((BillingClient) client).isReady());
        app.pause().stop().destroy();
        assertFalse(((BillingClient) client).isReady());
    }
}
