package jp.co.fenrovex.bsd.ad.sdk.extension.crypto;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import jp.co.fenrovex.bsd.ad.sdk.core.util.Logger;

/**
 * 暗号化クラス
 * 
 */
public class Crypto {
    
    /** AES復号処理Transformation名 */
    private static final String TRANSFORMATION_DECRYPT = "AES/CFB/PKCS7Padding";
    
    /** AES暗号処理Transformation名 */
    private static final String TRANSFORMATION_ENCRYPT = "AES/CFB/PKCS7Padding";
    
    /** アルゴリズム */
    private static final String ALGORITHM = "AES";
    
    /**
     * AES復号処理
     * 
     * @param key 復号鍵
     * @param iv 初期ベクトル
     * @param data 暗号化データ
     * 
     * @return 復号データ
     */
    private static byte[] decryptAes(byte[] key, byte[] iv, byte[] data) {
        // Decryption takes off the PKCS7Padding that encryptAes adds.
        return transform(Cipher.DECRYPT_MODE, TRANSFORMATION_DECRYPT, ALGORITHM,
                key, iv, data);
    }
    
    /**
     * AES暗号処理
     * 
     * @param key 暗号鍵
     * @param iv 初期ベクトル
     * @param data 平文データ
     * 
     * @return 暗号化データ
     */
    private static byte[] encryptAes(byte[] key, byte[] iv, byte[] data) {
        // Encryption pads with PKCS7Padding; if the provider does not know this transformation,
        // transform logs the error and returns null.
        return transform(Cipher.ENCRYPT_MODE, TRANSFORMATION_ENCRYPT,
                ALGORITHM, key, iv, data);
    }
    
    /**
     * 指定されたTransformationで暗号/復号処理を実行する
     * 
     * @param opmode 動作モード(暗号化処理 or 復号処理)
     * @param transformation 暗号/復号処理で用いるTransformation
     * @param algorithm アルゴリズム名
     * @param key 鍵
     * @param iv 初期ベクトル
     * @param data 入力データ
     * 
     * @return 暗号/復号データ
     */
    private static byte[] transform(int opmode, String transformation,
            String algorithm, byte[] key, byte[] iv, byte[] data) {
        
        // Stays null when any listed exception is caught, so a wrong key length, a wrong IV length
        // or bad padding gives null rather than an exception.
        byte[] rval = null;
        
        try {
            Cipher c = Cipher.getInstance(transformation);
            
            // AES needs a 16, 24 or 32 byte key and a 16 byte IV; other lengths make init throw
            // and the method returns null.
            c.init(opmode, new SecretKeySpec(key, algorithm),
                    new IvParameterSpec(iv));
            
            rval = c.doFinal(data);
            
        } catch (NoSuchAlgorithmException e) {
            Logger.error(e.toString());
        } catch (NoSuchPaddingException e) {
            Logger.error(e.toString());
        } catch (InvalidKeyException e) {
            Logger.error(e.toString());
        } catch (InvalidAlgorithmParameterException e) {
            Logger.error(e.toString());
        } catch (BadPaddingException e) {
            Logger.error(e.toString());
        } catch (IllegalBlockSizeException e) {
            Logger.error(e.toString());
        }
        
        return rval;
    }
}
