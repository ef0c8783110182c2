/*
 * Reads configuration strings from native code by index: getKey clears the key field, calls the
 * native wrapper with the Context and index, and returns whatever set stored during that call.
 */
package jp.co.fenrovex.bsd.ad.amazonsns;

import android.content.Context;

public class AmazonInfo
{
	private final Context mContext;

	/**
	 * Selectors passed unchanged as the index argument of the native call.
	 */
	public static final int INFO_PROJECT_ID = 0;
	public static final int INFO_APPLICATION_ARN = 1;
	public static final int INFO_ACCESS_KEY = 2;
	public static final int INFO_SECRET_KEY = 3;
	public static final int INFO_TOPIC_NAME_PREFIX = 4;

	private String key = null;

	public AmazonInfo(Context context)
    {
		mContext = context;
    }

	public String getKey(int index)
	{
		// Reset first so a call in which set is never invoked returns null rather than an earlier
		// key.
		key = null;
		WrapperGetAmazonKey(mContext, index);
    	return key;
	}

	// Called from native code to hand back the requested key.
	private void set(String key)
	{
		this.key = new String(key);
	}

	// -------------
	// native 関数群
	// -------------
    private native int WrapperGetAmazonKey(Context context, int index);

}
