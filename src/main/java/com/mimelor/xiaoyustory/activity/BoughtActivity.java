/*
 * Loads the order list once in initData. The address from IndexDB gets the token and type
 * parameters, goes through CommonUtil, and is fetched as text. Success and failure both go through
 * showOrders, which parses the reply or falls back to an empty list and sets a fresh adapter.
 * orderLists, set there, is what item clicks index into.
 */
package com.mimelor.xiaoyustory.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.mimelor.retrofit.HttpRequest;
import com.mimelor.retrofit.RetrofitClient;
import com.mimelor.retrofit.interfaces.Listener;
import com.mimelor.xiaoyustory.BaseActivity;
import com.mimelor.xiaoyustory.R;
import com.mimelor.xiaoyustory.adapter.OrderListAdapter;
import com.mimelor.xiaoyustory.datas.OrderList;
import com.mimelor.xiaoyustory.localdb.IndexDB;
import com.mimelor.xiaoyustory.util.CommonUtil;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The user's bought programs: the "list" of the orderListUrl reply. A tap opens the bought series
 * (PaySeriesActivity, comeFrom "BoughtActivity").
 */
public class BoughtActivity extends BaseActivity implements AdapterView.OnItemClickListener {
    private static final String TAG = "BoughtActivity";
    private ListView boughtList = null;
    private List<OrderList> orderLists = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pageName = TAG;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_bought;
    }

    @Override
    protected void initData() {
        super.initData();
        boughtList = (ListView) findViewById(R.id.list_bought);
        // ListView shows this view whenever it has no adapter or an empty one, so the empty text
        // also shows while the request is still pending.
        boughtList.setEmptyView(findViewById(R.id.tv_empty_bought));
        boughtList.setOnItemClickListener(this);
        findViewById(R.id.img_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // The parameter string keeps a %1$s positional placeholder in usertoken, and the whole URL
        // then passes through CommonUtil.formatWithConfig before it is used.
        String url = CommonUtil.appendParam(new IndexDB(this).getValue("orderListUrl"), "usertoken=%1$s&type=AndroidMobile");
        // The request is tagged with TAG so that onDestroy can cancel it by the same tag.
        new HttpRequest.Builder().tag(TAG).url(CommonUtil.formatWithConfig(url)).build().get(String.class, new Listener() {
            @Override
            public void onSuccess(Object response) {
                showOrders((String) response);
            }

            @Override
            public void onError(Throwable error) {
                // A failure is passed on as null, so the empty-list path in showOrders handles it
                // too.
                showOrders(null);
            }
        });
    }

    private void showOrders(String json) {
        try {
            // Every failure lands in the catch. A null reply makes JSONObject throw, and a reply
            // without "list", such as {"total":0}, throws on getString; both cases give an empty
            // list.
            orderLists = new Gson().fromJson(new JSONObject(json).getString("list"), new TypeToken<List<OrderList>>() {
            }.getType());
        } catch (Exception e) {
            orderLists = new ArrayList<>();
        }
        boughtList.setAdapter(new OrderListAdapter(this, orderLists));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(this, PaySeriesActivity.class);
        // position indexes orderLists directly, because the list has no header views.
        intent.putExtra("programInfoData", orderLists.get(position).getProgram());
        intent.putExtra("comeFrom", TAG);
        startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Asks RetrofitClient to cancel the request tagged in initData once the screen is
        // destroyed.
        RetrofitClient.getInstance().cancel(TAG);
    }
}
