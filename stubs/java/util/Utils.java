// Stand-in for the image picker's Utils (not served): small replacement written from the app's calls.
package util;

import android.app.Activity;
import android.content.res.Resources;
import android.view.WindowManager;

/** Looks resources up by name; resources and packageName are set by AppConfig.register. */
public class Utils {
    public static Resources resources;
    public static String packageName;

    /** Full screen. */
    public static void setWindowFlags(Activity activity) {
        activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    public static String getStringByName(String name) {
        return resources.getString(resources.getIdentifier(name, "string", packageName));
    }

    public static int getIdByName(String name) {
        return resources.getIdentifier(name, "id", packageName);
    }
}
