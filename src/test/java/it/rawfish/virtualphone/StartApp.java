/*
 * Builds LoadingActivity under Robolectric on a 360 by 640 dp xhdpi screen with native graphics,
 * after TestBackend has set up the stub backend and the host service. Each activity the current
 * one starts is built from its intent and becomes the current one, until none is started. The last
 * screen's visible texts are then printed, and its decor view is drawn into a bitmap and saved as
 * a PNG.
 */
package it.rawfish.virtualphone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start command (README: mvn -B -q test -Dtest=StartApp), not a test: the stub backend on
 * loopback, then the launcher as the Android host starts it, following the screens it starts; prints
 * the screen reached and writes target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        System.out.println("stub backend: " + TestBackend.server().baseUrl());
        TestBackend.hostService(TestBackend.setUp());
        Activity activity = Robolectric.buildActivity(LoadingActivity.class).setup().get();
        Intent next;
        // getNextStartedActivity takes each intent off the shadow's queue, so the loop ends once
        // the newest activity has started nothing; the main looper is idled after each screen so
        // that posted work runs before the next check.
        while ((next = shadowOf(activity).getNextStartedActivity()) != null) {
            // The class comes from the intent's component name, so only intents with an explicit
            // component can be followed.
            activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                    .setup().get();
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println("screen: " + activity.getClass().getName());
        View root = activity.getWindow().getDecorView();
        printTexts(root);
        // The bitmap takes the decor view's laid-out size; NATIVE graphics mode is what makes draw
        // produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so target must already exist there;
        // try-with-resources closes the file even if compress throws.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("picture: target/start.png");
    }

    /**
     * Walks the tree depth-first, skipping any view that is not VISIBLE along with all its
     * children, and prints the text of each non-empty TextView indented by two spaces.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
