/*
 * Starts the app's launcher activity under Robolectric from a plain main method, prints its
 * visible texts, taps the guest-login view and then does the same for the MainActivity that
 * Host.follow hands back. main sets the graphics mode before JUnitCore runs the test class, and
 * show only draws a PNG when that property reads NATIVE. The first screen is whatever the manifest
 * marks as launcher, because the test reads the launch intent from the package manager.
 */
package launcher;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mimelor.xiaoyustory.Host;
import com.mimelor.xiaoyustory.R;
import com.mimelor.xiaoyustory.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The host's part only: starts the stand-in server and the launcher activity named in the manifest
 * under Robolectric, lets it run, prints the visible texts of the screen it reaches and, where this
 * machine can draw (x86_64), saves a picture of it under target/. Then it taps the guest login and
 * does the same for the home screen it reaches.
 */
public final class AppLauncher {

    public static void main(String[] args) {
        String arch = System.getProperty("os.arch");
        // The JVM reports an x86_64 machine as "amd64" or "x86_64"; on any other architecture the
        // property stays unset and show skips the picture.
        if ("amd64".equals(arch) || "x86_64".equals(arch)) {
            System.setProperty("robolectric.graphicsMode", "NATIVE");
        }
        Result result = new JUnitCore().run(Run.class);
        // JUnitCore.run with no listener prints nothing itself, so each failure's stack trace is
        // printed here.
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** Runs the app in the Robolectric host. */
    @RunWith(RobolectricTestRunner.class)
    public static class Run {

        @Test
        public void run() throws Exception {
            // getLaunchIntentForPackage gives null when no launcher activity is declared, and then
            // the next statement throws a NullPointerException.
            Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
            // asSubclass throws ClassCastException if the launcher class is not an Activity;
            // setup() drives it through create, start and resume.
            Activity first = Robolectric.buildActivity(
                    Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
            show(first);
            // The permission is granted only after the first screen is printed, so that screen
            // shows the state without it and the tap below runs with it held.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
            // findViewById gives null if the first screen's layout lacks this id, which ends the
            // run with a NullPointerException.
            first.findViewById(R.id.anonymous_login_tv).performClick();
            MainActivity main = Host.follow(first, MainActivity.class);
            Host.runFor(5000);
            show(main);
        }

        private static void show(Activity activity) throws Exception {
            Host.runFor(1500);
            View root = activity.getWindow().getDecorView();
            System.out.println("== " + activity.getClass().getSimpleName());
            printTexts(root);
            if ("NATIVE".equals(System.getProperty("robolectric.graphicsMode"))) {
                // Measuring and laying out at exactly 1080 by 1920 makes the view tree match the
                // bitmap, whatever size the window had before.
                root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
                root.layout(0, 0, 1080, 1920);
                Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
                root.draw(new Canvas(bitmap));
                // The target directory must already exist, or FileOutputStream throws; a later run
                // overwrites the picture of the same activity.
                File file = new File("target", activity.getClass().getSimpleName() + ".png");
                try (FileOutputStream out = new FileOutputStream(file)) {
                    // PNG is lossless, so the quality value 100 has no effect.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                System.out.println("picture: " + file.getAbsolutePath());
            }
        }

        private static void printTexts(View view) {
            // isShown is false when this view or any ancestor is not VISIBLE, so returning here
            // skips the whole hidden subtree.
            if (!view.isShown()) {
                return;
            }
            // Buttons and edit fields are TextViews too, so their texts are printed; empty texts
            // are skipped.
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
}
