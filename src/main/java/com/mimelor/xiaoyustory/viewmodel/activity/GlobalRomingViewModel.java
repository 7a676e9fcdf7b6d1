package com.mimelor.xiaoyustory.viewmodel.activity;

import android.app.Application;
import android.content.Context;
import android.support.annotation.NonNull;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.mimelor.xiaoyustory.datas.MembersEntity;
import com.mimelor.xiaoyustory.viewmodel.BaseViewModel;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Comparator;
import java.util.List;

/**
 * Country calling codes for GlobalRoamingActivity, read from a JSON array in assets and sorted by
 * the pinyin of their Chinese names.
 */
public class GlobalRomingViewModel extends BaseViewModel<Object>
{
    public GlobalRomingViewModel(@NonNull Application application)
    {
        super(application);
    }

    /**
     * Reads the asset (a JSON array of {zh, en, code, locale}); null when it cannot be read.
     */
    public static List<MembersEntity> filledData(Context context, String asset)
    {
        try (InputStreamReader reader = new InputStreamReader(context.getAssets().open(asset), "UTF-8"))
        {
            return new Gson().fromJson(reader, new TypeToken<List<MembersEntity>>() {}.getType());
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 汉字转拼音 (lower case, no tones); other characters are kept as they are.
     */
    public static String getPinyin(String text)
    {
        HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
        format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        StringBuilder pinyin = new StringBuilder();
        for (char c : text.toCharArray())
        {
            String[] readings = null;
            try
            {
                readings = PinyinHelper.toHanyuPinyinStringArray(c, format);
            }
            catch (BadHanyuPinyinOutputFormatCombination e)
            {
                e.printStackTrace();
            }
            pinyin.append(readings == null || readings.length == 0 ? String.valueOf(c) : readings[0]);
        }
        return pinyin.toString();
    }

    /**
     * Orders by group letter ("#" last), then by pinyin.
     */
    public class PinyinComparator implements Comparator<MembersEntity>
    {
        @Override
        public int compare(MembersEntity o1, MembersEntity o2)
        {
            if (!o1.getSortLetters().equals(o2.getSortLetters()))
            {
                if (o1.getSortLetters().equals("#"))
                {
                    return 1;
                }
                if (o2.getSortLetters().equals("#"))
                {
                    return -1;
                }
                return o1.getSortLetters().compareTo(o2.getSortLetters());
            }
            return o1.getPinyin().compareTo(o2.getPinyin());
        }
    }
}
