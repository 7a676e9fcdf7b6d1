// Stand-in for the bingoogolapple BarcodeType (not served): small replacement written from the app's calls.
package cn.bingoogolapple.qrcode.core;

/** Which codes decoding looks for. */
public enum BarcodeType {
    ALL, ONLY_QR_CODE
}
