/*
 * Stand-in for the maker's native library libsdk-core: the natives of
 * sdk.core.clss.CLSSCapabilityResponseDevice, which read the device GetCapabilityResponse in the
 * project's own format (CLSSResponseCommon): pdrID, hriID, bininfo_settable and the service list.
 * A reply that is not XML or not a device GetCapabilityResponse gives -1 and fills nothing.
 */
package stubs.natives;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.w3c.dom.Element;

import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSSCapabilityResponseDevice;

@Implements(CLSSCapabilityResponseDevice.class)
public class ShadowCLSSCapabilityResponseDevice {

    private static final int SERVICE_DEVICE = 1;

    @RealObject
    private CLSSCapabilityResponseDevice real;

    /** Fills the inherited CLSSCapabilityDeviceInfo fields; 0, or -1 when unreadable. */
    @Implementation
    protected int WrapperCLSSParseCapabilityResponseDevice(final String xml) {
        try {
            final Element params = CapabilityXml.params(xml, SERVICE_DEVICE);
            final boolean settable = CapabilityXml.number(params, "bininfo_settable", 0) == 1;
            this.real.pdrID = CapabilityXml.text(params, "pdrID");
            this.real.hriID = CapabilityXml.text(params, "hriID");
            this.real.flg_bininfo_settable = settable;
            return 0;
        } catch (final Exception e) {
            return -1;
        }
    }

    /**
     * @return 1 when a service element names the service ID (print 0, device 1, scan 2), else 0;
     *         -1 when unreadable
     */
    @Implementation
    protected int WrapperCLSSParseCapabilityResponseDeviceHasService(final String xml,
            final int service) {
        try {
            final Element params = CapabilityXml.params(xml, SERVICE_DEVICE);
            for (final Element offered : CapabilityXml.children(params, "service")) {
                if (service >= 0 && service < CapabilityXml.SERVICES.length
                        && CapabilityXml.SERVICES[service].equals(offered.getTextContent().trim())) {
                    return 1;
                }
            }
            return 0;
        } catch (final Exception e) {
            return -1;
        }
    }
}
