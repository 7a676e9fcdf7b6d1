/*
 * Displays a program's manuscript page in a WebView built at run time. The program arrives as a
 * serialized "programInfoData" extra. If it already has a manuscript URL, that URL is loaded
 * directly; otherwise handler message 800 fetches the program's detail JSON over HTTP, and message
 * 801 parses the response and loads the manuscript URL inside it. An empty manuscript URL, a
 * non-"0" return code or a main-frame load error shows the result layout. onDestroy cancels the
 * request, drops pending messages and destroys the WebView.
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
import com.mimelor.xiaoyustory.datas.DetailInfoDatas;
import com.mimelor.xiaoyustory.datas.ProgramInfoData;
import com.mimelor.xiaoyustory.util.CommonUtil;

public class ManuscriptActivity extends BaseActivity implements View.OnClickListener {

  private static final String TAG = "ManuscriptActivity";

  private ProgramInfoData programInfo = null;
  /**
   * Set in initView and nulled in onDestroy. Handler code checks it for null so work arriving
   * after teardown is ignored.
   */
  SafeHandler loader = null;
  private RelativeLayout webContainer = null;
  private WebView webView = null;
  private ImageView backButton = null;
  private LinearLayout resultLayout = null;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    pageName = TAG;

    // Depends on initView having already set programInfo and loader. Without a manuscript URL, the
    // detail lookup is posted as message 800 to run 200 ms later.
    if (programInfo != null && !StringUtil.isNullOrEmpty(programInfo.getManuscriptUrl())) {
      loadManuscript(programInfo.getManuscriptUrl());
    } else {
      if (loader != null) {
        loader.sendEmptyMessageDelayed(800, 200L);
      }
    }
  }

  @Override
  protected final int getLayoutId() {
    return R.layout.activity_manuscript;
  }

  @Override
  protected final void initView() {
    super.initView();
    loader = new SafeHandler(messageCallback);
    Intent intent = getIntent();
    programInfo = (ProgramInfoData) intent.getSerializableExtra("programInfoData");
  }

  @Override
  protected final void initData() {
    super.initData();
    webContainer = (RelativeLayout) findViewById(R.id.txt_web_layout);
    backButton = (ImageView) findViewById(R.id.back_iv);
    resultLayout = (LinearLayout) findViewById(R.id.result_layout);
    resultLayout.setVisibility(View.GONE);
  }

  @Override
  protected final void initListener() {
    super.initListener();
    backButton.setOnClickListener(this);
  }

  private void loadManuscript(String url) {
    // An empty URL shows the result layout and creates no WebView.
    if (StringUtil.isNullOrEmpty(url)) {
      resultLayout.setVisibility(View.VISIBLE);
      return;
    }

    // The WebView is built on the application context and added to the container, and onDestroy
    // removes and destroys it.
    webView = new WebView(getApplicationContext());
    webView.setVerticalScrollBarEnabled(false);
    webContainer.addView(webView);

    WebSettings webSettings = webView.getSettings();
    // The default font is 18 sp converted to pixels, with text zoom pinned at 100 percent.
    int defaultSize = DensityUtils.sp2px(this, 18.0F);
    webSettings.setDefaultFontSize(defaultSize);
    webSettings.setTextZoom(100);
    webSettings.setUseWideViewPort(true);
    webSettings.setLoadWithOverviewMode(true);
    webSettings.setDomStorageEnabled(true);
    webSettings.setJavaScriptEnabled(true);
    webSettings.setAllowFileAccess(true);
    webSettings.setBuiltInZoomControls(false);
    webSettings.setDisplayZoomControls(false);
    webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
    webSettings.setAppCacheEnabled(true);
    webSettings.setDatabaseEnabled(true);
    webSettings.setDomStorageEnabled(true);
    webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
    // From KitKat on, images load with the page. On older versions they are held back until
    // onPageFinished turns automatic loading on.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
      webSettings.setLoadsImagesAutomatically(true);
    } else {
      webSettings.setLoadsImagesAutomatically(false);
    }
    webView.setOverScrollMode(View.OVER_SCROLL_NEVER);

    webView.loadUrl(url);
    // 正确显示网页
    webView.setWebViewClient(new ManuscriptWebViewClient());
  }

  private final class ManuscriptWebViewClient extends WebViewClient {
    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, String url) {
      // http and https links load inside this WebView and are reported as handled. Other schemes
      // get the default handling.
      if (url.startsWith("http:") || url.startsWith("https:")) {
        view.loadUrl(url);
        return true;
      }
      return super.shouldOverrideUrlLoading(view, url);
    }

    @Override
    public final void onPageStarted(WebView view, String url, Bitmap favicon) {
      super.onPageStarted(view, url, favicon);
    }

    @Override
    public final void onPageFinished(WebView view, String url) {
      super.onPageFinished(view, url);
      // Turns on deferred image loading once the page is done. It does nothing when images already
      // load automatically.
      if (!view.getSettings().getLoadsImagesAutomatically()) {
        view.getSettings().setLoadsImagesAutomatically(true);
      }
    }

    @Override
    public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
      super.onReceivedError(view, request, error);
      // Only a failed main page shows the result layout. Failed sub-resources leave the page as it
      // is.
      if (request.isForMainFrame()) {
        resultLayout.setVisibility(View.VISIBLE);
      }
    }
  }

  private Handler.Callback messageCallback = new Handler.Callback() {
    @Override
    public final boolean handleMessage(Message msg) {
      // loader is null once onDestroy has run, so late messages are dropped.
      if (loader == null) {
        return true;
      }
      switch (msg.what) {
        // Message 800 fetches the detail JSON. With no network or no program it shows a toast and
        // stops, and an empty detail URL sends no request.
        case 800:
          if (!NetworkUtils.isNetworkAvailable(ManuscriptActivity.this)) {
            toast.show(R.string.network_invalid);
            return false;
          }

          if (programInfo == null) {
            toast.show(R.string.load_web_error);
            return false;
          }

          String originDetailUrlSource = programInfo.getDetailUrl();
          if (!StringUtil.isEmpty(originDetailUrlSource)) {
            toast.show(R.string.loading_web);
            String detailUrlSource = CommonUtil.appendParam(originDetailUrlSource,
                "usertoken=%1$s&isPagination=%2$s&type=AndroidMobile");
            // appendParam adds the query template. These replacements put a literal "%s" back into the
            // usertoken slot and "1" into isPagination, leaving
            // "usertoken=%s&isPagination=1&type=AndroidMobile" for formatWithConfig to fill.
            String formatDetailUrlSourceStep1 = detailUrlSource.replace("%1$s", "%s").replace("%2$s", "1").trim();
            String last = CommonUtil.formatWithConfig(formatDetailUrlSourceStep1);

            // Earlier requests tagged with TAG are cancelled first, so only one detail request is
            // in flight.
            RetrofitClient.getInstance().cancel(TAG);
            HttpRequest request = new HttpRequest.Builder().tag(TAG).url(last).build();
            request.get(String.class, new Listener() {
              @Override
              public final void onSuccess(Object response) {
                String result = (String) response;
                toast.cancel();
                // The body is passed to message 801 on the handler instead of being parsed here.
                // The null check drops it after onDestroy.
                if (loader != null) {
                  Message msgText = loader.handler.obtainMessage();
                  msgText.what = 801;
                  msgText.obj = result;
                  loader.sendMessage(msgText);
                }
              }

              @Override
              public final void onError(Throwable paramThrowable) {
                toast.show(R.string.load_web_error);
              }
            });
          }
          break;
        case 801:
          String htmlResult = (String) msg.obj;
          if (htmlResult != null) {
            DetailInfoDatas detailInfo = JsonParser.parseDetailInfoDatas(htmlResult);
            if (detailInfo != null) {
              // Return code "0" means success, and its manuscript URL is loaded. Any other code,
              // an unparseable body or a null body shows the result layout.
              if ("0".equals(detailInfo.getReturnCode())) {
                loadManuscript(detailInfo.getManuscriptUrl());
              } else {
                resultLayout.setVisibility(View.VISIBLE);
              }
            } else {
              resultLayout.setVisibility(View.VISIBLE);
            }
          } else {
            resultLayout.setVisibility(View.VISIBLE);
          }
          break;
        default:
          break;
      }
      return false;
    }
  };

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.back_iv:
        finish();
        break;
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    if(loader != null){
      loader.removeAllCallbacks();
      loader = null;
    }
    // Cancels any request still tagged with TAG.
    RetrofitClient.getInstance().cancel(TAG);
    // The WebView is detached from its container before destroy is called on it.
    if (webContainer != null) {
      webContainer.removeAllViews();
    }
    if (webView != null) {
      webView.removeAllViews();
      webView.destroy();
      webView = null;
    }
  }

}
