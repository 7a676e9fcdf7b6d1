/*
 * Gives the card-package screen a lazily built list of programs and sends requests to redeem or
 * delete a listen card. getProgramList creates a MediatorLiveData once and subscribes it to the
 * LiveData returned by CardPackageModel.loadPackages, passing on only non-null lists;
 * refreshPackages calls loadPackages again. exchangeListenCard checks the 18-character code and
 * posts it as a form, and deleteListenCard sends the card id in a GET. Both first cancel the
 * request under CardPackageModel.REQUEST_TAG, and their results reach exchangeResult or
 * deleteResult through model.resultListener together with the list position.
 */
package com.mimelor.xiaoyustory.viewmodel.fragment;

import android.app.Application;
import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MediatorLiveData;
import android.arch.lifecycle.Observer;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.common.commontool.util.NetworkUtils;
import com.common.commontool.util.RegexUtil;
import com.common.commontool.util.StringUtil;
import com.mimelor.retrofit.HttpRequest;
import com.mimelor.retrofit.RetrofitClient;
import com.mimelor.xiaoyustory.R;
import com.mimelor.xiaoyustory.core.ActivityCallback;
import com.mimelor.xiaoyustory.model.CardPackageModel;
import com.mimelor.xiaoyustory.datas.ListenCardData;
import com.mimelor.xiaoyustory.datas.ProgramList;
import com.mimelor.xiaoyustory.datas.register.VerificationCodeDatas;
import com.mimelor.xiaoyustory.localdb.IndexDB;
import com.mimelor.xiaoyustory.util.CommonUtil;
import com.mimelor.xiaoyustory.viewmodel.BaseViewModel;

import java.util.List;

public class CardPackageViewModel extends BaseViewModel<CardPackageModel> implements ActivityCallback
{
    /**
     * 系列专辑列表
     */
    private MediatorLiveData<List<ProgramList>> programList = null;

    public CardPackageViewModel(@NonNull Application application)
    {
        super(application);
        initModel();
    }

    /**
     * Only the first call builds the mediator and starts a load; later calls return the same
     * instance without loading again.
     */
    public final LiveData<List<ProgramList>> getProgramList()
    {
        if (this.programList == null)
        {
            this.programList = new MediatorLiveData<>();
            // Setting null gives an observer attached before the first load an initial null value;
            // setValue must run on the main thread, so this getter must be called there too.
            this.programList.setValue(null);
            MediatorLiveData<List<ProgramList>> liveData = this.programList;
            LiveData<List<ProgramList>> source = this.model.loadPackages(this.context);
            Observer<List<ProgramList>> observer = new Observer<List<ProgramList>>()
            {
                @Override
                public final void onChanged(@Nullable List<ProgramList> programLists)
                {
                    // Null lists from the source are dropped, so the mediator keeps showing its
                    // last non-null list.
                    if (programLists != null)
                    {
                        programList.setValue(programLists);
                    }
                }
            };
            // 手动添加数据源,同一数据源不可绑定不同的观察者
            liveData.addSource(source, observer);
        }
        return this.programList;
    }

    public final void refreshPackages()
    {
        // Without a network it only shows a toast; no result LiveData is touched.
        if (!NetworkUtils.isNetworkAvailable(this.context))
        {
            showToast(R.string.network_invalid);
            return;
        }
        // The LiveData returned here is discarded, so only a source already added in
        // getProgramList can pass new data to observers.
        this.model.loadPackages(this.context);
    }

    /**
     * 兑换听力卡
     */
    public final void exchangeListenCard(int position, ProgramList program)
    {
        if (!NetworkUtils.isNetworkAvailable(this.context))
        {
            showToast(R.string.network_invalid);
            return;
        }
        CardPackageModel model = this.model;
        Context context = this.context;
        // A program without a listen card leaves the method without a request and without posting
        // a result.
        if (program.getListenCard() != null)
        {
            // For example an 18-character code such as ABCDEFGH1234567890 passes the check below,
            // while a 17-character code or one containing "-" posts null to exchangeResult.
            String listenCode = program.getListenCard().getListenCode();
            // 兑换码须为18位字母或数字
            if (StringUtil.isBlank(listenCode) || !RegexUtil.matches("^[A-Za-z0-9]+$", listenCode)
                    || listenCode.length() != 18)
            {
                model.exchangeResult.setValue(null);
                return;
            }
            String exchangeUrl = new IndexDB(context).getValue("listenCardExchangeUrl");
            if (StringUtil.isBlank(exchangeUrl))
            {
                model.exchangeResult.setValue(null);
                return;
            }
            // The appendParam output goes straight to formatWithConfig with no String.format step,
            // so the %1$s slot is still in the string handed over.
            String requestUrl = CommonUtil.formatWithConfig(CommonUtil.appendParam(exchangeUrl, "usertoken=%1$s&type=AndroidMobile"));
            if (StringUtil.isBlank(requestUrl))
            {
                model.exchangeResult.setValue(null);
                return;
            }
            // exchangeListenCard and deleteListenCard both use REQUEST_TAG, so an exchange or
            // delete still pending under that tag is cancelled before this one is sent.
            RetrofitClient.getInstance().cancel(CardPackageModel.REQUEST_TAG);
            // The code travels as the form field redemptionCode, and the position goes with the
            // target LiveData to resultListener.
            new HttpRequest.Builder().url(requestUrl).tag(CardPackageModel.REQUEST_TAG).param("redemptionCode", listenCode).build()
                    .postForm(VerificationCodeDatas.class, model.resultListener(model.exchangeResult, position));
        }
    }

    /**
     * 删除听力卡
     */
    public final void deleteListenCard(int position, ListenCardData listenCard)
    {
        if (!NetworkUtils.isNetworkAvailable(this.context))
        {
            showToast(R.string.network_invalid);
            return;
        }
        CardPackageModel model = this.model;
        Context context = this.context;
        // Only a card whose status is 1 is deleted; a null card or any other status does nothing
        // and posts nothing.
        if (listenCard != null && listenCard.getStatus() == 1)
        {
            int id = listenCard.getId();
            // A literal "%s" fills the usertoken slot and the id fills %2$d; id 42 gives
            // usertoken=%s&id=42&type=AndroidMobile before formatWithConfig.
            String deleteUrl = CommonUtil.formatWithConfig(String.format(CommonUtil.appendParam(new IndexDB(context).getValue("delPackageListenCardUrl"),
                    "usertoken=%1$s&id=%2$d&type=AndroidMobile"), "%s", id));
            if (StringUtil.isBlank(deleteUrl))
            {
                model.deleteResult.setValue(null);
                return;
            }
            // Same shared tag as the exchange request, so starting a delete cancels a pending
            // exchange too.
            RetrofitClient.getInstance().cancel(CardPackageModel.REQUEST_TAG);
            new HttpRequest.Builder().tag(CardPackageModel.REQUEST_TAG).url(deleteUrl).build()
                    .get(VerificationCodeDatas.class, model.resultListener(model.deleteResult, position));
        }
    }
}
