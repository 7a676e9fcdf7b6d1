// Stand-in for the image picker's AppConfig (not served): small replacement written from the app's calls.
package util;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/** The picker's settings and its open screens; registering a screen also sets up Utils. */
public class AppConfig {
    private static final AppConfig instance = new AppConfig();
    private final List<Activity> activities = new ArrayList<>();
    public int maxCount = 5;

    public static AppConfig getInstance() {
        return instance;
    }

    public void register(Activity activity) {
        activities.add(activity);
        Utils.resources = activity.getResources();
        Utils.packageName = activity.getPackageName();
    }

    public void unregister(Activity activity) {
        activities.remove(activity);
    }
}
