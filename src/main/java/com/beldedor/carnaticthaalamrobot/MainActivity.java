package com.beldedor.carnaticthaalamrobot;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;
import android.text.Spanned;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewParent;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.android.billingclient.api.BillingClient;
import com.beldedor.carnaticthaalamrobot.acquire.AcquireFragment;
import com.beldedor.carnaticthaalamrobot.billing.BillingManager;
import com.beldedor.carnaticthaalamrobot.billing.BillingProvider;

public class MainActivity extends AppCompatActivity
        implements View.OnLongClickListener,
        AdapterView.OnItemSelectedListener, BillingProvider {
    // Settings & Preferences
    static int toneOption = 5;
    static float chaukamVolume = 0.8f;
    static float otherBeatVolume = 0.6f;
    static int pairModeCycles = 4;
    static int pairModeDelay = 10;
    private static SharedPreferences prefs;
    // Thaalam & Jaathi / Gathi related Data
    private char[] patternChars;
    private String thaalamWord, chaukamWord, jaathiWord, gathiWord;
    private String thaalamPattern;
    private int patternLength, beatCountPerCycle, cycleLength;
    private char[] barPatternChars;
    private int countdownBeats;
    // UI State vars
    private int fieldBarIndex;
    private boolean running = false;
    private boolean hasChaukamBeats = true;

    /*********************************************************
     * Beat Rhythm Logic                                     *
     *********************************************************/
    private int patternPosition;

    /********************************************* Thaalam *********************************************/
    final String[] patterns = {"IOO", "BBW", "BsBXs", "BXsBsBs", "BsBsBsBXs", "I", "OI", "IOO", "IOI", "IUO", "IOII", "IIOO", "BWBW"};
    /**
     * patterns, levelOfPattern and the thaalamNames resource are indexed together and must stay in
     * the same order.
     */
    final int[] levelOfPattern = {0, -3, -5, -7, -9, 1, 2, 3, 4, 5, 6, 7, -1};
    String[] thaalamNames;
    /*********************************************************
     * Thaalam Position and Stage (Display)
     *********************************************************/
    @SuppressWarnings("FieldCanBeLocal")
    private ImageButton stopButton;
    private Spinner thaalamSpinner;
    private RadioGroup jaathiToggles;
    private RadioGroup gathiToggles;
    private View jaathiRow;
    private View gathiRow;    // parent container

    /* Speed Controls and UI state */
    private TextView desiredSpeedLabel;
    private TextView actualSpeedLabel;
    private TextView positionLabel;

    // Display labels (for current selections)
    private TextView thaalamLabel;
    private TextView jaathiLabel;
    private TextView gathiLabel;
    float speed;
    ToggleButton chaukamToggle;
    ToggleButton altToggle;

    /********************************************* Jaathi & Gathi Options *********************************************/
    String[] jaathiGathiNames;
    int level = 0; // [-9 .. 7]  -ve for different pattern of thaalam
    int thaalamIndex = 0;
    int jaathiCount = 4; // number of beats in bar [1,3,4,5,7,9]
    int gathiCount = 1; // beats per maatra [1,2,3,5,7,9]
    boolean isSpecialThaalam = false;
    // Options for Thaalam - when already selected
    boolean chaukamOn = false; // Repeat Pattern
    boolean altOn = false; // Alternate Pattern

    /*********************************************************
     * Display Bars, fields
     *********************************************************/
    private TextView tapSpeedLabel;
    /********************************************* layout and display *********************************************/
    private TextView cycleInfoLabel;
    private LinearLayout handLayout;
    private ProgressBar palmBar;
    private ProgressBar currentBar;
    private int barFullWidth;
    private ProgressBar[] fieldBars = new ProgressBar[]{null, null, null, null, null};
    private ProgressBar[] subBars = new ProgressBar[]{null, null, null, null};
    @SuppressWarnings("FieldCanBeLocal") private View[] subNumberViews = new View[]{null, null, null, null};
    final private int[][] subNumberIds = new int[][]{
            {R.id.ta1n1, R.id.ta1n2, R.id.ta1n3, R.id.ta1n4, R.id.ta1n5, R.id.ta1n6, R.id.ta1n7, R.id.ta1n8, R.id.ta1n9},
            {R.id.ta2n1, R.id.ta2n2, R.id.ta2n3, R.id.ta2n4, R.id.ta2n5, R.id.ta2n6, R.id.ta2n7, R.id.ta2n8, R.id.ta2n9},
            {R.id.ta3n1, R.id.ta3n2, R.id.ta3n3, R.id.ta3n4, R.id.ta3n5, R.id.ta3n6, R.id.ta3n7, R.id.ta3n8, R.id.ta3n9},
            {R.id.ta4n1, R.id.ta4n2, R.id.ta4n3, R.id.ta4n4, R.id.ta4n5, R.id.ta4n6, R.id.ta4n7, R.id.ta4n8, R.id.ta4n9}};
    // Options
    static boolean[] limitWarned = new boolean[]{false, false};    // To warn limitation on Top 4 in basic level
    static String savedItems = "";
    /******************************************** State of Options ********************************************/
    static boolean pairMode = false;
    static int pairCycleCount = 0, pairRepeatCount = 0;
    static int[] clickSoundIndexes = new int[]{2, 1};
    /**
     * Values outside 1..5 fall back to 5. Options 1-3 use one sound (index option - 1) for both
     * hands. Options 4 and 5 use two neighbouring sounds; 5 gives index 2 for non-right strokes
     * and 1 for right-hand strokes. Indices stay within the three loaded sounds.
     */
    static int setToneOption(int a_toneOption) {
        if (a_toneOption < 1 || a_toneOption > 5) {
            a_toneOption = 5;
        }
        toneOption = a_toneOption;
        if (a_toneOption > 3) {
            clickSoundIndexes[0] = a_toneOption - 3;
            clickSoundIndexes[1] = a_toneOption - 4;
        } else {
            clickSoundIndexes[0] = clickSoundIndexes[1] = a_toneOption - 1;
        }
        return toneOption;
    }
    // Hides the option controls while "visible" is true, shows them otherwise
    private void updateControls(boolean visible) {
        settingsButton.setVisibility(!visible ? View.VISIBLE : View.INVISIBLE);
        tapSpeedLabel.setVisibility(!visible ? View.VISIBLE : View.INVISIBLE);
        jaathiRow.setVisibility(!visible && level > 0 ? View.VISIBLE : View.GONE);
        gathiRow.setVisibility(!visible && !isSpecialThaalam ? View.VISIBLE : View.GONE);
        chaukamToggle.setVisibility(!visible && !isSpecialThaalam ? View.VISIBLE : View.GONE);
        altToggle.setVisibility(!visible && (gathiCount >= 5 || level <= -5) ? View.VISIBLE : View.GONE);
    }
    private ImageButton unlockButton = null;
    private ImageButton infoButton = null;
    private ImageButton settingsButton = null;
    private ImageButton addToListButton = null;

    private BillingManager billingManager = null;
    @SuppressWarnings("FieldCanBeLocal")
    private AcquireFragment acquireFragment = null;
    private InfoFragment infoFragment = null;
    private SettingsFragment settingsFragment = null;
    private SavedItemsFragment savedItemsFragment = null;
    static int purchasedLevel = 0;   // Set by the billing manager ready callback
    static int ownedLevelCount = 0;
    private String levelName = "Basic Level";
    private int requiredLevel = 0;
    private String requiredLevelText = levelName;  // Level required by the current selections
    /********************************************************************************************************************
     * TAP FOR SPEED Logic
     ********************************************************************************************************************/
    private long tapIntervalMillis = 0;
    /********************************************************** Sound Vars ******************************************************/
    private SoundPool soundPool;
    private int[] soundIds = new int[3];
    private long lastTapTime = 0;
    private int tapCount = 0;
    /*********************************************************
     * Utilities
     *********************************************************/
    // Builds the beat pattern from the current selections and updates the labels and bars
    private void refreshPattern(boolean refreshBars) {
        // work out the required level for the selections
        computeLevel();
        //
        barPatternChars = "B".toCharArray(); // default to avoid null errors
        thaalamLabel.setText(thaalamNames[thaalamIndex] + (level < 0 ? "" : " " + thaalamWord));
        jaathiLabel.setText(level <= 0 ? "" : jaathiGathiNames[gathiToIndex(jaathiCount)] + " " + jaathiWord);
        String gathiLabelText = (gathiCount == 1 ? "" : jaathiGathiNames[gathiToIndex(gathiCount)] + " " + gathiWord) +
                (!chaukamOn ? "" : ((gathiCount == 1 ? "" : ", ") + chaukamWord));
        gathiLabel.setText(gathiLabelText);
        //
        if (refreshBars) {
            // subBars[0] reports width 0 before layout; updateLayoutScale then takes the pane
            // width instead.
            if (barFullWidth <= 0) {
                barFullWidth = subBars[0].getWidth();
            }
            // Hide all the numbers and the other bars for starters
            for (int i = 1; i < 4; i++) {
                subBars[i].setVisibility(View.GONE);
                subNumberViews[i].setVisibility(View.GONE);
            }
            if (level < 0) {
                int len = thaalamPattern.length();
                subBars[0].getLayoutParams().width = barFullWidth;
                // Patterns with level < 0 use a single bar, one step per pattern char, doubled
                // with chaukam.
                subBars[0].setMax(len * (chaukamOn ? 2 : 1));
                subBars[0].setProgress(0);
                subBars[0].setSecondaryProgress(0);
                for (int j = 2; j <= 9; j++) {
                    TextView numberView = findViewById(subNumberIds[0][j - 1]);
                    numberView.setVisibility(j > len ? View.GONE : View.VISIBLE);
                    numberView.setText(j > len ? "" : String.format("%d", j));
                }
            } else {
                for (int i = 0; i < thaalamPattern.length(); i++) {
                    int beatcount;
                    subBars[i].setVisibility(View.VISIBLE);
                    subBars[i].setProgress(0);
                    subBars[i].setSecondaryProgress(0);
                    subNumberViews[i].setVisibility(View.VISIBLE);
                    switch (thaalamPattern.charAt(i)) {
                        case 'I':
                            subBars[i].setMax(jaathiCount * (chaukamOn ? 2 : 1));
                            subBars[i].getLayoutParams().width = barFullWidth;
                            beatcount = jaathiCount;
                            break;
                        case 'O':
                            subBars[i].setMax(2 * (chaukamOn ? 2 : 1));
                            subBars[i].getLayoutParams().width = barFullWidth * 2 / jaathiCount;
                            beatcount = 2;
                            break;
                        case 'U':
                            subBars[i].setMax((chaukamOn ? 2 : 1));
                            subBars[i].getLayoutParams().width = barFullWidth / jaathiCount;
                            beatcount = 1;
                            break;
                        default:
                            beatcount = 1;
                    }
                    for (int j = 2; j <= 9; j++) {
                        TextView numberView = findViewById(subNumberIds[i][j - 1]);
                        numberView.setVisibility(j > jaathiCount ? View.GONE : View.VISIBLE);
                        numberView.setText(j > beatcount ? "" : String.format("%d", j));
                    }
                }
            }
        }
        // set the pattern
        String pattern = thaalamPattern;
        String subPattern = "I B ";
        for (int i = 1; i < jaathiCount; i++) {
            subPattern += "F ";
        }
        // Each marker keeps its letter and is followed by its beats, so "IOO" with jaathiCount 4
        // becomes "IBFFFOBWOBW" once blanks are removed: 11 chars, 3 markers. Markers never sound;
        // they only tell the beat task to move to the next sub bar.
        pattern = pattern.replace("I", subPattern + " ").replace("O", "O B W ").replace("U", "U B ");
        if (isSpecialThaalam) {
            if (altOn) {
                // Alt turns the X slap of "BXs" into W and Y, which flips the hand.
                pattern = pattern.replace("BXs", "WYs");
            }
        } else {
            if (chaukamOn) {
                pattern = pattern.replace("B", "B X ").replace("W", "W Y ").replace("F", "F Z ");
            }
            if (gathiCount != 1) {
                String replacement = "", fieldReplacement = "", waveReplacement = "";
                switch (gathiCount) {
                    case 2:
                        replacement = "Bb";
                        waveReplacement = "Ww";
                        fieldReplacement = "Ff";
                        break;
                    case 3:
                        replacement = "Bb.";
                        waveReplacement = "Ww.";
                        fieldReplacement = "Ff.";
                        break;
                    case 4:
                        replacement = "B.b.";
                        waveReplacement = "W.w.";
                        fieldReplacement = "F.f.";
                        break;
                    case 5:
                        replacement = (altOn ? "B.b.." : "B.bb.");
                        waveReplacement = (altOn ? "W.w.." : "W.ww.");
                        fieldReplacement = (altOn ? "F.f.." : "F.ff.");
                        break;
                    case 7:
                        replacement = (altOn ? "B..b..." : "B..b.b.");
                        waveReplacement = (altOn ? "W..w..." : "W..w.w.");
                        fieldReplacement = (altOn ? "F..f..." : "F..f.f.");
                        break;
                    case 9:
                        replacement = (altOn ? "B.b.b.b.." : "B.b.b.bb.");
                        waveReplacement = (altOn ? "W.w.w.w.." : "W.w.w.ww.");
                        fieldReplacement = (altOn ? "F.f.f.f.." : "F.f.f.ff.");
                        break;
                }
                barPatternChars = replacement.toCharArray();
                // Order matters: X, Y and Z were inserted by the chaukam step, so here they take
                // the same subdivision tail as B, W and F. Every replacement is exactly gathiCount
                // chars long, which the countdown relies on when it indexes barPatternChars by
                // patternPosition % gathiCount.
                pattern = pattern.replace("B", replacement).replace("W", waveReplacement).replace("F", fieldReplacement).replace("X", "X" + replacement.substring(1)).replace("Y", "Y" + waveReplacement.substring(1)).replace("Z", "Z" + fieldReplacement.substring(1));
            }
        }
        pattern = pattern.replace(" ", ""); // remove blanks
        patternChars = pattern.toCharArray();
        patternLength = patternChars.length;
        // Beats per cycle, slaps included: markers are dropped and subdivisions divided out. For
        // example, "IOO" with jaathiCount 4 and gathiCount 2 is 19 chars, and (19 - 3) / 2 = 8.
        cycleLength = (patternLength - beatCountPerCycle) / gathiCount;
        // Only patterns containing W ever turn the hand, so only they need B to turn it back.
        hasChaukamBeats = pattern.contains("W");
        // The second figure is four times cycleLength for gathiCount 1 and 2, twice it for special
        // thaalams, and cycleLength * gathiCount otherwise. With cycleLength 8 that is 32, 16 and,
        // for gathi 3, 24.
        String cyclePotentialInfo = gathiCount == 1
                ? String.format("%d\n%d", cycleLength, cycleLength * (isSpecialThaalam ? 2 : 4))
                : String.format("%d\n%d",
                cycleLength,
                gathiCount == 2 ? cycleLength * gathiCount * 2 : cycleLength * gathiCount);
        cycleInfoLabel.setText(cyclePotentialInfo);
    }

    private void resetTapSpeed() {
        tapIntervalMillis = lastTapTime = 0;
        tapCount = 0;
        tapSpeedLabel.setText("Tap Speed");
    }

    // Clears all the bars and the hand, unless already idle
    private void resetBars() {
        // Only the first stop after a run clears the display; startPlayback sets idle false again
        // after its first tick.
        if (idle) {
            return;
        }
        idle = true;
        for (int i = 0; i <= 3; i++) {
            subBars[i].setProgress(0);
            subBars[i].setSecondaryProgress(0);
        }
        handLayout.setRotationY(0);
        palmBar.setProgress(0);
        for (int i = 0; i < 5; i++) {
            fieldBars[i].setProgress(0);
        }
        activeBar = null;
    }

    /*********************************************************
     * scaling variables
     *********************************************************/
    float scale = 1;
    int baseBarWidth = 0, lastBarWidth = 0, secondBarWidth = 0;
    private Handler handler = new Handler();
    private Runnable updateScaleTask = new Runnable() {
        @Override
        public void run() {
            updateLayoutScale();
        }
    };

    // scale hand image and markers to fit the layout
    private void updateLayoutScale() {
        View topPane = findViewById(R.id.topPane);
        //
        int layoutWidth = topPane.getMeasuredWidth();
        if (barFullWidth <= 0) {
            barFullWidth = layoutWidth;
        }
        int layoutHeight = topPane.getMeasuredHeight();
        // Widths are captured once, from the first nonzero measurement.
        if (baseBarWidth == 0) {
            baseBarWidth = palmBar.getMeasuredWidth();
        }
        if (secondBarWidth == 0) {
            secondBarWidth = fieldBars[2].getMeasuredWidth();
        }
        if (lastBarWidth == 0) {
            lastBarWidth = fieldBars[4].getMeasuredWidth();
        }
        // Fits the hand into 95% of the pane: palm plus last field across, palm plus second field
        // down. The smaller factor keeps both in. Width 1000 with palm 300 and last 200 gives 950
        // / 500 = 1.9.
        float scaleX = (float) (layoutWidth * 0.95) / (baseBarWidth + lastBarWidth);
        float scaleY = (float) (layoutHeight * 0.95) / (baseBarWidth + secondBarWidth);
        scale = (scaleX < scaleY ? scaleX : scaleY);
        //
        handLayout.setScaleX(scale);
        handLayout.setScaleY(scale);
        //
        View textViews = findViewById(R.id.textViews);
        textViews.setPivotX(desiredSpeedLabel.getPivotX());
        textViews.setPivotY(desiredSpeedLabel.getPivotY());
        //
        textViews.setScaleX(scale);
        textViews.setScaleY(scale);
        //
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
            textViews.setX(palmBar.getX());
        }
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN_MR1) {
            textViews.setX(layoutWidth * 0.25f);
        }
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN) {
            textViews.setX(layoutWidth * 0.25f);
        }
    }

    int stopCycles = -1;
    Toast stopToast = null;

    void setSpeed(float speed) {
        if (speed < 10) {
            speed = 10;
        }
        if (speed > 140) {
            speed = 140;
        }
        desiredSpeedLabel.setText(String.format("%3.1f", speed));
        this.speed = speed;
        // Tick period in ms: each beat is split into gathiCount ticks, and special thaalams tick
        // twice per beat. At 80 this gives 750 ms for gathiCount 1, 250 ms for gathiCount 3 and
        // 375 ms for a special thaalam.
        rhythm = (long) (60000.0f / (this.speed * gathiCount * (isSpecialThaalam ? 2 : 1)));
        desiredSpeedLabel.setVisibility(View.VISIBLE);
        actualSpeedLabel.setVisibility(View.INVISIBLE);
    }

    private long rhythm;
    private Handler beatHandler = new Handler();
    private Runnable beatTask = new Runnable() {
        @Override
        public void run() {
            // Rescheduling first keeps the tick period at rhythm, early returns included. Whatever
            // stops or pauses playback must remove this callback afterwards.
            beatHandler.postDelayed(beatTask, rhythm);
            if (firstBeat) {
                // First touch with zero volume
                firstBeat = false;
                soundPool.play(soundIds[clickSoundIndexes[1]], 0, 0, 1, 0, 1);
                palmBar.setProgress(0);
                activeBar = null;
                currentBar.setProgress(0);
                currentBar.setSecondaryProgress(0);
                positionLabel.setText("");
                return;
            }
            char bChar;
            boolean cycleEnd = false;
            boolean newBar = false;
            // If in countdown mode, no need to bother about actual beats
            if (countdownBeats != 0) {
                bChar = barPatternChars[(gathiCount == 1 ? 0
                        : ((patternPosition) % gathiCount))];
                patternPosition++;
                if (gathiCount == 1) {
                    // Shows 9 - countdownBeats, so 8 remaining reads "1/8" and 1 remaining reads
                    // "8/8".
                    positionLabel.setText(String.format("%d/8", 9 - countdownBeats));
                } else {
                    // With subdivisions the label only moves on main beats. gathiCount 3 starts at
                    // 24, so 24, 21, 18 show "1/8", "2/8", "3/8".
                    if (countdownBeats % gathiCount == 0) {
                        positionLabel.setText(String.format("%d/8", 9 - (countdownBeats / gathiCount)));
                    }
                }
            } else {
                if (patternPosition == 0) {
                    // Cycle End Logic
                    if (pairMode) {
                        // cycleEnd is decided at a cycle start, before that cycle's first beat
                        // plays. The beat still sounds, then playback stops or pauses.
                        // pairCycleCount starts at 0, or at -2 for level < 0, so pairModeCycles 4
                        // ends at the 5th (or 7th) cycle start, after 4 (or 6) full cycles.
                        cycleEnd = pairCycleCount++ >= pairModeCycles;
                    } else {
                        if (stopCycles < 0) {
                            cycleEnd = false;
                        } else {
                            // stopCycles 4 counts 3, 2, 1, 0 on the next four cycle starts and
                            // reaches -1 on the fifth, after four full cycles. A negative value
                            // plays without end.
                            cycleEnd = --stopCycles == -1;
                        }
                    }
                }
                bChar = patternChars[patternPosition];
                newBar = (bChar == 'I' || bChar == 'O' || bChar == 'U');
                if (newBar) {
                    // move on to the next sub bar
                    subBarBeatCount = 0;
                    // The char after a marker is always the bar's first beat, so the marker is
                    // skipped and never sounds. At most four markers appear in the level > 0
                    // patterns, one per entry of subBars.
                    currentBar = subBars[subBarIndex++];
                    bChar = patternChars[++patternPosition];
                }
            }
            //
            boolean leftHand = false, rightHand = false, slap = false;
            float vol = 0;
            switch (bChar) {
                case 'B':
                    leftHand = true;
                    vol = 1.0f;
                    if (hasChaukamBeats) {
                        handLayout.setRotationY(0);
                    }
                    setBarProgress(palmBar, 3);
                    // -1 so that the next F lights field bar 0.
                    fieldBarIndex = -1;
                    break;
                case 'X':
                    slap = true;
                    vol = 1.0f;
                    setBarProgress(palmBar, 2);
                    break;
                case 'F':
                    leftHand = true;
                    rightHand = true;
                    vol = otherBeatVolume;
                    // move to next field bar
                    fieldBarIndex = (fieldBarIndex + 1) % 5;
                    setBarProgress(fieldBars[fieldBarIndex], 3);
                    break;
                case 'Z':
                    slap = true;
                    rightHand = true;
                    vol = otherBeatVolume;
                    setBarProgress(fieldBars[fieldBarIndex], 2);
                    break;
                case 'W':
                    leftHand = true;
                    rightHand = !isSpecialThaalam;
                    vol = (isSpecialThaalam ? 1.0f : otherBeatVolume);
                    handLayout.setRotationY(180);
                    setBarProgress(palmBar, 3);
                    break;
                case 'Y':
                    slap = true;
                    rightHand = !isSpecialThaalam;
                    vol = (isSpecialThaalam ? 1.0f : otherBeatVolume);
                    setBarProgress(palmBar, 2);
                    break;
                case 'b':
                case 'w':
                    rightHand = !isSpecialThaalam;
                    vol = (isSpecialThaalam ? 1.0f : otherBeatVolume * 0.5f);
                    setBarProgress(palmBar, 1);
                    break;
                case 'f':
                    rightHand = true;
                    vol = otherBeatVolume * 0.5f;
                    setBarProgress(fieldBars[fieldBarIndex], 1);
                    break;
                // S and s only move the palm bar; vol stays 0.
                case 'S':
                    rightHand = true;
                    setBarProgress(palmBar, 2);
                    break;
                case 's':
                    rightHand = true;
                    setBarProgress(palmBar, 1);
                    break;
                // '.' and any other char keep vol 0, so the right-hand click plays silently as a
                // rest.
                default:
                    rightHand = true;
            }
            // Slaps (X, Y, Z) are further scaled by chaukamVolume.
            vol *= (slap ? chaukamVolume : 1);
            int soundIndex = (rightHand ? 1 : 0);
            soundPool.play(soundIds[clickSoundIndexes[soundIndex]], vol, vol, 1, 0, 1);
            // Progress Bars
            //
            // If a new bar, the number colors and progress bar shall be reset
            if (countdownBeats == 0) {
                if (isSpecialThaalam) {
                    if (patternPosition == 0) {
                        positionLabel.setText("1");
                    } else if (patternPosition == 1) {
                        positionLabel.setText("");
                    }
                    // Special thaalams use one bar whose max is the pattern length (chaukam is
                    // forced off), so progress is position + 1.
                    currentBar.setProgress(patternPosition + 1);
                } else if (leftHand || slap) {
                    // patternPosition is 1 here only on the first bar of a cycle, because the
                    // marker at 0 was just skipped. Clearing every sub bar then wipes the previous
                    // cycle. A single bar without chaukam needs no clearing, since its progress
                    // restarts with subBarBeatCount at 0.
                    if (newBar && !idle && patternPosition == 1) {
                        if (chaukamOn || (beatCountPerCycle > 1)) {
                            for (int i = 0; i < beatCountPerCycle; i++) {
                                subBars[i].setProgress(0);
                                if (chaukamOn) {
                                    subBars[i].setSecondaryProgress(0);
                                }
                            }
                        }
                    }
                    positionLabel.setText(String.format("%d", ++beatCount));
                    if (chaukamOn) {
                        // Patterns with level < 0 have no markers, so position 0 is the cycle
                        // start. The primary progress left by the previous cycle's last slap is
                        // cleared here.
                        if (!idle && level < 0 && patternPosition == 0) {
                            currentBar.setProgress(0);
                        }
                    }
                    subBarBeatCount++;
                    // With chaukam the bar max is doubled, and a hand beat draws the secondary
                    // progress one step ahead for the following slap to fill. With jaathiCount 4,
                    // B X F Z ... gives secondary 2, primary 2, secondary 4, primary 4, and so on
                    // up to 8.
                    if (leftHand && chaukamOn) {
                        currentBar.setSecondaryProgress(subBarBeatCount + 1);
                    } else {
                        currentBar.setProgress(subBarBeatCount);
                    }
                }
                if (cycleEnd) {
                    if (pairMode) {
                        // Without level 2 or higher, pair mode stops for good at the end of the
                        // fourth turn.
                        if (ownedLevelCount < 2 && ++pairRepeatCount >= 4) {
                            stopPlayback(true);
                            return;
                        }
                        //
                        beatHandler.removeCallbacks(beatTask);
                        patternPosition = beatCount = subBarIndex = subBarBeatCount = 0;
                        pairCycleCount = (level < 0 ? -2 : 0);
                        countdownBeats = (level < 0 ? 0 : 8 * gathiCount);
                        // The pause is pairModeDelay seconds plus one full turn: the countdown
                        // plus pairModeCycles cycles (two more for level < 0). The -1 cancels the
                        // silent first-beat tick. Example: delay 10, gathiCount 1, cycleLength 8,
                        // 4 cycles, rhythm 750 gives 10000 + (32 + 8 - 1) * 750 = 39250 ms.
                        long delay = pairModeDelay * 1000 + (gathiCount * cycleLength
                                * (pairModeCycles - pairCycleCount) + countdownBeats - 1) * rhythm;
                        beatHandler.postDelayed(beatTask, delay);
                        firstBeat = true;
                        //
                        palmBar.setProgress(0);
                        activeBar = null;
                        currentBar.setProgress(0);
                        currentBar.setSecondaryProgress(0);
                        positionLabel.setText("...");
                    } else {
                        stopPlayback(true);
                    }
                    return;
                }
                patternPosition++;
                if (patternPosition == patternLength) {
                    patternPosition = beatCount = subBarIndex = subBarBeatCount = 0;
                }
            } else {
                countdownBeats--;
                // Counters restart so the tick after the countdown begins the thaalam at position
                // 0.
                if (countdownBeats == 0) {
                    patternPosition = beatCount = subBarIndex = subBarBeatCount = 0;
                }
            }
        }
    };
    boolean idle = true;
    private ProgressBar activeBar = null;
    private boolean firstBeat = true;
    private void setBarProgress(ProgressBar bar, int progress) {
        // reset the previously running bar
        if (activeBar != null && activeBar != bar) {
            activeBar.setProgress(0);
        }
        activeBar = bar;
        bar.setProgress(progress);
    }
    private int subBarIndex = 0;
    private int subBarBeatCount = 0;
    private int beatCount = 0;

    /**
     * true writes savedItems and false reloads it; prefs is only set in onCreate.
     */
    static void savePrefs(boolean to) {
        if (to) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("savedItems", savedItems);
            editor.apply();
        } else {
            // Load or Refresh
            savedItems = prefs.getString("savedItems", "");
        }
    }

    private boolean isDialogShown(DialogFragment dialog) {
        return dialog != null && dialog.isAdded();
    }

    /********************************************************************************************************************
     * Callbacks
     ********************************************************************************************************************/
    /********************************************* OnClick ****************************************************************/
    public void onClickInView(View v) {
        resetTapSpeed();
        if (running) {
            // While running, tapping the view toggles the option controls between shown and
            // hidden.
            updateControls(tapSpeedLabel.isShown());
        }
    }

    private boolean selectToggle(ToggleButton v) {
        // Check only the clicked toggle of the group and disable it, enable the others
        boolean retval = false;
        ViewParent p = v.getParent();
        if (!(p instanceof RadioGroup)) {
            return retval;
        }
        RadioGroup radioGroup = (RadioGroup) p;
        int count = radioGroup.getChildCount();
        for (int i = 0; i < count; i++) {
            View t = radioGroup.getChildAt(i);
            if (t instanceof ToggleButton) {
                // The checked toggle is disabled so that tapping it again cannot uncheck it; the
                // group acts like radio buttons.
                t.setEnabled(t != v);
                ((ToggleButton) t).setChecked(t == v);
            }
        }
        // Only a jaathi change returns true, since bar widths depend on jaathiCount. The count is
        // taken only when level > 0; other thaalams keep the one set in onItemSelected.
        if (radioGroup == jaathiToggles) {
            if (level > 0) {
                jaathiCount = Integer.parseInt(v.getText().toString());
            }
            retval = true;
        } else if (radioGroup == gathiToggles) {
            gathiCount = Integer.parseInt(v.getText().toString());
            // A toggle reading 4 sets gathiCount 2.
            if (gathiCount == 4) {
                gathiCount = 2;
            }
            altToggle.setVisibility(gathiCount >= 5 || level <= -5 ? View.VISIBLE : View.GONE);
        }

        return retval;
    }

    public void onItemToggled(View view) {
        boolean redrawBars = false;
        boolean isStarted = running;
        stopPlayback(false);
        int id = view.getId();
        if (id == R.id.chaukam) {
            chaukamOn = chaukamToggle.isChecked();
            redrawBars = true;
        } else if (id == R.id.alt) {
            altOn = altToggle.isChecked();
        } else {
            redrawBars = selectToggle((ToggleButton) view);
        }
        refreshPattern(redrawBars);
        if (isStarted) {
            startPlayback();
        }
    }

    public void onSpeedUpDownClicked(View view) {
        resetTapSpeed();
        float delta = 0;
        switch (view.getId()) {
            case R.id.speedUp1:
                delta = 1.0f;
                break;
            case R.id.speedUp5:
                delta = 5.0f;
                break;
            case R.id.slowDown1:
                delta = -1.0f;
                break;
            case R.id.slowDown5:
                delta = -5.0f;
                break;
            default:
                return;
        }
        nudgeSpeed(delta);
    }

    private void nudgeSpeed(float delta) {
        setSpeed(speed + delta);
    }

    public void onPlayOrStopClicked(View v) {
        resetTapSpeed();
        if (v.getId() == R.id.play) {
            // A plain tap starts without a countdown, unless pair mode forces one in
            // startPlayback.
            countdownBeats = 0;
            startPlayback();
        } else {
            stopPlayback(false);
        }
    }

    private void stopPlayback(boolean stopOnly) {
        beatHandler.removeCallbacks(beatTask);
        // When called with stopOnly false during playback, the bars and position stay as they are.
        // A second call, or stopOnly true, resets them.
        if (stopOnly || !running) {
            positionLabel.setText(pairMode ? "»1«" : "1");
            resetTapSpeed();
            resetBars();
            //
            unlockButton.setVisibility(View.VISIBLE);
            infoButton.setVisibility(View.VISIBLE);
            addToListButton.setVisibility(View.VISIBLE);
        }
        updateControls(false);
        running = false;
        stopButton.setSelected(false);
        stopCycles = -1;
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void startPlayback() {
        unlockButton.setVisibility(View.GONE);
        infoButton.setVisibility(View.GONE);
        addToListButton.setVisibility(View.GONE);
        beatHandler.removeCallbacks(beatTask);
        pairRepeatCount = 0;
        subBarBeatCount = 0;
        subBarIndex = 0;
        beatCount = 0;
        patternPosition = 0;
        pairCycleCount = (level < 0 ? -2 : 0);
        firstBeat = true;
        currentBar = subBars[0];
        // resetBars does nothing while idle, so it only clears bars left by a paused run.
        resetBars();
        // A stop count of 4 or 8, set by a long press on stop, survives a restart; anything else
        // is recomputed. With nothing owned, play stops after 20 cycles, except for level -1.
        // Selections above the owned level stop after 4.
        if (stopCycles != 4 && stopCycles != 8) {
            stopCycles = level != -1 && ownedLevelCount <= 0 ? 20 : -1;
            if (ownedLevelCount < requiredLevel) {
                stopCycles = 4;
            }
        }
        if (ownedLevelCount < requiredLevel || ownedLevelCount <= 0 && stopCycles != -1) {
            String msgText = describeLevel()
                    + (stopCycles == -1 ? "" : String.format("\nStops in %d cycles", stopCycles));
            if (stopToast == null) {
                stopToast = Toast.makeText(this, msgText, Toast.LENGTH_SHORT);
                stopToast.setGravity(Gravity.TOP, 0, 0);
            } else {
                stopToast.setText(msgText);
            }
            stopToast.show();
        }
        if (pairMode) {
            countdownBeats = level < 0 ? 0 : gathiCount * 8;
        }
        stopButton.setSelected(stopCycles == 4 || stopCycles == 8);
        // Recomputed because gathiCount or the thaalam may have changed since the last setSpeed.
        rhythm = (long) (60000.0f / (this.speed * gathiCount * (isSpecialThaalam ? 2 : 1)));
        running = true;
        beatTask.run();
        idle = false;
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    public void onTapForSpeed(View v) {
        // Tap for speed logic
        // every successive consistent beat tap adjusts
        // the speed to the tap speed ( speed is fraction of a minute)
        //
        long timeNow = System.currentTimeMillis();
        long timeByHand = timeNow - lastTapTime;   // in millis
        lastTapTime = timeNow;
        // Intervals under 300 ms or over 7 s restart the sequence. The first tap always lands
        // here, since lastTapTime starts at 0.
        if ((timeByHand < 300) || (timeByHand > 7000)) {
            // 300 = 200 BPM :-)
            tapCount = 0;
            tapIntervalMillis = 0;
        } else if (tapIntervalMillis == 0) {
            tapIntervalMillis = timeByHand;
        } else if ((Math.abs(timeByHand - tapIntervalMillis)) / (double) (tapIntervalMillis) > 0.2) {
            // Interval not consistent - reset
            tapCount = 0;
            tapIntervalMillis = timeByHand;
        }
        // The fourth consistent tap (three intervals) sets the speed from the latest interval
        // alone, in whole beats per minute: 500 ms gives 120. setSpeed then clamps the result to
        // 10..140.
        if (++tapCount > 3) {
            // 4 TAPS = 3 Intervals
            if (timeByHand > 300) {
                // 300 = 200 BPM MAX
                setSpeed(60000 / timeByHand);
            }
        }
        switch (tapCount) {
            case 1:
                tapSpeedLabel.setText("| Tap Speed |");
                tapSpeedLabel.setVisibility(View.VISIBLE);
                break;
            case 2:
                tapSpeedLabel.setText("|| Tap Speed ||");
                break;
            case 3:
                tapSpeedLabel.setText("||| Tap Speed |||");
                break;
            default:
                tapSpeedLabel.setText("|||| Tap Speed ||||");
        }
    }

    public void onUnlockClicked(View v) {
        resetTapSpeed();
        Log.d("MainActivity", "Unlock button clicked.");
        if (acquireFragment == null) {
            acquireFragment = new AcquireFragment();
        }
        if (!isDialogShown(acquireFragment)) {
            acquireFragment.show(getSupportFragmentManager(), "dialog");
        }
    }

    public void onInfoClicked(View v) {
        resetTapSpeed();
        if (infoFragment == null) {
            infoFragment = new InfoFragment();
        }
        if (!isDialogShown(infoFragment)) {
            infoFragment.show(getSupportFragmentManager(), "info");
        }
    }

    public void onSelectThaalam(View v) {
        thaalamSpinner.performClick();
    }

    public void onSettingsClicked(View v) {
        resetTapSpeed();
        if (settingsFragment == null) {
            settingsFragment = new SettingsFragment();
        }
        if (!isDialogShown(settingsFragment)) {
            settingsFragment.show(getSupportFragmentManager(), "settings");
        }
    }

    public void onAddToListClicked(View view) {
        resetTapSpeed();
        if (savedItemsFragment == null) {
            savedItemsFragment = new SavedItemsFragment();
        }
        if (!isDialogShown(savedItemsFragment)) {
            savedItemsFragment.show(getSupportFragmentManager(), "savedItems");
        }
    }

    /********************************************* Spinner callback ****************************************************************/
    @Override
    public void onItemSelected(AdapterView<?> p, View view, int i, long id) {
        // restoreState passes p as null, which takes the thaalam spinner path.
        int pid = p == null ? R.id.thaalamsSpinner : p.getId();
        stopPlayback(true);
        if (pid == R.id.thaalamsSpinner) {
            level = levelOfPattern[thaalamIndex = i];
            thaalamPattern = patterns[i];
            // For level >= 0 this is the number of markers, one per sub bar; level < 0 patterns
            // have no markers.
            beatCountPerCycle = (level < 0 ? 0 : (thaalamPattern.length()));
            isSpecialThaalam = (level == -5 || level == -7 || level == -9);
            if (isSpecialThaalam) {
                gathiCount = 1;
                selectToggle(findViewById(R.id.g1));
            }
            if (level <= 0) {
                // Level 0 always uses 4. Patterns with level < 0 contain no 'I', so jaathiCount
                // does not shape them.
                jaathiCount = (level == 0 ? 4 : 1);
                if (isSpecialThaalam) {
                    chaukamOn = false;
                    chaukamToggle.setChecked(false);
                }
            } else {
                switch (level) {
                    case 3:
                        jaathiCount = 3;
                        selectToggle(findViewById(R.id.j3));
                        break;
                    case 5:
                        jaathiCount = 7;
                        selectToggle(findViewById(R.id.j7));
                        break;
                    case 7:
                        jaathiCount = 5;
                        selectToggle(findViewById(R.id.j5));
                        break;
                    default:
                        jaathiCount = 4;
                        selectToggle(findViewById(R.id.j4));
                }
            }
            jaathiRow.setVisibility(level <= 0 ? View.GONE : View.VISIBLE);
            gathiRow.setVisibility(isSpecialThaalam ? View.GONE : View.VISIBLE);
            chaukamToggle.setVisibility(isSpecialThaalam ? View.GONE : View.VISIBLE);
            // Alt is offered only for gathiCount 5 and up or level <= -5. Otherwise it is cleared,
            // so a hidden toggle cannot change the pattern.
            if (gathiCount < 5 && level > -5) {
                altToggle.setChecked(false);
                altOn = false;
            }
            altToggle.setVisibility(gathiCount < 5 && level > -5 ? View.GONE : View.VISIBLE);
            refreshPattern(true);
            // Posted rather than called, so the scaling runs after this callback returns.
            handler.postDelayed(updateScaleTask, 0);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
    }

    /********************************************* OnLongClick ****************************************************************/
    @Override
    public boolean onLongClick(View v) {
        resetTapSpeed();
        //
        switch (v.getId()) {
            case R.id.slowDown1:
                nudgeSpeed(-0.1f);
                break;
            case R.id.slowDown5:
                nudgeSpeed(-0.5f);
                break;
            case R.id.speedUp1:
                nudgeSpeed(0.1f);
                break;
            case R.id.speedUp5:
                nudgeSpeed(0.5f);
                break;
            case R.id.stop:
                // Sets a stop after 4 cycles (8 for special thaalams), keeping a smaller count
                // already running. It also works before play, since startPlayback keeps 4 and 8.
                if (stopCycles == -1 || stopCycles > (isSpecialThaalam ? 8 : 4)) {
                    stopCycles = (isSpecialThaalam ? 8 : 4);
                }
                stopButton.setSelected(true);
                String msgText = String.format("Stops in %d cycles", stopCycles);
                if (stopToast == null) {
                    stopToast = Toast.makeText(this, msgText, Toast.LENGTH_SHORT);
                    stopToast.setGravity(Gravity.TOP, 0, 0);
                } else {
                    stopToast.setText(msgText);
                }
                stopToast.show();
                break;
            case R.id.play:
                // A long press starts with an 8-beat countdown of 8 * gathiCount ticks; level < 0
                // patterns get none.
                countdownBeats = level < 0 ? 0 : gathiCount * 8;
                startPlayback();
                break;
            default:
                return false;
        }
        return true;
    }

    void showMessage(String mesg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setNeutralButton("OK", null);
        builder.setMessage(mesg);
        builder.create().show();
    }

    void setPairMode(boolean mode) {
        pairMode = mode;
        if (!running) {
            stopPlayback(true);
        }
        computeLevel();
    }

    boolean checkLevelLimit(int item) {
        // Items above 4 are refused while nothing is owned. The warning appears once per process,
        // since limitWarned is static.
        boolean levelLimitReached = (item > 4 && ownedLevelCount <= 0);
        if (levelLimitReached && !limitWarned[0]) {
            limitWarned[0] = true;
            showMessage("PLEASE NOTE\n\nBasic Level app limits to pick only top 4 Saved Items\n\nPlease Upgrade to Level 1 or higher to remove this limitation\n\n !!! Thank You !!!");
        }
        return levelLimitReached;
    }

    /********************************************************************************************************************
     * Utility Functions
     ********************************************************************************************************************/
    int gathiToIndex(int gathiCount) {
        // Also used for jaathi counts: 1, 4 and any other value map to index 1 of
        // jaathiGathiNames.
        switch (gathiCount) {
            case 3:
                return 0;
            case 5:
                return 2;
            case 7:
                return 3;
            case 9:
                return 4;
        }
        return 1;
    }

    /**
     * Each later rule sets a level at least as high as the earlier ones, so the last rule that
     * applies is also the highest. Keep the rules in ascending order.
     */
    private void computeLevel() {
        requiredLevel = 0;
        if (level == -3) {
            requiredLevel = 1;
        }
        if (pairMode) {
            requiredLevel = 2;
        }
        if (level > 0) {
            //
            if (level == 3 && jaathiCount != 3 || level == 5 && jaathiCount != 7 || level == 7 && jaathiCount != 5
                    || jaathiCount != 4 && "1246".contains(String.format("%d", level))) {
                requiredLevel = 2;
            }
        }
        if (isSpecialThaalam || chaukamOn || gathiCount > 2) {
            requiredLevel = 2;
        }
        if (altOn && isSpecialThaalam || gathiCount > 4) {
            requiredLevel = 3;
        }
        requiredLevelText = requiredLevel == 0 ? "Basic Level" : String.format("Level %d", requiredLevel);
    }

    public String describeLevel() {
        final String format = "<b>Your App:</b> %s\n<b>Your Selections need:</b> %s";
        Spanned text = InfoFragment.toSpannable(String.format(format, levelName, requiredLevelText));
        return text.toString();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);
        prefs = getPreferences(Context.MODE_PRIVATE);
        billingManager = new BillingManager(this, new Runnable() {
            @Override
            public void run() {
                purchasedLevel = ownedLevelCount = billingManager.getHighestPurchasedLevel(BillingClient.SkuType.INAPP);
                if (ownedLevelCount <= 0) {
                    levelName = "Basic Level";
                } else {
                    // For example, ownedLevelCount 3 gives "Basic + Levels 1,2,3".
                    StringBuilder builder = new StringBuilder("Basic");
                    builder.append(ownedLevelCount == 1 ? " + Level 1" : " + Levels 1");
                    for (int i = 2; i <= ownedLevelCount; i++) {
                        builder.append(String.format(",%d", i));
                    }
                    levelName = builder.toString();
                }
                Log.i("CTR-MainActivity", String.format("On BillingManager Ready: Purchased Level = %d", purchasedLevel));
                // Update the dialog button's if shown
                if (isDialogShown(acquireFragment)) {
                    acquireFragment.onBillingReady();
                }
            }
        });

        //
        Resources resources = getResources();
        thaalamNames = resources.getStringArray(R.array.thaalamNames);
        jaathiGathiNames = resources.getStringArray(R.array.jaathiGathiNames);
        chaukamWord = resources.getString(R.string.chaukam);
        thaalamWord = resources.getString(R.string.thaalam);
        jaathiWord = resources.getString(R.string.jaathi);
        gathiWord = resources.getString(R.string.gathi);

        settingsButton = findViewById(R.id.settings);
        unlockButton = findViewById(R.id.unlock);
        infoButton = findViewById(R.id.info);
        addToListButton = findViewById(R.id.addToList);
        thaalamSpinner = findViewById(R.id.thaalamsSpinner);
        jaathiRow = findViewById(R.id.jaathiRow);
        gathiRow = findViewById(R.id.gathiRow);
        desiredSpeedLabel = findViewById(R.id.desiredSpeedLabel);
        actualSpeedLabel = findViewById(R.id.actualSpeedLabel);
        tapSpeedLabel = findViewById(R.id.tapSpeedLabel);
        thaalamLabel = findViewById(R.id.selectedThaalamLabel);
        jaathiLabel = findViewById(R.id.selectedJaathiLabel);
        gathiLabel = findViewById(R.id.selectedGathiLabel);
        chaukamToggle = findViewById(R.id.chaukam);
        altToggle = findViewById(R.id.alt);
        jaathiToggles = findViewById(R.id.jaathiToggles);
        gathiToggles = findViewById(R.id.gathiToggles);

        //
        findViewById(R.id.slowDown1).setOnLongClickListener(this);
        findViewById(R.id.slowDown5).setOnLongClickListener(this);
        findViewById(R.id.speedUp1).setOnLongClickListener(this);
        findViewById(R.id.speedUp5).setOnLongClickListener(this);
        //

        findViewById(R.id.play).setOnLongClickListener(this);
        stopButton = findViewById(R.id.stop);
        stopButton.setOnLongClickListener(this);
        positionLabel = findViewById(R.id.thaalamPosLabel);
        cycleInfoLabel = findViewById(R.id.thaalamCycleInfoLabel);
        //

        handLayout = findViewById(R.id.hand);
        palmBar = findViewById(R.id.palm);

        fieldBars[0] = findViewById(R.id.f1);
        fieldBars[1] = findViewById(R.id.f2);
        fieldBars[2] = findViewById(R.id.f3);
        fieldBars[3] = findViewById(R.id.f4);
        fieldBars[4] = findViewById(R.id.f5);
        int[] subBarIds = new int[]{R.id.ta1, R.id.ta2, R.id.ta3, R.id.ta4};
        int[] subNumberViewIds = new int[]{R.id.ta1Nums, R.id.ta2Nums, R.id.ta3Nums, R.id.ta4Nums};
        for (int i = 0; i < 4; i++) {
            subBars[i] = findViewById(subBarIds[i]);
            subNumberViews[i] = findViewById(subNumberViewIds[i]);
        }
        if (soundPool == null) {
            soundPool = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    ? new SoundPool.Builder().setAudioAttributes(
                    new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build())
                    .setMaxStreams(3).build()
                    : new SoundPool(3, AudioManager.STREAM_MUSIC, 0);
        }
        // Order must match clickSoundIndexes, whose values run 0..2.
        soundIds[0] = soundPool.load(this, R.raw.click1, 1);
        soundIds[1] = soundPool.load(this, R.raw.click2, 1);
        soundIds[2] = soundPool.load(this, R.raw.click3, 1);

        thaalamSpinner.setOnItemSelectedListener(this);
        setSpeed(80);
        // Retrieve Settings from preferences
        setToneOption(prefs.getInt("ToneOption", 5));
        chaukamVolume = prefs.getFloat("ChaukamBeatVolume", 0.8f);
        otherBeatVolume = prefs.getFloat("otherBeatVolume", 0.6f);
        pairModeCycles = prefs.getInt("pairModeCycles", 4);
        pairModeDelay = prefs.getInt("pairModeDelay", 8);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        billingManager.endConnection();
        soundPool.release();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pauses without resetting the display, then stores the settings.
        stopPlayback(false);
        resetTapSpeed();
        // save the current settings into the preferences
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("ToneOption", MainActivity.toneOption);
        editor.putFloat("ChaukamBeatVolume", MainActivity.chaukamVolume);
        editor.putFloat("otherBeatVolume", MainActivity.otherBeatVolume);
        editor.putInt("pairModeCycles", MainActivity.pairModeCycles);
        editor.putInt("pairModeDelay", pairModeDelay);
        editor.apply();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public BillingManager getBillingManager() {
        return billingManager;
    }

    void restoreState(int thaalamIndex, int jaathiIndex, int gathiIndex, boolean chaukam, boolean alt, float speed) {
        int[] jaathiToggleIds = new int[]{R.id.j3, R.id.j4, R.id.j5, R.id.j7, R.id.j9};
        int[] gathiToggleIds = new int[]{R.id.g1, R.id.g3, R.id.g4, R.id.g5, R.id.g7, R.id.g9};
        //
        setSpeed(speed);
        chaukamToggle.setChecked(chaukam);
        altToggle.setChecked(alt);
        // This resets jaathi, gathi, chaukam and alt to the thaalam's defaults, so the saved
        // choices are applied after it.
        onItemSelected(null, null, thaalamIndex, -1);
        // -1 keeps the thaalam's default jaathi. Indices 0..4 select 3, 4, 5, 7, 9, and gathiIndex
        // 0..5 selects 1, 3, 4, 5, 7, 9.
        if (jaathiIndex != -1) {
            selectToggle(findViewById(jaathiToggleIds[jaathiIndex]));
        }
        selectToggle(findViewById(gathiToggleIds[gathiIndex]));
        // Set again because onItemSelected may have unchecked them. onItemToggled then copies the
        // checked states into chaukamOn and altOn.
        chaukamToggle.setChecked(chaukam);
        altToggle.setChecked(alt);
        onItemToggled(chaukamToggle);
        onItemToggled(altToggle);
        refreshPattern(true);
        //
        handler.postDelayed(updateScaleTask, 0);
    }
}
