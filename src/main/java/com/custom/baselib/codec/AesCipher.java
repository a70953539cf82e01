/*
 * Encrypts and decrypts strings with AES in ECB mode with PKCS5 padding, using the UTF-8 bytes of
 * the key string directly as the raw key and carrying ciphertext as Base64 without line wraps.
 * encrypt and decrypt undo each other when given the same key. Both catch every exception and
 * return an empty string, so a caller cannot tell a failure from an empty result.
 */
package com.custom.baselib.codec;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES加密工具类
 * AES加密算法使用秘钥还原成二进制数组，然后直接对明文进行加密，得到的二进制密文按照Base64格式做转码得到明文密文
 *
 */
public class AesCipher {

    /** 编码
     *
     * @param bstr 字节数组
     * @return String
     */
    private static String encodeBase64(byte[] bstr) {
        return Base64.encodeToString(bstr, Base64.NO_WRAP);
    }


    /**
     * 加密
     * @param content 加密的字符串
     * @param encryptKey key值
     * @return 密文数据
     */
    public static String encrypt(String content, String encryptKey) {
        try {
            //"AES/ECB/PKCS5Padding"是算法/模式/补码方式
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            byte[] byteContent = content.getBytes(StandardCharsets.UTF_8);
            // AES only accepts keys of 16, 24 or 32 bytes, so the key's UTF-8 byte count must be
            // one of these; otherwise init throws and encrypt returns "".
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(encryptKey.getBytes(StandardCharsets.UTF_8), "AES"));// 初始化密码器
            byte[] result = cipher.doFinal(byteContent);
            return encodeBase64(result).trim().replace("\r", "").replace("\n", "");
        } catch (Exception e) { //捕获异常
            // On any failure the message is printed and control falls through to the empty-string
            // return.
            System.out.print("e" + e.getMessage());
        }
        return "";
    }


    /**  解码
     *
     * @param base64
     * 需要解码的字符串
     * @return 一组字节数组
     */
    private static byte[] decodeBase64(String base64) {
        return Base64.decode(base64, Base64.NO_WRAP);
    }

    /**
     * 解密
     * @param encrypted 需要解密的字符串
     * @param encryptKey 加密key值
     * @return 返回解密后的明文字符串
     */
    public static String decrypt(String encrypted,String encryptKey){
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(encryptKey.getBytes(StandardCharsets.UTF_8),"AES"));
            // Malformed Base64, a wrong key or bad padding all throw here and are caught below, so
            // each of these gives "".
            byte[] result=cipher.doFinal(decodeBase64(encrypted));
            return new String(result, "UTF-8");// 明文
        } catch (Exception e) {
        }
        return "";
    }

}
