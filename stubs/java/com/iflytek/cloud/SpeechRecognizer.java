// Stand-in for the iflytek recognizer (a microphone and a cloud service, not served): it "hears"
// the text a host hands to setHeardText and answers, on the main thread, with one result in the
// service's JSON shape; with no text it reports an error.
package com.iflytek.cloud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SpeechRecognizer {
    private static String heardText;
    private final Handler handler = new Handler(Looper.getMainLooper());

    /** Host hook: the words the next sessions hear (null: nothing is said). */
    public static void setHeardText(String text) {
        heardText = text;
    }

    public static SpeechRecognizer createRecognizer(Context context, final InitListener listener) {
        final SpeechRecognizer recognizer = new SpeechRecognizer();
        recognizer.handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onInit(0);
            }
        });
        return recognizer;
    }

    public boolean setParameter(String key, String value) {
        return true;
    }

    /** Starts a session; returns 0 and reports through the listener. */
    public int startListening(final RecognizerListener listener) {
        final String text = heardText;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (text == null) {
                    listener.onError(new SpeechError("no speech"));
                    return;
                }
                listener.onBeginOfSpeech();
                listener.onEndOfSpeech();
                listener.onResult(new RecognizerResult(toJson(text)), true);
            }
        });
        return 0;
    }

    /** {"sn":1,"ls":true,"ws":[{"cw":[{"w":text}]}]} */
    private static String toJson(String text) {
        try {
            JSONObject word = new JSONObject().put("w", text);
            JSONObject ws = new JSONObject().put("cw", new JSONArray().put(word));
            return new JSONObject().put("sn", 1).put("ls", true).put("ws", new JSONArray().put(ws)).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public void cancel() {
        handler.removeCallbacksAndMessages(null);
    }

    public boolean destroy() {
        cancel();
        return true;
    }
}
