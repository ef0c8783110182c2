/*
 * Checks the parsing of the printer's XML replies and the saving of parsed results to
 * SharedPreferences. reply builds a small reply document with one operation name, a service type
 * and raw parameter elements, so each case states only the fields it tests. The first test reads a
 * StartJob reply and a GetStatus reply as a print job uses them, and also checks that malformed
 * input is rejected. The second fills a capability object, parses a configuration, saves both
 * through PrefsSerializer, loads them into new objects and compares fields.
 */
package jp.co.fenrovex.bsd.ad.sdk.core.clss;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSMediaInfo;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSPaperSizeInfo;
import jp.co.fenrovex.bsd.ad.sdk.core.util.PrefsSerializer;

@RunWith(RobolectricTestRunner.class)
public class CLSSResponseTest {
    /**
     * params goes in as raw markup inside param_set, so callers pass whole ivec elements.
     */
    private static String reply(String operation, String service, String params) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\" ?><cmd xmlns:ivec=\"urn:x\"><ivec:contents>"
                + "<ivec:operation>" + operation + "</ivec:operation><ivec:param_set servicetype=\""
                + service + "\">" + params + "</ivec:param_set></ivec:contents></cmd>";
    }

    @Test
    public void printerRepliesGiveWhatThePrintJobReads() throws Exception {
        CLSSResponseCommon started = new CLSSResponseCommon(reply("StartJobResponse", "print",
                "<ivec:response>OK</ivec:response><ivec:jobID>12</ivec:jobID>"));
        // The operation, its pair and the OK response are read as numbers, while the job ID stays
        // text.
        assertEquals(8, started.operationID);
        assertEquals(7, started.getOperationPair());
        assertEquals(1, started.response);
        assertEquals("12", started.jobID);

        String status = reply("GetStatusResponse", "print", "<ivec:response>OK</ivec:response>"
                + "<ivec:status>warning</ivec:status><ivec:status_detail>paper_out</ivec:status_detail>"
                + "<ivec:support_code>1000</ivec:support_code><ivec:jobID>12</ivec:jobID>"
                + "<ivec:job_uuid>u-1</ivec:job_uuid>");
        // The second argument is a job UUID; the reply's job_uuid u-1 matches it, so result is 0
        // and the status fields are parsed.
        CLSSStatusResponsePrint print = new CLSSStatusResponsePrint(status, "u-1");
        assertEquals(0, print.result);
        assertEquals(4, print.status);
        assertEquals(4, print.statusDetail);
        assertEquals("1000", print.support_codeID);
        assertEquals("12", print.jobID);
        // another host's job is reported as not found
        assertEquals(1, new CLSSStatusResponsePrint(status, "u-2").result);

        // A null reply, plain text that is not XML and a reply with another operation must each
        // throw CLSS_Exception; fail is reached only if the constructor accepts one.
        for (String bad : new String[] { null, "BJNP", reply("EndJobResponse", "print", "") }) {
            try {
                new CLSSStatusResponsePrint(bad);
                fail(bad);
            } catch (CLSS_Exception expected) {
            }
        }
    }

    @Test
    public void parsedCapabilityAndConfigurationSurviveARestart() throws Exception {
        CLSSCapabilityResponsePrint cap = new CLSSCapabilityResponsePrint();
        // One-element arrays must exist before the setters fill index 0.
        cap.sizeinfo = new CLSSPaperSizeInfo[] { new CLSSPaperSizeInfo() };
        cap.mediainfo = new CLSSMediaInfo[] { new CLSSMediaInfo() };
        cap.setPaperSizeInfo(0, 4, 21000, 29700, 300, 340, 340, 500, new int[0], new int[0], new int[0]);
        cap.setMediaInfo(0, 2, true, false, new int[] { 1, 2 }, new int[] { 1 });
        CLSSConfigurationResponsePrint conf = new CLSSConfigurationResponsePrint(reply(
                "GetConfigurationResponse", "print", "<ivec:papersize>4</ivec:papersize>"
                + "<ivec:mediatype>2</ivec:mediatype><ivec:borderlessprint>1</ivec:borderlessprint>"));

        Context context = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = context.getSharedPreferences("clss", Context.MODE_PRIVATE);
        PrefsSerializer.saveAll(prefs, cap);
        PrefsSerializer.saveAll(prefs, conf);
        CLSSCapabilityResponsePrint cap2 = new CLSSCapabilityResponsePrint();
        CLSSConfigurationResponsePrint conf2 = new CLSSConfigurationResponsePrint();
        // New objects filled only from the preferences, so every check below reads the saved form.
        PrefsSerializer.loadAll(prefs, cap2);
        PrefsSerializer.loadAll(prefs, conf2);

        assertEquals(4, cap2.sizeinfo[0].papersizeID);
        // The expected 20320 is the 21000 passed in less 680, the two 340 arguments together; the
        // borderless length is the 29700 passed.
        assertEquals(21000 - 680, cap2.sizeinfo[0].borderprintWidth);
        assertEquals(29700, cap2.sizeinfo[0].borderlessprintLength);
        assertEquals(2, cap2.mediainfo[0].papertypeID);
        assertEquals(true, cap2.mediainfo[0].borderlessprintAvailable);
        assertArrayEquals(new int[] { 1, 2 }, cap2.mediainfo[0].colormodeID);
        // Fields the test never set come back as 0xFFFF in both objects after the round trip.
        assertEquals(0xFFFF, cap2.support_datetime);
        assertEquals(4, conf2.papersize);
        assertEquals(1, conf2.borderlessprint);
        assertEquals(0xFFFF, conf2.colormode);
    }
}
