package com.mimelor.xiaoyustory.codec;

import org.json.JSONArray;
import org.json.JSONObject;

/** Reads the recognised text out of a speech recognition result: the words of ws[].cw[0].w joined. */
public final class VoiceResultParser {

    public static String parse(String json) {
        StringBuilder text = new StringBuilder();
        try {
            JSONArray words = new JSONObject(json).getJSONArray("ws");
            for (int i = 0; i < words.length(); i++) {
                JSONArray candidates = words.getJSONObject(i).getJSONArray("cw");
                text.append(candidates.getJSONObject(0).getString("w"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return text.toString();
    }
}
