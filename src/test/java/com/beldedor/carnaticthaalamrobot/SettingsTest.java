package com.beldedor.carnaticthaalamrobot;

import android.media.SoundPool;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Checkable;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

import java.util.Set;
import java.util.TreeSet;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class SettingsTest extends AppTest {
    <T extends View> T in(String tag, int id) {
        return dialog(tag).findViewById(id);
    }

    String label(int id) {
        return ((TextView) in("settings", id)).getText().toString();
    }

    String labels() {
        return label(R.id.tones) + " " + label(R.id.chaukamBeatVolume) + " " + label(R.id.otherBeatVolume) + " "
                + label(R.id.rpCycles) + " " + label(R.id.rpDelay);
    }

    // Moves a bar by the arrow keys, as a user does (fromUser)
    void move(int id, int progress) {
        SeekBar bar = in("settings", id);
        // The key increment is set to the distance, so one key press moves the bar all the way.
        // Unlike setProgress, this reports fromUser as true.
        int steps = progress - bar.getProgress();
        bar.setKeyProgressIncrement(Math.abs(steps));
        bar.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, steps > 0 ? KeyEvent.KEYCODE_DPAD_RIGHT : KeyEvent.KEYCODE_DPAD_LEFT));
        idle();
    }

    boolean spinning(int id) {
        return ((ProgressBar) in("settings", id)).isIndeterminate();
    }

    @Test
    public void dialogShowsCurrentValuesAndBackArrowClosesIt() {
        launch();
        click(R.id.settings);
        // The defaults: chaukam progress 70 and other progress 20 (see the offsets at
        // settingsAreSaved...).
        assertEquals("High / Mid 80 % 60 % 4 8 sec", labels());
        assertFalse(((Checkable) in("settings", R.id.rpModeToggle)).isChecked() || spinning(R.id.rpModeTogglePV1));
        back("settings");
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("settings"));
    }

    @Test
    public void barsChangeLabelsAndTheClicksThatPlay() {
        launch();
        click(R.id.settings);
        move(R.id.tickTockTonesChoice, 0);
        move(R.id.chaukamBeatVolumeLevel, 0);
        move(R.id.otherBeatVolumeLevel, 0);
        // Progress 0 gives Low, 10 % and 40 %, the bottom of each bar.
        assertEquals("Low 10 % 40 % 4 8 sec", labels());
        back("settings");
        click(R.id.chaukam);
        click(R.id.play);
        advance(20000); // tones 1 ("Low"): every click is click1; chaukam on: slaps at 10 %, other beats at 40 %
        ShadowSoundPool pool = shadowOf((SoundPool) ReflectionHelpers.getField(activity, "soundPool"));
        assertFalse(pool.wasResourcePlayed(R.raw.click2) || pool.wasResourcePlayed(R.raw.click3));
        Set<Integer> volumes = new TreeSet<>();
        for (ShadowSoundPool.Playback p : pool.getResourcePlaybacks(R.raw.click1)) volumes.add(Math.round(p.leftVolume * 100));
        assertEquals("[0, 4, 10, 40, 100]", volumes.toString());
    }

    @Test
    public void rpToggleTurnsModeOnAndOff() {
        launch();
        click(R.id.settings);
        in("settings", R.id.rpModeToggle).performClick();
        idle();
        // RP mode marks the position as »1«.
        assertEquals("»1«", text(R.id.thaalamPosLabel));
        assertTrue(spinning(R.id.rpModeTogglePV1) && spinning(R.id.rpModeTogglePV2));
        back("settings");
        click(R.id.info);
        // RP mode raises the required level to Level 2.
        assertTrue(((TextView) in("info", R.id.userPurchasedLevels)).getText().toString().endsWith("need: Level 2"));
        back("info");
        click(R.id.settings);
        in("settings", R.id.rpModeToggle).performClick();
        idle();
        assertEquals("1", text(R.id.thaalamPosLabel));
        assertFalse(spinning(R.id.rpModeTogglePV1) || spinning(R.id.rpModeTogglePV2));
    }

    @Test
    public void rpModeCountsInPlaysPausesAndRepeatsFourTimes() {
        launch();
        click(R.id.settings);
        // Progress 1 gives 2 cycles and delay progress 0 gives 4 sec.
        move(R.id.rpCyclesValue, 1);
        move(R.id.rpDelayValue, 0);
        assertEquals("High / Mid 80 % 60 % 2 4 sec", labels());
        in("settings", R.id.rpModeToggle).performClick();
        back("settings");
        click(R.id.play);
        StringBuilder seen = new StringBuilder();
        String last = "";
        int paused = 0;
        // 800 × 250 ms = 200 s of play, sampled every 250 ms.
        for (int i = 0; i < 800; i++) {
            advance(250);
            String now = text(R.id.thaalamPosLabel);
            // Each label is recorded once per change, not once per sample.
            if (!now.equals(last)) seen.append(now).append(' ');
            if (now.equals("...")) paused += 250;
            last = now;
        }
        String round = "1/8 2/8 3/8 4/8 5/8 6/8 7/8 8/8 " + "1 2 3 4 5 6 7 8 ".repeat(2);
        // The second space after "..." is an empty label seen before the next count-in. After the
        // fourth round play ends at »1«.
        assertEquals((round + "...  ").repeat(3) + round + "»1« ", seen.toString());
        // each pause: the set 4 s, then the user's turn (count-in and 2 cycles, less a beat) at 750 ms a beat
        assertEquals(3 * (4000 + 23 * 750), paused);
    }

    @Test
    public void settingsAreSavedOnPauseAndReadAtNextLaunch() {
        // A controller is kept so pause can be driven, since settings are saved on pause.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
        click(R.id.settings);
        move(R.id.tickTockTonesChoice, 2);
        move(R.id.chaukamBeatVolumeLevel, 90);
        move(R.id.otherBeatVolumeLevel, 10);
        // The labels read cycles = progress + 1 (15 → 16) and delay = progress + 4 (26 → 30 sec).
        // Volumes are progress + 10 for chaukam (90 → 100 %) and progress + 40 for others (10 → 50
        // %).
        move(R.id.rpCyclesValue, 15);
        move(R.id.rpDelayValue, 26);
        controller.pause().stop().destroy();
        launch();
        click(R.id.settings);
        assertEquals("High 100 % 50 % 16 30 sec", labels());
    }
}
