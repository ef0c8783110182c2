/*
 * Loads the "amazonsns" shared library so native methods in this package can link.
 */
package jp.co.fenrovex.bsd.ad.amazonsns;

public class NativeLibrary
{
	/**
	 * ライブラリを読み込む
	 */
	public static void load()
	{
		System.loadLibrary("amazonsns");
	}
}
