/*
 * Shows the member's avatar, nickname, membership expiry and a list of priced membership products,
 * and runs a purchase flow when a product is picked. Product data comes either from the launching
 * intent, read in initView, or from the view model's customerInfo LiveData, and each arrival
 * rebuilds the expiry text and the product list. Picking an item opens a pay popup whose callback
 * requests a unified order; that result is submitted to the pay system, and the payOrder result
 * then starts either an Alipay task on a worker thread or a WeChat pay request. Outcomes reach the
 * UI as SafeHandler messages: 888 from the Alipay thread, 100 from a "paySuccess" EventBus event
 * and 889 from onPayFailed.
 */
package com.mimelor.xiaoyustory.activity;

import android.app.Activity;
import android.arch.lifecycle.Observer;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import com.alipay.sdk.app.PayTask;
import com.common.commontool.util.TimeUtil;
import com.common.commontool.util.DensityUtils;
import com.common.commontool.util.NetworkUtils;
import com.common.commontool.util.ScreenUtils;
import com.common.commontool.util.PreferenceUtil;
import com.common.commontool.util.StringUtil;
import com.mimelor.xiaoyustory.BaseMvvmActivity;
import com.mimelor.xiaoyustory.ProApplication;
import com.mimelor.xiaoyustory.R;
import com.mimelor.xiaoyustory.core.SafeHandler;
import com.mimelor.xiaoyustory.core.AppConfig;
import com.mimelor.xiaoyustory.adapter.MemberPriceAdapter;
import com.mimelor.xiaoyustory.databinding.VipBinding;
import com.mimelor.xiaoyustory.codec.StringWrapper;
import com.mimelor.xiaoyustory.datas.MemberProductInfo;
import com.mimelor.xiaoyustory.datas.ProductInfo;
import com.mimelor.xiaoyustory.datas.login.CustomerInfoData;
import com.mimelor.xiaoyustory.pay.PayLoadingDialog;
import com.mimelor.xiaoyustory.pay.PayOrderResult;
import com.mimelor.xiaoyustory.pay.alipay.PayResult;
import com.mimelor.xiaoyustory.util.CommonUtil;
import com.mimelor.xiaoyustory.util.SpacingDecoration;
import com.mimelor.xiaoyustory.viewmodel.activity.VipViewModel;
import com.mimelor.xiaoyustory.widget.CustomDialog;
import com.mimelor.xiaoyustory.widget.VipPayPopupWindow;
import com.facebook.fresco.helper.Phoenix;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import de.greenrobot.event.EventBus;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Title: {@link VipActivity}
 * <p>
 * Description: 会员优惠
 */
