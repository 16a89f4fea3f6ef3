package com.beldedor.carnaticthaalamrobot;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as a first launch does, prints the main screen's labels and writes the screen to
 * target/main-screen.png. Run it with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp") // a phone's screen
public class StartApp {
    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // Startup tasks must run before the labels hold their first-launch text.
        shadowOf(activity.getMainLooper()).idle();
        int[][] labels = {{R.id.selectedThaalamLabel, 0}, {R.id.selectedJaathiLabel, 0}, {R.id.selectedGathiLabel, 0},
                {R.id.desiredSpeedLabel, 0}, {R.id.thaalamPosLabel, 0}, {R.id.thaalamCycleInfoLabel, 0}};
        String[] names = {"Thaalam", "Jaathi", "Gathi", "Speed", "Position", "Cycle info"};
        for (int i = 0; i < labels.length; i++) {
            TextView label = activity.findViewById(labels[i][0]);
            // Newlines are printed as " / " so each label stays on one line.
            System.out.println(names[i] + ": " + label.getText().toString().replace("\n", " / "));
        }
        View screen = activity.getWindow().getDecorView();
        // The size comes from the w360dp-h740dp qualifier. createBitmap throws if either side is
        // 0.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        // NATIVE graphics mode makes drawing produce real pixels in the bitmap.
        screen.draw(new Canvas(bitmap));
        // Throws FileNotFoundException unless the target directory exists, as it does under a
        // Maven build.
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: target/main-screen.png");
    }
}
