/*
 * Collects a feedback text with a length counter against 200, a contact and optional images, then
 * posts them as a form. The contact must be an 11-character string accepted by
 * CommonUtil.isMobileNumber or else match an e-mail pattern. On submit, each selected image is
 * uploaded to the uploadFileUrl stored in IndexDB. Each success adds the returned URL to
 * uploadedUrls, and once their count equals the number of selected images the URLs are joined into
 * a JSON array string and passed to submitFeedback. Without images, submitFeedback is called
 * directly with null, and photo results arriving in onActivityResult are added to the
 * ImageSelection singleton's selectedImages.
 */
package com.mimelor.xiaoyustory.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.common.commontool.util.PreferenceUtil;
import com.common.commontool.util.StringUtil;
import com.mimelor.retrofit.HttpRequest;
import com.mimelor.retrofit.RetrofitClient;
import com.mimelor.retrofit.interfaces.Listener;
import com.mimelor.xiaoyustory.BaseActivity;
import com.mimelor.xiaoyustory.R;
import com.mimelor.xiaoyustory.core.ApkConfig;
import com.mimelor.xiaoyustory.core.AppConfig;
import com.mimelor.xiaoyustory.datas.login.CustomerInfoData;
import com.mimelor.xiaoyustory.datas.register.ResponseUserInfo;
import com.mimelor.xiaoyustory.localdb.IndexDB;
import com.mimelor.xiaoyustory.util.CommonUtil;
import com.mimelor.xiaoyustory.widget.ImagePickerView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import util.ImageFileUtil;
import util.ImageItem;
import util.ImageSelection;

/**
 * 意见详情
 */

public class AdviseActivity extends BaseActivity implements View.OnClickListener, ApkConfig
{

    private static final String logTag = "AdviseActivity";

    private TextView titleView = null;
    private ImageView backButton = null;
    private EditText contentEdit = null;
    private EditText userIdEdit = null;
    private Button submitButton = null;
    private TextView lengthView = null;
    private TextView imageCountView = null;

    /**
     * Taken from AppConfig in initView; when null, neither the image upload nor submitFeedback
     * sends anything.
     */
    private CustomerInfoData customerInfo = null;

