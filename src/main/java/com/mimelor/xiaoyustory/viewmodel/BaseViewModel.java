package com.mimelor.xiaoyustory.viewmodel;

import android.app.Application;
import android.arch.lifecycle.AndroidViewModel;
import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;
import android.content.Context;
import android.support.annotation.NonNull;

import java.lang.reflect.ParameterizedType;

/**
 * 描述: MVVM方案的ViewModel基类. M is the model class (first generic argument), created by
 * initModel; toastMessage and loading are observed by BaseMvvmActivity.
 */
public class BaseViewModel<M> extends AndroidViewModel
{
    protected Context context = null;
    public M model = null;
    protected final MutableLiveData<String> toastMessage = new MutableLiveData<>();
    public final Loading loading = new Loading();

    public BaseViewModel(@NonNull Application application)
    {
        super(application);
        context = application;
        initModel();
    }

    /**
     * Creates the model from the subclass's generic argument with its no-argument constructor.
     */
    @SuppressWarnings("unchecked")
    protected void initModel()
    {
        try
        {
            model = ((Class<M>) ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0]).newInstance();
        }
        catch (ReflectiveOperationException e)
        {
            throw new RuntimeException(e);
        }
    }

    public LiveData<String> getToastMessage()
    {
        return toastMessage;
    }

    protected void showToast(int resId)
    {
        toastMessage.setValue(context.getString(resId));
    }

    /** 加载状态 */
    public static class Loading
    {
        private final MutableLiveData<Integer> liveData = new MutableLiveData<>();

        public LiveData<Integer> getLiveData()
        {
            return liveData;
        }
    }
}
