package com.beldedor.carnaticthaalamrobot;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void firstLaunchShowsAdiAt80() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        shadowOf(activity.getMainLooper()).idle();
        assertEquals("Adi Thaalam", ((TextView) activity.findViewById(R.id.selectedThaalamLabel)).getText().toString());
        assertEquals("80.0", ((TextView) activity.findViewById(R.id.desiredSpeedLabel)).getText().toString());
        assertEquals("8\n32", ((TextView) activity.findViewById(R.id.thaalamCycleInfoLabel)).getText().toString());
        assertEquals("1", ((TextView) activity.findViewById(R.id.thaalamPosLabel)).getText().toString());
    }
}
