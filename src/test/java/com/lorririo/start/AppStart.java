/*
 * Runs the app's launcher screen once against a ContentServer on a loopback port and reports what
 * the screen shows. start() looks up the launcher activity through the package manager and builds
 * it. It lets the main looper and background threads run for about two seconds, then walks the
 * visible view tree for texts and draws the decor view into a PNG. The server is stopped in a
 * finally block, whatever step fails.
 */
package com.lorririo.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import com.lorririo.stubserver.ContentServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start (README): Robolectric is the host. Starts the content server stand-in on loopback, launches the
 * manifest's launcher activity, prints the texts on its screen and writes target/start-screen.png.
 * Run with: mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        // The port comes from the "port" system property, or 8360 when it is unset.
        ContentServer server = ContentServer.start(Integer.getInteger("port", 8360));
        try {
            android.content.Context context = RuntimeEnvironment.getApplication();
            Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            @SuppressWarnings("unchecked")
            Class<? extends Activity> main = (Class<? extends Activity>) Class.forName(launcher.getComponent().getClassName());
            Activity activity = Robolectric.buildActivity(main, launcher).setup().get();
            // Twenty rounds of a 100 ms sleep plus 100 ms of looper time give background loads
            // about two seconds to post their results.
            for (int i = 0; i < 20; i++) {
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            }
            View root = activity.getWindow().getDecorView();
            StringBuilder texts = new StringBuilder();
            collectTexts(root, texts);
            System.out.println("== " + activity.getClass().getName() + " shows:" + texts);
            // The bitmap takes the decor view's laid-out size and is drawn in the native graphics
            // mode set on the class.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File png = new File("target/start-screen.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("== screen written to " + png.getPath());
        } finally {
            server.stop();
        }
    }

    /**
     * Depth-first walk in child order. An invisible or gone view is skipped together with its
     * whole subtree, and empty texts are left out.
     */
    private static void collectTexts(View view, StringBuilder texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append("\n  ").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
