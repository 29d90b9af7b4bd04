/*
 * Stand-in for the remote service that RequestUtil calls: the peer's side of the envelope, on a
 * local JDK HttpServer, using the project's own AesSignUtil and RsaUtil. Test and example use only.
 */
package peer;

import cn.hutool.core.io.IoUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.brivevio.utils.digest.AesSignUtil;
import com.brivevio.utils.digest.RsaUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class PeerServer {

    private final String appId;
    private final String appKey;
    private final String clientPublicKey;
    private final String privateKey;
    private final HttpServer server;

    public PeerServer(String appId, String appKey, String clientPublicKey, String privateKey) throws IOException {
        this.appId = appId;
        this.appKey = appKey;
        this.clientPublicKey = clientPublicKey;
        this.privateKey = privateKey;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String getUrl() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        if (!"/api".equals(exchange.getRequestURI().getPath())) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        JSONObject req = JSON.parseObject(IoUtil.readUtf8(exchange.getRequestBody()));
        byte[] body = answer(req).toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private JSONObject answer(JSONObject req) {
        JSONObject reply = new JSONObject();
        String reqData = req.getString("reqData");
        if (!appId.equals(req.getString("appId"))) {
            reply.put("errCode", 10001);
            reply.put("errMsg", "应用不存在");
        } else if (!RsaUtil.verify(appId, reqData, req.getString("timeStamp"), req.getString("sign"), clientPublicKey)) {
            reply.put("errCode", 10246);
            reply.put("errMsg", "签名验证失败");
        } else if (Math.abs(System.currentTimeMillis() - req.getLongValue("timeStamp")) > 300000) {
            reply.put("errCode", 10002);
            reply.put("errMsg", "时间戳无效");
        } else {
            // The reply echoes the {data, reqType, seqNumber} that was read, in a fresh envelope.
            String encrypted = AesSignUtil.encrypt(appKey, AesSignUtil.decrypt(appKey, reqData));
            String timeStamp = String.valueOf(System.currentTimeMillis());
            JSONObject obj = new JSONObject();
            obj.put("reqData", encrypted);
            obj.put("timeStamp", timeStamp);
            obj.put("sign", RsaUtil.sign(appId, encrypted, timeStamp, privateKey));
            reply.put("errCode", 0);
            reply.put("errMsg", "成功");
            reply.put("obj", obj);
        }
        return reply;
    }
}
