package com.mimelor.xiaoyustory.activity;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.common.commontool.util.DensityUtils;
import com.mimelor.xiaoyustory.BaseActivity;
import com.mimelor.xiaoyustory.R;
import com.mimelor.xiaoyustory.core.ApkConfig;
import com.mimelor.xiaoyustory.util.CommonUtil;

public class CopyrightActivity extends BaseActivity implements View.OnClickListener, ApkConfig {

    /** 日志输出标志 */
    private static final String TAG = "CopyrightActivity";

    /** 内容显示类型 */
    private String statementType = null;

    /** 标题 */
    private TextView titleView = null;

    /** 返回 */
    private ImageView backImage = null;

    /** 动态内容布局 */
    private LinearLayout contentLayout = null;

    /** 声明内容 */
    private String content = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.pageName = TAG;
    }

    /**
     * 视图初始化
     */
    @Override
    protected final void initView() {
        statementType = getIntent().getStringExtra("statementType");
    }

    /**
     * 视图数据初始化
     */
    @Override
    protected final void initData() {
        titleView = (TextView) findViewById(R.id.tv_title);
        // This default title is kept only when no statementType was passed; otherwise it is
        // replaced at the end of this method.
        titleView.setText(R.string.copyright);
        backImage = (ImageView) findViewById(R.id.iv_back);
        contentLayout = (LinearLayout) findViewById(R.id.ll_context);

        if (statementType != null) {
        	String title = null;
            switch (statementType) {
            case "copyrightStatement":
                title = getResources().getString(R.string.copyright);
                content = CommonUtil.readAssetString(this.getApplicationContext(),
                                                     "copyright/chinese.txt");
                break;
            case "userAgreement":
                title = getResources().getString(R.string.user_agreement);
                content = CommonUtil.readAssetString(this.getApplicationContext(),
                		"useragreement/chinese.txt");
                break;
            case "report":
                title = getResources().getString(R.string.report_desp);
                content = CommonUtil.readAssetString(this.getApplicationContext(),
                		"report/chinese.txt");
                break;
            default:
                break;
            }
            
            if(content != null){
            	// The literal has an escaped backslash, so this replaces the six characters
            	// backslash, u, 3, 0, 0, 0 as they appear in the asset text with the space string
            	// resource, not an actual ideographic space character.
            	content = content.replace("\\u3000", getResources().getString(R.string.space));
            }
            
            // Pieces alternate by index between body and heading: "intro###Title###body" gives
            // index 0 "intro" as body, index 1 "Title" as heading and index 2 "body" as body.
            String[] contexts = content != null ? content.split("###") : new String[0];
            
            for(int i = 0; i < contexts.length; i++){
    			// Blank or whitespace-only pieces are skipped but still count toward the odd/even
    			// index, so skipping them does not shift the alternation.
    			if(!contexts[i].trim().isEmpty() && !TextUtils.isEmpty(contexts[i])){
    				// Odd indexes become bold 16-size headings in the button colour with no
    				// margins; even indexes become grey 14-size body text with 10-pixel left and
    				// right margins.
    				if(i%2 != 0){
    				      contentLayout.addView(createTableText(contexts[i], 0, 
        						 0, 0, 0, getResources().getColor(R.color.button_color), 16f, true));
    				}else{
    					  contentLayout.addView(createTableText(contexts[i], 10, 
        						 0, 10, 0, Color.parseColor("#66635f"), 14f, false));
    				}
    			}
    		}
            titleView.setText(title);
        }
    }

    /**
     * 视图监听事件初始化
     */
    @Override
    protected final void initListener() {
        backImage.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.iv_back:
            finish();
            break;

        default:
            break;
        }
    }
    
    /** 创建一段声明文字控件 */
    @SuppressWarnings("deprecation")
	private TextView createTableText(String text, int leftMargin, int topMargin, int rightMargin, int bottomMargin, 
    		int color, float size, boolean isBold){
    	
		// Margins are passed to setMargins as pixels and the view wraps its content in both
		// directions.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 
																		 ViewGroup.LayoutParams.WRAP_CONTENT);
		params.setMargins(leftMargin, topMargin, rightMargin, bottomMargin);
		TextView textView = new TextView(context);
		textView.setText(text);
		textView.setTextColor(color);
		// The size argument is read as dp and converted to pixels, then set on the paint directly
		// rather than through setTextSize on the view.
		textView.getPaint().setTextSize(DensityUtils.dp2px(context, size));
		textView.setLayoutParams(params);
		if(isBold){
			textView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD), 0);
		}
		return textView;
    }

    @Override
    protected final int getLayoutId() {
        return R.layout.activity_copyright;
    }
}
