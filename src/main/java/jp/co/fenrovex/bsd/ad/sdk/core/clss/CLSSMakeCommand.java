/*
 * CLSS commands (app -> printer): UTF-8 XML, one command per write, in this envelope
 *
 *   <?xml version="1.0" encoding="utf-8" ?><cmd xmlns:ivec="NS"><ivec:contents>
 *     <ivec:operation>NAME</ivec:operation>
 *     <ivec:param_set servicetype="print|device|scan"> <ivec:PARAM>value</ivec:PARAM> ... </ivec:param_set>
 *   </ivec:contents></cmd>
 *
 * Readers match elements by the name after the prefix, so the namespace URI carries no meaning. The printer answers
 * in the same envelope; reply fields and all name <-> number tables are listed in CLSSResponseCommon.
 * The first int argument of the methods below is the servicetype: 0 print, 1 device, 2 scan.
 *
 *   ID operation             servicetype     parameters
 *    1 GetCapability         print | device  -
 *    3 GetConfiguration      print | device  -
 *    5 SetConfiguration      print           jobID, papersize, mediatype, borderlessprint, colormode, duplexprint
 *                                            (a setting of 65535 is left out); the root also declares the
 *                                            xmlns:* prefixes of the capability reply other than ivec
 *                            device          handover (off)
 *    7 StartJob              any             host_environment, job_uuid (if given), job_mode, job_type, orientation
 *    9 EndJob                any             jobID
 *   11 CancelJob             any             jobID
 *   13 GetStatus             print           jobID (left out for 0: the current job)
 *                            device          -
 *   15 SendData              print           jobID, format (jpeg | jpegpage), datasize; datasize bytes of image
 *                                            data follow as they are, without a reply
 *   17 SetPageConfiguration  print           jobID, page_finishing, duplex_finishing
 *   21 ModeShift             any             jobID (may be " " before a job exists), mode
 *   23 SetJobConfiguration   print           jobID, datetime (yyyyMMddHHmmss, if given), device_side_guide (if not 0)
 */
package jp.co.fenrovex.bsd.ad.sdk.core.clss;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSPrintSettingsInfo;

/**
 * CLSSコマンドを作成する
 */
public class CLSSMakeCommand {

    /** Namespace declared for the ivec prefix. */
    private static final String IVEC_NS = "http://ns.example/ivec/common/";

    /**
     * Returns null for an unknown service type.
     */
    private static String command(final String operation, final int service, final String params,
            final String namespaces) {
        if (service < 0 || service >= CLSSResponseCommon.SERVICES.length) {
            return null;
        }
        return "<?xml version=\"1.0\" encoding=\"utf-8\" ?><cmd xmlns:ivec=\"" + IVEC_NS + "\""
                + namespaces + "><ivec:contents><ivec:operation>" + operation
                + "</ivec:operation><ivec:param_set servicetype=\""
                + CLSSResponseCommon.SERVICES[service] + "\">" + params
                + "</ivec:param_set></ivec:contents></cmd>";
    }

    private static String checked(final String command) throws CLSS_Exception {
        if (command == null) {
            throw new CLSS_Exception("unknown service type");
        }
        return command;
    }

    private static String param(final String name, final Object value) {
        return "<ivec:" + name + ">" + value + "</ivec:" + name + ">";
    }

    private static String setting(final String name, final int value) {
        return value == 0xFFFF ? "" : param(name, value);
    }

    public String getGetCapability(final int service) throws CLSS_Exception {
        return checked(command("GetCapability", service, "", ""));
    }

    public String getGetConfiguration(final int service) throws CLSS_Exception {
        return checked(command("GetConfiguration", service, "", ""));
    }

    public String getStartJob(final int service, final int hostEnvironment, final String jobUuid,
            final int jobMode, final String jobType, final String orientation) {
        return command("StartJob", service, param("host_environment", hostEnvironment)
                + (jobUuid == null ? "" : param("job_uuid", jobUuid)) + param("job_mode", jobMode)
                + param("job_type", jobType) + param("orientation", orientation), "");
    }

    public String getEndJob(final int service, final int jobId) {
        return command("EndJob", service, param("jobID", jobId), "");
    }

    public String getCancelJob(final int service, final int jobId) throws CLSS_Exception {
        return checked(command("CancelJob", service, param("jobID", jobId), ""));
    }

    public String getModeShift(final int service, final int jobId, final String mode)
            throws CLSS_Exception {
        return getModeShift(service, String.valueOf(jobId), mode);
    }

    public String getModeShift(final int service, final String jobId, final String mode)
            throws CLSS_Exception {
        return checked(command("ModeShift", service, param("jobID", jobId) + param("mode", mode), ""));
    }

    private static String sendData(final int jobId, final String format, final int size) {
        return command("SendData", 0,
                param("jobID", jobId) + param("format", format) + param("datasize", size), "");
    }

    public String getSendDataJPEG(final int jobId, final int size) {
        return sendData(jobId, "jpeg", size);
    }

    public String getSendDataJPEGPAGE(final int jobId, final int size) {
        return sendData(jobId, "jpegpage", size);
    }

    /**
     * @param settings   印刷設定
     * @param jobId      ジョブID
     * @param capability プリンターのCapability応答（null可）。ivec以外の名前空間宣言を引き継ぐ
     * @throws CLSS_Exception Capability応答がXMLでない場合
     */
    public String getSetConfigurationNS(final CLSSPrintSettingsInfo settings, final int jobId,
            final String capability) throws CLSS_Exception {
        final StringBuilder namespaces = new StringBuilder();
        if (capability != null) {
            final NamedNodeMap attributes = CLSSResponseCommon.parse(capability).getAttributes();
            for (int i = 0; i < attributes.getLength(); i++) {
                final Node attribute = attributes.item(i);
                final String name = attribute.getNodeName();
                if (name.startsWith("xmlns:") && !name.equals("xmlns:ivec")) {
                    namespaces.append(' ').append(name).append("=\"")
                            .append(attribute.getNodeValue()).append('"');
                }
            }
        }
        return command("SetConfiguration", 0, param("jobID", jobId)
                + setting("papersize", settings.papersize) + setting("mediatype", settings.mediatype)
                + setting("borderlessprint", settings.borderlessprint)
                + setting("colormode", settings.colormode)
                + setting("duplexprint", settings.duplexprint), namespaces.toString());
    }

    public String getSetJobConfiguration(final int jobId, final String datetime,
            final int deviceSideGuide) {
        return command("SetJobConfiguration", 0, param("jobID", jobId)
                + (datetime == null ? "" : param("datetime", datetime))
                + (deviceSideGuide == 0 ? "" : param("device_side_guide", deviceSideGuide)), "");
    }

    public String getSetPageConfiguration(final int jobId, final int pageFinishing,
            final int duplexFinishing) {
        return command("SetPageConfiguration", 0, param("jobID", jobId)
                + param("page_finishing", pageFinishing)
                + param("duplex_finishing", duplexFinishing), "");
    }

    public String getGetStatusPrint(final int jobId) {
        return command("GetStatus", 0, jobId > 0 ? param("jobID", jobId) : "", "");
    }

    public String getGetStatusDevice() {
        return command("GetStatus", 1, "", "");
    }

    public String getHandoveroff() {
        return command("SetConfiguration", 1, param("handover", "off"), "");
    }
}
