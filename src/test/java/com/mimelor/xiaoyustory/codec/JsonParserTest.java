/*
 * Checks that JsonParser turns the server's login reply into an AAAReturnDatas with its return
 * code, user token and EPG domain, and reads loginCode from its own reply. It also checks that
 * text that is not JSON, an empty string, or a reply without loginCode each give null.
 */
package com.mimelor.xiaoyustory.codec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.mimelor.xiaoyustory.datas.login.AAAReturnDatas;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JsonParserTest {

    @Test
    public void readsTheLoginReplyAndItsLoginCode() {
        AAAReturnDatas reply = JsonParser.parseAAAReturnDatas(
                "{\"returnCode\":\"0\",\"usertoken\":\"tok-1\",\"epgdomain\":\"http://127.0.0.1:8660/epg/index?\"}");
        assertEquals("0", reply.getReturnCode());
        assertEquals("tok-1", reply.getUsertoken());
        assertEquals("http://127.0.0.1:8660/epg/index?", reply.getEpgdomain());
        assertEquals("4711", JsonParser.parseLoginCode("{\"loginCode\":\"4711\"}"));
    }

    @Test
    public void aMalformedOrEmptyReplyGivesNull() {
        assertNull(JsonParser.parseAAAReturnDatas("not json"));
        assertNull(JsonParser.parseAAAReturnDatas(""));
        assertNull(JsonParser.parseLoginCode("{}"));
    }
}
