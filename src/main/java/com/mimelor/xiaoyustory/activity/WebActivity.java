/*
 * Shows a web page in a WebView created at runtime, reached in one of two ways: a direct "webUrl"
 * extra loaded at once, or a program from the "homePushData" extra whose detail URL is fetched
 * first. In the second path, onCreate posts HANDLER_LOAD_WEB_PAGE, messageCallback calls
 * loadWebContent, and the HTTP response comes back through the handler as HANDLER_WEB_PAGE_RESP.
 * That response is parsed into GraphicData, and its first file URL goes to showWebPage. The
 * handler field is shared state: onDestroy nulls it, so late messages and responses are dropped.
 */
package com.mimelor.xiaoyustory.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.common.commontool.util.DensityUtils;
import com.common.commontool.util.NetworkUtils;
import com.common.commontool.util.StringUtil;
import com.mimelor.retrofit.HttpRequest;
import com.mimelor.retrofit.RetrofitClient;
import com.mimelor.retrofit.interfaces.Listener;
import com.mimelor.xiaoyustory.BaseActivity;
import com.mimelor.xiaoyustory.R;
import com.mimelor.xiaoyustory.codec.JsonParser;
import com.mimelor.xiaoyustory.core.SafeHandler;
import com.mimelor.xiaoyustory.datas.GraphicData;
import com.mimelor.xiaoyustory.datas.ProgramList;
import com.mimelor.xiaoyustory.util.CommonUtil;

import java.util.List;

public class WebActivity extends BaseActivity implements View.OnClickListener {

  private static final String TAG = "WebActivity";

  /**
   * Message codes read by messageCallback: 67 starts the detail fetch, and 68 carries the fetched
   * JSON string in message.obj.
   */
  private static final int HANDLER_LOAD_WEB_PAGE = 67;
  private static final int HANDLER_WEB_PAGE_RESP = 68;

  /**
   * Created in initView and set to null in onDestroy; messageCallback and the request's onSuccess
   * both check it, so nothing runs after teardown.
   */
  private SafeHandler handler = null;
  /**
   * Program passed in the "homePushData" extra; its detail URL is fetched only when no webUrl was
   * supplied.
   */
  private ProgramList programList = null;

  //标题栏
  private TextView titleView = null;
  private String webTitle = null;

  //WebUrl相关
  private String webUrl = null;
  /**
   * Container for the WebView that showWebPage creates; onDestroy empties it before the WebView is
   * destroyed.
   */
  private RelativeLayout webLayout = null;
  //WebView控件
  private WebView webView = null;

  //关闭页面图标
  private ImageView backView = null;

  //加载失败
  private LinearLayout  resultLayout = null;

  @Override
  protected final int getLayoutId() {
    return R.layout.activity_web;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    pageName = TAG;

    // webUrl, programList and handler are filled in initView, so these checks assume it has
    // already run inside super.onCreate; a non-empty webUrl wins over programList.
    if (!StringUtil.isNullOrEmpty(webUrl)) {
      showWebPage(webUrl);
    } else if (programList != null) {
      // Defers the fetch by 150 ms through the handler instead of calling loadWebContent directly.
      handler.sendEmptyMessageDelayed(HANDLER_LOAD_WEB_PAGE, 150L);
    }
  }

  @Override
  protected final void initView() {
    super.initView();

    //初始化Handler
    handler = new SafeHandler(messageCallback);

    //获取传入的参数信息
    Intent intent = getIntent();
    this.programList = (ProgramList) intent.getSerializableExtra("homePushData");
    this.webUrl = intent.getStringExtra("webUrl");
    this.webTitle = intent.getStringExtra("webTitle");
  }

  @Override
  protected final void initData() {
    super.initData();
    this.titleView = (TextView) findViewById(R.id.web_title_tv);
    this.webLayout = (RelativeLayout) findViewById(R.id.txt_web_layout);
    this.backView = (ImageView) findViewById(R.id.back_iv);
    this.resultLayout = (LinearLayout) findViewById(R.id.result_layout);
    // Failure layout stays hidden until onReceivedError reports a main-frame error.
    this.resultLayout.setVisibility(View.GONE);

    // Without a "webTitle" extra, the title view keeps the text from the layout.
    if (!StringUtil.isEmpty(webTitle)) {
      titleView.setText(webTitle);
    }
  }

  @Override
  protected final void initListener() {
    super.initListener();
    backView.setOnClickListener(this);
  }

