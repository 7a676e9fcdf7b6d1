/*
 * Reads a redemption code from a QR code, either from the live ZBar camera view or from an image
 * picked from the gallery, and returns a verdict to the calling activity. A scanned text must be
 * 18 letters or digits after trimming; otherwise the activity closes at once with check result 2.
 * A valid code is posted as a form field to a verification URL stored in IndexDB, and the reply's
 * result is mapped to check result 1, 3 or 2 and returned under result code 111 with the code
 * itself. For a gallery image, onActivityResult turns the picked Uri into a file path through
 * several provider-specific branches and hands it to the scanner to decode. The camera is started
 * in onStart and stopped in onStop.
 */
package com.mimelor.xiaoyustory.activity;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Vibrator;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;

import cn.bingoogolapple.qrcode.core.BarcodeType;
import cn.bingoogolapple.qrcode.core.QRCodeView;
import cn.bingoogolapple.qrcode.zbar.ZBarView;

import com.common.commontool.util.UriPathUtil;
import com.common.commontool.util.NetworkUtils;
import com.common.commontool.util.RegexUtil;
import com.common.commontool.util.StringUtil;
import com.mimelor.retrofit.HttpRequest;
import com.mimelor.retrofit.RetrofitClient;
import com.mimelor.retrofit.interfaces.Listener;
import com.mimelor.xiaoyustory.BaseActivity;
import com.mimelor.xiaoyustory.R;
import com.mimelor.xiaoyustory.datas.register.VerificationCodeDatas;
import com.mimelor.xiaoyustory.localdb.IndexDB;
import com.mimelor.xiaoyustory.util.CommonUtil;

