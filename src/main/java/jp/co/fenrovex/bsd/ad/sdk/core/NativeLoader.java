/*
 * Loads the sdk-core native library; System.loadLibrary throws UnsatisfiedLinkError if it cannot
 * be found.
 */
package jp.co.fenrovex.bsd.ad.sdk.core;

/**
 * ネイティブライブラリを読み込みます。
 */
public final class NativeLoader {

    public static void loadLibrary() {
        System.loadLibrary("sdk-core");
    }
}
