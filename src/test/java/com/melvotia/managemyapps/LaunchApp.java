/*
 * Drives one user path through the app under Robolectric and dumps what it shows. The home
 * screen's tagged button is clicked, the intent it fires opens APKInstallActivity, and that
 * screen's view tree is walked for text and drawn into a PNG. printTexts recurses depth-first over
 * visible views, and open dialogs are read after the main tree.
 */
package com.melvotia.managemyapps;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melvotia.managemyapps.view.APKInstallActivity;
import com.melvotia.managemyapps.view.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app in its host, Robolectric, as a user would: HomeActivity, the button of the mode
 * given by -Dmode (pref_install when none is given), then the screen it opens. Prints the texts on
 * the screen and writes it to target/screen-MODE.png. Run: mvn -q test -Dtest=LaunchApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {

    @Test
    public void launch() throws Exception {
        // The mode is also the view tag looked up below, so if no view carries it, findViewWithTag
        // returns null and performClick throws.
        String mode = System.getProperty("mode", "pref_install");
        // The user allows the storage permissions when asked.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Runs AsyncTask work at once on the calling thread, so background loads finish before the
        // screen is read.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        home.getWindow().getDecorView().findViewWithTag(mode).performClick();
        Intent started = shadowOf(home).getNextStartedActivity();
        // Building the activity from the intent the click started lets its action and extras reach
        // APKInstallActivity.
        APKInstallActivity screen = Robolectric.buildActivity(APKInstallActivity.class, started).setup().get();
        // Drains tasks posted to the main looper during setup, so the UI reflects them before it
        // is read.
        shadowOf(Looper.getMainLooper()).idle();

        View root = screen.getWindow().getDecorView();
        printTexts(root);
        // getShownDialogs lists every dialog shown so far, so isShowing leaves out the ones
        // already dismissed.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                System.out.println("-- dialog --");
                printTexts(dialog.getWindow().getDecorView());
            }
        }
        // Size comes from the laid-out decor view, and createBitmap throws if either side is zero.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        String file = "target/screen-" + mode + ".png";
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The quality of 100 has no effect for PNG, which is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to " + file);
    }

    private static void printTexts(View view) {
        // Returning here also skips every child of an invisible or gone view.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are skipped, so blank TextViews print no lines.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
