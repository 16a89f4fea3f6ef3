package com.beldedor.carnaticthaalamrobot;

import android.app.AlertDialog;
import android.media.SoundPool;
import android.view.View;
import android.widget.ToggleButton;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainScreenTest extends AppTest {
    @Before
    public void start() {
        launch();
    }

    /**
     * The index in the thaalam dialog, as the tests show it: 0 Adi, 2 Khanda Chapu, 7 Triputa, 12
     * Desadi.
     */
    private void pick(int thaalamIndex) {
        click(R.id.selectedThaalamLabel);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        shadowOf(dialog).clickOnItem(thaalamIndex);
        idle();
    }

    private boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    // Adi beats every 750 ms at 80: the first beat task is silent and moves on after one interval
    private void beats(int count) {
        // 60000 ms / 80 = 750 ms a beat.
        advance(750L * count);
    }

    @Test
    public void pickingAThaalamSetsItsDefaultJaathi() {
        pick(7);
        assertEquals("Triputa Thaalam", text(R.id.selectedThaalamLabel));
        assertEquals("Tisra Jaathi", text(R.id.selectedJaathiLabel));
        assertTrue(shown(R.id.jaathiRow) && ((ToggleButton) activity.findViewById(R.id.j3)).isChecked());
    }

    @Test
    public void chapuThaalamHidesTheJaathiGathiAndChaukamControls() {
        pick(2);
        assertEquals("Khanda Chapu", text(R.id.selectedThaalamLabel));
        assertEquals("5\n10", text(R.id.thaalamCycleInfoLabel));
        assertFalse(shown(R.id.jaathiRow) || shown(R.id.gathiRow) || shown(R.id.chaukam));
        assertTrue(shown(R.id.alt));
    }

    @Test
    public void aThaalamThatHidesAltTurnsItOff() {
        // Adi hides ALT, so picking it turns ALT off. Khanda Chapu then comes back with ALT off
        // and needs Level 2, not Level 3.
        pick(2);
        click(R.id.alt);
        pick(0);
        pick(2);
        assertFalse(((ToggleButton) activity.findViewById(R.id.alt)).isChecked());
        assertTrue(activity.describeLevel().endsWith("need: Level 2"));
    }

    @Test
    public void togglesChangeTheLabelsAndCheckOnlyTheChosenToggle() {
        pick(7);
        click(R.id.j7);
        assertEquals("Misra Jaathi", text(R.id.selectedJaathiLabel));
        for (int id : new int[]{R.id.j3, R.id.j4, R.id.j5, R.id.j7, R.id.j9}) {
            ToggleButton toggle = activity.findViewById(id);
            // Only the chosen toggle is checked, and it is disabled so it can't be unchecked.
            assertEquals(id == R.id.j7, toggle.isChecked());
            assertEquals(id != R.id.j7, toggle.isEnabled());
        }
        click(R.id.g3);
        click(R.id.chaukam);
        assertEquals("Tisra Gathi, Chaukam", text(R.id.selectedGathiLabel));
        // Tisra gathi with chaukam hides ALT. Khanda gathi shows it again.
        assertFalse(shown(R.id.alt));
        click(R.id.g5);
        assertTrue(shown(R.id.alt));
    }

    @Test
    public void playClicksAndCountsEachBeatAndStopPausesThenResets() {
        SoundPool pool = ReflectionHelpers.getField(activity, "soundPool");
        ShadowSoundPool sounds = shadowOf(pool);
        click(R.id.play);
        // The first beat task is silent, so "1" shows after one interval.
        beats(1);
        assertEquals("1", text(R.id.thaalamPosLabel));
        beats(1);
        assertEquals("2", text(R.id.thaalamPosLabel));
        List<ShadowSoundPool.Playback> beat = sounds.getResourcePlaybacks(R.raw.click3);
        assertEquals(1.0f, beat.get(beat.size() - 1).leftVolume, 0.001);
        List<ShadowSoundPool.Playback> finger = sounds.getResourcePlaybacks(R.raw.click2);
        assertEquals(MainActivity.otherBeatVolume, finger.get(finger.size() - 1).leftVolume, 0.001);
        assertEquals(3, ((android.widget.ProgressBar) activity.findViewById(R.id.f1)).getProgress());
        beats(4);
        assertEquals("6", text(R.id.thaalamPosLabel));
        assertEquals(180f, activity.findViewById(R.id.hand).getRotationY(), 0);
        beats(2);
        assertEquals("8", text(R.id.thaalamPosLabel));
        // The first stop pauses, and the position holds at 8 through 3 more beats. A second stop
        // resets it to 1.
        click(R.id.stop);
        beats(3);
        assertEquals("8", text(R.id.thaalamPosLabel));
        click(R.id.stop);
        assertEquals("1", text(R.id.thaalamPosLabel));
    }

    @Test
    public void longPressOnPlayCountsInEightBeats() {
        // A long press counts in 8 beats as 1/8 to 8/8, then plays from 1.
        activity.findViewById(R.id.play).performLongClick();
        for (int i = 1; i <= 8; i++) {
            beats(1);
            assertEquals(i + "/8", text(R.id.thaalamPosLabel));
        }
        beats(1);
        assertEquals("1", text(R.id.thaalamPosLabel));
    }

    @Test
    public void longPressOnStopEndsPlayAfterFourCycles() {
        click(R.id.play);
        activity.findViewById(R.id.stop).performLongClick();
        assertEquals("Stops in 4 cycles", ShadowToast.getTextOfLatestToast());
        // 4 cycles × 8 beats = 32 beats. The last shows 8, the next ends play at 1, and it stays
        // there.
        beats(4 * 8);
        assertEquals("8", text(R.id.thaalamPosLabel));
        beats(1);
        assertEquals("1", text(R.id.thaalamPosLabel));
        beats(2);
        assertEquals("1", text(R.id.thaalamPosLabel));
    }

    @Test
    public void basicLevelStopsAfterTwentyCyclesButNotOnDesadi() {
        click(R.id.play);
        // 20 cycles × 8 beats = 160 beats, or 120 s at 80. Desadi (12) is exempt and still plays
        // after 30 cycles of 4 beats.
        beats(20 * 8);
        assertEquals("8", text(R.id.thaalamPosLabel));
        beats(3);
        assertEquals("1", text(R.id.thaalamPosLabel));
        pick(12);
        click(R.id.play);
        advance(30 * 4 * 750L);
        assertTrue(shown(R.id.stop) && !shown(R.id.unlock));
    }

    @Test
    public void selectionsNeedingAHigherLevelStopAfterFourCycles() {
        click(R.id.chaukam);
        click(R.id.play);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Your Selections need: Level 2\nStops in 4 cycles"));
        // Chaukam doubles the cycle to 16 beats, so 4 cycles = 64 beats.
        beats(4 * 16);
        assertEquals("16", text(R.id.thaalamPosLabel));
        beats(3);
        assertEquals("1", text(R.id.thaalamPosLabel));
    }

    @Test
    public void theRequiredLevelFollowsTheSelections() {
        String[] need = new String[7];
        pick(1);
        need[0] = activity.describeLevel();
        pick(7);
        need[1] = activity.describeLevel();
        click(R.id.j4);
        need[2] = activity.describeLevel();
        pick(0);
        click(R.id.g5);
        need[3] = activity.describeLevel();
        click(R.id.g1);
        need[4] = activity.describeLevel();
        pick(2);
        need[5] = activity.describeLevel();
        click(R.id.alt);
        need[6] = activity.describeLevel();
        String[] expected = {"Level 1", "Basic Level", "Level 2", "Level 3", "Basic Level", "Level 2", "Level 3"};
        for (int i = 0; i < expected.length; i++) {
            assertTrue(need[i], need[i].endsWith("Your Selections need: " + expected[i]));
        }
    }

    @Test
    public void speedButtonsAndLongPressesChangeTheSpeedWithinItsBounds() {
        click(R.id.speedUp5);
        click(R.id.slowDown1);
        activity.findViewById(R.id.speedUp1).performLongClick();
        activity.findViewById(R.id.slowDown5).performLongClick();
        // 80 + 5 − 1 = 84. The two long presses together take off 0.4.
        assertEquals("83.6", text(R.id.desiredSpeedLabel));
        for (int i = 0; i < 20; i++) {
            click(R.id.speedUp5);
        }
        // 83.6 + 20 × 5 would pass 140, so it stops at the upper bound.
        assertEquals("140.0", text(R.id.desiredSpeedLabel));
        click(R.id.play);
        // 120000 / 140 = 857 ms in integer division, plus 1 ms. The first beat is silent, so two
        // intervals show 2.
        advance(2 * 60000 / 140 + 1);
        assertEquals("2", text(R.id.thaalamPosLabel));
        for (int i = 0; i < 30; i++) {
            click(R.id.slowDown5);
        }
        // 140 − 30 × 5 would go below 10, so it stops at the lower bound.
        assertEquals("10.0", text(R.id.desiredSpeedLabel));
    }

    @Test
    @Config(instrumentedPackages = "com.beldedor.carnaticthaalamrobot") // its System.currentTimeMillis on Robolectric's clock
    public void fourEvenTapsSetTheSpeedAndAnUnevenTapStartsAgain() {
        for (int i = 1; i <= 4; i++) {
            advance(i == 1 ? 8000 : 500); // the clock starts near 0: the first tap comes long after it
            click(R.id.tapSpeedLabel);
        }
        assertEquals("|||| Tap Speed ||||", text(R.id.tapSpeedLabel));
        assertEquals("120.0", text(R.id.desiredSpeedLabel));
        // A 900 ms gap breaks the even run, so counting starts again from one tap.
        advance(900);
        click(R.id.tapSpeedLabel);
        assertEquals("| Tap Speed |", text(R.id.tapSpeedLabel));
    }

    @Test
    public void tapOnTheHandPaneWhilePlayingHidesAndShowsTheOptions() {
        // While stopped, a tap on the pane leaves the options shown. While playing, it hides or
        // shows them.
        click(R.id.topPane);
        assertTrue(shown(R.id.gathiRow));
        click(R.id.play);
        click(R.id.topPane);
        assertFalse(shown(R.id.gathiRow) || shown(R.id.settings) || shown(R.id.tapSpeedLabel));
        click(R.id.topPane);
        assertTrue(shown(R.id.gathiRow) && shown(R.id.settings) && shown(R.id.tapSpeedLabel));
    }
}
