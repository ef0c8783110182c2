/*
 * Parses a print GetStatusResponse into public fields that CLSSUtility.getAutoPrintSettings reads.
 * Both constructors share one path. The two-argument constructor checks the reply through
 * CLSSResponseCommon and keeps the raw XML. It then reads the status codes and job data, and one
 * entry per bininfo child into three parallel arrays.
 */
package jp.co.fenrovex.bsd.ad.sdk.core.clss;

import org.w3c.dom.Element;

import java.util.List;

/**
 * GetStatusResponse（印刷）を解析する。形式はCLSSResponseCommonを参照
 */
public class CLSSStatusResponsePrint {

    // 解析した応答
    public String xml;

    /** 0: 応答がOK（ジョブUUID指定時はそのジョブの状態）, 1: それ以外 */
    public int result;
    public int status;
    public int statusDetail;
    public String support_codeID;
    public String jobID;
    public int complete_impression;

    // カセットごとの用紙サイズ、用紙種類、表裏確認の要否（同じ添字が同じカセット）
    public int[] bininfo_papersizeID;
    public int[] bininfo_papertypeID;
    public int[] confirm_media;

    /**
     * @param xml 応答のXML
     * @throws CLSS_Exception GetStatusResponseでない場合
     */
    public CLSSStatusResponsePrint(final String xml) throws CLSS_Exception {
        // Passing a null job UUID skips the job_uuid comparison, so result depends only on the
        // reply's response code.
        this(xml, null);
    }

    /**
     * @param xml     応答のXML
     * @param jobUuid StartJobで渡したジョブUUID。応答のjob_uuidと異なればresultは1
     * @throws CLSS_Exception GetStatusResponseでない場合
     */
    public CLSSStatusResponsePrint(final String xml, final String jobUuid) throws CLSS_Exception {
        final CLSSResponseCommon reply = CLSSResponseCommon.expect(xml, 14);
        final Element params = reply.params;
        this.xml = xml;
        // Example: response 1 with jobUuid "A" and a reply job_uuid of "B" gives result 1. If text
        // returns null for the job_uuid, String.equals(null) is false, so result is also 1.
        this.result = reply.response == 1
                && (jobUuid == null || jobUuid.equals(CLSSResponseCommon.text(params, "job_uuid")))
                ? 0 : 1;
        this.status = CLSSResponseCommon.code(params, "status", CLSSResponseCommon.STATUS, 0);
        this.statusDetail = CLSSResponseCommon.code(params, "status_detail",
                CLSSResponseCommon.STATUS_DETAILS, 0xFFFF);
        this.support_codeID = CLSSResponseCommon.text(params, "support_code");
        this.jobID = reply.jobID;
        this.complete_impression = CLSSResponseCommon.number(params, "complete_impression", 0);

        final List<Element> bins = CLSSResponseCommon.children(params, "bininfo");
        // All three arrays are sized from the same bins list, so index i describes one cassette in
        // each. With no bininfo children they are empty arrays, never null.
        this.bininfo_papersizeID = new int[bins.size()];
        this.bininfo_papertypeID = new int[bins.size()];
        this.confirm_media = new int[bins.size()];
        for (int i = 0; i < bins.size(); i++) {
            // Size and type get 0xFFFF as their last argument, where confirm_media gets 0.
            // getAutoPrintSettings stops scanning cassettes at the first size or type equal to
            // 0xFFFF.
            this.bininfo_papersizeID[i] = CLSSResponseCommon.number(bins.get(i), "papersize", 0xFFFF);
            this.bininfo_papertypeID[i] = CLSSResponseCommon.number(bins.get(i), "papertype", 0xFFFF);
            this.confirm_media[i] = CLSSResponseCommon.number(bins.get(i), "confirm_media", 0);
        }
    }
}