public class VipActivity extends BaseMvvmActivity<VipBinding, VipViewModel>
        implements View.OnClickListener, VipPayPopupWindow.OnPayClickListener {

    private static final String TAG = VipActivity.class.getSimpleName();

    /**
     * Created on the first showPayPopup call and reused afterwards, so its listener and anchor
     * view are set only once.
     */
    private VipPayPopupWindow payPopup = null;

    /**
     * Created in initView and set to null in onDestroy; the Alipay thread and handlerCallback both
     * check it for null, so nothing is posted or handled after destroy.
     */
    SafeHandler handler = null;
    /**
     * Set in onPayClick from the popup's chosen type and read later by the order observers. 2
     * takes the Alipay branch and 1 the WeChat branch; with the initial -1, the payOrder observer
     * does nothing.
     */
    int payType = -1;

    /**
     * Created on the first pay click and reused; hideLoading tolerates it still being null.
     */
    private PayLoadingDialog loadingDialog = null;

    /** 待查询的订单号 */
    String pendingRecordId = null;

    /**
     * Filled from the intent extra or from customer info; setupProductList and the item listener
     * dereference it without a check, so they run only once it is non-null.
     */
    MemberProductInfo memberProductInfo = null;
    /**
     * Set when a list item is tapped; showPayPopup fills the popup texts only when it is non-null.
     */
    private ProductInfo selectedProduct = null;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_vip;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The EventBus registration below is paired with the unregister in onDestroy; without it
        // onEventMainThread never receives StringWrapper events.
        pageName = TAG;
        // 注册事件监听
        EventBus.getDefault().register(this);
    }

    @Override
    protected final void initViewModel() {
        super.initViewModel();

        // 显示用户头像
        final int loginWay = PreferenceUtil.getInt(this, "login_way", 1);
        // login_way defaults to 1 when it was never stored. Value 1 always shows the bundled
        // avatar and leaves the nickname view as laid out; any other value uses the cached
        // customer info.
        if (loginWay == 1) {
            binding.avatarImageView.setImageResource(R.mipmap.login_user);
        } else {
            CustomerInfoData data = AppConfig.getInstance().customerInfo;
            if (data == null) {
                binding.avatarImageView.setImageResource(R.mipmap.login_user);
            } else {
                final String avatarUrl = AppConfig.getInstance().avatarUrl;
                if (StringUtil.isEmpty(avatarUrl)) {
                    // 无头像地址时显示默认头像
                    binding.avatarImageView.setImageResource(R.mipmap.login_user);
                } else {
                    // One seventh of the screen width, using integer division, e.g. 1080 px gives
                    // 154 px; it is used for both sides so the decoded avatar is square.
                    final int width = ScreenUtils.getScreenWidth(this) / 7;
                    // 非网络地址时先清除缓存
                    if (!(avatarUrl.startsWith("http://") || avatarUrl.startsWith("https://"))) {
                        // Evicting makes the load below read the local path again instead of
                        // reusing a cached image stored under the same key.
                        Phoenix.evictFromCache(avatarUrl);
                    }
                    Phoenix.with(binding.avatarImageView)
                            .setWidth(width)
                            .setHeight(width)
                            .load(avatarUrl);
                }

                //当昵称存在时
                if (!StringUtil.isEmpty(data.getNickname())) {
                    binding.nicknameTextView.setText(data.getNickname());
                } else {
                    binding.nicknameTextView.setVisibility(View.GONE);
                }
            }
        }

        // Step2：设置产品列表视图
        binding.productRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        // 15 dp converted to pixels, e.g. 30 px at density 2.0, and used as the top spacing of
        // each item.
        int spaceY = DensityUtils.dp2px(context, 15.0f);
        binding.productRecyclerView.addItemDecoration(new SpacingDecoration(0, spaceY, 0, 0));

        // Product info from the intent is rendered at once; otherwise loadCustomerInfo runs and
        // the customerInfo observer renders once the data arrives.
        if (memberProductInfo != null) {
            // Step3：显示产品列表
            setupProductList();

            // Step4：显示过期时间
            showExpireDate(memberProductInfo.getEndtime());
        } else {
            // 加载数据
            viewModel.loadCustomerInfo();
        }
    }

    @Override
    protected final void initView() {
        super.initView();

        // handlerCallback is a field initializer, so it already exists when initView runs and the
        // handler is never built around null.
        handler = new SafeHandler(handlerCallback);

        Intent data = getIntent();
        // Yields null when the extra is absent, which sends initViewModel down the loading path;
        // an extra of another type makes the cast throw.
        memberProductInfo = (MemberProductInfo) data
                .getSerializableExtra("MemberProductInfo");
    }

    @Override
    protected final void initData() {
        super.initData();

        // Only the back image uses this listener, so onClick needs to handle just that id.
        binding.backImageView.setOnClickListener(this);
    }

    @Override
    protected final void observeViewModel() {
        super.observeViewModel();

        // 观察会员信息
        viewModel.model.customerInfo
                .observe(this, new Observer<CustomerInfoData>() {
                    @Override
                    public final void onChanged(@Nullable CustomerInfoData data) {
                        // Fallback: when the loaded data or its member product is missing, the
                        // cached AppConfig customer info is used instead. memberProductInfo is
                        // overwritten even when that cache holds no product, but nothing is
                        // rendered in that case.
                        if (data == null || data.getMemberProductInfo() == null) {
                            CustomerInfoData userData = AppConfig.getInstance().customerInfo;
                            if (userData != null) {
                                memberProductInfo = userData.getMemberProductInfo();

                                if (memberProductInfo != null) {
                                    // Step4：显示过期时间
                                    showExpireDate(memberProductInfo.getEndtime());

                                    // 显示产品列表
                                    setupProductList();
                                }
                            }
                            // Returns so the fallback and the normal path never render twice for
                            // one update.
                            return;
                        }

                        // 获取会员信息
                        memberProductInfo = data.getMemberProductInfo();

                        if (memberProductInfo != null) {
                            // Step4：显示过期时间
                            showExpireDate(memberProductInfo.getEndtime());

                            // 显示产品列表
                            setupProductList();
                        }
                    }
                });

        // 观察统一下单结果
        viewModel.model.unifiedOrder
                .observe(this, new Observer<PayOrderResult>() {
                    @Override
                    public final void onChanged(@Nullable PayOrderResult result) {
                        // A null order ends the attempt: the loading dialog closes and message 889
                        // shows the failure dialog.
                        if (result == null) {
                            onPayFailed();
                            return;
                        }

                        // 提交支付系统
                        pendingRecordId = result.getRecordId();
                        // payType goes along so the submission uses the channel chosen in the
                        // popup.
                        viewModel.submitPayOrder(result, payType);
                    }
                });

        // 观察支付结果
        viewModel.model.payOrder
                .observe(this, new Observer<PayOrderResult>() {
                    @Override
                    public final void onChanged(@Nullable PayOrderResult result) {
                        if (result == null) {
                            onPayFailed();
                            return;
                        }

                        // In the Alipay branch the record id of the pay result is the order string
                        // handed to PayTask. payV2 blocks until the user finishes, so it runs on a
                        // new thread and its result map comes back through the handler.
                        if (payType == 2) {
                            // 支付宝
                            final String orderInfo = result.getRecordId();
                            final Runnable payRunnable = new Runnable() {
                                @Override
                                public void run() {
                                    PayTask alipay = new PayTask(VipActivity.this);
                                    Map<String, String> result = alipay.payV2(orderInfo, true);

                                    // 通过Handler发送支付结果
                                    final SafeHandler h = handler;
                                    if (h != null) {
                                        // what 888 routes to the Alipay branch of handlerCallback,
                                        // and obj carries the raw result map.
                                        Message msg = new Message();
                                        msg.what = 888;
                                        msg.obj = result;
                                        h.sendMessage(msg);
                                    }
                                }
                            };
                            // The loading dialog is dismissed before the payment thread starts,
                            // not after it returns.
                            hideLoading();

                            // 在子线程中调用支付
                            Thread payThread = new Thread(payRunnable);
                            payThread.start();
                        } else if (payType == 1) {
                            // 微信
                            String recordId = result.getRecordId();
                            // In the WeChat branch the record id holds a JSON object with the pay
                            // request parameters; null is treated as a failure.
                            if (recordId == null) {
                                onPayFailed();
                                return;
                            }

                            try {
                                JSONObject orderInfo = new JSONObject(recordId);
                                // A missing app_id fails at once; any other missing key makes
                                // getString throw a JSONException, which also ends in onPayFailed.
                                if (orderInfo.has("app_id")) {
                                    PayReq req = new PayReq();

                                    req.appId = orderInfo.getString("app_id");
                                    req.partnerId = orderInfo.getString("partner_id");
                                    req.prepayId = orderInfo.getString("prepay_id");
                                    req.nonceStr = orderInfo.getString("nonce_str");
                                    req.timeStamp = orderInfo.getString("timestamp");
                                    req.packageValue = orderInfo.getString("package");
                                    req.sign = orderInfo.getString("sign");

                                    // 调起微信支付
                                    IWXAPI api = WXAPIFactory.createWXAPI(VipActivity.this,
                                            "YOUR_WECHAT_APP_ID");
                                    api.sendReq(req);

                                    // 标记已调起微信支付
                                    ProApplication.payStatus = 2;
                                    // Loading is hidden here only on success; the failure paths
                                    // hide it through onPayFailed.
                                    hideLoading();
                                } else {
                                    onPayFailed();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                onPayFailed();
                            }
                        }
                    }
                });
    }

    /** 显示过期时间 */
    final void showExpireDate(@Nullable String dateStr) {
        // Null, empty or whitespace-only dates show the purchase cue instead of an expiry.
        if (StringUtil.isBlank(dateStr)) {
            // 默认格式
            binding.expireDateTextView.setText(R.string.buy_vip_cue);
            return;
        }

        // The full string is parsed so the date and time together decide whether the membership
        // has ended.
        long endTime = TimeUtil.parseMillis(dateStr);
        // The part before the first space is split on hyphens; a value shaped yyyy-MM-dd HH:mm:ss
        // gives three parts for the vip_date format, and any other shape keeps the raw string.
        final String[] dateStr1 = dateStr.split(" ");
        final String[] dateStr2 = dateStr1[0].split("-");
        if (dateStr2.length == 3) {
            dateStr = String.format(getString(R.string.vip_date), dateStr2[0], dateStr2[1], dateStr2[2]);
        }

        String desc;
        // An end time still ahead of now picks vip_over_time, otherwise vip_has_over; spaces are
        // removed from the date text in both cases.
        if (System.currentTimeMillis() - endTime < 0) {
            desc = String.format(getString(R.string.vip_over_time), dateStr.replace(" ", ""));
        } else {
            desc = String.format(getString(R.string.vip_has_over), dateStr.replace(" ", ""));
        }
        binding.expireDateTextView.setText(desc);
    }

    /** 显示产品列表 */
    final void setupProductList() {
        // A new adapter is built on every call, so repeated customer info updates replace the
        // whole list.
        MemberPriceAdapter adapter = new MemberPriceAdapter(this,
                memberProductInfo.getProductpriceList());
        binding.productRecyclerView.setAdapter(adapter);

        // free and the listener are assigned after setAdapter.
        adapter.free = memberProductInfo.getFree();
        adapter.listener = new MemberPriceAdapter.OnItemSelectListener() {
            @Override
            public void onItemSelected(int position) {
                // position indexes the same list that was handed to the adapter.
                selectedProduct = memberProductInfo.getProductpriceList().get(position);
                showPayPopup();
            }
        };
    }

    /** 显示支付弹框 */
    final void showPayPopup() {
        if (payPopup == null) {
            payPopup = new VipPayPopupWindow(this, findViewById(R.id.vip_layout));
            payPopup.payListener = this;
        }
        // A popup already on screen is left as it is, so a second selection while it is open does
        // not change the product it shows.
        if (payPopup != null && !payPopup.isShowing()) {
            // 填充所选产品信息
            if (selectedProduct != null) {
                payPopup.product = selectedProduct;
                // Code "year" picks the yearly title and icon; every other code gets the monthly
                // ones.
                if (selectedProduct.getCode().equals("year")) {
                    payPopup.titleTextView.setText(R.string.vip_year);
                    payPopup.iconImageView.setImageResource(R.mipmap.vip_icon_year);
                } else {
                    payPopup.titleTextView.setText(R.string.vip_month);
                    payPopup.iconImageView.setImageResource(R.mipmap.vip_icon_month);
                }
                // The price goes through CommonUtil.percentToFloat and is prefixed with the U+00A5
                // sign; the confirm text uses the same converted value.
                payPopup.priceTextView.setText("\u00a5" + CommonUtil.percentToFloat(payPopup.product.getPrices()));
                payPopup.confirmTextView.setText(payPopup.context.getString(R.string.confirm_the_payment)
                        + CommonUtil.percentToFloat(payPopup.product.getPrices())
                        + payPopup.context.getString(R.string.money));
            }
            if (!payPopup.isShowing()) {
                // 设置Pop从屏幕底部出现
                payPopup.showAtLocation(payPopup.anchorView, Gravity.BOTTOM, 0, 0);
                // The popup's context is cast to Activity to dim the window: alpha 0.4 plus
                // FLAG_DIM_BEHIND while the popup is shown.
                Activity appActivity = (Activity) payPopup.context;
                WindowManager.LayoutParams lp = appActivity.getWindow().getAttributes();
                lp.alpha = 0.4f;
                appActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                appActivity.getWindow().setAttributes(lp);
            }
        }
    }

    /**
     * 收到事件通知
     *
     * @param event {@link MessageEvent}
     */
    @SuppressWarnings("unused")
    public void onEventMainThread(StringWrapper event) {
        // "paySuccess" posts message 100, "retryPay" reopens the popup with the last selected
        // product, and other values are ignored.
        if (event == null) return;

        switch (event.value) {
            case "paySuccess":
                // 支付成功
                if (handler != null) {
                    handler.sendEmptyMessage(100);
                }
                break;
            case "retryPay":
                // 重新发起支付
                showPayPopup();
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == R.id.back_imageView) {
            // 返回
            onBackPressed();
        }
    }

    @Override
    public final void onPayClick(ProductInfo product, int type) {
        // Without a network a toast is shown and no order is requested; payType stays unchanged.
        if (!NetworkUtils.isNetworkAvailable(this)) {
            toast.show(R.string.network_invalid);
            return;
        }

        // Stored before the request so both order observers see the chosen channel.
        payType = type;

        // The loading dialog stays up until an observer hides it, either through hideLoading
        // directly or through onPayFailed.
        if (loadingDialog == null) {
            loadingDialog = new PayLoadingDialog(this);
        }
        loadingDialog.showPayLoadingDialog();

        // 请求统一下单
        viewModel.requestUnifiedOrder(product);
    }

    /**
     * The failure dialog is shown by handlerCallback through message 889, the same path the other
     * outcomes use.
     */
    final void onPayFailed() {
        hideLoading();

        // 显示支付失败弹框
        if (handler != null) {
            handler.sendEmptyMessage(889);
        }
    }

    final void hideLoading() {
        if (loadingDialog != null) {
            loadingDialog.hideLoadingDialog();
        }
    }

    /** 回调消息到主线程 */
    private Handler.Callback handlerCallback = new Handler.Callback() {
        @SuppressWarnings("unchecked")
        @Override
        public boolean handleMessage(Message msg) {
            // After destroy the handler field is null, so the message is consumed without action;
            // returning true keeps Handler from processing it further.
            if (handler == null) return true;

            switch (msg.what) {
                case 888:
                    // 支付宝支付
                    Map<String, String> result = (Map<String, String>) msg.obj;
                    // PayResult reads the status and result entries out of the SDK's map.
                    PayResult payResult = new PayResult(result);
                    String resultInfo = payResult.getResult();
                    String resultStatus = payResult.getResultStatus();
                    // 判断resultStatus 为9000则代表支付成功
                    if (TextUtils.equals(resultStatus, "9000")) {
                        // Success clears the pending order, reports RESULT_OK to the caller and
                        // reloads customer info so the observer refreshes the expiry and the list.
                        pendingRecordId = null;
                        setResult(RESULT_OK);

                        // 重新加载会员信息
                        viewModel.loadCustomerInfo();

                        CustomDialog.Builder alertDialog = new CustomDialog.Builder(VipActivity.this, (byte) 0);
                        alertDialog.backgroundRes = R.mipmap.popup_paid_bg;
                        alertDialog.setMessage(R.string.pay_success);
                        alertDialog.setPositiveButton(R.string.finish, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        alertDialog.create().show();
                    } else {
                        // 支付失败
                        CustomDialog.Builder alertDialog = new CustomDialog.Builder(VipActivity.this, (byte) 0);
                        alertDialog.backgroundRes = R.mipmap.popup_failure_bg;
                        alertDialog.setMessage(R.string.pay_fail);
                        alertDialog.setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        // The restart button reopens the popup with the same selectedProduct.
                        alertDialog.setNegativeButton(R.string.pay_restart, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showPayPopup();
                                dialog.dismiss();
                            }
                        });
                        alertDialog.create().show();
                    }
                    break;
                // The order status is queried with the pending id before it is cleared; clearing
                // it first would send null.
                case 100:
                    // 支付成功，查询订单支付结果
                    viewModel.queryOrderStatus(pendingRecordId);

                    pendingRecordId = null;
                    setResult(RESULT_OK);

                    // 重新加载会员信息
                    viewModel.loadCustomerInfo();
                    break;
                case 889:
                    // 支付失败
                    CustomDialog.Builder alertDialog = new CustomDialog.Builder(VipActivity.this, (byte) 0);
                    alertDialog.backgroundRes = R.mipmap.popup_failure_bg;
                    alertDialog.setMessage(R.string.pay_fail);
                    alertDialog.setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    alertDialog.setNegativeButton(R.string.pay_restart, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            showPayPopup();
                            dialog.dismiss();
                        }
                    });
                    alertDialog.create().show();
                    break;
                default:
                    break;
            }
            // Returning false lets Handler run its own handleMessage after this callback.
            return false;
        }
    };

    @Override
    protected void onDestroy() {
        // Unregistering mirrors onCreate. Clearing the callbacks and then nulling the handler
        // means a late Alipay thread finds null and posts nothing; payStatus returns to 1.
        super.onDestroy();

        // 解除事件监听
        EventBus.getDefault().unregister(this);

        if (handler != null) {
            handler.removeAllCallbacks();
            handler = null;
        }

        // 重置支付状态
        ProApplication.payStatus = 1;
    }
}
