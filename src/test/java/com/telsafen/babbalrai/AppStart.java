/*
 * Resolves the package's launch intent to an activity class, drives it through setup and lets
 * DeviceHost run the pending work. It then measures, lays out and draws the decor view into a
 * bitmap saved as PNG.
 */
package com.telsafen.babbalrai;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app in its host: launches the manifest's launcher activity through its intent, lets
 * its services run, lays the window out at a phone's size and writes the screen to
 * target/screen.png. Not part of the test run: `mvn test -Dtest=AppStart`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w320dp-h533dp-hdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        DeviceHost host = new DeviceHost();
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The launch intent names its activity only by class name. The class is loaded by
        // reflection and asSubclass throws ClassCastException if it is not an Activity.
        Class<? extends Activity> type = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup takes the activity through create, start and resume and makes it visible.
        Activity activity = Robolectric.buildActivity(type, launch).setup().get();
        host.run();
        View screen = activity.getWindow().getDecorView();
        // 480 by 800 pixels matches the configured 320 by 533 dp screen at hdpi's 1.5 scale (533 ×
        // 1.5 ≈ 800), and EXACTLY forces that size.
        screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 480, 800);
        // NATIVE graphics mode makes the draw produce real pixels. The relative path resolves
        // against the working directory, so target must exist there.
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
