// Stand-in for the bingoogolapple ZBarView (not served): the camera part is a plain view (see
// QRCodeView); decodeQRCode really decodes an image file, with ZXing.
package cn.bingoogolapple.qrcode.zbar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

import cn.bingoogolapple.qrcode.core.BarcodeType;
import cn.bingoogolapple.qrcode.core.QRCodeView;

public class ZBarView extends QRCodeView {

    public ZBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Decodes the image at picturePath and reports the text (null when none is found). */
    public void decodeQRCode(String picturePath) {
        // The delegate is called before this method returns, on the calling thread; the library's
        // ZBarView decodes in a background task and reports later.
        String result = null;
        Bitmap bitmap = picturePath == null ? null : BitmapFactory.decodeFile(picturePath);
        if (bitmap != null) {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            int[] pixels = new int[width * height];
            bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
            Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
            hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
            if (barcodeType == BarcodeType.ONLY_QR_CODE) {
                hints.put(DecodeHintType.POSSIBLE_FORMATS, Collections.singletonList(BarcodeFormat.QR_CODE));
            }
            try {
                result = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                        new RGBLuminanceSource(width, height, pixels))), hints).getText();
            } catch (NotFoundException e) {
                result = null;
            }
        }
        if (delegate != null) {
            delegate.onScanQRCodeSuccess(result);
        }
    }
}
