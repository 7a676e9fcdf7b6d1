/*
 * Stand-in for the Fresco helper com.facebook.fresco.helper (not served): small working
 * replacement written from the app's calls.
 */
package com.facebook.fresco.helper;

import com.facebook.drawee.view.SimpleDraweeView;

public class ImageLoader {
    /** Shows a drawable resource through Fresco. */
    public static void loadDrawable(SimpleDraweeView view, int resId) {
        view.setActualImageResource(resId);
    }
}
