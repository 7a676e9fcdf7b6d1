package com.mimelor.xiaoyustory.model;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;
import android.content.Context;

import com.mimelor.retrofit.HttpRequest;
import com.mimelor.retrofit.interfaces.Listener;
import com.mimelor.xiaoyustory.codec.JsonParser;
import com.mimelor.xiaoyustory.datas.ProgramDatas;
import com.mimelor.xiaoyustory.datas.ProgramList;
import com.mimelor.xiaoyustory.datas.register.VerificationCodeDatas;
import com.mimelor.xiaoyustory.localdb.IndexDB;
import com.mimelor.xiaoyustory.util.CommonUtil;

import java.util.List;

/**
 * Card package data for CardPackageViewModel: the programs held by the user's listen cards, and
 * the results of exchanging and deleting a card (the card's position on success, else null).
 */
public class CardPackageModel
{
    public static final String REQUEST_TAG = "CardPackageModel";

    public final MutableLiveData<Integer> exchangeResult = new MutableLiveData<>();
    public final MutableLiveData<Integer> deleteResult = new MutableLiveData<>();
    private final MutableLiveData<List<ProgramList>> packages = new MutableLiveData<>();

    /**
     * Requests the listen-card programs; the list (null on failure) arrives in the returned data.
     */
    public LiveData<List<ProgramList>> loadPackages(Context context)
    {
        String url = CommonUtil.formatWithConfig(CommonUtil.appendParam(new IndexDB(context).getValue("getProgramListByListenCard"),
                "usertoken=%1$s&type=AndroidMobile"));
        new HttpRequest.Builder().url(url).build().get(String.class, new Listener<String>()
        {
            @Override
            public void onSuccess(String data)
            {
                ProgramDatas programDatas = JsonParser.parseProgramDatas(data);
                packages.setValue(programDatas == null ? null : programDatas.getList());
            }

            @Override
            public void onError(Throwable e)
            {
                packages.setValue(null);
            }
        });
        return packages;
    }

    /** Publishes position into target when the reply's result is 1, else null. */
    public Listener<VerificationCodeDatas> resultListener(final MutableLiveData<Integer> target, final int position)
    {
        return new Listener<VerificationCodeDatas>()
        {
            @Override
            public void onSuccess(VerificationCodeDatas data)
            {
                target.setValue(data != null && data.getResult() == 1 ? position : null);
            }

            @Override
            public void onError(Throwable e)
            {
                target.setValue(null);
            }
        };
    }
}
