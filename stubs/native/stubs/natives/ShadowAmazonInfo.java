/*
 * Stand-in for the maker's native library libamazonsns: the key lookup of amazonsns.AmazonInfo.
 * The code hides its own keys there; this stand-in hands back no key: it calls nothing back, so
 * getKey returns null, and reports failure.
 */
package stubs.natives;

import android.content.Context;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import jp.co.fenrovex.bsd.ad.amazonsns.AmazonInfo;

@Implements(AmazonInfo.class)
public class ShadowAmazonInfo {

    @Implementation
    protected int WrapperGetAmazonKey(final Context context, final int index) {
        return -1;
    }
}
