/*
 * Lets the user scan a redemption code and exchange it. Tapping the scan area, or the button when
 * no exchange is pending, asks for permissions on API 23 and above and then opens
 * SweepCodeActivity. Result code 111 brings back a check state and the code. State 1 with a code
 * arms canConvert, and the next button press posts the code to the URL stored under
 * "listenCardExchangeUrl". VerificationListener turns the reply into state 4 or 5, and showState
 * swaps between the scan layout and the result layout.
 */
package com.mimelor.xiaoyustory.fragment;

import android.Manifest;
import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.common.commontool.permisssion.PermissionRequest;
import com.common.commontool.util.StringUtil;
import com.mimelor.retrofit.HttpRequest;
import com.mimelor.retrofit.RetrofitClient;
import com.mimelor.xiaoyustory.R;
import com.mimelor.xiaoyustory.activity.SweepCodeActivity;
import com.mimelor.xiaoyustory.datas.register.VerificationCodeDatas;
import com.mimelor.xiaoyustory.localdb.IndexDB;
import com.mimelor.xiaoyustory.util.CommonUtil;
import com.common.commontool.util.NetworkUtils;

public class ConvertFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Tags the exchange request, so it is cancelled before a new one is sent and in onDestroy.
     */
    public final static String TAG = "d";

    private ImageView resultIcon = null;
    private TextView resultText = null;
    private TextView convertButton = null;
    private TextView noticeText = null;
    private RelativeLayout sweepLayout = null;
    private RelativeLayout resultLayout = null;

    private String redemptionCode = null;
    /**
     * True only after a scan returned state 1 with a non-empty code. Each button press clears it,
     * so the press after that opens the scanner again.
     */
    private boolean canConvert = false;

    /**
     * Called each time state 4 is shown, which means after a successful exchange.
     */
    public OnConvertListener listener = null;

    @Override
    protected final int getLayoutId() {
        return R.layout.fragment_convert;
    }

    @Override
    protected final void initViews() {
        super.initViews();
        sweepLayout = (RelativeLayout) rootView.findViewById(R.id.rl_sweep_code);
        resultIcon = (ImageView) rootView.findViewById(R.id.iv_check_result);
        resultText = (TextView) rootView.findViewById(R.id.tv_check_result);
        convertButton = (TextView) rootView.findViewById(R.id.tv_convert_sweep_code);
        resultLayout = (RelativeLayout) rootView.findViewById(R.id.rl_check_result);
        noticeText = (TextView) rootView.findViewById(R.id.listen_notice_content);
        String content = CommonUtil.readAssetString(getActivity(), "listen/chinese.txt");
        if (content != null) {
            String replaceToken = "\\u3000";
            String replace = getResources().getString(R.string.space);
            content = content.replace(replaceToken, replace);
            noticeText.setText(content);
        }
        // The fragment starts on the scan layout.
        showState(0);

    }

    @Override
    protected final void loadData() {
        super.loadData();
    }

    @Override
    protected final void initListeners() {
        super.initListeners();
        sweepLayout.setOnClickListener(this);
        convertButton.setOnClickListener(this);
    }

    /**
     * 显示结果
     *
     * @param state 0. 未定义; 1. 可兑换; 2. 验证失败; 3. 兑换码已兑换; 4. 兑换成功; 5. 兑换失败
     */
    void showState(int state) {
        switch (state) {
            case 0:
                sweepLayout.setVisibility(View.VISIBLE);
                resultLayout.setVisibility(View.GONE);
                break;
            case 1:
                sweepLayout.setVisibility(View.GONE);
                resultIcon.setImageResource(R.mipmap.listen_verification_icon);
                resultText.setText(R.string.sweep_success);
                convertButton.setText(R.string.convert);
                resultLayout.setVisibility(View.VISIBLE);
                break;
            case 2:
                sweepLayout.setVisibility(View.GONE);
                resultIcon.setImageResource(R.mipmap.listen_failure_icon);
                resultText.setText(R.string.listen_card_invalid);
                convertButton.setText(R.string.continue_sweep);
                resultLayout.setVisibility(View.VISIBLE);
                break;
            case 3:
                sweepLayout.setVisibility(View.GONE);
                resultIcon.setImageResource(R.mipmap.listen_failure_icon);
                resultText.setText(R.string.listen_card_converted);
                convertButton.setText(R.string.continue_sweep);
                resultLayout.setVisibility(View.VISIBLE);
                break;
            case 4:
                sweepLayout.setVisibility(View.GONE);
                resultIcon.setImageResource(R.mipmap.listen_verification_icon);
                resultText.setText(R.string.convert_success);
                convertButton.setText(R.string.continue_sweep);
                resultLayout.setVisibility(View.VISIBLE);

                // Only state 4 reaches the listener, so failed exchanges do not notify it.
                if (listener != null) {
                    listener.onConvert();
                }
                break;
            case 5:
                sweepLayout.setVisibility(View.GONE);
                resultIcon.setImageResource(R.mipmap.listen_failure_icon);
                resultText.setText(R.string.convert_failed);
                convertButton.setText(R.string.continue_sweep);
                resultLayout.setVisibility(View.VISIBLE);
                break;
            default:
                sweepLayout.setVisibility(View.VISIBLE);
                resultLayout.setVisibility(View.GONE);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_sweep_code:
                requestPermissionAndSweep();
                break;
            case R.id.tv_convert_sweep_code:
                // If no exchange is pending, the button acts as a rescan.
                if (canConvert) {
                    if (!NetworkUtils.isNetworkAvailable(getActivity())) {
                        toast.show(R.string.network_invalid);
                    } else {
                        if (!StringUtil.isNullOrEmpty(redemptionCode)) {
                            IndexDB indexDB = new IndexDB(getContext());
                            String path = indexDB.getValue("listenCardExchangeUrl");
                            if (!StringUtil.isNullOrEmpty(path)) {
                                // The token template and client type are appended, and the result
                                // of formatWithConfig is checked again before use.
                                path = CommonUtil.appendParam(path, "usertoken=%1$s&type=AndroidMobile");
                                path = CommonUtil.formatWithConfig(path);
                                if (!StringUtil.isNullOrEmpty(path)) {
                                    RetrofitClient.getInstance().cancel(TAG);
                                    // Posts the code as the "redemptionCode" form field and parses
                                    // the reply as VerificationCodeDatas.
                                    HttpRequest request = new HttpRequest.Builder().url(path).tag(TAG).param("redemptionCode", redemptionCode).build();
                                    request.postForm(VerificationCodeDatas.class, new VerificationListener(this));
                                }
                            }
                        }
                    }
                    // Cleared even when nothing was sent (no network, no code or no stored URL),
                    // so the next press rescans instead of retrying.
                    canConvert = false;
                } else {
                    requestPermissionAndSweep();
                }
                break;
        }
    }

    /**
     * 请求权限并打开扫码界面
     */
    private void requestPermissionAndSweep() {
        // From API 23, storage and camera permissions are requested at run time, and
        // SweepPermissionCallback opens the scanner on success. Below that the scanner opens
        // directly.
        if (Build.VERSION.SDK_INT >= 23) {
            PermissionRequest.create(getContext())
                    .addPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA)
                    .request(new SweepPermissionCallback(this));
        } else {
            openSweepCode();
        }
    }

    /**
     * 打开扫码界面
     */
    final void openSweepCode() {
        Intent intent = new Intent(getActivity(), SweepCodeActivity.class);
        // Request code 110 is matched in onActivityResult.
        startActivityForResult(intent, 110);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only result code 111 with request code 110 is handled, so other results leave the screen
        // as it was. A missing check_result counts as 2. The code is stored even on failure, but
        // only state 1 with a code arms canConvert. For example, state 1 with an empty code shows
        // the result layout, and the button then rescans.
        if (resultCode == 111) {
            if (requestCode == 110) {
                if (data != null) {
                    int state = data.getIntExtra("check_result", 2);
                    redemptionCode = data.getStringExtra("redemptionCode");
                    if (state == 1 && !StringUtil.isNullOrEmpty(redemptionCode)) {
                        canConvert = true;
                    }
                    showState(state);
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops any exchange still pending once the fragment is destroyed.
        RetrofitClient.getInstance().cancel(TAG);
    }

    /**
     * 兑换成功监听
     */
    public interface OnConvertListener {
        void onConvert();
    }

}