    private ImagePickerView imagePicker = null;
    /**
     * Replaced by the picker's list on every submit, while uploadedUrls collects the upload
     * results for the current submit and is cleared at its start.
     */
    ArrayList<ImageItem> selectedImages = null;
    List<String> uploadedUrls = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.pageName = logTag;
    }

    @Override
    protected final void initView()
    {
        super.initView();
        this.customerInfo = AppConfig.getInstance().customerInfo;
        selectedImages = new ArrayList<>();
        uploadedUrls = new ArrayList<>();
    }

    @Override
    protected final void initData()
    {
        titleView = (TextView) findViewById(R.id.tv_title);
        titleView.setText(R.string.advise);
        backButton = (ImageView) findViewById(R.id.iv_back);
        contentEdit = (EditText) findViewById(R.id.et_advise_content);
        userIdEdit = (EditText) findViewById(R.id.et_user_id);
        // With login way 0 the stored userId becomes the prefilled contact; with the default of 1
        // or any other value the field starts empty.
        int userLoginWay = PreferenceUtil.getInt(this, "login_way", 1);
        String phoneNumber = "";
        if (userLoginWay == 0)
        {
            String userId = PreferenceUtil.getString(this, "userId", "");
            phoneNumber = userId;
        }
        userIdEdit.setText(StringUtil.removeSpaces(phoneNumber));
        lengthView = (TextView) findViewById(R.id.tv_text_length);
        imageCountView = (TextView) findViewById(R.id.tv_image_count);
        submitButton = (Button) findViewById(R.id.btn_submit);
        imagePicker = (ImagePickerView) findViewById(R.id.ImagePickerView);
    }

    @Override
    protected final void initListener()
    {
        backButton.setOnClickListener(this);
        submitButton.setOnClickListener(this);
        contentEdit.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {

            }

            @Override
            public void afterTextChanged(Editable s)
            {
                // The counter is the current length over 200, e.g. 37 characters show 37/200; the
                // toast fires on every change once the length is 200 or more.
                String content = s.length() + "/200";
                lengthView.setText(content);
                if (s.length() >= 200)
                {
                    toast.show(R.string.tips_report3);
                }
            }
        });
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // onRestart runs when the activity comes back after being stopped, so the picker's adapter
        // and the n/5 count are refreshed with any selection changes made meanwhile.
        if (imagePicker != null) {
            if (imagePicker.adapter != null) {
                imagePicker.adapter.notifyDataSetChanged();
            }
            List<ImageItem> images = imagePicker.getSelectImages();
            imageCountView.setText(images.size() + "/" + 5);
        }
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
        case R.id.iv_back:
            finish();
            break;
        case R.id.btn_submit:
            // 进行数据校验
            if (StringUtil.isEmpty(getContent()))
            {
                toast.show(R.string.content_null_tips);
                return;
            }
            if (StringUtil.isEmpty(getContact()))
            {
                toast.show(R.string.contract_null_tips);
                return;
            }
            if (!(CommonUtil.isMobileNumber(getContact()) && (getContact().length() == 11)))
            {
                // 不是手机号时按邮箱格式校验
                String contact = getContact();
                if (!Pattern.compile("^\\s*\\w+(?:\\.{0,1}[\\w-]+)*@[a-zA-Z0-9]+(?:[-.][a-zA-Z0-9]+)*\\.[a-zA-Z]+\\s*$")
                        .matcher(contact).matches()) {
                    toast.show(getResources().getString(R.string.contract_error));
                    return;
                }
            }
            // The waiting toast is shown before any request, including when customerInfo is null
            // and nothing is sent.
            toast.show(R.string.feedback_waiting);
            // 上传意见反馈
            selectedImages.clear();
            uploadedUrls.clear();
            selectedImages = imagePicker.getSelectImages();
            // With at least one image the form is posted only from the upload callback; with none,
            // it is posted at once without pictures.
            if (selectedImages != null && selectedImages.size() > 0) {
                //上传图片
                if (customerInfo != null) {
                    IndexDB indexDB = new IndexDB(context);
                    String uploadApi = indexDB.getValue("uploadFileUrl");
                    // appendParam adds the token and client-type query, then formatWithConfig
                    // formats the parameters in it, including %1$s; a null result skips every
                    // upload and shows the failure toast.
                    uploadApi = CommonUtil.appendParam(uploadApi, "userToken=%1$s&type=AndroidMobile");
                    uploadApi = CommonUtil.formatWithConfig(uploadApi);
                    if (uploadApi != null) {
                        for (int i = 0; i < selectedImages.size(); i++) {
                            // Each image is uploaded in its own untagged request under the form
                            // field file.
                            final File file = new File(selectedImages.get(i).getImagePath());
                            String url_encoded = StringUtil.encodeUrl(uploadApi);
                            new HttpRequest.Builder().url(url_encoded).build()
                                    .uploadFile("file", file, ResponseUserInfo.class, new Listener<ResponseUserInfo>() {
                                        @Override
                                        public void onSuccess(ResponseUserInfo data) {
                                            super.onSuccess(data);
                                            uploadedUrls.add(data.getResultObj());
                                            // The form is posted only when the number of returned
                                            // URLs equals the number of selected images, so a
                                            // single failed upload means submitFeedback is not
                                            // called for this submit.
                                            if (uploadedUrls.size() == selectedImages.size()) {
                                                // Builds a JSON string array by hand, quoting each
                                                // URL and putting commas between them: URLs u1 and
                                                // u2 give ["u1","u2"].
                                                String pictureJsonStr = "[";
                                                for (int i = 0; i < uploadedUrls.size(); i++) {
                                                    if (i == uploadedUrls.size() - 1) {
                                                        pictureJsonStr += "\"" + uploadedUrls.get(i) + "\"";
                                                    } else {
                                                        pictureJsonStr += "\"" + uploadedUrls.get(i) + "\",";
                                                    }
                                                }
                                                pictureJsonStr += "]";
                                                submitFeedback(pictureJsonStr);
                                            }
                                        }

                                        @Override
                                        public void onError(Throwable t) {
                                            super.onError(t);
                                            toast.show(R.string.feedback_failed);
                                        }
                                    });
                        }
                    } else {
                        toast.show(R.string.feedback_failed);
                    }
                }
            } else {
                submitFeedback(null);
            }
            break;
        default:
            break;
        }
    }


    /**
     * Posts description, contact, a fixed appName and pictureJson as a form to the customer's
     * feedback URL; pictureJson is null when no images were chosen, and nothing happens when
     * customerInfo is null.
     */
    final void submitFeedback(String pictureJson) {
        if (customerInfo != null) {
            String addAppFeedbackUrl = customerInfo.getAddAppFeedbackUrl();
            addAppFeedbackUrl = CommonUtil.appendParam(addAppFeedbackUrl, "userToken=%1$s&type=AndroidMobile");
            // 此处格式化url中的参数信息
            addAppFeedbackUrl = CommonUtil.formatWithConfig(addAppFeedbackUrl);
            Map<String, String> params = new HashMap<>();
            params.put("description", getContent());
            params.put("contact", getContact());
            params.put("appName", "XiaoYuApp");
            params.put("pictureJson", pictureJson);
            String url_encoded = StringUtil.encodeUrl(addAppFeedbackUrl);
            // cancel is called with the same tag that the new request carries, logTag.
            RetrofitClient.getInstance().cancel(logTag);
            new HttpRequest.Builder().tag(logTag).url(url_encoded).params(params)
                    .build().postForm(String.class, new Listener<String>() {
                @Override
                public void onSuccess(String data) {
                    super.onSuccess(data);
                    // On success the page closes and the picker selection is cleared, so the next
                    // visit starts with no images.
                    toast.show(R.string.feedback_success);
                    finish();
                    imagePicker.clearSelection();
                }

                @Override
                public void onError(Throwable t) {
                    super.onError(t);
                    toast.show(R.string.feedback_failed);
                }
            });
        }
    }

    /**
     * 获取反馈内容
     */
    private String getContent()
    {
        String result = "";
        if (contentEdit != null)
        {
            result = contentEdit.getText().toString().trim();
        }
        // Trim and then removeSpaces, so the value checked for emptiness in onClick is the same
        // one sent as description.
        return StringUtil.removeSpaces(result);
    }

    /**
     * 获取用户联系方式
     */
    private String getContact()
    {
        String result = "";
        if (userIdEdit != null)
        {
            result = userIdEdit.getText().toString().trim();
        }
        return StringUtil.removeSpaces(result);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 carries a photo result; an image is added only when fewer than 9 are
        // already in ImageSelection and the result is RESULT_OK.
        if (requestCode == 1 && imagePicker != null) {
            ImagePickerView picker = imagePicker;
            if (ImageSelection.getInstance().selectedImages.size() < 9 && resultCode == RESULT_OK) {
                // The photo is looked up by photoName directly under the external storage root.
                picker.photoPath = new File(Environment.getExternalStorageDirectory() + "/" + picker.photoName).getPath();
                if (picker.photoPath != null) {
                    Bitmap bitmap = ImageFileUtil.decodeBitmap(picker.photoPath);
                    // 取外部存储根目录之后的相对路径作为文件名
                    String[] parts = picker.photoPath.split("0/");
                    String fileName = "";
                    if (parts != null && parts.length > 1) {
                        fileName = parts[1];
                    }
                    ImageFileUtil.saveBitmap(picker.context, bitmap, fileName);
                    String savedPath = ImageFileUtil.getSaveDirectory(picker.context).getAbsolutePath() + fileName;
                    ImageItem item = new ImageItem();
                    item.setBitmap(bitmap);
                    item.setImagePath(savedPath);
                    // The item keeps both the decoded bitmap and the saved copy's path;
                    // getImagePath is what the upload in onClick reads from each selected item.
                    ImageSelection.getInstance().selectedImages.add(item);
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (imagePicker != null) {
            // Clears the picker selection so it is not kept after this page is destroyed.
            imagePicker.clearSelection();
        }
    }

    @Override
    protected final int getLayoutId() {
        return R.layout.activity_advise;
    }
}
