/*
 * Turns server reply strings into the app's data objects. Most methods share one shape. Blank
 * input returns null. The text is parsed into an org.json JSONObject and written back out, and
 * Gson maps that text onto the target class. A JSONException is logged and becomes null. A few
 * methods first read one field (loginCode, category, list, or result and resultObj) and map only
 * that part. The last three delegate to the generic parseObject helper, which skips the JSONObject
 * step.
 */
package com.mimelor.xiaoyustory.codec;

import android.text.TextUtils;

import com.common.commontool.util.StringUtil;
import com.mimelor.xiaoyustory.achievement.data.AchievementDatas;
import com.mimelor.xiaoyustory.achievement.data.CardExchangeResultDatas;
import com.mimelor.xiaoyustory.achievement.data.CardPageListDatas;
import com.mimelor.xiaoyustory.datas.CategoryDatas;
import com.mimelor.xiaoyustory.datas.CustomerDatas;
import com.mimelor.xiaoyustory.datas.DetailInfoDatas;
import com.mimelor.xiaoyustory.datas.GraphicData;
import com.mimelor.xiaoyustory.datas.OrderProductDatas;
import com.mimelor.xiaoyustory.datas.ProgramCategoryData;
import com.mimelor.xiaoyustory.datas.ProgramDatas;
import com.mimelor.xiaoyustory.datas.ProgramLikeData;
import com.mimelor.xiaoyustory.datas.TerminalInfoDatas;
import com.mimelor.xiaoyustory.datas.login.AAAReturnDatas;
import com.mimelor.xiaoyustory.datas.login.CustomerInfoData;
import com.mimelor.xiaoyustory.datas.login.IndexReturnDatas;
import com.mimelor.xiaoyustory.datas.register.JudgeIsRegisterData;
import com.mimelor.xiaoyustory.datas.register.RegisterDatas;
import com.mimelor.xiaoyustory.datas.register.SetPasswordDatas;
import com.mimelor.xiaoyustory.datas.register.VerificationCodeDatas;
import com.mimelor.xiaoyustory.message.data.AddCommentData;
import com.mimelor.xiaoyustory.message.data.MessageInfo;
import com.mimelor.xiaoyustory.message.data.MineDynamicInfo;
import com.mimelor.xiaoyustory.pay.PayOrderResult;
import com.mimelor.xiaoyustory.push.data.CustomPushInfo;
import com.mimelor.xiaoyustory.push.data.PushHistoryData;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * No fields are kept and every method builds its own Gson, so no call depends on an earlier one
 * and the methods can be called in any order.
 */
public final class JsonParser {

    /**
     * 序列化 判断是是否被注册过JudgeIsRegisterData
     */
    public static JudgeIsRegisterData parseJudgeIsRegisterData(final String jsonData) {
        // Blank input is answered with null before any parsing, so callers must null-check the
        // result.
        if (StringUtil.isNullOrEmpty(jsonData)) {
            return null;
        }

        JudgeIsRegisterData retData;
        try {
            // Parsing into a JSONObject first rejects text that is not a JSON object, such as an
            // array or a bare string, with a JSONException, which the catch below turns into null.
            JSONObject judgeIsRegisterDatas = new JSONObject(jsonData);
            Gson g = new Gson();
            // A type mismatch that Gson reports is not a JSONException, so it is not caught here
            // and reaches the caller.
            retData = g.fromJson(judgeIsRegisterDatas.toString(), JudgeIsRegisterData.class);
        } catch (JSONException e) {
            e.printStackTrace();
            retData = null;
        }

        return retData;
    }

    /**
     * 序列化验证码验证结果
     */
    public static VerificationCodeDatas parseVerificationCodeData(final String jsonData) {
        if (StringUtil.isNullOrEmpty(jsonData)) {
            return null;
        }

        VerificationCodeDatas retData;
        try {
            JSONObject verificationCodeDatas = new JSONObject(jsonData);
            Gson g = new Gson();
            // Gson ignores names with no matching field and leaves absent fields at their
            // defaults, so a partial reply still produces an object rather than null.
            retData = g.fromJson(verificationCodeDatas.toString(), VerificationCodeDatas.class);
        } catch (JSONException e) {
            e.printStackTrace();
            retData = null;
        }

        return retData;
    }

