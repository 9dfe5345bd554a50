/*
 * Builds the main screen the way the launcher does, prints the text and button labels of every
 * shown view, then those of any dialog still open over it, and renders the window to a PNG. NATIVE
 * graphics mode makes Robolectric draw real pixels. The qualifiers fix a 360 by 640 dp screen at
 * xhdpi, which is 720 by 1280 pixels.
 */
package com.rennenia.laserlevel;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.rennenia.laserlevel.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Not a test: starts the app from its launcher intent under Robolectric, prints what the main
 * screen shows and writes a picture of its window to target/main-screen.png.
 * Run with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    @Test
    public void start() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // visible attaches the window so that it is laid out and has a size before it is drawn.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().visible().get();
        TestSupport.idle();
        View window = activity.getWindow().getDecorView();
        System.out.println("== Main screen of " + activity.getString(com.exatools.laserlevel.R.string.app_name));
        print(window);
        // The latest dialog may already be closed, so it is printed only while it is showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== Dialog over it");
            print(dialog.getWindow().getDecorView());
        }
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        File file = new File("target/main-screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== Picture: " + file.getAbsolutePath());
    }

    private static void print(View view) {
        // A hidden view is skipped along with all its children, since isShown is false for them
        // too.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            // Buttons extend TextView, so they pass the first check and are only tagged
            // differently.
            System.out.println((view instanceof Button ? "[button] " : "[text]   ") + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
