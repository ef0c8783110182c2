package jp.co.fenrovex.bsd.ad.sdk.extension;

/**
 * Native ライブラリ wrapper クラス
 *
 */
public final class NativeLoader {

    /**
     * Nativeライブラリをロードします。
     */
    public static void loadLibrary() {
        // Throws UnsatisfiedLinkError if no sdk-extension native library can be found on the
        // library path.
        System.loadLibrary("sdk-extension");
    }
}
