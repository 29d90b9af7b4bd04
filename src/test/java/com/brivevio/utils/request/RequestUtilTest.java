/*
 * Tests RequestUtil against one loopback PeerServer, started before all tests and stopped after
 * them. CLIENT's private key signs requests, which the server checks with CLIENT's public key.
 * SERVICE's private key signs replies, which the client checks with SERVICE's public key. Swapping
 * these keys or the appId gives the refusal cases, which come back as a Result, and the failure
 * cases, which are thrown as RequestProcessingException.
 */
package com.brivevio.utils.request;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.hutool.core.codec.Base64;
import cn.hutool.crypto.SecureUtil;

import com.alibaba.fastjson.JSONObject;
import com.brivevio.utils.exception.RequestProcessingException;
import com.brivevio.vo.Result;

import java.security.Key;
import java.security.KeyPair;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import peer.PeerServer;

class RequestUtilTest {

    private static final String APP_ID = "app-1";
    private static final String APP_KEY = "0123456789abcdef";
    private static final KeyPair CLIENT = SecureUtil.generateKeyPair("RSA");
    private static final KeyPair SERVICE = SecureUtil.generateKeyPair("RSA");
    private static PeerServer server;

    @BeforeAll
    static void start() throws Exception {
        server = new PeerServer(APP_ID, APP_KEY, key(CLIENT.getPublic()), key(SERVICE.getPrivate()));
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    private static String key(Key key) {
        return Base64.encode(key.getEncoded());
    }

    /**
     * signKey signs outgoing requests and publicKey checks replies; every client built here shares
     * APP_KEY with the server.
     */
    private static RequestUtil client(String url, String appId, Key signKey, Key publicKey) {
        return RequestUtil.init(url, appId, APP_KEY, key(signKey), key(publicKey));
    }

    private static RequestUtil client() {
        return client(server.getUrl(), APP_ID, CLIENT.getPrivate(), SERVICE.getPublic());
    }

    private static Map<String, Object> request() {
        Map<String, Object> req = new HashMap<>();
        req.put("protocolVer", "1.0");
        req.put("reqType", "query");
        req.put("seqNumber", "42");
        req.put("name", "张三");
        req.put("amount", 100);
        return req;
    }

    @Test
    void initRejectsBlankSetting() {
        // Only the appKey is blank here, and init itself is expected to throw, before any request.
        assertThrows(IllegalArgumentException.class, () -> RequestUtil.init(server.getUrl(), APP_ID, " ", "a", "b"));
    }

    @Test
    void doPostRejectsNullMapAndMissingReqType() {
        assertThrows(IllegalArgumentException.class, () -> client().doPost("/api", null));
        Map<String, Object> req = request();
        req.remove("reqType");
        // Dropping just reqType from an otherwise valid map must be enough for doPost to reject
        // it.
        assertThrows(IllegalArgumentException.class, () -> client().doPost("/api", req));
    }

    @Test
    void roundTripReturnsEchoedRequest() {
        // The timeStamp must be epoch milliseconds whatever the host's zone.
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        Result result;
        try {
            result = client().doPost("/api", request());
        } finally {
            // Restoring in finally keeps the changed default zone from leaking into other tests in
            // the JVM.
            TimeZone.setDefault(zone);
        }
        assertEquals(0, result.getErrCode());
        // obj holds the decrypted reply data. The stub echoes what the client encrypted, so name
        // and amount appear nested under data, while reqType and seqNumber stay at the top level.
        JSONObject obj = (JSONObject) result.getObj();
        assertEquals("query", obj.getString("reqType"));
        assertEquals("42", obj.getString("seqNumber"));
        assertEquals("张三", obj.getJSONObject("data").getString("name"));
        assertEquals(100, obj.getJSONObject("data").getIntValue("amount"));
    }

    @Test
    void refusalsComeBackAsResult() {
        // app-2 differs from the server's app-1, so the stub answers 10001 before checking any
        // signature; that reply has no obj, leaving it null.
        Result unknownApp = client(server.getUrl(), "app-2", CLIENT.getPrivate(), SERVICE.getPublic()).doPost("/api", request());
        assertEquals(10001, unknownApp.getErrCode());
        assertEquals("应用不存在", unknownApp.getErrMsg());
        assertNull(unknownApp.getObj());

        // A request signed with SERVICE's private key fails the server's check against CLIENT's
        // public key.
        Result badSignature = client(server.getUrl(), APP_ID, SERVICE.getPrivate(), SERVICE.getPublic()).doPost("/api", request());
        assertEquals(10246, badSignature.getErrCode());
        assertEquals("签名验证失败", badSignature.getErrMsg());
    }

    @Test
    void failuresThrow() throws Exception {
        // The request verifies here, but the reply, signed with SERVICE's private key, is checked
        // against CLIENT's public key and fails.
        RequestProcessingException wrongKey = assertThrows(RequestProcessingException.class,
                () -> client(server.getUrl(), APP_ID, CLIENT.getPrivate(), CLIENT.getPublic()).doPost("/api", request()));
        assertTrue(wrongKey.getMessage().startsWith("签名验证"));
        // The stub answers 404 for any path other than /api.
        RequestProcessingException notFound = assertThrows(RequestProcessingException.class, () -> client().doPost("/other", request()));
        assertEquals("响应状态异常：404", notFound.getMessage());

        // Empty keys are never used, since this server stops before any request; its URL still
        // names the closed port.
        PeerServer stopped = new PeerServer(APP_ID, APP_KEY, "", "");
        stopped.stop();
        RequestProcessingException unreachable = assertThrows(RequestProcessingException.class,
                () -> client(stopped.getUrl(), APP_ID, CLIENT.getPrivate(), SERVICE.getPublic()).doPost("/api", request()));
        assertEquals("发送请求失败", unreachable.getMessage());
    }
}
