/*
 * Lets the user edit nickname, birthday and sex, posts the changes to the account-update URL, and
 * hands the new values back to the previous screen. initView takes the shared customer record from
 * AppConfig and builds a SafeHandler. initData reads that record, binds the views and pre-fills
 * them, and initListener routes the clickable views to onClick. The finish button copies the
 * fields into nickname and birthday, validates them and sends a form POST. A successful reply
 * posts message 11, whose handler packs the three values into a new CustomerInfoData, sets result
 * code 4 and closes the page.
 */
package com.mimelor.xiaoyustory.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.common.commontool.util.NetworkUtils;
import com.common.commontool.util.StringUtil;
import com.common.commontool.util.TimeUtil;
import com.mimelor.retrofit.HttpRequest;
import com.mimelor.retrofit.interfaces.Listener;
import com.mimelor.xiaoyustory.BaseActivity;
import com.mimelor.xiaoyustory.R;
import com.mimelor.xiaoyustory.core.ApkConfig;
import com.mimelor.xiaoyustory.core.AppConfig;
import com.mimelor.xiaoyustory.core.SafeHandler;
import com.mimelor.xiaoyustory.datas.login.CustomerInfoData;
import com.mimelor.xiaoyustory.datas.register.ResponseUserInfo;
import com.mimelor.xiaoyustory.util.CommonUtil;
import com.mimelor.xiaoyustory.widget.DatePickerPopup;
import com.mimelor.xiaoyustory.widget.ImageText;

/**
 * 用户信息编辑页面
 */
public class UserInfoEditActivity extends BaseActivity implements View.OnClickListener, ApkConfig {
    /**
     * Assigned to pageName in onCreate.
     */
    public final static String TAG = UserInfoEditActivity.class.getSimpleName();

