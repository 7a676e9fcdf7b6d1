/*
 * Builds a report on one program. The user ticks reasons from the report_reasons array and may
 * type a description; the report button posts both with the program's id, name and media type.
 * initView builds the reason list and adapter and registers this activity as the adapter's check
 * listener, which records each tick in the adapter's checkedStates by position. onClick reads
 * those states back in list order. A reply with result 1 closes the screen; any other reply, or an
 * error, only shows a failure toast.
 */
package com.mimelor.xiaoyustory.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.mimelor.retrofit.HttpRequest;
import com.mimelor.retrofit.interfaces.Listener;
import com.mimelor.xiaoyustory.BaseActivity;
import com.mimelor.xiaoyustory.R;
import com.mimelor.xiaoyustory.adapter.ReportReasonAdapter;
import com.mimelor.xiaoyustory.datas.ProgramInfoData;
import com.mimelor.xiaoyustory.datas.register.ResponseUserInfo;
import com.mimelor.xiaoyustory.localdb.IndexDB;
import com.mimelor.xiaoyustory.util.CommonUtil;

import java.util.Arrays;
import java.util.List;

/**
 * Reports a program (extras "program" and "mediaType" from ShareUtil): the checked reasons and a
 * description are posted to the stored reportUrl.
 */
public class ReportActivity extends BaseActivity implements View.OnClickListener, ReportReasonAdapter.OnCheckChangeListener {
    private static final String TAG = "ReportActivity";
    private ProgramInfoData program = null;
    private int mediaType = 0;
    private List<String> reasons = null;
    private ReportReasonAdapter adapter = null;
    private EditText reportEdit = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pageName = TAG;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_report;
    }

    @Override
    protected void initView() {
        reportEdit = (EditText) findViewById(R.id.et_report);
        // Fixed-size list backed by the resource array; index i here is the position the adapter
        // reports in onCheckChanged.
        reasons = Arrays.asList(getResources().getStringArray(R.array.report_reasons));
        adapter = new ReportReasonAdapter(this, reasons);
        // Set right after construction so every tick reaches onCheckChanged.
        adapter.listener = this;
        ((ListView) findViewById(R.id.lv_reason)).setAdapter(adapter);
    }

    @Override
    protected void initData() {
        program = (ProgramInfoData) getIntent().getSerializableExtra("program");
        // Falls back to 0 when the launching intent has no mediaType extra.
        mediaType = getIntent().getIntExtra("mediaType", 0);
    }

    @Override
    protected void initListener() {
        findViewById(R.id.iv_back).setOnClickListener(this);
        findViewById(R.id.btn_report).setOnClickListener(this);
    }

    @Override
    public void onCheckChanged(int position, String reason, boolean checked) {
        // The tick is kept by list position in the adapter's map, which onClick reads back when it
        // builds the reason string.
        adapter.checkedStates.put(position, checked);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.iv_back) {
            finish();
            return;
        }
        // Ticked reasons are joined with commas in list order; ticks on positions 0 and 2 give
        // "first,third", with no leading comma.
        StringBuilder checkedReasons = new StringBuilder();
        for (int i = 0; i < reasons.size(); i++) {
            if (adapter.checkedStates.get(i)) {
                checkedReasons.append(checkedReasons.length() > 0 ? "," : "").append(reasons.get(i));
            }
        }
        String description = reportEdit.getText().toString().trim();
        // The report needs at least one ticked reason or a description. Because of the trim, text
        // made only of spaces counts as empty.
        if (checkedReasons.length() == 0 && description.isEmpty()) {
            toast.show(R.string.content_null_tips);
            return;
        }
        // Appends usertoken and type parameters to the stored reportUrl. usertoken carries the
        // positional placeholder %1$s rather than a value, and the whole URL then goes through
        // formatWithConfig.
        String url = CommonUtil.formatWithConfig(CommonUtil.appendParam(new IndexDB(this).getValue("reportUrl"), "usertoken=%1$s&type=AndroidMobile"));
        // program must have come in with the intent in initData, since its id and name are read
        // here.
        new HttpRequest.Builder().tag(TAG).url(url)
                .param("programId", String.valueOf(program.getVideoId()))
                .param("programName", program.getVideoName())
                .param("mediaType", String.valueOf(mediaType))
                .param("reason", checkedReasons.toString())
                .param("description", description)
                .build().postForm(ResponseUserInfo.class, new Listener<ResponseUserInfo>() {
            @Override
            public void onSuccess(ResponseUserInfo data) {
                // Only result 1 counts as accepted; a null body is treated the same as a failure.
                if (data != null && data.getResult() == 1) {
                    toast.show(R.string.feedback_success);
                    finish();
                } else {
                    toast.show(R.string.feedback_failed);
                }
            }

            @Override
            public void onError(Throwable e) {
                toast.show(R.string.feedback_failed);
            }
        });
    }
}
