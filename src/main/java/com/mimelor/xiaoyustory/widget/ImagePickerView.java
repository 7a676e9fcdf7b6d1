/*
 * Shows the shared selection list from ImageSelection as a four-column grid of 70dp thumbnails.
 * One extra camera cell follows them while the list is shorter than AppConfig's maxCount. The
 * adapter reads the singleton list on every call, so changes to it show once the adapter is
 * refreshed; clearSelection empties the list and zeroes the stored count together. A tap on a
 * picture starts GalleryActivity with its position. A tap on the camera cell names a new JPEG
 * after the current time, shares its file through the app's FileProvider and starts the camera for
 * a result.
 */
package com.mimelor.xiaoyustory.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.common.commontool.util.DensityUtils;
import com.mimelor.xiaoyustory.activity.GalleryActivity;

import java.io.File;
import java.util.ArrayList;

import util.AppConfig;
import util.ImageItem;
import util.ImageSelection;

/**
 * Grid of the picked feedback images with a camera cell while fewer than maxCount are picked.
 * A picture opens GalleryActivity on it; the camera cell takes a photo into photoName under the
 * external storage root, with request code 1 for the hosting activity.
 */
public class ImagePickerView extends ScrollGridView implements AdapterView.OnItemClickListener {

    public Context context = null;
    public String photoPath = null;
    public String photoName = null;
    public BaseAdapter adapter = null;

    public ImagePickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        setNumColumns(4);
        adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                int size = getSelectImages().size();
                // Adds the camera cell only below the limit; e.g. with maxCount 3, two picks give
                // 3 cells, and three picks give 3 cells with no camera.
                return size < AppConfig.getInstance().maxCount ? size + 1 : size;
            }

            @Override
            public Object getItem(int position) {
                // Cells are looked up by position in the selection, so no item object is handed
                // out.
                return null;
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A new ImageView on every call; convertView is not reused.
                ImageView imageView = new ImageView(ImagePickerView.this.context);
                int size = DensityUtils.dp2px(ImagePickerView.this.context, 70);
                imageView.setLayoutParams(new AbsListView.LayoutParams(size, size));
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                // Positions below the selection size are pictures; the single position after them
                // is the camera cell.
                if (position < getSelectImages().size()) {
                    imageView.setImageBitmap(getSelectImages().get(position).getBitmap());
                } else {
                    imageView.setImageResource(android.R.drawable.ic_menu_camera);
                }
                return imageView;
            }
        };
        setAdapter(adapter);
        setOnItemClickListener(this);
    }

    public ArrayList<ImageItem> getSelectImages() {
        return ImageSelection.getInstance().selectedImages;
    }

    public void clearSelection() {
        getSelectImages().clear();
        // selectedCount is kept beside the list, so both are reset together.
        ImageSelection.getInstance().selectedCount = 0;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (position < getSelectImages().size()) {
            Intent intent = new Intent(context, GalleryActivity.class);
            // The position goes out twice: as a string under position and as an int under ID.
            intent.putExtra("position", String.valueOf(position));
            intent.putExtra("ID", position);
            context.startActivity(intent);
            return;
        }
        // Kept in the public field so the name outlives this call; the camera result arrives in
        // the activity, not here.
        photoName = System.currentTimeMillis() + ".jpg";
        File file = new File(Environment.getExternalStorageDirectory(), photoName);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT,
                FileProvider.getUriForFile(context, context.getPackageName() + ".fileProvider", file));
        // Lets the camera app write to the shared URI.
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        ((Activity) context).startActivityForResult(intent, 1);
    }
}