public class SweepCodeActivity extends BaseActivity implements View.OnClickListener,
        QRCodeView.Delegate {

    private static final String TAG = "SweepCodeActivity";

    private ImageView backButton = null;
    private ZBarView scanView = null;
    private ImageView photoButton = null;
    /**
     * Holds the scanned text exactly as it was read, untrimmed, and is returned to the caller in
     * every finishWithResult.
     */
    private String redemptionCode = null;

    @Override
    protected final int getLayoutId() {
        return R.layout.activity_sweep_code;
    }

    @Override
    protected final void initView() {
        pageName = TAG;
        super.initView();
    }

    @Override
    protected final void initData() {
        super.initData();
        backButton = (ImageView) findViewById(R.id.iv_back);
        photoButton = (ImageView) findViewById(R.id.iv_sweep_photo_code);
        scanView = (ZBarView) findViewById(R.id.zbarview);
        scanView.setDelegate(this);
    }

    @Override
    protected final void initListener() {
        super.initListener();
        backButton.setOnClickListener(this);
        photoButton.setOnClickListener(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        scanView.startCamera();
        // 只扫描二维码
        scanView.setType(BarcodeType.ONLY_QR_CODE);
        // Limits recognition to QR codes before starting detection with the scan frame drawn.
        scanView.startSpotAndShowRect();
    }

    @Override
    public final void onScanQRCodeSuccess(String result) {
        redemptionCode = result;
        Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        // Vibrates for 200 ms as feedback on each read, before the code is checked.
        if (vibrator.hasVibrator()) {
            vibrator.vibrate(200);
        }
        boolean isValid = !StringUtil.isNullOrEmpty(result)                 //兑换码须为18位字母或数字
                && result.trim().length() == 18
                && RegexUtil.matches("^[A-Za-z0-9]+$", result.trim());
        if (!isValid) {
            // An invalid code ends the activity with check result 2 without any network request.
            finishWithResult(2);
            return;
        }
        if (!NetworkUtils.isNetworkAvailable(this)) {
            toast.show(R.string.network_invalid);
            // Without a network the activity stays open and no result is set.
            return;
        }
        String verificationRedemptionCodeUrl = new IndexDB(context).getValue(
                "verificationRedemptionCodeUrl");
        // If no verification URL has been stored, or the formatted URL is empty, the scan has no
        // further effect.
        if (!StringUtil.isNullOrEmpty(verificationRedemptionCodeUrl)) {
            String url = CommonUtil.formatWithConfig(CommonUtil.appendParam(verificationRedemptionCodeUrl,
                    "usertoken=%1$s&type=AndroidMobile"));
            if (!StringUtil.isNullOrEmpty(url)) {
                RetrofitClient.getInstance().cancel(TAG);
                new HttpRequest.Builder()
                        .url(url)
                        .tag(TAG)
                        .param("redemptionCode", redemptionCode)
                        .build().postForm(VerificationCodeDatas.class, new Listener<VerificationCodeDatas>() {
                    @Override
                    public void onSuccess(VerificationCodeDatas result) {
                        super.onSuccess(result);
                        if (result != null) {
                            // Whatever the verdict, a non-empty resultObj from the reply is stored
                            // in IndexDB under listenCardExchangeUrl.
                            String listenCardExchangePage = result.getResultObj();
                            if (!StringUtil.isNullOrEmpty(listenCardExchangePage)) {
                                //将听卡列表兑换请求地址保存到数据库中
                                new IndexDB(context).save("listenCardExchangeUrl",
                                        listenCardExchangePage);
                            }
                        }
                        if (result != null) {
                            // Server result 1 maps to check result 1 and 4 maps to 3; a null reply
                            // or any other value falls through to 2.
                            if (result.getResult() == 1) {
                                finishWithResult(1);
                                return;
                            } else if (result.getResult() == 4) {
                                finishWithResult(3);
                                return;
                            }
                        }
                        finishWithResult(2);
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        // On a request error only a toast is shown, and the activity stays open
                        // for another scan.
                        toast.show(getResources().getString(R.string.load_web_error));
                    }
                });
            }
        }
    }

    @Override
    public final void onScanQRCodeOpenCameraError() {
        toast.show(R.string.open_camera_failed);
    }

    /**
     * 结束当前Activity并返回检测结果
     *
     * @param checkResult 检测结果
     */
    private void finishWithResult(int checkResult) {
        Intent intent = new Intent();
        intent.putExtra("redemptionCode", redemptionCode);
        intent.putExtra("check_result", checkResult);
        // Result code 111 is set instead of RESULT_OK, with the verdict carried in the
        // check_result extra.
        setResult(111, intent);
        finish();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_back:              //返回按钮
                finish();
                break;
            case R.id.iv_sweep_photo_code:           //从相册选取二维码图片
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_PICK);
                intent.setType("image/*");
                // Request code 11 is the one that onActivityResult checks for.
                startActivityForResult(intent, 11);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && requestCode == 11) {
            Context context = this.context;
            // data is read only after RESULT_OK has been checked.
            Uri uri = data.getData();
            Uri contentUri = null;
            String picturePath = null;
            //根据Uri解析所选图片的文件路径
            if (context != null && uri != null) {
                // Document Uris from API 19 on are resolved by their provider authority; other
                // Uris fall through to the content and file scheme branches.
                if (Build.VERSION.SDK_INT >= 19 && DocumentsContract.isDocumentUri(context, uri)) {
                    if ("com.android.externalstorage.documents".equals(uri.getAuthority())) {
                        String[] split = DocumentsContract.getDocumentId(uri).split(":");
                        if ("primary".equalsIgnoreCase(split[0])) {
                            // An id such as "primary:DCIM/a.jpg" splits into "primary" and
                            // "DCIM/a.jpg", giving the external storage directory plus
                            // "/DCIM/a.jpg"; other volumes leave the path null.
                            picturePath = Environment.getExternalStorageDirectory() + "/" + split[1];
                        }
                    } else if ("com.android.providers.downloads.documents".equals(uri.getAuthority())) {
                        String documentId = DocumentsContract.getDocumentId(uri);
                        // A "raw:" id carries the file path itself; other non-numeric ids leave
                        // picturePath null.
                        if (documentId.startsWith("raw:")) {
                            picturePath = documentId.substring(4);
                        } else {
                            try {
                                // A numeric id such as "37" is appended to the public downloads
                                // content Uri and the file path is queried from it.
                                picturePath = UriPathUtil.queryFilePath(context,
                                        ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"),
                                                Long.valueOf(documentId)), null, null);
                            } catch (NumberFormatException e) {
                                picturePath = null;
                            }
                        }
                    } else if ("com.android.providers.media.documents".equals(uri.getAuthority())) {
                        // An id such as "image:42" gives type "image" and row id "42", used as the
                        // _id selection argument; an unknown type leaves contentUri null.
                        String[] split = DocumentsContract.getDocumentId(uri).split(":");
                        String type = split[0];
                        if ("image".equals(type)) {
                            contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                        } else if ("video".equals(type)) {
                            contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                        } else if ("audio".equals(type)) {
                            contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                        }
                        picturePath = UriPathUtil.queryFilePath(context, contentUri, "_id=?",
                                new String[]{split[1]});
                    }
                } else if ("content".equalsIgnoreCase(uri.getScheme())) {
                    // For this photos authority the last path segment of the Uri is taken as the
                    // path itself; other content Uris are queried for their file path.
                    picturePath = "com.google.android.apps.photos.content".equals(uri.getAuthority())
                            ? uri.getLastPathSegment()
                            : UriPathUtil.queryFilePath(context, uri, null, null);
                } else if ("file".equalsIgnoreCase(uri.getScheme())) {
                    picturePath = uri.getPath();
                }
            }
            // The decode is requested even if no path could be resolved, in which case picturePath
            // is null.
            scanView.decodeQRCode(picturePath);
        }
    }

    @Override
    protected void onStop() {
        // Stops the camera started in onStart before the superclass call.
        scanView.stopCamera();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        scanView.onDestroy();
        super.onDestroy();
        // Calls cancel for TAG on the client after the view and activity are torn down.
        RetrofitClient.getInstance().cancel(TAG);
    }
}
