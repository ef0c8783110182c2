/*
 * Stand-in for the maker's native library libamazonsns: the in-place transform of
 * amazonsns.StringEncoder. The code hides its own key there; this stand-in decodes and encodes
 * nothing: the bytes stay as they are (the identity keeps the length and decode(encode(x)) == x).
 */
package stubs.natives;

import android.content.Context;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import jp.co.fenrovex.bsd.ad.amazonsns.StringEncoder;

@Implements(StringEncoder.class)
public class ShadowStringEncoder {

    @Implementation
    protected int WrapperGetApplicationKey(final Context context, final byte[] input, final int keyNum,
            final Boolean bMakeEnc) {
        return 0;
    }
}
