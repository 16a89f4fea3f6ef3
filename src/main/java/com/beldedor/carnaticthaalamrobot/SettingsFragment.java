/*
 * Shows a settings screen as a dialog whose seek bars and toggle read and write MainActivity's
 * static settings directly, so each change takes effect as soon as the user moves a control, with
 * no save step. onCreateView loads the current values into the bars and labels before it attaches
 * any listeners. onProgressChanged then turns each bar position back into a setting by adding the
 * same minimum that was subtracted on the way in. The pair-mode toggle goes through the activity's
 * setPairMode instead, and two progress indicators spin while that mode is on.
 */
package com.beldedor.carnaticthaalamrobot;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

public class SettingsFragment extends android.support.v4.app.DialogFragment implements SeekBar.OnSeekBarChangeListener {
    SeekBar tonesBar, chaukamVolumeBar, otherVolumeBar, cyclesBar, delayBar;
    TextView tonesLabel, chaukamVolumeLabel, otherVolumeLabel, cyclesLabel, delayLabel;
    ToggleButton rpModeToggle;
    ProgressBar rpModeIndicator1, rpModeIndicator2;

    /**
     * Indexed by tone option minus one, so options 1 to 5 map to these five labels in order.
     */
    final private static String[] TONE_LABELS = {"Low", "Mid", "High", "Mid / Low", "High / Mid"};

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.settings_fragment, container, false);

        Toolbar toolbar = v.findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_up);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        toolbar.setTitle("Settings");

        tonesLabel = v.findViewById(R.id.tones);
        chaukamVolumeLabel = v.findViewById(R.id.chaukamBeatVolume);
        otherVolumeLabel = v.findViewById(R.id.otherBeatVolume);
        cyclesLabel = v.findViewById(R.id.rpCycles);
        delayLabel = v.findViewById(R.id.rpDelay);

        int tones = MainActivity.toneOption;
        // A stored option outside 1..5 falls back to the last entry, which keeps both the label
        // lookup and the bar position in range; e.g. 0 or 7 becomes 5, "High / Mid".
        if (tones < 1 || tones > TONE_LABELS.length) tones = TONE_LABELS.length;
        tonesLabel.setText(TONE_LABELS[tones - 1]);

        // Seek bars start at 0, so each value is shifted by its minimum
        tonesBar = v.findViewById(R.id.tickTockTonesChoice);
        tonesBar.setProgress(tones - 1);

        chaukamVolumeBar = v.findViewById(R.id.chaukamBeatVolumeLevel);
        // Volumes are stored as fractions; e.g. 0.75 rounds to 75 % and is placed at progress 65,
        // because this bar's minimum is 10.
        int chaukamVolumePercent = Math.round(MainActivity.chaukamVolume * 100);
        chaukamVolumeBar.setProgress(chaukamVolumePercent - 10);
        chaukamVolumeLabel.setText(String.format("%d %%", chaukamVolumePercent));

        otherVolumeBar = v.findViewById(R.id.otherBeatVolumeLevel);
        int otherVolumePercent = Math.round(MainActivity.otherBeatVolume * 100);
        // This bar's minimum is 40 %, so 60 % sits at progress 20.
        otherVolumeBar.setProgress(otherVolumePercent - 40);
        otherVolumeLabel.setText(String.format("%d %%", otherVolumePercent));

        cyclesBar = v.findViewById(R.id.rpCyclesValue);
        cyclesBar.setProgress(MainActivity.pairModeCycles-1);
        cyclesLabel.setText(String.format("%d", MainActivity.pairModeCycles));

        delayBar = v.findViewById(R.id.rpDelayValue);
        delayBar.setProgress(MainActivity.pairModeDelay-4);
        delayLabel.setText(String.format("%d sec", MainActivity.pairModeDelay));

        // Listeners are attached only after every bar has its starting position, so the
        // setProgress calls above do not write back into MainActivity.
        SeekBar[] allBars = { tonesBar, chaukamVolumeBar, otherVolumeBar, cyclesBar, delayBar };
        for (SeekBar b : allBars) {
            b.setOnSeekBarChangeListener(this);
        }

        rpModeIndicator1 = v.findViewById(R.id.rpModeTogglePV1);
        rpModeIndicator2 = v.findViewById(R.id.rpModeTogglePV2);
        rpModeToggle = v.findViewById(R.id.rpModeToggle);
        rpModeToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            // The new checked state is passed to the activity and mirrored by the indicators,
            // which spin only while pair mode is on.
            boolean on = rpModeToggle.isChecked();
            ((MainActivity) getActivity()).setPairMode(on);
            rpModeIndicator1.setIndeterminate(on);
            rpModeIndicator2.setIndeterminate(on);
            }
        });
        boolean rpModeOn = MainActivity.pairMode;
        // setChecked does not trigger the click listener, so restoring the toggle here does not
        // call setPairMode again.
        rpModeToggle.setChecked(rpModeOn);
        rpModeIndicator1.setIndeterminate(rpModeOn);
        rpModeIndicator2.setIndeterminate(rpModeOn);

        return v;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Gives the dialog the app's own theme instead of the default dialog style.
        setStyle(STYLE_NORMAL, R.style.AppTheme);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int i, boolean fromUser) {
        // Changes made in code are ignored; only user drags update settings.
        if (!fromUser) return;
        int val = seekBar.getProgress();
        // Each branch undoes the offset used in onCreateView; e.g. delay progress 2 becomes 6 sec,
        // and cycles progress 0 becomes 1 cycle.
        if (seekBar == tonesBar) {
            // The label is chosen from the value that setToneOption returns, not from the raw bar
            // position.
            val = MainActivity.setToneOption(val + 1);
            tonesLabel.setText(TONE_LABELS[val-1]);
        }
        else if (seekBar == chaukamVolumeBar) {
            val += 10;
            chaukamVolumeLabel.setText(String.format("%d %%", val));
            MainActivity.chaukamVolume = 0.01f * val;
        }
        else if (seekBar == otherVolumeBar) {
            val += 40;
            otherVolumeLabel.setText(String.format("%d %%", val));
            MainActivity.otherBeatVolume = 0.01f * val;
        }
        else if (seekBar == cyclesBar) {
            val += 1;
            cyclesLabel.setText(String.format("%d", val));
            MainActivity.pairModeCycles = val;
        }
        else if (seekBar == delayBar) {
            val += 4;
            delayLabel.setText(String.format("%d sec", val));
            MainActivity.pairModeDelay = val;
        }
    }

    /**
     * Required by the listener interface; touch start and end need no handling because every step
     * is applied in onProgressChanged.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
