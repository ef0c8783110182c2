/*
 * Wraps one SHA-1 MessageDigest per instance, used in the order init (reset), update, then
 * doFinal. If the platform lacks SHA-1, the constructor only logs and mDigest stays null. In that
 * case update and init do nothing and doFinal returns null, so callers must check the result for
 * null.
 */
package jp.co.fenrovex.bsd.ad.sdk.extension.crypto;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import jp.co.fenrovex.bsd.ad.sdk.core.util.Logger;

/**
 * ダイジェストクラス
 * 
 */
public class Digest {
    
    /** SHA-1 */
    private static final String SHA_1 = "SHA-1";
    
    /** MessageDigestオブジェクト */
    private MessageDigest mDigest = null;
    
    /**
     * コンストラクタ
     */
    private Digest() {
        try {
            mDigest = MessageDigest.getInstance(SHA_1);
        } catch (NoSuchAlgorithmException e) {
            Logger.error(e.toString());
        }
    }
    
    /**
     * ダイジェスト取得
     * 
     * @return ダイジェスト算出結果
     */
    private byte[] doFinal() {
        
        // digest() also resets the internal state, so a new sequence of update calls can start
        // without calling init.
        return (mDigest != null) ? mDigest.digest() : null;
    }

    /**
     * 初期化処理
     */
    private void init() {
        if (mDigest != null) {
            mDigest.reset();
        }
    }
    
    /**
     * 更新処理
     * 
     * @param input 更新対象
     */
    private void update(byte[] input) {
        if (mDigest != null) {
            mDigest.update(input);
        }
    }
}
