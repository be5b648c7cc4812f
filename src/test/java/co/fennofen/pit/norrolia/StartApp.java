/*
 * Runs as a JUnit test: it reads the launch intent from the package manager, builds that activity,
 * advances the main looper three seconds of virtual time, then builds whatever activity the splash
 * started. It waits for list rows or a toast, renders the decor view at a fixed pixel size into a
 * bitmap, and walks the view tree depth first to collect visible texts. hasRows and collectTexts
 * both recurse over ViewGroup children.
 */
package co.fennofen.pit.norrolia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's start in its host (README: the start command). It launches the manifest's launcher
 * activity under Robolectric against the stand-in backend, lets the splash hand over to the main
 * screen, prints the main screen's visible texts and writes target/start/main.png and main.txt.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h720dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        AppHost.start();
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity splash = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
                .setup().get();
        // idleFor moves the looper's clock forward, so anything the splash posted with a delay of
        // up to three seconds runs now; the next line takes the activity it started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Intent next = shadowOf(splash).getNextStartedActivity();
        Activity main = Robolectric.buildActivity(
                Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                .setup().visible().get();
        View root = main.getWindow().getDecorView();
        // The result is not checked: after the timeout the screen is still drawn and written as it
        // is.
        AppHost.await(() -> ShadowToast.getLatestToast() != null || hasRows(root));

        // 400dp by 720dp at xhdpi, where one dp is two pixels, gives 800 by 1440 pixels.
        int width = 800;
        int height = 1440;
        // An exact measure and layout come before draw, so the tree has these bounds however the
        // activity was sized.
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);
        File dir = new File("target/start");
        dir.mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(new File(dir, "main.png"))) {
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The text file starts with the main activity's class name, then one line per text.
        StringBuilder texts = new StringBuilder(main.getClass().getSimpleName()).append('\n');
        collectTexts(root, texts);
        if (ShadowToast.getLatestToast() != null) {
            texts.append("toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        }
        try (PrintStream out = new PrintStream(new File(dir, "main.txt"), "UTF-8")) {
            out.print(texts);
        }
        System.out.print(texts);
        System.out.println("screenshot: " + new File(dir, "main.png").getAbsolutePath());
    }

    /**
     * True as soon as any RecyclerView in the subtree has at least one child; otherwise every
     * descendant is searched before returning false.
     */
    private static boolean hasRows(View view) {
        if (view instanceof RecyclerView && ((RecyclerView) view).getChildCount() > 0) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (hasRows(((ViewGroup) view).getChildAt(i))) {
                    return true;
                }
            }
        }
        return false;
    }

    private static void collectTexts(View view, StringBuilder texts) {
        // A view that is not VISIBLE is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // A TextView with empty text falls through to the content-description branch, so a
        // labelled icon is written in brackets instead.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append(((TextView) view).getText()).append('\n');
        } else if (view.getContentDescription() != null) {
            texts.append('[').append(view.getContentDescription()).append("]\n");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