  /**
   * 加载页面
   */
  public final void loadWebContent() {
    // Each guard shows a toast and returns before any request is made, leaving the page blank.
    if (!NetworkUtils.isNetworkAvailable(this)) {
      toast.show(R.string.network_invalid);
      return;
    }

    if (null == programList) {
      toast.show(R.string.load_web_failed);
      return;
    }

    String url = programList.getDetailUrl();
    if (StringUtil.isNullOrEmpty(url)) {
      toast.show(R.string.load_web_failed);
      return;
    }

    toast.show(R.string.loading_web);

    //设置usertoken
    String getUrl = CommonUtil.formatWithConfig(CommonUtil.appendParam(url, "usertoken=%1$s"));

    // The TAG tag lets onDestroy cancel this request through RetrofitClient.cancel(TAG).
    HttpRequest request = new HttpRequest.Builder().tag(TAG).url(getUrl).build();
    request.get(String.class, new Listener() {
      @Override
      public void onSuccess(Object object) {
        String json = (String) object;
        toast.cancel();
        // The body is not parsed here but posted to messageCallback as HANDLER_WEB_PAGE_RESP; a
        // null handler means the activity was destroyed, so the result is dropped.
        if (handler != null) {
          Message message = handler.handler.obtainMessage();
          message.what = HANDLER_WEB_PAGE_RESP;
          message.obj = json;
          handler.sendMessage(message);
        }
      }

      @Override
      public void onError(Throwable throwable) {
        // A failed fetch only shows a toast; there is no retry and the failure layout is not
        // shown.
        toast.show(R.string.load_web_failed);
      }
    });

  }

  private void showWebPage(String url) {
    // Each call builds a new WebView from the application context and adds it to webLayout.
    this.webView = new WebView(getApplicationContext());
    this.webView.setVerticalScrollBarEnabled(false);
    this.webLayout.addView(webView);

    WebSettings webSettings = webView.getSettings();
    // Default font is 18 dp converted to pixels, and the text zoom is fixed at 100 percent.
    int fontSize = DensityUtils.dp2px(WebActivity.this, 18f);
    webSettings.setDefaultFontSize(fontSize);
    webSettings.setTextZoom(100);
    webSettings.setUseWideViewPort(true);
    webSettings.setLoadWithOverviewMode(true);
    webSettings.setDomStorageEnabled(true);
    webSettings.setJavaScriptEnabled(true);
    webSettings.setAllowFileAccess(false);
    webSettings.setBuiltInZoomControls(false);
    webSettings.setDisplayZoomControls(false);
    webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
    webSettings.setAppCacheEnabled(true);
    webSettings.setDatabaseEnabled(true);
    webSettings.setDomStorageEnabled(true);
    webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
    // Below API 19, images start disabled and are switched on in onPageFinished once the page has
    // loaded.
    if (Build.VERSION.SDK_INT >= 19) {
      webSettings.setLoadsImagesAutomatically(true);
    } else {
      webSettings.setLoadsImagesAutomatically(false);
    }

    webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
    webView.loadUrl(url);
    webView.setWebViewClient(new WebPageClient());
  }

  @Override
  public void onClick(View view) {
    if (view.getId() == R.id.back_iv) {
      finish();
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();

    // Removing pending callbacks and nulling the handler first stops a queued
    // HANDLER_LOAD_WEB_PAGE or a late response from reaching views that are being torn down.
    if (null != handler) {
      handler.removeAllCallbacks();
      handler = null;
    }

    //取消所有的网络请求
    RetrofitClient.getInstance().cancel(TAG);

    // The WebView is detached from its parent before destroy() is called on it.
    if (webLayout != null) {
      webLayout.removeAllViews();
    }

    if (null != webView) {
      webView.removeAllViews();
      webView.destroy();
      webView = null;
    }
  }

  private final class WebPageClient extends WebViewClient {
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
      // http and https links are loaded in this same WebView and reported as handled; any other
      // scheme falls back to the default behaviour.
      if ((url.startsWith("http:") || url.startsWith("https:"))) {
        view.loadUrl(url);
        return true;
      }
      return super.shouldOverrideUrlLoading(view, url);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
      super.onPageStarted(view, url, favicon);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
      super.onPageFinished(view, url);
      // Turns image loading back on where showWebPage disabled it; on API 19 and above it is
      // already on, so this does nothing.
      if (!view.getSettings().getLoadsImagesAutomatically()) {
        view.getSettings().setLoadsImagesAutomatically(true);
      }
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError rerr) {
      super.onReceivedError(view, req, rerr);
      // A failed main page shows the failure layout. This overload is only called on API 23 and
      // above.
      if (req.isForMainFrame()) {
        resultLayout.setVisibility(View.VISIBLE);
      }
    }
  }


  @SuppressWarnings("unchecked")
  private Handler.Callback messageCallback = new Handler.Callback() {
    @Override
    public boolean handleMessage(Message message) {
      // Messages still queued after onDestroy are consumed without touching any views.
      if (handler == null) {
        return true;
      }
      switch (message.what) {
        case HANDLER_LOAD_WEB_PAGE:
          loadWebContent();
          break;

        case HANDLER_WEB_PAGE_RESP:
          // Only the first entry of fileurls is used; null data, an empty list or an empty first
          // URL leaves the page blank with no toast.
          GraphicData graphicData = JsonParser.parseGraphicData(((String) message.obj));
          if (graphicData != null) {
            List<String> fileurls = graphicData.getFileurls();
            if (fileurls != null && fileurls.size() > 0) {
              String url = fileurls.get(0);
              if (!StringUtil.isNullOrEmpty(url)) {
                showWebPage(url);
              }
            }
          }
          break;

        default:
          break;
      }
      return false;
    }
  };
}
