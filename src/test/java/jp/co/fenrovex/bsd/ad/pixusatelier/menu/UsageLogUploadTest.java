package jp.co.fenrovex.bsd.ad.pixusatelier.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jp.co.fenrovex.bsd.ad.store.ConfigEditor;
import jp.co.fenrovex.bsd.ad.store.FileStore;
import jp.co.fenrovex.bsd.ad.store.PespClient;
import jp.co.fenrovex.bsd.ad.store.TimeUtil;
import jp.co.fenrovex.bsd.ad.store.XmlBuilder;
import stubs.web.StandInWebServer;

/**
 * The usage-log upload against the stand-in log server, from a data file that holds what
 * AlmManager.flush writes on its first save, the way AlmManager.sendUsageLog sends it.
 */
@RunWith(RobolectricTestRunner.class)
public class UsageLogUploadTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @BeforeClass
    public static void startServer() throws Exception {
        StandInWebServer.start();
    }

    @AfterClass
    public static void stopServer() {
        StandInWebServer.stop();
    }

    @Before
    public void resetServer() {
        StandInWebServer.reset();
    }

    /** Sends the log of a data file with a first launch counted; true when the server took it. */
    private boolean send(String dataFile) {
        new ConfigEditor().setGuid(TimeUtil.randomUuid())
                .setApplication("PIXUSAtelierPrint")
                .addMergeableString("FirstTime", TimeUtil.getTodayDate())
                .addMergeableString("OsType", "Android")
                .addInt("Launch", 1)
                .save(dataFile);
        String transactionId = TimeUtil.getIsoTimestamp();
        String xml = XmlBuilder.buildEncryptedXml(FileStore.loadDecrypted(dataFile), transactionId);
        boolean sent = new PespClient(transactionId).sendLog(xml);
        if (sent) {
            new ConfigEditor().setSendTime(transactionId).save(dataFile);
        }
        return sent;
    }

    private static List<String> logPaths() {
        List<String> paths = new ArrayList<String>();
        for (StandInWebServer.Request request : StandInWebServer.requests()) {
            paths.add(request.path());
        }
        return paths;
    }

    @Test
    public void theLogIsUploadedInTheFormTheServerChecks() throws Exception {
        String dataFile = new File(folder.newFolder("usage"), "log").getPath();
        assertTrue(send(dataFile));

        assertEquals(List.of("/pesp/GetProhVerListSc", "/pesp/PutLogFileSc"), logPaths());
        StandInWebServer.LogUpload upload = StandInWebServer.uploads().get(0);
        // form fields, XML shape, SUM and RC4 of the Date, and TIMESTAMP = Date's local time
        assertEquals(List.of(), upload.problems());
        assertEquals("3102.2", upload.version());
        assertTrue(upload.payload(), upload.payload().startsWith("<Application NAME=\"PIXUSAtelierPrint\">"));
        assertTrue(upload.payload(), upload.payload().contains("<Launch>1</Launch>"));
        assertEquals(upload.timestamp().substring(0, 10), ConfigEditor.readValue(dataFile, "SendedTime"));
    }

    @Test
    public void theServerStopsTheSend() throws Exception {
        String dataFile = new File(folder.newFolder("usage"), "log").getPath();
        // a nonzero RETURN_CODE for the session id
        StandInWebServer.setIdReturnCode(9);
        assertFalse(send(dataFile));
        // a STOP_VERSION newer than the client's 3102.2
        StandInWebServer.setIdReturnCode(0);
        StandInWebServer.setStopVersion("3103.0");
        assertFalse(send(dataFile));
        assertEquals(List.of("/pesp/GetProhVerListSc", "/pesp/GetProhVerListSc"), logPaths());
        // newer in its first two digits too
        StandInWebServer.setStopVersion("4000.0");
        assertFalse(send(dataFile));
        // a nonzero RETURN_CODE for the upload
        StandInWebServer.setStopVersion(null);
        StandInWebServer.setUploadReturnCode(5);
        assertFalse(send(dataFile));
        assertEquals(null, ConfigEditor.readValue(dataFile, "SendedTime"));
    }
}
