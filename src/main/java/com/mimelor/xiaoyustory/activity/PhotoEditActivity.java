/*
 * Lets the user pick an image, previews it, saves it as a JPEG avatar under the external storage
 * path and broadcasts "updatePhoto". The pick button starts a content chooser with request code 1.
 * onActivityResult decodes the returned stream into the photo field and shows it, and the save
 * button writes that bitmap through savePhoto. photo stays null until a pick decodes, and saving
 * with no photo only closes the screen.
 */
package com.mimelor.xiaoyustory.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.common.commontool.util.PreferenceUtil;
import com.mimelor.xiaoyustory.BaseActivity;
import com.mimelor.xiaoyustory.R;
import com.mimelor.xiaoyustory.util.CommonUtil;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Avatar edit: a picked image is saved as <sd card>/XiaoyuStoryApp/Picture/<userId>.jpg and the
 * "updatePhoto" broadcast tells MyFragment and RegisterActivity to take it up.
 */
public class PhotoEditActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "PhotoEditActivity";
    private ImageView photoView = null;
    /**
     * Decoded pick. It is null until onActivityResult runs, and also null if BitmapFactory cannot
     * decode the stream.
     */
    private Bitmap photo = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pageName = TAG;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_photo_edit;
    }

    @Override
    protected void initView() {
        photoView = (ImageView) findViewById(R.id.iv_photo);
    }

    @Override
    protected void initListener() {
        findViewById(R.id.iv_back).setOnClickListener(this);
        findViewById(R.id.btn_pick_photo).setOnClickListener(this);
        findViewById(R.id.btn_save_photo).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_pick_photo:
                startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), 1);
                break;
            case R.id.btn_save_photo:
                // The broadcast goes out only when a photo exists and the write reported success;
                // the screen closes in every case.
                if (photo != null && savePhoto()) {
                    sendBroadcast(new Intent("updatePhoto"));
                }
                finish();
                break;
            default:
                finish();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick, or a result with no content URI, leaves the previous photo in place.
        if (resultCode == RESULT_OK && data != null && data.getData() != null) {
            // try-with-resources closes the input stream after decoding, also when an IOException
            // is thrown.
            try (InputStream in = getContentResolver().openInputStream(data.getData())) {
                photo = BitmapFactory.decodeStream(in);
                photoView.setImageBitmap(photo);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /** Writes the photo as JPEG to the user's avatar file. */
    private boolean savePhoto() {
        String dir = CommonUtil.getExternalStoragePath() + "/XiaoyuStoryApp/Picture/";
        // The null check uses the storage path itself, because the concatenation above would
        // already have turned null into the text "null".
        if (CommonUtil.getExternalStoragePath() == null || !CommonUtil.ensureDirectory(dir)) {
            toast.show(R.string.not_sd);
            return false;
        }
        // The file name is the stored userId plus ".jpg": userId "1001" writes
        // ".../XiaoyuStoryApp/Picture/1001.jpg", and FileOutputStream overwrites any earlier file
        // of that name.
        try (FileOutputStream out = new FileOutputStream(dir + PreferenceUtil.get(this, "userId", "") + ".jpg")) {
            // JPEG quality is 90 of 100. compress returns false if the bitmap could not be
            // written, and the caller then sends no broadcast.
            return photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
}
