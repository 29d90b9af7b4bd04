/*
 * Sends a JSON POST request to a configured service and unwraps its reply. The request map is
 * nested with reqType and seqNumber, AES-encrypted with appKey, RSA-signed with signKey over
 * appId, ciphertext and timestamp, and then put in an outer envelope. On the reply, the HTTP
 * status is checked, the JSON is parsed, and errCode 10246 ends early as a failure. Otherwise the
 * obj signature is verified with publicKey and its reqData is decrypted with appKey into the
 * Result. The five-argument constructor and init reject blank settings, but the no-argument
 * constructor and the setters skip that check.
 */
package com.brivevio.utils.request;

import cn.hutool.http.HttpRequest;
import cn.hutool.http.HttpResponse;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.brivevio.utils.digest.AesSignUtil;
import com.brivevio.utils.digest.RsaUtil;
import com.brivevio.utils.exception.RequestProcessingException;
import com.brivevio.vo.Result;

import java.io.IOException;
import java.util.Map;
import java.util.Optional;

import lombok.Data;
import lombok.NoArgsConstructor;

import org.apache.commons.lang3.StringUtils;

/**
 * Lombok generates getters, setters, equals, hashCode and toString, so all five settings can be
 * changed after construction.
 */
@Data
@NoArgsConstructor
public class RequestUtil {

    /**
     * Used only to verify response signatures. signKey signs requests, appKey is the AES key in
     * both directions, and appId goes into the envelope and both signatures.
     */
    private String publicKey;
    private String serviceUrl;
    private String appId;
    private String appKey;
    private String signKey;

    /**
     * Throws IllegalArgumentException if any value is null, empty or whitespace-only, before any
     * field is assigned.
     */
    public RequestUtil(String serviceUrl, String appId, String appKey, String signKey, String publicKey) {
        validateParams(serviceUrl, appId, appKey, signKey, publicKey);

        this.serviceUrl = serviceUrl;
        this.appId = appId;
        this.appKey = appKey;
        this.signKey = signKey;
        this.publicKey = publicKey;
    }

    public static RequestUtil init(String serviceUrl, String appId, String appKey, String signKey, String publicKey) {
        return new RequestUtil(serviceUrl, appId, appKey, signKey, publicKey);
    }

    /**
     * Stops at the first blank value, and the message does not say which one.
     */
    private void validateParams(String... params) {
        for (String param : params) {
            if (StringUtils.isBlank(param)) {
                throw new IllegalArgumentException("参数不能为空");
            }
        }
    }

    /**
     * The path is appended with no separator handling, so serviceUrl "base/" and path "x" give
     * "base/x". req must hold non-blank protocolVer and reqType.
     */
    public Result doPost(String path, Map<String, Object> req) {
        if (req == null) {
            throw new IllegalArgumentException("请求体不能为空");
        }

        String url = this.serviceUrl + path;
        String jsonString = generateJsonString(req);
        HttpResponse response = sendPostRequest(url, jsonString);
        return processResponse(response);
    }

    /**
     * Any failure while building or executing the request is wrapped. A completed exchange is
     * returned whatever its status, and processResponse judges the status.
     */
    private HttpResponse sendPostRequest(String url, String body) {
        try {
            return HttpRequest.post(url)
                    .body(body)
                    .contentType("application/json;charset=UTF-8")
                    .execute();
        } catch (Exception e) {
            throw new RequestProcessingException("发送请求失败", e);
        }
    }

    private Result processResponse(HttpResponse response) {
        // Only 2xx statuses pass.
        if (!response.isOk()) {
            throw new RequestProcessingException("响应状态异常：" + response.getStatus());
        }

        String responseBody = response.body();

        // 解析响应JSON
        Map<String, Object> jsonMap;
        try {
            // The casts below expect errCode to be parsed as an Integer and errMsg as a String.
            jsonMap = JSON.parseObject(responseBody, Map.class);
        } catch (Exception e) {
            throw new RequestProcessingException("响应JSON解析失败", e);
        }

        // 处理错误码
        if (jsonMap.containsKey("errCode") && jsonMap.get("errCode").equals(10246)) {
            // Because equals is used, this matches only an Integer 10246. Neither signature check
            // nor decryption runs on this path.
            return Result.failure((String) jsonMap.get("errMsg"), (Integer) jsonMap.get("errCode"));
        }

        // 解密数据
        String decryptedData = decryptResponseData(jsonMap);

        // 返回响应结果
        JSONObject jsonObject = JSON.parseObject(decryptedData);
        // Carries the outer errCode and errMsg, plus the decrypted obj, which is absent when the
        // reply had no obj.
        Result result = new Result();
        result.setErrCode((Integer) jsonMap.get("errCode"));
        result.setErrMsg((String) jsonMap.get("errMsg"));
        result.setObj(jsonObject);
        return result;
    }

