package com.beldedor.carnaticthaalamrobot;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/** Launches MainActivity as the app starts, with the static state of an earlier test cleared. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    MainActivity activity;

    /**
     * Static fields outlive a test in the same JVM, so they are reset before each test.
     */
    @Before
    public void clearStaticState() {
        // With no SKUs given, each launch starts at the Basic Level unless a test sets owned SKUs
        // first.
        BillingClient.setOwnedSkusForTest();
        MainActivity.pairMode = false;
        // A fresh pair of flags, so a warning shown in an earlier test is shown again here.
        MainActivity.limitWarned = new boolean[]{false, false};
    }

    MainActivity launch() {
        activity = Robolectric.setupActivity(MainActivity.class);
        // Tasks posted while the activity starts run only when the paused main looper is idled.
        idle();
        return activity;
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    void advance(long millis) {
        // Moves the fake clock and runs every task due by then. Beat timers fire only this way.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    View dialog(String tag) {
        // Throws NullPointerException if no fragment with this tag is showing.
        return activity.getSupportFragmentManager().findFragmentByTag(tag).getView();
    }

    // The dialog's back arrow: its toolbar's navigation button
    void back(String tag) {
        ViewGroup toolbar = dialog(tag).findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            // Clicks every ImageButton child of the toolbar, the navigation arrow among them.
            if (toolbar.getChildAt(i) instanceof ImageButton) toolbar.getChildAt(i).performClick();
        }
        idle();
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
