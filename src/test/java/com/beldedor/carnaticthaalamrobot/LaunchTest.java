package com.beldedor.carnaticthaalamrobot;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class LaunchTest extends AppTest {
    @Test
    public void firstLaunchShowsAdiAt80() {
        launch();
        assertEquals("Adi Thaalam", text(R.id.selectedThaalamLabel));
        assertEquals("80.0", text(R.id.desiredSpeedLabel));
        assertEquals("8\n32", text(R.id.thaalamCycleInfoLabel));
        assertEquals("1", text(R.id.thaalamPosLabel));
    }
}
