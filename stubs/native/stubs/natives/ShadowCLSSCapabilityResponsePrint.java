/*
 * Stand-in for the maker's native library libsdk-core: the natives of
 * sdk.core.clss.CLSSCapabilityResponsePrint, which read the print GetCapabilityResponse in the
 * project's own format (CLSSResponseCommon) and hand the paper sizes and media types back through
 * setPaperSizeInfo / setMediaInfo. A reply that is not XML, not a print GetCapabilityResponse or
 * holds a value that is not decimal gives the failure value (-1, false).
 * The second argument that the Java side passes to some of them (2 or 6) has no part in the format
 * and is not read.
 */
package stubs.natives;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.w3c.dom.Element;

import java.util.List;

import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSSCapabilityResponsePrint;

@Implements(CLSSCapabilityResponsePrint.class)
public class ShadowCLSSCapabilityResponsePrint {

    /** format names by type: 1 raw, 2 jpeg, 3 jpegpage. */
    private static final String[] FORMATS = { null, "raw", "jpeg", "jpegpage" };
    private static final int SERVICE_PRINT = 0;

    @RealObject
    private CLSSCapabilityResponsePrint real;

    @Implementation
    protected boolean WrapperParseCapabilityResponsePrintFormatType(final String xml,
            final int type) {
        try {
            for (final Element format : list(xml, "format")) {
                if (type > 0 && type < FORMATS.length
                        && FORMATS[type].equals(format.getTextContent().trim())) {
                    return true;
                }
            }
        } catch (final Exception e) {
            // not readable: not supported
        }
        return false;
    }

    @Implementation
    protected int WrapperParseCapabilityResponsePrintPaperSizeNum(final String xml) {
        return count(xml, "papersize");
    }

    /** Calls setPaperSizeInfo for the first num papersize elements; returns how many. */
    @Implementation
    protected int WrapperParseCapabilityResponsePrintPaperSize(final String xml, final int num) {
        try {
            final List<Element> sizes = list(xml, "papersize");
            final int n = Math.min(num, sizes.size());
            for (int i = 0; i < n; i++) {
                final Element size = sizes.get(i);
                this.real.setPaperSizeInfo(i, CapabilityXml.number(size, "id", 0),
                        CapabilityXml.number(size, "width", 0), CapabilityXml.number(size, "height", 0),
                        CapabilityXml.number(size, "top", 0), CapabilityXml.number(size, "left", 0),
                        CapabilityXml.number(size, "right", 0), CapabilityXml.number(size, "bottom", 0),
                        new int[0], new int[0], new int[0]);
            }
            return n;
        } catch (final Exception e) {
            return -1;
        }
    }

    @Implementation
    protected int WrapperCLSSParseCapabilityResponsePrintNextPage(final String xml, final int type) {
        return value(xml, "nextpage", 0);
    }

    @Implementation
    protected int WrapperCLSSParseCapabilityResponsePrintMediaTypeNum(final String xml) {
        return count(xml, "mediatype");
    }

    /** Calls setMediaInfo for the first num mediatype elements; returns how many. */
    @Implementation
    protected int WrapperCLSSParseCapabilityResponsePrintMediaType(final String xml, final int num) {
        try {
            final List<Element> media = list(xml, "mediatype");
            final int n = Math.min(num, media.size());
            for (int i = 0; i < n; i++) {
                final Element type = media.get(i);
                this.real.setMediaInfo(i, CapabilityXml.number(type, "id", 0),
                        CapabilityXml.number(type, "borderless", 0) == 1,
                        CapabilityXml.number(type, "border", 0) == 1,
                        CapabilityXml.numbers(type, "colormode"), CapabilityXml.numbers(type, "duplex"));
            }
            return n;
        } catch (final Exception e) {
            return -1;
        }
    }

    @Implementation
    protected int WrapperCLSSParseCapabilityResponsePrintDateTime(final String xml) {
        return value(xml, "datetime", 0xFFFF);
    }

    @Implementation
    protected int WrapperCLSSParseCapabilityResponsePrintPrintPreparation(final String xml,
            final int type) {
        return value(xml, "print_preparation", 0);
    }

    @Implementation
    protected int WrapperCLSSParseCapabilityResponsePrintDVDDeviceSideGuide(final String xml,
            final int type) {
        return value(xml, "device_side_guide", 0);
    }

    @Implementation
    protected boolean WrapperCLSSParseCapabilityResponsePrintJobQueue(final String xml) {
        return value(xml, "jobqueue", 0) == 1;
    }

    @Implementation
    protected int WrapperCLSSParseCapabilityResponsePrintHostEnvironment(final String xml,
            final int type) {
        return value(xml, "host_environment", 0);
    }

    @Implementation
    protected boolean WrapperCLSSParseCapabilityResponsePrintIsDiscLabelPrint(final String xml) {
        return value(xml, "disclabel", 0) == 1;
    }

    /** The param_set children of that name in a print GetCapabilityResponse. */
    private static List<Element> list(final String xml, final String name) throws Exception {
        return CapabilityXml.children(CapabilityXml.params(xml, SERVICE_PRINT), name);
    }

    private static int count(final String xml, final String name) {
        try {
            return list(xml, name).size();
        } catch (final Exception e) {
            return -1;
        }
    }

    private static int value(final String xml, final String name, final int absent) {
        try {
            return CapabilityXml.number(CapabilityXml.params(xml, SERVICE_PRINT), name, absent);
        } catch (final Exception e) {
            return -1;
        }
    }
}
