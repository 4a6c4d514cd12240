package com.dalsarel.savegeodata;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

/**
 * Starts the app under Robolectric as Android's launcher would, over the stand-ins, and writes what
 * the screen shows to target/start.png at the start and to target/screen.png once the photo step has
 * opened. Run by the README's start command; not one of the tests.
 * Settings: -Dphotos=FOLDER (the media stand-in's folder), -Ddocuments=FOLDER (the folder picker's),
 * -Dgrant=true (the photo permissions granted beforehand).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp")
public class Launcher {
    @Test
    public void start() throws Exception {
        Host.registerStandIns(new File(System.getProperty("photos", "target/photos")),
                new File(System.getProperty("documents", "target/documents")));
        if (Boolean.getBoolean("grant")) Host.grantPhotoPermissions();
        MainActivity activity = Host.launch().get();
        write(activity, new File("target/start.png"));
        // The photo step opens 250 ms after the start; thumbnails load on background threads.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        write(activity, new File("target/screen.png"));
        System.out.println("Status: " + ((TextView) activity.findViewById(R.id.statusView)).getText());
        System.out.println("Screens: target/start.png (at the start), target/screen.png (after the photo step opened)");
    }

    /** Draws the activity, and the dialog on top of it if one shows, into a PNG. */
    private static void write(MainActivity activity, File png) throws Exception {
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        screen.draw(canvas);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View top = dialog.getWindow().getDecorView();
            canvas.drawColor(Color.argb(128, 0, 0, 0));
            canvas.translate((screen.getWidth() - top.getWidth()) / 2f, (screen.getHeight() - top.getHeight()) / 2f);
            top.draw(canvas);
        }
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
