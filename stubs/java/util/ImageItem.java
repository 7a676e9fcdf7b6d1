// Stand-in for the image picker's ImageItem (not served): small replacement written from the app's calls.
package util;

import android.graphics.Bitmap;

/** One picked image: its bitmap and the file it is stored in. */
public class ImageItem {
    private Bitmap bitmap;
    private String imagePath;

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }
}
