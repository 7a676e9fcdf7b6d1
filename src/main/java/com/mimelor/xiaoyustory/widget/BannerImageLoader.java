/*
 * Gives the banner library image views inflated from a layout, and fills each one by parsing its
 * path as a URI.
 */
package com.mimelor.xiaoyustory.widget;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.mimelor.xiaoyustory.R;
import com.facebook.drawee.view.SimpleDraweeView;
import com.youth.banner.loader.ImageLoader;

public class BannerImageLoader extends ImageLoader {

    @Override
    public void displayImage(Context context, Object path, ImageView imageView) {
        // Each banner path must be a String; any other type fails this cast with a
        // ClassCastException.
        Uri uri = Uri.parse((String) path);
        imageView.setImageURI(uri);
    }

    @Override
    public ImageView createImageView(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.banner_imageview_layout, null, false);
        // Returns the drawee view from a layout inflated with no parent.
        return (SimpleDraweeView) view.findViewById(R.id.banner_img);
    }

}
