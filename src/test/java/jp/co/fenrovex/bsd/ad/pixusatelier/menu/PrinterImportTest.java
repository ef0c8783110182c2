/*
 * Checks how the main menu takes over a printer from the printer app's capability provider. A row
 * of capability and configuration XML is inserted into CapabilityProvider, the menu is started,
 * and the test waits for the import to end. A supported row leads to a printer stored in
 * PrinterManager under its MAC address and an enabled ink button whose screen lists the inks. A
 * row whose device capability carries pdrID 0 is not stored and leaves the button disabled.
 */
package jp.co.fenrovex.bsd.ad.pixusatelier.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.net.Uri;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.device.DeviceInfo;
import jp.co.fenrovex.bsd.ad.pixusatelier.R;
import jp.co.fenrovex.bsd.ad.pixusatelier.StartAppTest;
import jp.co.fenrovex.bsd.ad.pixusatelier.application.AlmManager;
import jp.co.fenrovex.bsd.ad.pixusatelier.ui.activity.InkInfoActivity;
import jp.co.fenrovex.bsd.ad.pixusatelier.ui.activity.SelectActivity;
import jp.co.fenrovex.bsd.ad.sdk.core.capability.PrinterManager;
import stubs.provider.CapabilityProvider;

/** A printer taken over from the printer app's capability provider, and its ink information. */
@RunWith(RobolectricTestRunner.class)
public class PrinterImportTest {

    /**
     * The address the row is stored under and the one the stored printer is looked up by.
     */
    private static final String MAC = "00:1E:8F:12:34:56";

    /**
     * Wraps params in the envelope the rows hold: an ivec contents element with the given
     * operation and a param_set whose servicetype attribute is service. For example,
     * reply("GetCapabilityResponse", "device", X) yields a GetCapabilityResponse with
     * servicetype="device" around X. Params go in as raw XML.
     */
    private static String reply(String operation, String service, String params) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\" ?><cmd xmlns:ivec=\"urn:x\"><ivec:contents>"
                + "<ivec:operation>" + operation + "</ivec:operation><ivec:param_set servicetype=\""
                + service + "\">" + params + "</ivec:param_set></ivec:contents></cmd>";
    }

    /** The printer app's row for a printer it has set up. */
    private static ContentValues printerRow() {
        // Columns of the printer app's table; the MDL part of mdeviceid, "A100 series", is what
        // the stored printer later reports as its model name.
        ContentValues row = new ContentValues();
        row.put("version", 1);
        row.put("timestamp", System.currentTimeMillis());
        row.put("mmacaddress", MAC);
        row.put("mdeviceid", "MFG:Maker;CMD:IVEC,PLI;MDL:A100 series;CLS:PRINTER;");
        row.put("mnickname", "Living room");
        row.put("missettingbyapmode", 0);
        row.put("mconnectiontype", 0);
        row.put("mprotocolsearching", 1);
        row.put("mprotocolgettingstatus", 0);
        row.put("mprotocolprinting", 1);
        row.put("mprotocolscanning", 1);
        row.put("mscannertype", 1);
        // The print capability lists one paper size and one media type, and the print
        // configuration below selects the same ids, 4 and 2.
        row.put("mxmlcapprint", reply("GetCapabilityResponse", "print", "<ivec:format>jpeg</ivec:format>"
                + "<ivec:papersize><ivec:id>4</ivec:id><ivec:width>21000</ivec:width><ivec:height>29700</ivec:height>"
                + "<ivec:top>300</ivec:top><ivec:left>340</ivec:left><ivec:right>340</ivec:right>"
                + "<ivec:bottom>500</ivec:bottom></ivec:papersize><ivec:mediatype><ivec:id>2</ivec:id>"
                + "<ivec:borderless>1</ivec:borderless><ivec:border>1</ivec:border>"
                + "<ivec:colormode>1</ivec:colormode><ivec:duplex>1</ivec:duplex></ivec:mediatype>"));
        row.put("mxmlcapdevice", reply("GetCapabilityResponse", "device", "<ivec:pdrID>12</ivec:pdrID>"));
        row.put("mxmlconfprint", reply("GetConfigurationResponse", "print",
                "<ivec:papersize>4</ivec:papersize><ivec:mediatype>2</ivec:mediatype>"));
        row.put("mxmlconfdevice", reply("GetConfigurationResponse", "device",
                "<ivec:pli_agreement>1</ivec:pli_agreement>"));
        return row;
    }

    /** The chosen printer is kept process-wide by PrinterManager: the next test starts without it. */
    @After
    public void forgetThePrinter() {
        PrinterManager printers = new PrinterManager(RuntimeEnvironment.getApplication());
        // Removing only when a printer is current lets this run after a test that stored nothing.
        if (printers.getCurrentPrinter() != null) {
            printers.removePrinter(printers.getCurrentPrinter());
        }
    }

    /** The printer app's row goes into its capability store; the consent was answered at an earlier start. */
    private static void offer(ContentValues row) {
        // setupContentProvider creates the provider and registers it under its authority, so the
        // app's queries reach this instance and the inserted row.
        CapabilityProvider provider = Robolectric.setupContentProvider(CapabilityProvider.class,
                CapabilityProvider.AUTHORITY);
        provider.insert(Uri.parse("content://" + CapabilityProvider.AUTHORITY), row);
        AlmManager.getInstance().setAcceptance(false);
    }

    @Test
    public void aPrinterOfThePrinterAppIsStoredAndItsInkShown() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        offer(printerRow());

        final SelectActivity menu = Robolectric.buildActivity(SelectActivity.class).setup().get();
        // The lookup waits until the ink button is enabled, which the test takes as the end of the
        // import.
        NoticesTest.await(() -> menu.findViewById(R.id.inkView).isEnabled());
        DeviceInfo stored = new PrinterManager(app).getPrinter(MAC);
        assertNotNull(stored);
        assertEquals("A100 series", stored.getModelName());

        // The ink screen shows the cyan label in its cyan row's text view.
        menu.findViewById(R.id.inkView).performClick();
        InkInfoActivity ink = StartAppTest.follow(menu, InkInfoActivity.class);
        assertEquals(ink.getString(R.string.n1006_6_ink_cyan),
                ((TextView) ink.findViewById(R.id.ink_cyan).findViewById(R.id.text)).getText().toString());
    }

    @Test
    public void aPrinterThisAppDoesNotSupportIsNotStored_andInkStaysOff() throws Exception {
        ContentValues row = printerRow();
        // The only difference from the supported row is this device capability.
        row.put("mxmlcapdevice", reply("GetCapabilityResponse", "device", "<ivec:pdrID>0</ivec:pdrID>"));
        offer(row);

        SelectActivity menu = Robolectric.buildActivity(SelectActivity.class).setup().get();
        // Taken straight after setup, before any idling; its closing marks the end of the import.
        Dialog loading = ShadowDialog.getShownDialogs().get(0); // the import's wait dialog
        NoticesTest.await(() -> !loading.isShowing());
        // Nothing is stored under the MAC, and the ink button stays disabled.
        assertNull(new PrinterManager(RuntimeEnvironment.getApplication()).getPrinter(MAC));
        assertFalse(menu.findViewById(R.id.inkView).isEnabled());
    }
}
