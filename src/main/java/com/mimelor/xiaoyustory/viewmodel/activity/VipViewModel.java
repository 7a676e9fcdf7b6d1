/*
 * Builds payment request URLs from values stored in IndexDB and sends each as a GET request whose
 * raw String reply goes to a listener supplied by VipModel. loadCustomerInfo fetches the user's
 * recharge information, requestUnifiedOrder creates an order for a product, submitPayOrder submits
 * the record id from a PayOrderResult with a pay type, and queryOrderStatus asks for an order's
 * status. Each method reads a URL template by key, adds a query template with
 * CommonUtil.appendParam and fills the positional slots with String.format. It then passes the
 * result through CommonUtil.formatWithConfig. When input or the stored URL is missing, the first
 * three methods post null to their LiveData instead of sending anything.
 */
package com.mimelor.xiaoyustory.viewmodel.activity;

import android.app.Application;
import android.support.annotation.NonNull;

import com.common.commontool.util.NetworkUtils;
import com.common.commontool.util.StringUtil;
import com.mimelor.retrofit.HttpRequest;
import com.mimelor.xiaoyustory.R;
import com.mimelor.xiaoyustory.model.VipModel;
import com.mimelor.retrofit.interfaces.Listener;
import com.mimelor.xiaoyustory.datas.ProductInfo;
import com.mimelor.xiaoyustory.localdb.IndexDB;
import com.mimelor.xiaoyustory.pay.PayOrderResult;
import com.mimelor.xiaoyustory.util.CommonUtil;
import com.mimelor.xiaoyustory.viewmodel.BaseViewModel;

public class VipViewModel extends BaseViewModel<VipModel>
{
    public VipViewModel(@NonNull Application application)
    {
        super(application);
    }

    /**
     * 查询用户的充值信息
     */
    public final void loadCustomerInfo()
    {
        // Without a network it shows a toast and posts null, the same value a missing URL
        // produces, so observers of customerInfo see one failure value.
        if (!NetworkUtils.isNetworkAvailable(this.context))
        {
            toastMessage.setValue(context.getString(R.string.network_invalid));
            this.model.customerInfo.setValue(null);
            return;
        }
        // 查询用户充值信息URL
        String queryCustomerInfoUrl = new IndexDB(context).getValue("queryCustomerInfoUrl");
        if (StringUtil.isEmpty(queryCustomerInfoUrl))
        {
            this.model.customerInfo.setValue(null);
            return;
        }
        // The stored URL goes to formatWithConfig unchanged, without the appendParam and
        // String.format steps the other methods use.
        queryCustomerInfoUrl = CommonUtil.formatWithConfig(queryCustomerInfoUrl);

        // The reply is requested as a plain String, and the model's listener decides what reaches
        // customerInfo.
        new HttpRequest.Builder().url(queryCustomerInfoUrl).build().get(String.class, this.model.customerInfoListener());
    }

    /**
     * 请求统一下单
     */
    public final void requestUnifiedOrder(final ProductInfo product)
    {
        // A null product posts null to unifiedOrder, so observers get a result even though no
        // request is made.
        if (product == null)
        {
            this.model.unifiedOrder.setValue(null);
            return;
        }

        final IndexDB db = new IndexDB(this.context);
        String unifiedOrderUrl = db.getValue("unifiedOrderUrl");
        if (StringUtil.isEmpty(unifiedOrderUrl))
        {
            this.model.unifiedOrder.setValue(null);
            return;
        }
        // userId is read from the same IndexDB instance as the URL.
        final String userid = db.getValue("userId");
        // %2$d needs an integral product id, or String.format throws
        // IllegalFormatConversionException.
        String orderUrl = CommonUtil.appendParam(unifiedOrderUrl, "userid=%1$s&productid=%2$d&priceCode=%3$s&usertoken=%4$s&iot_client_id=payCleint_xy");

        // The literal "%s" passed for usertoken keeps a %s placeholder in the URL for
        // formatWithConfig; for example userid "u1", product id 5 and code "A" give
        // userid=u1&productid=5&priceCode=A&usertoken=%s&iot_client_id=payCleint_xy.
        orderUrl = String.format(orderUrl, userid, product.getProductid(), product.getCode(), "%s");
        orderUrl = CommonUtil.formatWithConfig(orderUrl.trim());

        // orderListener takes the LiveData to fill, so the same listener factory serves
        // unifiedOrder here and payOrder in submitPayOrder.
        new HttpRequest.Builder().url(orderUrl).build().get(String.class, this.model.orderListener(this.model.unifiedOrder));
    }

    public final void submitPayOrder(PayOrderResult resultInfo, int payType)
    {
        // Only a result code of 1 with a non-null record id and a pay type other than -1 is
        // submitted; any other case posts null to payOrder.
        if (payType == -1 || null == resultInfo || resultInfo.getResult() != 1 || resultInfo.getRecordId() == null)
        {
            this.model.payOrder.setValue(null);
            return;
        }

        // 提交流水号URL
        String payOrdersUrl = new IndexDB(this.context).getValue("payOrdersUrl");

        if (StringUtil.isEmpty(payOrdersUrl))
        {
            this.model.payOrder.setValue(null);
            return;
        }

        payOrdersUrl = CommonUtil.appendParam(payOrdersUrl, "orderNums=%1$s&payType=%2$d&serviceType=10005&is_test=1&iot_client_id=payCleint_xy&usertoken=%3$s&type=AndroidMobile");

        // The record id fills orderNums, payType fills the %d slot, and usertoken again gets a
        // literal "%s" placeholder.
        payOrdersUrl = String.format(payOrdersUrl, resultInfo.getRecordId(), payType, "%s");

        payOrdersUrl = CommonUtil.formatWithConfig(payOrdersUrl.trim());

        new HttpRequest.Builder().url(payOrdersUrl).build().get(String.class, this.model.orderListener(this.model.payOrder));
    }

    public final void queryOrderStatus(String recordId)
    {
        // Unlike the other methods, a missing record id or URL returns without posting anything.
        if (StringUtil.isEmpty(recordId))
        {
            return;
        }
        String getOrderStatusUrl = new IndexDB(this.context).getValue("getOrderStatusUrl");
        if (StringUtil.isEmpty(getOrderStatusUrl))
        {
            return;
        }
        // The string is trimmed after formatting, so spaces around the stored URL do not reach the
        // request.
        getOrderStatusUrl = String.format(CommonUtil.appendParam(getOrderStatusUrl, "orderNum=%1$s&usertoken=%2$s"), recordId, "%s").trim();
        getOrderStatusUrl = CommonUtil.formatWithConfig(getOrderStatusUrl);
        // The reply goes to an anonymous Listener that overrides nothing, so this class stores no
        // order status.
        new HttpRequest.Builder().url(getOrderStatusUrl).build().get(String.class, new Listener<String>() {});
    }
}