    /**
     * 返回按钮
     */
    private ImageView backButton = null;
    /**
     * 完成按钮
     */
    private Button finishButton = null;
    /**
     * 昵称输入框
     */
    private EditText nicknameEdit = null;
    /**
     * 生日输入框
     */
    private EditText birthdayEdit = null;
    /**
     * 性别：男
     */
    private ImageText boyItem = null;
    /**
     * 标记选择性别：男的对号
     */
    private ImageView boyChoose = null;
    /**
     * 性别：女
     */
    private ImageText girlItem = null;
    /**
     * 标记选择性别：女的对号
     */
    private ImageView girlChoose = null;
    /**日期选择框**/
    private DatePickerPopup birthdayPicker = null;
    /**
     * 性别
     *  0 - 男
     *  1 - 女
     * */
    private int sex = -1;//初始值
    /**
     * 昵称
     */
    private String nickname = null;
    /**
     * 生日
     */
    private String birthday = null;
    /**
     * 用户信息
     */
    private CustomerInfoData customerInfo = null;
    /**
     * 消息处理
     */
    SafeHandler messageSender = null;
    //消息回调接口
    private Handler.Callback messageCallback = new Handler.Callback() {
        // Handles messages for messageSender; returning true marks every message as handled,
        // whatever its what value, though only 11 does any work.
        @Override
        public boolean handleMessage(Message message) {
            switch (message.what){
                // Posted only by the success branch of the update request, so nickname, birthday
                // and sex already hold the values validated when finish was tapped.
                case 11:
                    //将更新后的用户信息返回给上一页面
                    CustomerInfoData info = new CustomerInfoData();
                    info.setBirthday(birthday);
                    info.setNickname(nickname);
                    info.setSex(sex);
                    // The caller gets the edited record under the key update_customer_info with
                    // result code 4; the shared AppConfig record itself is not changed here.
                    Intent data = new Intent();
                    data.putExtra("update_customer_info", info);
                    setResult(4, data);
                    finish();
                    break;
                default:
                    break;
            }
            return true;
        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pageName = TAG;
    }

    @Override
    protected final int getLayoutId() {
        return R.layout.activity_user_info_edit;
    }

    @Override
    protected final void initView() {
        super.initView();
        // Set here because initData reads it; a null record leaves the form empty, sex at -1 and
        // the finish step with no update URL.
        customerInfo = AppConfig.getInstance().customerInfo;
        // Wraps messageCallback so the network success callback hands its result back as a message
        // instead of finishing the page directly.
        messageSender = new SafeHandler(messageCallback);
    }

    @Override
    protected final void initData() {
        super.initData();
        backButton = (ImageView) findViewById(R.id.iv_back_edit_user);
        nicknameEdit = (EditText) findViewById(R.id.user_name_edit);
        birthdayEdit = (EditText) findViewById(R.id.user_age_text);

        boyItem = (ImageText) findViewById(R.id.user_boy);
        boyItem.setText(R.string.boy);
        boyItem.setBackgroung(R.mipmap.personal_boy);
        boyChoose = (ImageView) findViewById(R.id.boy_choose);

        girlItem = (ImageText) findViewById(R.id.user_girl);
        girlItem.setBackgroung(R.mipmap.personal_girl);
        girlItem.setText(R.string.girl);
        girlChoose = (ImageView) findViewById(R.id.girl_choose);

        // With no input type the birthday cannot be typed through the soft keyboard; its text
        // comes from setText below or from the DatePickerPopup opened in onClick.
        birthdayEdit.setInputType(InputType.TYPE_NULL);

        finishButton = (Button) findViewById(R.id.btn_finish);
        if(customerInfo != null){
            String temp = customerInfo.getNickname();
            if(temp != null){
                nicknameEdit.setText(temp);
                // Places the cursor after the existing nickname; skipped for an empty name.
                if(temp.length() > 0){
                    nicknameEdit.setSelection(temp.length());
                }
            }
            temp = customerInfo.getBirthday();
            birthdayEdit.setText(temp);

            // Any value other than 0 selects girl, so a stored sex outside 0 and 1 is shown as
            // girl and submitted as 1.
            int genger = customerInfo.getSex();
            if(genger == 0){
                sex = 0;
                boyChoose.setVisibility(View.VISIBLE);
                girlChoose.setVisibility(View.GONE);
            }else{
                sex = 1;
                girlChoose.setVisibility(View.VISIBLE);
                boyChoose.setVisibility(View.GONE);
            }
            nickname = customerInfo.getNickname();
            birthday = customerInfo.getBirthday();
        }
    }

    @Override
    protected final void initListener() {
        super.initListener();
        backButton.setOnClickListener(this);
        nicknameEdit.setOnClickListener(this);
        birthdayEdit.setOnClickListener(this);
        boyItem.setOnClickListener(this);
        girlItem.setOnClickListener(this);
        finishButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.iv_back_edit_user:
                finish();
                break;
            case R.id.user_name_edit:
                // Restores the cursor that the birthday branch hides.
                nicknameEdit.requestFocus();
                nicknameEdit.setCursorVisible(true);
                break;
            case R.id.user_age_text:
                // Hides the nickname cursor and closes the keyboard before the date popup is
                // shown.
                nicknameEdit.setCursorVisible(false);
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null && imm.isActive()) {
                    imm.hideSoftInputFromWindow(nicknameEdit.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }

                // Created on the first tap and reused afterwards, so later taps reopen the same
                // popup bound to birthdayEdit.
                if(birthdayPicker == null){
                    birthdayPicker = new DatePickerPopup(this, birthdayEdit);
                }
                birthdayPicker.showAt(birthdayEdit);
                break;
            case R.id.user_boy:
                // The two options share one pair of check marks; choosing one hides the other's,
                // so exactly one is visible and sex becomes 0 or 1.
                sex = 0;
                boyChoose.setVisibility(View.VISIBLE);
                girlChoose.setVisibility(View.GONE);
                break;
            case R.id.user_girl:
                sex = 1;
                girlChoose.setVisibility(View.VISIBLE);
                boyChoose.setVisibility(View.GONE);
                break;
            case R.id.btn_finish:
                // Read from the views at tap time and kept in fields because the handler for
                // message 11 builds the result from them.
                nickname = nicknameEdit.getText().toString();
                birthday = birthdayEdit.getText().toString();
                //检查提交的数据
                if(StringUtil.isEmpty(nickname)){
                    toast.show(R.string.name_null_tips);
                    return;
                }
                //年龄为空
                if(StringUtil.isEmpty(birthday)){
                    toast.show(R.string.age_null_tips);
                    return;
                }
                //性别为空
                if(sex == -1){
                    toast.show(R.string.sex_null_tips);
                    return;
                }
                //日期不合法
                if(birthday.compareTo(TimeUtil.getCurrentDate()) > 0){
                    // Reached when the birthday string sorts after the current date string; the
                    // comparison is lexicographic, so it matches date order only when both share
                    // one zero-padded layout, e.g. 2030-01-05 against 2024-06-01 gives a positive
                    // result and is rejected as a future date.
                    toast.show(R.string.age_illegal_tips);
                    return;
                }
                // Checked after every local rule, so an offline user still sees field errors
                // first.
                if(!NetworkUtils.isNetworkAvailable(UserInfoEditActivity.this)){
                    toast.show(R.string.network_invalid);
                    return;
                }
                //更新用户信息
                if(customerInfo != null) {
                    // With no record or an empty update URL the tap ends here with no request and
                    // no message.
                    String updateUrl = customerInfo.getUpdateCustomerAccountInfoUrl();
                    if (!StringUtil.isEmpty(updateUrl)) {
                        // The appended query carries a %1$s placeholder and a fixed type value;
                        // the combined URL then goes through CommonUtil.formatWithConfig before
                        // use.
                        String requestUrl = CommonUtil.appendParam(updateUrl,"usertoken=%1$s&type=AndroidMobile");
                        requestUrl = CommonUtil.formatWithConfig(requestUrl);
                        // customername and nickname both receive the nickname text; sex is sent as
                        // its digit string, 0 or 1.
                        new HttpRequest.Builder().url(requestUrl).param("customername", nickname)//用户名
                                .param("nickname", nickname) //昵称
                                .param("birthday", birthday) //生日
                                .param("sex", String.valueOf(sex)) //性别
                                .build().postForm(ResponseUserInfo.class, new Listener() {
                            @Override
                            public void onSuccess(Object result) {
                                ResponseUserInfo basicInfo = (ResponseUserInfo) result;
                                // Only a result code of 1 counts as success; any other code, like
                                // a transport error, shows the same failure toast and keeps the
                                // page open.
                                if (basicInfo.getResult() == 1) {
                                    // Success is relayed through messageSender rather than
                                    // finishing inline; message 11 then builds the result and
                                    // closes the page.
                                    if(messageSender != null){
                                        messageSender.sendEmptyMessage(11);
                                    }
                                } else {
                                    toast.show(R.string.setmsg_failed);
                                }
                            }

                            @Override
                            public void onError(Throwable throwable) {
                                toast.show(R.string.setmsg_failed);
                            }
                        });
                    }
                }
                break;
            default:
                break;
        }
    }
}
