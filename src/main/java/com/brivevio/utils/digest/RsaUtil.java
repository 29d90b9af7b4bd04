package com.brivevio.utils.digest;

import cn.hutool.core.codec.Base64;
import cn.hutool.crypto.SecureUtil;
import cn.hutool.crypto.asymmetric.SignAlgorithm;

import java.nio.charset.StandardCharsets;

/**
 * SHA256withRSA over the UTF-8 bytes of appId + data + timeStamp. Keys are Base64 (PKCS#8 private,
 * X.509 public); the signature is Base64.
 */
public class RsaUtil {

    public static String sign(String appId, String data, String timeStamp, String privateKey) {
        byte[] content = (appId + data + timeStamp).getBytes(StandardCharsets.UTF_8);
        return Base64.encode(SecureUtil.sign(SignAlgorithm.SHA256withRSA, privateKey, null).sign(content));
    }

    public static boolean verify(String appId, String data, String timeStamp, String sign, String publicKey) {
        byte[] content = (appId + data + timeStamp).getBytes(StandardCharsets.UTF_8);
        return SecureUtil.sign(SignAlgorithm.SHA256withRSA, null, publicKey).verify(content, Base64.decode(sign));
    }
}