    /**
     * 序列化注册
     */
    public static RegisterDatas parseRegisterDatas(final String jsonData) {
        if (StringUtil.isNullOrEmpty(jsonData)) {
            return null;
        }

        // Starts as null so that every path failing the check below ends in null.
        RegisterDatas retData = null;

        try {
            JSONObject registerDatas = new JSONObject(jsonData);
            Gson g = new Gson();
            retData = g.fromJson(registerDatas.toString(), RegisterDatas.class);

            // A reply is accepted only when resultObj is present and getSetPasswordForMKCURL() is
            // non-empty; otherwise the caller gets null, the same as for a parse failure.
            if (retData != null && retData.getResultObj() != null) {

                if (retData.getResultObj().getSetPasswordForMKCURL() != null
                        && !TextUtils.isEmpty(retData.getResultObj().getSetPasswordForMKCURL())) {
                    return retData;
                } else {
                    return null;
                }

            }
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        // Reached when Gson yields null or resultObj is missing.
        return null;
    }

    /**
     * 序列化设置密码结果
     */
    public static SetPasswordDatas parseSetPasswordDatas(final String jsonData) {
        if (StringUtil.isNullOrEmpty(jsonData)) {
            return null;
        }
        SetPasswordDatas retData;
        try {
            JSONObject setPasswordDatas = new JSONObject(jsonData);
            Gson g = new Gson();
            retData = g.fromJson(setPasswordDatas.toString(), SetPasswordDatas.class);
        } catch (JSONException e) {
            e.printStackTrace();
            retData = null;
        }

        return retData;
    }

    /**
     * 获取loginCode
     */
    public static String parseLoginCode(final String jsonData) {
        // Returns the bare loginCode string rather than a mapped object.
        if (StringUtil.isNullOrEmpty(jsonData)) {
            return null;
        }

        String loginCode;

        try {
            JSONObject jsonObject = new JSONObject(jsonData);
            // getString throws JSONException when loginCode is absent, so a reply without the
            // field gives null.
            loginCode = jsonObject.getString("loginCode");
        } catch (JSONException e) {
            e.printStackTrace();
            loginCode = null;
        }

        return loginCode;
    }

    /**
     * 序列化 登陆
     */
    public static AAAReturnDatas parseAAAReturnDatas(final String jsonData) {
        if (StringUtil.isNullOrEmpty(jsonData)) {
            return null;
        }

        AAAReturnDatas retData;
        try {
            JSONObject aaaDatas = new JSONObject(jsonData);
            Gson g = new Gson();
            retData = g.fromJson(aaaDatas.toString(), AAAReturnDatas.class);
        } catch (JSONException e) {
            e.printStackTrace();
            retData = null;
        }

        return retData;
    }

    /**
     * 序列化首页请求数据
     */
    public static IndexReturnDatas parseIndexReturnDatas(final String jsonData) {
        if (StringUtil.isNullOrEmpty(jsonData)) {
            return null;
        }

        IndexReturnDatas retData;
        try {
            JSONObject indexReturnDatas = new JSONObject(jsonData);
            Gson g = new Gson();
            retData = g.fromJson(indexReturnDatas.toString(), IndexReturnDatas.class);
        } catch (JSONException e) {
            e.printStackTrace();
            retData = null;
        }

        return retData;
    }

    /**
     * 序列化分类列表
     */
    public static List<CategoryDatas> parseCategoryList(final String jsonData) {
        if (StringUtil.isNullOrEmpty(jsonData)) {
            return null;
        }

        try {
            JSONObject completeJsonData = new JSONObject(jsonData);
            Gson g = new Gson();
            // On Android, getString returns a nested array as its JSON text, so the list under
            // category reaches Gson as a string.
            String categoryList = completeJsonData.getString("category");

            // A present but empty category string skips Gson and gives null, so null here can mean
            // a missing, empty or unparsable list.
            if (!StringUtil.isEmpty(categoryList)) {
                // The anonymous TypeToken subclass keeps the element type that erasure would drop,
                // so Gson builds CategoryDatas objects rather than maps; an empty array gives an
                // empty list, not null.
                List<CategoryDatas> retData = g.fromJson(categoryList,
                        new TypeToken<ArrayList<CategoryDatas>>() {
                        }.getType());

                return retData;
            } else {
                return null;
            }
        } catch (Exception e) {
            // Unlike the single-object parsers above, this catch takes every exception, Gson's
            // included, so a malformed list also yields null.
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 序列化分类
     */
    public static CategoryDatas parseCategoryDatas(final String jsonData) {
        if (StringUtil.isNullOrEmpty(jsonData)) {
            return null;
        }

        CategoryDatas retData;

        try {
            JSONObject categoryDatas = new JSONObject(jsonData);
            Gson g = new Gson();
            retData = g.fromJson(categoryDatas.toString(), CategoryDatas.class);
        } catch (JSONException e) {
            e.printStackTrace();
            retData = null;
        }

        return retData;
    }

    /**
     * 序列化用户信息
     */
    public static CustomerInfoData parseCustomerInfoData(final String jsonData) {
        if (StringUtil.isNullOrEmpty(jsonData)) {
            return null;
        }

        CustomerInfoData retData;
        try {
            JSONObject customerInfoData = new JSONObject(jsonData);
            Gson g = new Gson();
            retData = g.fromJson(customerInfoData.toString(), CustomerInfoData.class);
        } catch (JSONException e) {
            e.printStackTrace();
            retData = null;
        }

        return retData;
    }

    /**
     * 序列化故事列表
     */
    public static ProgramDatas parseProgramDatas(final String jsonData) {
        if (StringUtil.isNullOrEmpty(jsonData)) {
            return null;
        }

        ProgramDatas retData = null;
        try {
            JSONObject programDatas = new JSONObject(jsonData);
            Gson g = new Gson();
            retData = g.fromJson(programDatas.toString(), ProgramDatas.class);
        } catch (JSONException e) {
            // 解析失败时返回null
            e.printStackTrace();
        }

        return retData;
    }

    /**
     * 序列化详情信息
     */
    public static DetailInfoDatas parseDetailInfoDatas(String jsonData) {
        if (StringUtil.isNullOrEmpty(jsonData)) {
            return null;
        }

        DetailInfoDatas retData;
        try {
            JSONObject detailInfoDatas = new JSONObject(jsonData);
            Gson g = new Gson();
            retData = g.fromJson(detailInfoDatas.toString(), DetailInfoDatas.class);
        } catch (JSONException e) {
            e.printStackTrace();
            retData = null;
        }

        return retData;
    }

    /**
     * 序列化终端信息
     */
    public static TerminalInfoDatas parseTerminalInfoDatas(String jsonData) {
        if (StringUtil.isNullOrEmpty(jsonData)) {
            return null;
        }

        TerminalInfoDatas retData;

        try {
            JSONObject terminalInfoDatas = new JSONObject(jsonData);
            Gson g = new Gson();
            retData = g.fromJson(terminalInfoDatas.toString(), TerminalInfoDatas.class);
        } catch (JSONException e) {
            e.printStackTrace();
            retData = null;
        }

        return retData;
    }

    /**
     * 序列化客户信息
     */
    public static CustomerDatas parseCustomerDatas(final String jsonData) {
        if (StringUtil.isNullOrEmpty(jsonData)) {
            return null;
        }

        CustomerDatas retData;

        try {
            JSONObject customerDatas = new JSONObject(jsonData);
            Gson g = new Gson();
            retData = g.fromJson(customerDatas.toString(), CustomerDatas.class);
        } catch (JSONException e) {
            e.printStackTrace();
            retData = null;
        }

        return retData;
    }

    /**
     * 序列化获取订单
     */
    public static PayOrderResult parsePayOrderResult(final String jsonData) {
        if (StringUtil.isNullOrEmpty(jsonData)) {
            return null;
        }

        PayOrderResult retData;

        try {
            JSONObject payOrderResult = new JSONObject(jsonData);
            Gson g = new Gson();
            retData = g.fromJson(payOrderResult.toString(), PayOrderResult.class);
        } catch (JSONException e) {
            e.printStackTrace();
            retData = null;
        }

        return retData;
    }

    /**
     * 序列化订单产品信息
     */
    public static OrderProductDatas parseOrderProductDatas(final String jsonData) {
        if (StringUtil.isNullOrEmpty(jsonData)) {
            return null;
        }

        OrderProductDatas retData;
        try {
            JSONObject orderProductDatas = new JSONObject(jsonData);
            Gson g = new Gson();
            retData = g.fromJson(orderProductDatas.toString(), OrderProductDatas.class);
        } catch (JSONException e) {
            e.printStackTrace();
            retData = null;
        }

        return retData;
    }

    /**
     * 序列化节目分类列表
     */
    public static List<ProgramCategoryData> parseProgramCategoryList(final String jsonData) {
        if (StringUtil.isNullOrEmpty(jsonData)) {
            return null;
        }

        try {
            JSONObject completeJsonData = new JSONObject(jsonData);
            Gson g = new Gson();
            // Works like the category list but reads the array under the key list; a reply without
            // that key throws and yields null through the catch.
            String categoryList = completeJsonData.getString("list");

            if (!StringUtil.isEmpty(categoryList)) {
                List<ProgramCategoryData> retData = g.fromJson(categoryList,
                        new TypeToken<ArrayList<ProgramCategoryData>>() {
                        }.getType());

                return retData;
            } else {
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 序列化推送消息
     */
    public static CustomPushInfo parseCustomPushInfo(final String jsonData) {
        if (StringUtil.isNullOrEmpty(jsonData)) {
            return null;
        }

        CustomPushInfo retData;

        try {
            JSONObject customPushInfo = new JSONObject(jsonData);
            Gson g = new Gson();
            retData = g.fromJson(customPushInfo.toString(), CustomPushInfo.class);
        } catch (JSONException e) {
            e.printStackTrace();
            retData = null;
        }

        return retData;
    }

    /**
     * Maps a reply onto GraphicData in the common way; only JSONException is caught, so Gson
     * errors reach the caller.
     */
    public static GraphicData parseGraphicData(final String jsonData) {
        if (StringUtil.isNullOrEmpty(jsonData)) {
            return null;
        }

        GraphicData retData;

        try {
            JSONObject graphicData = new JSONObject(jsonData);
            Gson g = new Gson();
            retData = g.fromJson(graphicData.toString(), GraphicData.class);
        } catch (JSONException e) {
            e.printStackTrace();
            retData = null;
        }

        return retData;
    }

    /**
     * Catches every exception, so unlike the JSONException-only parsers, a Gson mismatch also
     * gives null.
     */
    public static MessageInfo parseMessageInfo(final String jsonData) {
        if(StringUtil.isNullOrEmpty(jsonData)){
            return null;
        }
        try{
            JSONObject obj = new JSONObject(jsonData);
            Gson gson = new Gson();
            String objListStr = obj.toString();
            if(!StringUtil.isEmpty(objListStr)){
                MessageInfo retData = gson.fromJson(objListStr,MessageInfo.class);
                return retData;
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Same steps as parseMessageInfo, with AddCommentData as the target.
     */
    public static AddCommentData parseAddCommentData(final String jsonData) {
        if(StringUtil.isNullOrEmpty(jsonData)){
            return null;
        }
        try{
            JSONObject obj = new JSONObject(jsonData);
            Gson gson = new Gson();
            String objListStr = obj.toString();
            if(!StringUtil.isEmpty(objListStr)){
                AddCommentData retData = gson.fromJson(objListStr,AddCommentData.class);
                return retData;
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Maps a reply onto PushHistoryData; only JSONException is caught, so Gson errors reach the
     * caller.
     */
    public static PushHistoryData parsePushHistoryData(final String jsonData) {
        if (StringUtil.isNullOrEmpty(jsonData)) {
            return null;
        }
        PushHistoryData retData;

        try {
            JSONObject pushHistoryData = new JSONObject(jsonData);
            Gson g = new Gson();
            retData = g.fromJson(pushHistoryData.toString(), PushHistoryData.class);
        } catch (JSONException e) {
            e.printStackTrace();
            retData = null;
        }

        return retData;
    }

    /**
     * Unlike its neighbours, this method checks the reply status and maps only the inner
     * resultObj.
     */
    public static ProgramLikeData parseProgramLikeData(final String jsonData) {
        if(StringUtil.isEmpty(jsonData)){
            return null;
        }
        try{
            JSONObject obj = new JSONObject(jsonData);
            String strResult = obj.getString("result");
            // Only a result equal to "1" goes on; Android's getString turns a numeric 1 into "1".
            // Any other value, or a missing key, ends in null.
            if("1".equals(strResult)){
                // resultObj is read as text and parsed again, so it must be a JSON object or a
                // string holding one. For {"result":"1","resultObj":{...}} the inner object is
                // mapped, while an array there throws and yields null.
                String strResultObj = obj.getString("resultObj");
                JSONObject objlist = new JSONObject(strResultObj);
                Gson gson = new Gson();
                String objListStr = objlist.toString();
                if(!StringUtil.isEmpty(objListStr)){
                    // Gson sees only the inner object, so the result field is not part of
                    // ProgramLikeData.
                    ProgramLikeData retData = gson.fromJson(objListStr,ProgramLikeData.class);
                    return retData;
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Same steps as parseMessageInfo, mapping onto MineDynamicInfo.
     */
    public static MineDynamicInfo parseMineDynamicInfo(final String jsonData) {
        if(StringUtil.isNullOrEmpty(jsonData)){
            return null;
        }
        try{
            JSONObject obj = new JSONObject(jsonData);
            Gson gson = new Gson();
            String objListStr = obj.toString();
            if(!StringUtil.isEmpty(objListStr)){
                MineDynamicInfo retData = gson.fromJson(objListStr,MineDynamicInfo.class);
                return retData;
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }

    /**
     * This and the next two parsers delegate to parseObject instead of repeating the blank check
     * and try block.
     */
    public static AchievementDatas parseAchievementDatas(final String jsonData) {
        return parseObject(jsonData, AchievementDatas.class);
    }

    public static CardPageListDatas parseCardPageList(final String jsonData) {
        return parseObject(jsonData, CardPageListDatas.class);
    }

    public static CardExchangeResultDatas parseCardExchangeResult(final String jsonData) {
        return parseObject(jsonData, CardExchangeResultDatas.class);
    }

    /** The reply parsed with Gson, or null for an empty or malformed reply. */
    private static <T> T parseObject(final String jsonData, Class<T> type) {
        if (StringUtil.isNullOrEmpty(jsonData)) {
            return null;
        }
        try {
            // Gson reads the raw text directly, with no JSONObject step, so any JSON value reaches
            // it; the broad catch turns a syntax or type error into null.
            return new Gson().fromJson(jsonData, type);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

}
