/*
 * CLSS replies (printer -> app), UTF-8 XML in the same envelope as the commands (see CLSSMakeCommand):
 *
 *   <?xml version="1.0" encoding="utf-8" ?><cmd xmlns:ivec="..."><ivec:contents>
 *     <ivec:operation>NAME</ivec:operation>
 *     <ivec:param_set servicetype="print|device|scan"> <ivec:FIELD>value</ivec:FIELD> ... </ivec:param_set>
 *   </ivec:contents></cmd>
 *
 * Elements are matched by the name after the prefix; the namespace URI is not checked. Fields are direct children
 * of param_set; values are decimal unless a name table is given. An unknown name, a missing operation, param_set or
 * servicetype, or text that is not XML makes the parsers throw CLSS_Exception.
 *
 * operation (ID = index in OPERATIONS; requests are odd, a reply is its request's ID + 1, getOperationPair()):
 *   1/2 GetCapability(Response)   3/4 GetConfiguration(Response)   5/6 SetConfiguration(Response)
 *   7/8 StartJob(Response)        9/10 EndJob(Response)            11/12 CancelJob(Response)
 *   13/14 GetStatus(Response)     15/16 SendData(Response)         17/18 SetPageConfiguration(Response)
 *   21/22 ModeShift(Response)     23/24 SetJobConfiguration(Response)
 *   GetStatusResponse (14) is also sent unasked, as the status notification of the current job.
 * servicetype: print = 0, device = 1, scan = 2
 *
 * Every reply:     response OK = 1, NG = 2 (0 when absent); response_detail invalid_parameter = 2, busy = 9,
 *                  preparing = 10 (0 when absent); jobID; ij_operation print = 1, scan = 2 (ModeShiftResponse: the
 *                  mode now in effect); ij_response OK = 1, NG = 2.
 * GetStatusResponse (CLSSStatusResponsePrint, CLSSStatusResponseDevice):
 *                  status idle = 1, printing = 2, error = 3, warning = 4, busy = 5, canceling = 6 (0 when absent);
 *                  status_detail operator_call = 1, paper_jam = 2, cover_open = 3, paper_out = 4, in_use = 6,
 *                  media_mismatch = 7, sleep = 10 (65535 when absent); support_code; job_uuid (as given to
 *                  StartJob); complete_impression (pages done); bininfo, repeated, one per cassette, with children
 *                  papersize, papertype, confirm_media (1 = ask the user for the side); mac_address_wired.
 * GetConfigurationResponse: print: papersize, mediatype, borderlessprint, colormode, duplexprint (65535 when
 *                  absent); device: pli_agreement (-1 when absent).
 * GetCapabilityResponse, read by the natives of CLSSCapabilityResponsePrint/Device/PrintMediaMap:
 *   print:  format (repeated: raw | jpeg | jpegpage), nextpage, datetime, print_preparation, device_side_guide,
 *           jobqueue (1/0), host_environment, disclabel (1/0);
 *           papersize (repeated; children id, width, height, top, left, right, bottom, in 1/100 mm)
 *             -> setPaperSizeInfo(i, id, width, height, top, left, right, bottom, {}, {}, {});
 *           mediatype (repeated; children id, borderless 1/0, border 1/0, colormode (repeated), duplex (repeated))
 *             -> setMediaInfo(i, id, borderless, border, colormodes, duplexes);
 *           mediamap (repeated; children papertype, front, back) -> get(papertype) fills papertypeID_front/_back.
 *   device: pdrID, hriID, bininfo_settable (1/0), protocol (1 | 2, CLSSUtility.GetProtocol), service (repeated,
 *           servicetype names, hasService).
 * Setting IDs: borderlessprint 1 = with border, 2 = borderless; colormode 1 = colour, 2 = black and white;
 * duplexprint 1 = one-sided, 2 = two-sided; 65535 = not set.
 */
package jp.co.fenrovex.bsd.ad.sdk.core.clss;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

/**
 * CLSS応答の共通部分を解析する
 */
public class CLSSResponseCommon {

    static final String[] OPERATIONS = { null, "GetCapability", "GetCapabilityResponse",
            "GetConfiguration", "GetConfigurationResponse", "SetConfiguration",
            "SetConfigurationResponse", "StartJob", "StartJobResponse", "EndJob", "EndJobResponse",
            "CancelJob", "CancelJobResponse", "GetStatus", "GetStatusResponse", "SendData",
            "SendDataResponse", "SetPageConfiguration", "SetPageConfigurationResponse", null, null,
            "ModeShift", "ModeShiftResponse", "SetJobConfiguration", "SetJobConfigurationResponse" };
    static final String[] SERVICES = { "print", "device", "scan" };
    static final String[] RESPONSES = { null, "OK", "NG" };
    static final String[] RESPONSE_DETAILS = { null, null, "invalid_parameter", null, null, null, null,
            null, null, "busy", "preparing" };
    static final String[] IJ_OPERATIONS = { null, "print", "scan" };
    static final String[] STATUS = { null, "idle", "printing", "error", "warning", "busy", "canceling" };
    static final String[] STATUS_DETAILS = { null, "operator_call", "paper_jam", "cover_open",
            "paper_out", null, "in_use", "media_mismatch", null, null, "sleep" };

