package com.zenrilix.radio;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zenrilix.radio.host.RadioHost;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: opens the app as its user does, under Robolectric on a 720x1280 screen, prints what
 * the main screen shows and saves a screenshot of it to target/fmradio-main.png. Run it with the
 * README's start command; the tuner finds the stations given in fmradio.stations.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RadioStart {

    @Test
    public void start() throws Exception {
        RadioHost host = new RadioHost();
        FmPlayerActivity2 screen = host.launch().get();
        host.idleFor(500);

        StringBuilder presets = new StringBuilder();
        for (int i = 1; i <= 8; i++) {
            int id = screen.getResources().getIdentifier("presets_button_" + i, "id", screen.getPackageName());
            presets.append(i == 1 ? "" : " | ").append(((Button) screen.findViewById(id)).getText());
        }
        System.out.println("FM radio main screen");
        System.out.println("  frequency shown: " + ((TextView) screen.findViewById(R.id.freq)).getText() + " MHz");
        System.out.println("  radio on:        " + host.radio().isFmOn());
        System.out.println("  stations:        " + System.getProperty("fmradio.stations", ""));
        System.out.println("  presets:         " + presets);

        View root = screen.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        try (FileOutputStream out = new FileOutputStream("target/fmradio-main.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  screenshot:      target/fmradio-main.png");
    }
}
