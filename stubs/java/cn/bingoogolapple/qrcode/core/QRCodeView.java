// Stand-in for the bingoogolapple QRCodeView (not served): the camera is a device, so this is a plain
// view that only keeps the camera state the app sets; decoding a picked image is real (ZBarView).
package cn.bingoogolapple.qrcode.core;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public abstract class QRCodeView extends FrameLayout {
    protected Delegate delegate;
    protected BarcodeType barcodeType = BarcodeType.ALL;
    protected boolean cameraStarted;
    protected boolean spotting;

    public QRCodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDelegate(Delegate delegate) {
        this.delegate = delegate;
    }

    public void setType(BarcodeType barcodeType) {
        this.barcodeType = barcodeType;
    }

    public void startCamera() {
        cameraStarted = true;
    }

    public void startSpotAndShowRect() {
        spotting = true;
    }

    public void stopCamera() {
        spotting = false;
        cameraStarted = false;
    }

    public void onDestroy() {
        stopCamera();
        delegate = null;
    }

    public interface Delegate {
        void onScanQRCodeSuccess(String result);

        void onScanQRCodeOpenCameraError();
    }
}
