/*
 * Starts the activity that the package manager names as launcher, through Robolectric, and lets it
 * settle for 500 ms. Then it checks that it is LoginActivity showing LoginFlipperHelper's platform
 * view. Last, it draws the window's decor view into a bitmap and writes it out as a PNG whose file
 * must not be empty.
 */
package com.talvavia.fun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.talvavia.fun.module.login.LoginFlipperHelper;
import com.talvavia.fun.testing.AppTestCase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start, as a device does it: the launcher intent of the manifest, the app's window, and a
 * PNG of what it shows (target/app-start.png, or -Dfun.start.png=FILE).
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest extends AppTestCase {

    @Test
    public void launcherOpensTheLoginChoiceAndItsWindowIsSaved() throws Exception {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        // setup() takes the activity through create, start, resume and visible before settle runs.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        settle(500);

        assertEquals("com.talvavia.fun.module.main.LoginActivity", launcher.getName());
        assertEquals(LoginFlipperHelper.view_platform, LoginFlipperHelper.getInstance().currentViewId);

        View window = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, so the window must have been laid out;
        // a zero width or height makes createBitmap throw.
        Bitmap shot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(shot));
        // The output path can be overridden with the fun.start.png system property.
        File png = new File(System.getProperty("fun.start.png", "target/app-start.png"));
        FileOutputStream out = new FileOutputStream(png);
        // PNG is lossless, so the quality value of 100 has no effect. The length check below only
        // shows that bytes were written.
        shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        assertTrue(png.length() > 0);
    }
}
