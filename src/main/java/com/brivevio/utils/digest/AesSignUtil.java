package com.brivevio.utils.digest;

import cn.hutool.crypto.SecureUtil;

import java.nio.charset.StandardCharsets;

/**
 * AES/ECB/PKCS5Padding keyed by the UTF-8 bytes of the key (16, 24 or 32 characters); ciphertext
 * as Base64.
 */
public class AesSignUtil {

    public static String encrypt(String key, String content) {
        return SecureUtil.aes(key.getBytes(StandardCharsets.UTF_8)).encryptBase64(content);
    }

    public static String decrypt(String key, String content) {
        return SecureUtil.aes(key.getBytes(StandardCharsets.UTF_8)).decryptStr(content);
    }
}
