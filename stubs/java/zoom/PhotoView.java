// Stand-in for the image picker's PhotoView (not served): small replacement written from the app's calls.
package zoom;

import android.content.Context;
import android.widget.ImageView;

/** Shows one photo whole, centred in the view. */
public class PhotoView extends ImageView {

    public PhotoView(Context context) {
        super(context);
        setScaleType(ScaleType.FIT_CENTER);
    }
}
