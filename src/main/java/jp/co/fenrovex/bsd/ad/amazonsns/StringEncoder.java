/*
 * decode and encode share one path: the input becomes UTF-8 bytes, the array goes to the native
 * wrapper with keyNum and a direction flag, and the same array is read back as UTF-8.
 */
package jp.co.fenrovex.bsd.ad.amazonsns;

import android.content.Context;

public class StringEncoder
{

	private static final String UTF8 = "UTF-8";
    private final Context mContext;

	public StringEncoder(Context context)
    {
		mContext = context;
    }

    public String decode(String input, char keyNum)
    {
    	String output = null;

    	try
    	{
			byte[] inputBytes = input.getBytes(UTF8);
			// The result can only come from the native side changing this array in place, so
			// output keeps the input's byte length; the returned int is ignored, and false selects
			// decoding.
			WrapperGetApplicationKey(mContext, inputBytes, keyNum, false);
			output = new String(inputBytes, "UTF-8");
    	}
    	catch(Exception e){}
    	// Any failure, including a null input, leaves output null.
    	return output;
    }

    public String encode(String input, char keyNum)
    {
    	String output = null;

    	try
    	{
			byte[] outputBytes = input.getBytes(UTF8);
			// true selects encoding; otherwise identical to decode.
			WrapperGetApplicationKey(mContext, outputBytes, keyNum, true);
			output = new String(outputBytes,"UTF-8");
    	}
    	catch(Exception e){}
    	return output;
    }

	// -------------
	// native 関数群
	// -------------
    private native int WrapperGetApplicationKey(Context context, byte[] input, int keyNum, Boolean bMakeEnc);
}
