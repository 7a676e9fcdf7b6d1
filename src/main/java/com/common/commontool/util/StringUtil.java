/*
 * String helpers: blank checks, space and reserved-character URL encoding, space removal, and
 * colouring the first occurrence of a mark in a SpannableString. Both URL helpers run text through
 * URLEncoder with UTF-8 and then undo or replace chosen escapes.
 */
package com.common.commontool.util;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public final class StringUtil {
	
    /**
     * 判断是否为空。为空时返回true
     */
    public static boolean isEmpty(String s) {
        // Trimming first means whitespace-only text counts as empty, so "  " gives true.
        return s == null || TextUtils.isEmpty(s.trim());
    }
    
    /**
     * 判断是否为空。为空时返回true
     */
    public static boolean isNullOrEmpty(String s) {
        // The "null" check is exact and untrimmed: "null" gives true, but " null " or "NULL" give
        // false.
        return s == null || TextUtils.isEmpty(s.trim()) || "null".equals(s);
    }
    
    /**
     * 解决空格问题
     * @param currentUrl
     */
    public static String encodeSpaces(String currentUrl){
        if(currentUrl == null){
            return currentUrl;
        }
        
        if (!currentUrl.contains(" ")) {
            return currentUrl;
        }

        String newurl = currentUrl;
        try {
            // URLEncoder turns a space into "+", so existing pluses are parked under a
            // placeholder, spaces then go through "+" to "%20", and the pluses come back; "a b+c"
            // becomes "a%20b+c".
            String oldvalue = URLEncoder.encode(" ", "UTF-8");
            if (currentUrl.contains(oldvalue)) {
                newurl = newurl.replace(oldvalue, "<replace_space_char>");
            }

            newurl = newurl.replace(" ", URLEncoder.encode(" ", "UTF-8"));
            newurl = newurl.replace(oldvalue, "%20");

            newurl = newurl.replace("<replace_space_char>", oldvalue);
        } catch (UnsupportedEncodingException ex) {
            ex.printStackTrace();
        }

        return newurl;
    }

    public static String encodeUrl(String url) {
        if (url == null || TextUtils.isEmpty(url)) {
            return url;
        }

        String newUrl = url;
        try {
            newUrl = URLEncoder.encode(url, "utf-8");
            String colon = URLEncoder.encode(":", "utf-8");
            String f = URLEncoder.encode("/", "utf-8");
            String q = URLEncoder.encode("?", "utf-8");
            String e = URLEncoder.encode("=", "utf-8");
            String a = URLEncoder.encode("&", "utf-8");
            String d = URLEncoder.encode(",", "utf-8");
            // replaceAll takes a regex, but these escapes contain only "%", digits and letters, so
            // they match literally.
            newUrl = newUrl.replaceAll(colon, ":");
            newUrl = newUrl.replaceAll(f, "/");
            newUrl = newUrl.replaceAll(q, "?");
            newUrl = newUrl.replaceAll(e, "=");
            newUrl = newUrl.replaceAll(a, "&");
            newUrl = newUrl.replaceAll(d, ",");
        } catch (UnsupportedEncodingException ex) {
            ex.printStackTrace();
        }

        return newUrl;
    }
    
    /**
     * 去除字符串中所有空格
     * @param str 字符串
     */
    public static String removeSpaces(String str) {
        String result = "";
        if (str == null || TextUtils.isEmpty(str)) {
            return result;
        }
        // Splitting on single spaces and joining the pieces removes every space, so "a  b " gives
        // "ab"; null or empty input gives "" rather than null.
        String[] array = str.split(" ");
        if ((array == null) || (array.length <= 0)) {
        	return result;
        }
        for (int i = 0; i < array.length; i++) {
        	result += array[i];
        }
        
        String space = " ";
		result = result.replace(space, "");
        return result;
	}
    /** True for null, empty or whitespace-only text. */
    public static boolean isBlank(String s) {
        return s == null || s.trim().length() == 0;
    }

    /** The text with the first occurrence of the mark drawn in the accent colour. */
    public static SpannableString buildSpannable(Context context, String text, String mark) {
        SpannableString spannable = new SpannableString(text);
        int start = text.indexOf(mark);
        // Only the first occurrence is coloured; EXCLUSIVE_EXCLUSIVE keeps text later inserted at
        // either edge uncoloured, so text "Total 12" with mark "12" colours positions 6 to 8.
        if (start >= 0) {
            spannable.setSpan(new ForegroundColorSpan(context.getResources().getColor(android.R.color.holo_orange_dark)),
                    start, start + mark.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return spannable;
    }
}
