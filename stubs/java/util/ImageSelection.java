// Stand-in for the image picker's ImageSelection (not served): small replacement written from the app's calls.
package util;

import java.util.ArrayList;

/** The images picked so far, shared by the picker screens. */
public class ImageSelection {
    private static final ImageSelection instance = new ImageSelection();
    public final ArrayList<ImageItem> images = new ArrayList<>();
    /** The same list as images (both names are used by the callers). */
    public final ArrayList<ImageItem> selectedImages = images;
    public int selectedCount = 0;

    public static ImageSelection getInstance() {
        return instance;
    }
}