    private String decryptResponseData(Map<String, Object> jsonMap) {
        // A missing obj returns null and skips both verification and decryption.
        Optional<Map<String, Object>> optionalDataMap = Optional.ofNullable((Map<String, Object>) jsonMap.get("obj"));
        if (!optionalDataMap.isPresent()) {
            return null;
        }

        Map<String, Object> dataMap = optionalDataMap.get();
        // obj must contain reqData. Its string form is both the signed value and the ciphertext.
        String reqData = dataMap.get("reqData").toString();

        // 验证签名
        verifySignature(dataMap, reqData);

        // 解密响应数据
        try {
            return AesSignUtil.decrypt(appKey, reqData);
        } catch (Exception e) {
            throw new RequestProcessingException("解密失败", e);
        }
    }
    // 验证签名
    private void verifySignature(Map<String, Object> dataMap, String reqData) {
        try {
            // Checks the same three inputs that generateSignature signs on requests: appId, data
            // and timeStamp.
            boolean isVerified = RsaUtil.verify(appId, reqData, (String) dataMap.get("timeStamp"), (String) dataMap.get("sign"), publicKey);
            if (!isVerified) {
                throw new RequestProcessingException("签名验证失败");
            }
        } catch (Exception e) {
            throw new RequestProcessingException("签名验证错误", e);
        }
    }

    /**
     * data holds the whole map, control keys included. For example, {protocolVer:"1", reqType:"Q",
     * amt:5} puts all three keys in data, copies reqType "Q" beside it, and leaves seqNumber null.
     */
    private String generateJsonString(Map<String, Object> req) {
        JSONObject nestedJson = new JSONObject(req);

        String protocolVer = getStringParameter(req, "protocolVer", true);
        String reqType = getStringParameter(req, "reqType", true);
        // Optional, so a missing seqNumber stays null.
        String seqNumber = getStringParameter(req, "seqNumber", false);

        try {
            return createRequestJson(nestedJson, protocolVer, reqType, seqNumber);
        } catch (IOException e) {
            throw new RequestProcessingException("生成JSON字符串失败", e);
        }
    }

    /**
     * Order matters. The inner JSON is serialized, then encrypted, then signed, so protocolVer
     * travels only in plain form in the envelope.
     */
    private String createRequestJson(JSONObject nestedJson, String protocolVer, String reqType, String seqNumber) throws IOException {
        JSONObject reqDataJson = new JSONObject();
        reqDataJson.put("data", nestedJson);
        reqDataJson.put("reqType", reqType);
        reqDataJson.put("seqNumber", seqNumber);

        String reqDataString = reqDataJson.toString();
        String encryptedData = encryptRequestData(reqDataString);

        return buildOuterRequestJson(encryptedData, protocolVer);
    }

    private String encryptRequestData(String reqDataString) {
        try {
            return AesSignUtil.encrypt(appKey, reqDataString);
        } catch (Exception e) {
            throw new RequestProcessingException("加密错误", e);
        }
    }

    private String buildOuterRequestJson(String encryptedData, String protocolVer) {
        JSONObject outerRequestJson = new JSONObject();
        // Epoch milliseconds. This one string is both signed and sent, so it must not be
        // recomputed between the two.
        String timeStamp = String.valueOf(System.currentTimeMillis());
        // The signature covers appId, the ciphertext and this timestamp, but not protocolVer.
        String sign = generateSignature(encryptedData, timeStamp);

        outerRequestJson.put("appId", appId);
        outerRequestJson.put("reqData", encryptedData);
        outerRequestJson.put("timeStamp", timeStamp);
        outerRequestJson.put("sign", sign);
        outerRequestJson.put("protocolVer", protocolVer);

        return outerRequestJson.toString();
    }

    private String generateSignature(String encryptedData, String timeStamp) {
        try {
            return RsaUtil.sign(appId, encryptedData, timeStamp, signKey);
        } catch (Exception e) {
            throw new RequestProcessingException("生成签名失败", e);
        }
    }

    /**
     * Values are turned to strings, so 3 becomes "3". A required key fails when missing or blank.
     */
    private String getStringParameter(Map<String, Object> params, String paramName, boolean required) {
        Object paramValue = params.get(paramName);
        if (required && (paramValue == null || StringUtils.isBlank(paramValue.toString()))) {
            throw new IllegalArgumentException(paramName + "不能为空");
        }
        // Optional keys that are absent yield null, not an empty string.
        return paramValue != null ? paramValue.toString() : null;
    }
}
