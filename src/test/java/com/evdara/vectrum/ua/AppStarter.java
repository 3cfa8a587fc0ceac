/*
 * Prepares the environment in a fixed order: the stub server first, then the optional cached
 * set-up, then online state, and only after these is the activity built. It then pumps the main
 * looper against wall-clock time and dumps the result. The dump lists the text views, any showing
 * dialog, the latest toast and the queued activity starts, and finally draws a screenshot. print
 * walks the view tree recursively and is shared by the window dump and the dialog dump.
 */
package com.evdara.vectrum.ua;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evdara.vectrum.stubs.StubServer;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start command (README): runs the app under Robolectric against the server stand-in. It
 * launches start.activity (default InitActivity) with start.extras ("KEY=VALUE;..."), after a
 * later run's set-up if start.cache is true (cache folder, base groups, service), gives a fix at
 * start.location ("lat,lon") if set, keeps the main looper running start.seconds, then prints
 * what the screen shows and saves a PNG of the window to start.png. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStarter {

    @Test
    public void start() throws Exception {
        StubServer.start();
        Context context = RuntimeEnvironment.getApplication();
        // Boolean.getBoolean reads a system property and is true only for the text "true"; an
        // unset property skips this block.
        if (Boolean.getBoolean("start.cache")) {
            // a later run: a cache folder with vectrum.db, the base groups as favourites, and the
            // location service ready to bind
            TestSupport.useCache(true, true);
            TestSupport.favourites("Vectrum Basic", "Free Ukraine");
            // Marks the first run as done, so the app should not take its first-run path on this
            // later run.
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString(Utility.FIRST_RUN, "NO").commit();
            TestSupport.service();
        }
        TestSupport.online();
        // The start.activity value must be a fully qualified class name that Class.forName can
        // load.
        Intent intent = new Intent(context, Class.forName(System.getProperty("start.activity", InitActivity.class.getName())));
        // Each entry is split at its first '=', so "A=b=c" puts key "A" with value "b=c". Entries
        // without '=' are skipped, including the empty string that an unset property yields, and
        // every value is passed as a String.
        for (String extra : System.getProperty("start.extras", "").split(";"))
            if (extra.contains("="))
                intent.putExtra(extra.substring(0, extra.indexOf('=')), extra.substring(extra.indexOf('=') + 1));
        // setup() takes the activity through create, start and resume; the class is read back from
        // the intent's component, so it is the same class as above.
        Activity activity = Robolectric.buildActivity((Class<Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();

        String fix = System.getProperty("start.location", "");
        // With the default of 10 seconds the loop runs until 10 000 ms after this point, about 25
        // rounds of 200 ms idle plus 200 ms sleep.
        long end = System.currentTimeMillis() + 1000L * Long.parseLong(System.getProperty("start.seconds", "10"));
        while (System.currentTimeMillis() < end) {
            // The same fix is sent again in every round. For "50.45,30.52" that gives latitude
            // 50.45 and longitude 30.52, and a value without a comma throws.
            if (!fix.isEmpty())
                TestSupport.fix(Double.parseDouble(fix.split(",")[0]), Double.parseDouble(fix.split(",")[1]));
            // idleFor advances the looper clock and runs tasks that fall due, while the sleep
            // gives background threads real time to post their results.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(200);
        }

        // Only the launched activity is dumped; activities it started are only listed below by
        // their intents.
        Activity top = activity;
        System.out.println("== screen: " + top.getClass().getSimpleName() + (top.isFinishing() ? " (finishing)" : ""));
        Intent next;
        // getNextStartedActivity removes each intent it returns, so this loop drains the queue of
        // started activities.
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null)
            System.out.println("started: " + next.getComponent().getShortClassName() + " " + next.getExtras());
        print(top.getWindow().getDecorView(), "");
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== dialog");
            print(dialog.getWindow().getDecorView(), "");
        }
        if (ShadowToast.shownToastCount() > 0)
            System.out.println("latest toast (of " + ShadowToast.shownToastCount() + "): " + ShadowToast.getTextOfLatestToast());

        View root = top.getWindow().getDecorView();
        // Math.max keeps the bitmap at least 1×1, because createBitmap throws on a zero width or
        // height before layout.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        if (dialog != null && dialog.isShowing()) {
            View window = dialog.getWindow().getDecorView();
            // Centres the dialog over the window: a 1080×1920 root and a 900×600 dialog translate
            // the canvas by 90 and 660.
            canvas.translate((root.getWidth() - window.getWidth()) / 2f, (root.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
        }
        String png = System.getProperty("start.png", "target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png);
    }

    private static void print(View view, String indent) {
        // Skips a view that is not VISIBLE together with its whole subtree; each level of depth
        // adds two spaces of indent.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
    }
}
