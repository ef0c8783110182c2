/*
 * Stand-in for the maker's native library libsdk-core: the native of
 * sdk.core.clss.CLSSCapabilityResponsePrintMediaMap, which finds in the print GetCapabilityResponse
 * (project's own format, CLSSResponseCommon) the mediamap element of a paper type and fills the
 * inherited papertypeID_front / papertypeID_back from its front and back children.
 */
package stubs.natives;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.w3c.dom.Element;

import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSSCapabilityResponsePrintMediaMap;

@Implements(CLSSCapabilityResponsePrintMediaMap.class)
public class ShadowCLSSCapabilityResponsePrintMediaMap {

    private static final int SERVICE_PRINT = 0;

    @RealObject
    private CLSSCapabilityResponsePrintMediaMap real;

    /**
     * @param num paper type whose map is wanted
     * @return 0 when found; -1 when there is none or the reply is unreadable (fields left unset)
     */
    @Implementation
    protected int WrapperCLSSParseCapabilityResponsePrintMediaMap(final String xml, final int num) {
        try {
            final Element params = CapabilityXml.params(xml, SERVICE_PRINT);
            for (final Element map : CapabilityXml.children(params, "mediamap")) {
                if (CapabilityXml.number(map, "papertype", -1) == num) {
                    final int front = CapabilityXml.number(map, "front", 0xFFFF);
                    final int back = CapabilityXml.number(map, "back", 0xFFFF);
                    this.real.papertypeID_front = front;
                    this.real.papertypeID_back = back;
                    return 0;
                }
            }
        } catch (final Exception e) {
            // unreadable: not found
        }
        return -1;
    }
}
