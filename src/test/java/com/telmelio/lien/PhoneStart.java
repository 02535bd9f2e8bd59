/*
 * Finds the launcher activity through the package manager's launch intent, loads its class by name
 * and runs it to resumed. It then walks the window's decor view depth first to print visible
 * texts, and draws the same view into a bitmap saved as PNG. Native graphics mode is set so the
 * drawing renders real pixels.
 */
package com.telmelio.lien;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as a phone would: the manifest's launcher activity, in the application that the
 * manifest names. Prints the texts of the first screen and writes a picture of it to
 * target/main-screen.png. Run it with the README's start command; the test suite leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhoneStart {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The launch intent comes from the manifest's launcher entry; its component names the
        // class, loaded by reflection below.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher =
                (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        // Runs work posted to the main looper so the views read next are settled.
        shadowOf(activity.getMainLooper()).idle();

        View root = activity.getWindow().getDecorView();
        System.out.println("Application: " + context.getClass().getName());
        System.out.println("Screen: " + launcher.getName());
        printTexts(root);

        // The size comes from the laid-out decor view; a zero width or height would make
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/main-screen.png");
        // try-with-resources closes the stream even if compress fails.
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Quality 100 is ignored for PNG, which is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + file.getAbsolutePath());
    }

    private static void printTexts(View view) {
        // A hidden or gone view skips its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are skipped; buttons print too, since they are TextViews.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        // Children are visited in order, so lines print in view-tree order.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
