// Stand-in for the image picker's ImageFileUtil (not served): small replacement written from the app's calls.
package util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** Reads a photo file and stores a copy under the app's picker directory. */
public class ImageFileUtil {

    public static Bitmap decodeBitmap(String path) {
        return BitmapFactory.decodeFile(path);
    }

    public static File getSaveDirectory(Context context) {
        return new File(context.getCacheDir(), "picker");
    }

    /** Writes a JPEG to getSaveDirectory's path followed directly by fileName. */
    public static void saveBitmap(Context context, Bitmap bitmap, String fileName) {
        File file = new File(getSaveDirectory(context).getAbsolutePath() + fileName);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
