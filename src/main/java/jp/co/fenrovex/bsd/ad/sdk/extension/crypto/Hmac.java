/*
 * Computes an HMAC-SHA1 of data under key, building a fresh Mac on each call so calls share no
 * state. A missing algorithm or a rejected key is logged and yields null instead of throwing.
 */
package jp.co.fenrovex.bsd.ad.sdk.extension.crypto;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import jp.co.fenrovex.bsd.ad.sdk.core.util.Logger;

/**
 * HMACクラス
 * 
 */
public class Hmac {
    
    /** HmacSHA1 */
    private static final String HMAC_SHA_1 = "HmacSHA1";
    
    /**
     * 
     * HMAC算出処理
     * 
     * @param key 鍵
     * @param data 入力データ
     * 
     * @return HMAC値
     */
    private static byte[] hash(byte[] key, byte[] data) {

        byte[] rval = null;
        
        try {
            Mac mac = Mac.getInstance(HMAC_SHA_1);
            // SecretKeySpec rejects a null or empty key with IllegalArgumentException, which the
            // catches below do not handle.
            mac.init(new SecretKeySpec(key, HMAC_SHA_1));
            rval = mac.doFinal(data);
        } catch (NoSuchAlgorithmException e) {
            Logger.error(e.toString());
        } catch (InvalidKeyException e) {
            Logger.error(e.toString());
        }
        
        return rval;
    }
}