    public int operationID;
    public int serviceType;
    public int response;
    public int responseDetail;
    public String jobID;
    public int ijoperationID;
    public int ijresponse;

    /** The reply's param_set, read further by the other response classes. */
    final Element params;

    /**
     * コンストラクタ（解析）
     *
     * @param xml 応答のXML
     * @throws CLSS_Exception XMLでない、または操作名・サービス種別が不明な場合
     */
    public CLSSResponseCommon(final String xml) throws CLSS_Exception {
        final Element contents = required(parse(xml), "contents");
        this.operationID = code(contents, "operation", OPERATIONS, -1);
        this.params = required(contents, "param_set");
        this.serviceType = Arrays.asList(SERVICES).indexOf(this.params.getAttribute("servicetype"));
        if (this.operationID < 0 || this.serviceType < 0) {
            throw new CLSS_Exception("no operation or service type");
        }
        this.response = code(this.params, "response", RESPONSES, 0);
        this.responseDetail = code(this.params, "response_detail", RESPONSE_DETAILS, 0);
        this.jobID = text(this.params, "jobID");
        this.ijoperationID = code(this.params, "ij_operation", IJ_OPERATIONS, 0);
        this.ijresponse = code(this.params, "ij_response", RESPONSES, 0);
    }

    /**
     * @return 対になる操作のID（応答なら要求のID、要求なら応答のID）
     */
    public int getOperationPair() {
        return this.operationID % 2 == 0 ? this.operationID - 1 : this.operationID + 1;
    }

    /** Parses a reply that must carry the given operation. */
    static CLSSResponseCommon expect(final String xml, final int operationID) throws CLSS_Exception {
        final CLSSResponseCommon reply = new CLSSResponseCommon(xml);
        if (reply.operationID != operationID) {
            throw new CLSS_Exception("operation " + reply.operationID + " is not " + operationID);
        }
        return reply;
    }

    /** Root element of a CLSS text; a null or malformed text throws. */
    static Element parse(final String xml) throws CLSS_Exception {
        try {
            final DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            // external entities are never loaded; each reads as empty
            builder.setEntityResolver(new EntityResolver() {
                @Override
                public InputSource resolveEntity(final String publicId, final String systemId) {
                    return new InputSource(new StringReader(""));
                }
            });
            // reports the error by the exception only, not also on stderr
            builder.setErrorHandler(new DefaultHandler());
            return builder.parse(new InputSource(new StringReader(xml))).getDocumentElement();
        } catch (final Exception e) {
            throw new CLSS_Exception(e.toString());
        }
    }

    /** Child elements of parent with the given name, prefix ignored. */
    static List<Element> children(final Element parent, final String name) {
        final List<Element> found = new ArrayList<Element>();
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element) {
                final String tag = ((Element) node).getTagName();
                if (name.equals(tag.substring(tag.indexOf(':') + 1))) {
                    found.add((Element) node);
                }
            }
        }
        return found;
    }

    private static Element required(final Element parent, final String name) throws CLSS_Exception {
        final List<Element> found = children(parent, name);
        if (found.isEmpty()) {
            throw new CLSS_Exception("no " + name);
        }
        return found.get(0);
    }

    /** Trimmed text of the first such child, or null. */
    static String text(final Element parent, final String name) {
        final List<Element> found = children(parent, name);
        return found.isEmpty() ? null : found.get(0).getTextContent().trim();
    }

    /** The index of the child's text in table, absent when there is no such child. */
    static int code(final Element parent, final String name, final String[] table, final int absent)
            throws CLSS_Exception {
        final String value = text(parent, name);
        if (value == null) {
            return absent;
        }
        final int code = Arrays.asList(table).indexOf(value);
        if (code < 0) {
            throw new CLSS_Exception("unknown " + name + " " + value);
        }
        return code;
    }

    /** The child's decimal value, absent when there is no such child. */
    static int number(final Element parent, final String name, final int absent) throws CLSS_Exception {
        final String value = text(parent, name);
        try {
            return value == null ? absent : Integer.parseInt(value);
        } catch (final NumberFormatException e) {
            throw new CLSS_Exception(e.toString());
        }
    }
}
