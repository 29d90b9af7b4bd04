/*
 * Runs one signed, encrypted request end to end against a local PeerServer and prints the returned
 * Result as JSON. Two RSA pairs are made. The client's private key signs the request, which the
 * server checks with the client's public key. The service's private key signs the reply, and its
 * public key goes to RequestUtil. Both sides get the same 16-character appKey, which the server
 * uses as its AES key.
 */
import cn.hutool.core.codec.Base64;
import cn.hutool.crypto.SecureUtil;

import com.alibaba.fastjson.JSON;
import com.brivevio.utils.request.RequestUtil;

import java.security.KeyPair;
import java.util.HashMap;
import java.util.Map;

import peer.PeerServer;

/** Posts one request to the stand-in service (stubs/peer/PeerServer) and prints the Result. */
public class Example {

    public static void main(String[] args) throws Exception {
        KeyPair client = SecureUtil.generateKeyPair("RSA");
        KeyPair service = SecureUtil.generateKeyPair("RSA");
        String appKey = "0123456789abcdef";
        PeerServer server = new PeerServer("app-1", appKey, Base64.encode(client.getPublic().getEncoded()),
                Base64.encode(service.getPrivate().getEncoded()));
        try {
            Map<String, Object> req = new HashMap<>();
            req.put("protocolVer", "1.0");
            req.put("reqType", "query");
            req.put("seqNumber", "42");
            req.put("name", "张三");
            req.put("amount", 100);
            RequestUtil requestUtil = RequestUtil.init(server.getUrl(), "app-1", appKey,
                    Base64.encode(client.getPrivate().getEncoded()), Base64.encode(service.getPublic().getEncoded()));
            System.out.println(JSON.toJSONString(requestUtil.doPost("/api", req)));
        } finally {
            // Stopping in finally frees the loopback port even when doPost throws.
            server.stop();
        }
    }
}
