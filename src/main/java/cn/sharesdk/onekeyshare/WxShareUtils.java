/*
 * Sends text, image, music, video and web-page shares to WeChat through the open SDK's IWXAPI,
 * which is held in a lazily created singleton. shareToWx is the dispatcher: it trims the title and
 * description, picks a share method from the data's type string, and passes the scene value
 * straight into the request. Every share except text builds its WXMediaMessage on the caller's
 * thread and scales a default thumbnail from a drawable resource. It then starts a new thread that
 * tries to replace that thumbnail with one downloaded through getImageStream, and calls sendReq
 * from that thread. The IWXAPI is shared by all methods: getWxApi or isWeiXinAppInstall creates it
 * if it is still null, and regToWeiXin replaces it whenever it runs.
 */
package cn.sharesdk.onekeyshare;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.widget.Toast;

import com.mimelor.xiaoyustory.ProApplication;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXMusicObject;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXVideoObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class WxShareUtils {
    //微信
    public static final String VIDEO_TYPE = "video";
    /**
     * shareToWx matches WxShareData.getType() against these type strings, case-sensitively; an
     * empty type, or one matching none of them, falls back to a web-page share.
     */
    public static final String MUSIC_TYPE = "music";
    public static final String IMG_TYPE = "img";
    public static final String LINK_TYPE = "link";

    public static final int WX_SESSION_SCENE = 0;//微信会话列表
    public static final int WX_CIRCLE_SCENE = 1;//微信朋友圈
    public static final int WX_FAVORITE_SCENE = 2;//微信收藏

    /**
     * Thumbnails are scaled to exactly 100 by 100 pixels, so the source aspect ratio is not kept.
     */
    private static final int THUMB_SIZE = 100;//缩略图大小
    /**
     * isWXAppSupportAPI accepts the installed app only when its reported API level is at least
     * this value.
     */
    private static final int TIMELINE_SUPPORTED_VERSION = 553779201;

    /**
     * Shared by every method and null until regToWeiXin, getWxApi or isWeiXinAppInstall assigns
     * it.
     */
    private IWXAPI wxapi = null;
    private String appID = null;
    /**
     * Set once, and later getInstance calls return this object whatever appID they pass.
     */
    private static WxShareUtils instance;

    private WxShareUtils(String appID){
        this.appID = appID;
    }

    public static WxShareUtils getInstance(String appID){
        // The outer check skips the lock once an instance exists; the inner check stops two
        // threads that both saw null from each creating an instance.
        if (null == instance) {
            synchronized (WxShareUtils.class){
                if (null == instance) {
                    instance = new WxShareUtils(appID);
                }
            }
        }
        return instance;
    }

    /**
     * Always builds a new IWXAPI with the signature-check flag set to true, replacing any instance
     * created lazily elsewhere, then registers appID with it.
     */
    public void regToWeiXin() {
        //通过WXAPIFactory工厂，获取IWXAPI的实例
        wxapi = WXAPIFactory.createWXAPI(ProApplication.appContext, appID, true);
        //将自己的appid注册到微信
        wxapi.registerApp(appID);
    }

    /**
     * 判断微信app是否安装
     */
    public boolean isWeiXinAppInstall(){
      //防止wxapi未初始化
        if(wxapi == null){
            // Created without the signature-check argument and without registerApp, unlike
            // regToWeiXin.
            wxapi = WXAPIFactory.createWXAPI(ProApplication.appContext, appID);
        }
        boolean isInstall = wxapi.isWXAppInstalled();
        if(isInstall){
            return true;
        }else {
            // Shows the toast as a side effect, so isWXAppSupportAPI callers also see it when the
            // app is missing.
            Toast.makeText(ProApplication.appContext, "没有安装微信", Toast.LENGTH_SHORT).show();
            return false;
        }
    }

    /**
     * 判断微信app是否支持分享到朋友圈
     */
    public boolean isWXAppSupportAPI(){
        //先判断是否安装微信APP
        if (isWeiXinAppInstall()) {
            // wxapi is non-null here because isWeiXinAppInstall has just created it if needed.
            int wxSdkVersion = wxapi.getWXAppSupportAPI();
            return wxSdkVersion >= TIMELINE_SUPPORTED_VERSION;
        } else {
            return false;
        }
    }


    /**
     * 唯一的标识用来区分不同的请求
     * @param type
     * @return
     */
    public String buildTransaction(final String type){
        // buildTransaction("img") returns "img" followed by the current millisecond count, and a
        // null type returns the digits alone; two calls with the same type in the same millisecond
        // produce the same string.
        return (type == null) ? String.valueOf(System.currentTimeMillis()):type+System.currentTimeMillis();
    }
    //-----------------------------------------------------------分享区----------------------------------------------------------
    public IWXAPI getWxApi(){
        // Lazy creation on first use; this path never calls registerApp.
        if(wxapi == null){
            wxapi = WXAPIFactory.createWXAPI(ProApplication.appContext, appID);
        }
        return wxapi;
    }
    /**
     * 分享文本内容
     * @param shareContent 分享内容
     * @param shareTo 类型
     */
    public void shareTextToWx(final String shareContent,
                              int shareTo){
        // Null or empty text returns without sending anything; unlike the other shares, text is
        // sent synchronously on the caller's thread.
        if(shareContent == null || shareContent.length() == 0){
            return;
        }
        WXTextObject textObject = new WXTextObject();
        textObject.text = shareContent;

        WXMediaMessage message = new WXMediaMessage();
        message.mediaObject = textObject;
        message.description = shareContent;
        //创建Req
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("text");
        req.message = message;
        // shareTo goes into the request unchecked.
        req.scene = shareTo;
        //调用api接口发送数据到微信
        getWxApi().sendReq(req);
    }


    /**
     * 分享图片内容
     * @param shareImageUrl 缩略图地址
     * @param shareTitle 分享标题
     * @param shareTextContent 分享文本内容
     * @param imageResId 分享图片
     * @param shareTo 类型
     */
    public void shareImageToWx(final String shareImageUrl,
                               final String shareTitle,
                               final String shareTextContent,
                               final int imageResId,
                               int shareTo){
        // The shared picture is decoded from imageResId; shareImageUrl only supplies the
        // downloaded thumbnail.
        final Bitmap bitmap=BitmapFactory.decodeResource(ProApplication.appContext.getResources(), imageResId);
        //初始化一个WXImageObject对象
        WXImageObject imageObject = new WXImageObject(bitmap);
        //用WXImageObject对象初始化一个WXMediaMessage对象
        final WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = imageObject;
        msg.title = shareTitle;
        msg.description = shareTextContent;

        //设置缩略图
        final Bitmap[] thumbBmp = {Bitmap.createScaledBitmap(bitmap, THUMB_SIZE, THUMB_SIZE, true)};
        // The decoded resource is recycled once the default thumbnail has been scaled from it.
        bitmap.recycle();
        // thumbBmp is a one-element array so the Runnable can swap the default thumbnail for the
        // downloaded one through a final reference.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Any exception while downloading, decoding or scaling is printed and leaves the
                // default thumbnail in thumbBmp[0], so the request is still sent.
                try {
                    Bitmap bitmap= BitmapFactory.decodeStream(getImageStream(shareImageUrl));
                    thumbBmp[0] = Bitmap.createScaledBitmap(bitmap, THUMB_SIZE, THUMB_SIZE, true);
                    bitmap.recycle();
                }catch (Exception e){
                    e.printStackTrace();
                }

                // bmpToByteArray recycles whichever thumbnail is in use, so that bitmap must not
                // be touched after this line.
                msg.thumbData = bmpToByteArray(thumbBmp[0], true);
                //构造一个Req
                SendMessageToWX.Req req = new SendMessageToWX.Req();
                req.transaction = buildTransaction("img");//transaction字段用于唯一标识一个请求
                req.message = msg;
                req.scene = shareTo;
                //调用api接口发送数据到微信
                getWxApi().sendReq(req);

            }
        }).start();
    }



    /**
     * 分享音频内容
     * @param shareAudioUrl 音频地址
     * @param title 分享标题
     * @param shareTextContent 分享文本内容
     * @param shareUrl 缩略图地址
     * @param defaultIconResId 默认图标
     * @param shareTo 类型
     */
    public void shareMusicToWx(final String shareAudioUrl,
                               final String title,
                               final String shareTextContent,
                               final String shareUrl,
                               final int defaultIconResId,
                               int shareTo){
        WXMusicObject musicObjects = new WXMusicObject();
        // musicUrl carries the audio address, while shareUrl below only feeds the thumbnail.
        musicObjects.musicUrl = shareAudioUrl; // 音频上地址
        final WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = musicObjects;
        msg.title = title;
        msg.description = shareTextContent;
        // The thumbnail flow matches shareImageToWx: the resource gives the default, and shareUrl
        // gives the downloaded replacement.
        final Bitmap bitmap=BitmapFactory.decodeResource(ProApplication.appContext.getResources(), defaultIconResId);
        //设置默认缩略图
        final Bitmap[] thumbBmp = {Bitmap.createScaledBitmap(bitmap, THUMB_SIZE, THUMB_SIZE, true)};
        bitmap.recycle();
        new Thread(new Runnable() {
            @Override
            public void run() {
                //设置缩略图
                try {
                    Bitmap bitmap=BitmapFactory.decodeStream(getImageStream(shareUrl));
                    thumbBmp[0] = Bitmap.createScaledBitmap(bitmap, THUMB_SIZE, THUMB_SIZE, true);
                    bitmap.recycle();
                }catch (Exception e){
                    e.printStackTrace();
                }
                msg.thumbData = bmpToByteArray(thumbBmp[0], true);
                SendMessageToWX.Req req = new SendMessageToWX.Req();
                req.transaction = buildTransaction("music");
                req.message = msg;
                req.scene = shareTo;
                //调用api接口发送数据到微信
                getWxApi().sendReq(req);

            }
        }).start();
    }

    /**
     * 分享视频内容
     * @param shareVideoUrl 视频地址
     * @param title 分享标题
     * @param shareTextContent 分享文本内容
     * @param shareUrl 缩略图地址
     * @param defaultIconResId 默认图
     * @param shareTo 类型
     */
    public void shareVideoToWx(final String shareVideoUrl,
                               final String title,
                               final String shareTextContent,
                               final String shareUrl,
                               final int defaultIconResId,
                               int shareTo){
        WXVideoObject videoObject = new WXVideoObject();
        videoObject.videoUrl = shareVideoUrl; // 视频地址
        // Here the video object is passed to the WXMediaMessage constructor rather than assigned
        // to mediaObject.
        final WXMediaMessage msg = new WXMediaMessage(videoObject);
        msg.title = title;
        msg.description = shareTextContent;

        final Bitmap bitmap=BitmapFactory.decodeResource(ProApplication.appContext.getResources(), defaultIconResId);
        //设置默认缩略图
        final Bitmap[] thumbBmp = {Bitmap.createScaledBitmap(bitmap, THUMB_SIZE, THUMB_SIZE, true)};
        bitmap.recycle();
        new Thread(new Runnable() {
            @Override
            public void run() {
                //设置缩略图
                try {
                    Bitmap bitmap=BitmapFactory.decodeStream(getImageStream(shareUrl));
                    thumbBmp[0] = Bitmap.createScaledBitmap(bitmap, THUMB_SIZE, THUMB_SIZE, true);
                    bitmap.recycle();
                }catch (Exception e){
                    e.printStackTrace();
                }

                msg.thumbData = bmpToByteArray(thumbBmp[0], true);
                SendMessageToWX.Req req = new SendMessageToWX.Req();
                req.transaction = buildTransaction("video");
                req.message = msg;
                req.scene = shareTo;
                //调用api接口发送数据到微信
                getWxApi().sendReq(req);

            }
        }).start();

    }

    /**
     * 分享网页内容
     * @param shareUrlContent 链接地址
     * @param title 分享标题
     * @param shareTextContent 分享文本内容
     * @param shareUrl 缩略图地址
     * @param defaultIconResId 默认图标
     * @param shareTo 类型
     */
    public void shareUrlToWx(final String shareUrlContent,
                             final String title,
                             final String shareTextContent,
                             final String shareUrl,
                             final int defaultIconResId,
                             int shareTo){

        WXWebpageObject webpage = new WXWebpageObject();
        // shareUrlContent is the page being shared; shareUrl is used only for its thumbnail.
        webpage.webpageUrl = shareUrlContent;
        final WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = title;
        msg.description = shareTextContent;

        final Bitmap bitmap=BitmapFactory.decodeResource(ProApplication.appContext.getResources(), defaultIconResId);
        //设置默认缩略图
        final Bitmap[] thumbBmp = {Bitmap.createScaledBitmap(bitmap, THUMB_SIZE, THUMB_SIZE, true)};
        bitmap.recycle();
        new Thread(new Runnable() {
            @Override
            public void run() {
                //设置缩略图
                try {
                    Bitmap bitmap=BitmapFactory.decodeStream(getImageStream(shareUrl));
                    thumbBmp[0] = Bitmap.createScaledBitmap(bitmap, THUMB_SIZE, THUMB_SIZE, true);
                    bitmap.recycle();
                }catch (Exception e){
                    e.printStackTrace();
                }
                //设置缩略图
                msg.thumbData = bmpToByteArray(thumbBmp[0], true);
                SendMessageToWX.Req req = new SendMessageToWX.Req();
                req.transaction = buildTransaction("webpage");
                req.message = msg;
                req.scene = shareTo;
                //调用api接口发送数据到微信
                getWxApi().sendReq(req);

            }
        }).start();

    }

    /**
     *
     * @param wxShareData 分享内容
     * @param context 上下文
     * @param shareTo 分享场景
     */

    public void shareToWx(WxShareData wxShareData,Context context,int shareTo){

        // Null data shows a toast through the given context and sends nothing.
        if(wxShareData!=null){

            /*
             * 对wxShareData中的数据进行检查
             * 分享标题长度限制为512个字符
             * 分享的描述文案限制在1024个字符之内
             */
            String title=wxShareData.getTitle();
            // A 600-character title becomes its first 511 characters; titles of 512 characters or
            // fewer pass through, and null stays null.
            title =  title!=null && title.length() > 512 ? title.substring(0, 511):title;
            String desc=wxShareData.getDesc();
            // A 2000-character description becomes its first 1023 characters; null passes through.
            desc = desc!=null && desc.length() > 1024 ? desc.substring(0, 1023):desc;
            String webViewUrl=wxShareData.getLink();
            // dataUrl is used only for video and music, webViewUrl for web-page shares, and imgUrl
            // as the thumbnail address for every type.
            String dataUrl=wxShareData.getDataUrl();
            String imgUrl=wxShareData.getImgUrl();
            String type=wxShareData.getType();
            int defaultIconId=wxShareData.getImgResId();
            if(TextUtils.isEmpty(type)){
                // The constructor is private and only getInstance calls it, so getInstance(null)
                // here returns this same object and the null argument is ignored.
                WxShareUtils.getInstance(null).shareUrlToWx(webViewUrl,title,desc,imgUrl,
                defaultIconId,shareTo);
            }else{
                switch (type){
                    case VIDEO_TYPE:
                        WxShareUtils.getInstance(null).shareVideoToWx(dataUrl,title,desc,imgUrl,defaultIconId,shareTo);
                        break;
                    case MUSIC_TYPE:
                        WxShareUtils.getInstance(null).shareMusicToWx(dataUrl,title,desc,imgUrl,defaultIconId,shareTo);
                        break;
                    case LINK_TYPE:
                        WxShareUtils.getInstance(null).shareUrlToWx(webViewUrl,title,desc,imgUrl,defaultIconId,shareTo);
                        break;
                    case IMG_TYPE:
                        // For images, imgUrl is the thumbnail address and defaultIconId is the
                        // picture that is shared.
                        WxShareUtils.getInstance(null).shareImageToWx(imgUrl,title,desc,defaultIconId,shareTo);
                        break;
                    default:
                        WxShareUtils.getInstance(null).shareUrlToWx(webViewUrl,title,desc,imgUrl,defaultIconId,shareTo);
                        break;
                }
            }
        }else{
            Toast.makeText(context,"分享的数据为空，无法分享",Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Reads the whole response body into memory and returns it as a ByteArrayInputStream, so the
     * connection can be disconnected before the caller reads it. Connecting and reading each time
     * out after 5 seconds, a response code other than 200 returns null, and URL or I/O failures
     * propagate to the caller.
     */
    public InputStream getImageStream(String path) throws Exception {
        URL url = new URL(path);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setConnectTimeout(5 * 1000);
        conn.setReadTimeout(5 * 1000);
        conn.setRequestMethod("GET");
        try {
            if (conn.getResponseCode() == 200) {
                InputStream in = conn.getInputStream();
                try {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buf = new byte[4096];
                    int n;
                    // Copies the body in 4096-byte chunks until read returns -1 at end of stream.
                    while ((n = in.read(buf)) != -1) {
                        out.write(buf, 0, n);
                    }
                    return new ByteArrayInputStream(out.toByteArray());
                } finally {
                    in.close();
                }
            }
            return null;
        } finally {
            // Runs after the input stream is closed, so the connection is released on success, on
            // a non-200 response and on exceptions alike.
            conn.disconnect();
        }
    }
    /**
     * Encodes the bitmap as PNG, whose quality argument is ignored because the format is lossless.
     * Recycling happens after compress has already written the bytes into output, so it does not
     * affect the result.
     */
    private byte[] bmpToByteArray(final Bitmap bmp,
                                  final boolean needRecycle) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
        if (needRecycle) {
            bmp.recycle();
        }

        byte[] result = output.toByteArray();
        try {
            // Closing a ByteArrayOutputStream has no effect; the catch exists only because close
            // declares IOException.
            output.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

}
