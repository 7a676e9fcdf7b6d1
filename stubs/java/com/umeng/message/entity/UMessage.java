// Stand-in for Umeng push (a service, not served): a push message as the app reads it.
package com.umeng.message.entity;

import java.util.HashMap;
import java.util.Map;

public class UMessage {
    /** The message's custom key/value pairs. */
    public Map<String, String> extra = new HashMap<>();
}
