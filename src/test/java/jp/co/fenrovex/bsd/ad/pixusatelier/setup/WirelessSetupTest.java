/*
 * Drives the app's printer setup end to end under Robolectric, with StandInPrinter answering as
 * the printer and the WifiManager shadow scripted to a saved home network plus scan results for
 * the printer's setup and direct access points. Each test builds the screens in the order a user
 * reaches them and builds each started activity with StartAppTest.follow. Results are handed back
 * with receiveResult, using the intent the caller started. Background work is pumped through
 * waitFor, which idles the main looper and polls, and dialogs are matched by their exact message
 * text through showing and waitForDialog. After each flow the test checks three things: what the
 * printer received, which network the phone's Wi-Fi was left on, and what PrinterStore holds.
 */
package jp.co.fenrovex.bsd.ad.pixusatelier.setup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.util.Pair;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import jp.co.fenrovex.bsd.ad.amazonsns.StringEncoder;
import jp.co.fenrovex.bsd.ad.pixusatelier.R;
import jp.co.fenrovex.bsd.ad.pixusatelier.StartAppTest;
import jp.co.fenrovex.bsd.ad.pixusatelier.photo.PhotoPrintTest;
import jp.co.fenrovex.bsd.ad.pixusatelier.ui.activity.IJPrinterSetupAPActivity;
import jp.co.fenrovex.bsd.ad.pixusatelier.ui.activity.IJPrinterSetupActivity;
import jp.co.fenrovex.bsd.ad.pixusatelier.ui.activity.SearchActivity;
import jp.co.fenrovex.bsd.ad.pixusatelier.ui.activity.IJPrinterSetupDirectActivity;
import jp.co.fenrovex.bsd.ad.pixusatelier.ui.activity.PrinterMainActivity;
import jp.co.fenrovex.bsd.ad.sdk.extension.printer.PrinterSettings;
import jp.co.fenrovex.bsd.ad.sdk.extension.printer.PrinterStore;
import jp.co.fenrovex.bsd.ad.pixusatelier.ui.activity.SelectActivity;
import jp.co.fenrovex.bsd.ad.sdk.extension.search.SearchService;
import stubs.printer.Job;
import stubs.printer.SetupService;
import stubs.printer.ShadowWifiP2pPrinter;
import stubs.printer.StandInPrinter;

/**
 * Wireless setup of the stand-in printer as a new user does it: main menu, setup, and the printer's
 * setup access point found by a Wi-Fi scan, joined, and left again for the phone's own network.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { ShadowWifiManagerCopies.class, ShadowWifiP2pPrinter.class })
public class WirelessSetupTest {

    // Bare in scan results and WifiInfo, but wrapped in double quotes in WifiConfiguration.SSID,
    // as joinHome does; it is also the text the join dialog shows after its message.
    static final String HOME = "Home-Net";

    private StandInPrinter printer;
    private WifiManager wifi;
    // The id addNetwork gave the home network; the auto-setup test expects the app to re-enable
    // exactly this id when it leaves the printer's access point.
    private int homeId;

    @Before
    public void setUp() throws Exception {
        printer = StandInPrinter.start();
        // Reset so a test does not start from what an earlier test left on the printer.
        printer.reset();
        // Under ShadowWifiManagerCopies every getConnectionInfo on this manager returns a new
        // copy, so a WifiInfo the app read earlier keeps its SSID and network id after a switch of
        // network.
        wifi = RuntimeEnvironment.getApplication().getSystemService(WifiManager.class);
        homeId = joinHome(wifi);
        // Three networks in range: the secured home network, the printer's open setup access point
        // (capabilities only [ESS]) and its secured direct group; the printer SSIDs come from the
        // printer's own settings, so they match what it answers.
        shadowOf(wifi).setScanResults(Arrays.asList(
                ShadowScanResult.newInstance(HOME, "02:00:5e:00:00:01", "[WPA2-PSK-CCMP][ESS]", -50, 2412),
                ShadowScanResult.newInstance(printer.setting("setup.ssid"), "02:00:5e:a7:e1:03", "[ESS]", -40, 2437),
                ShadowScanResult.newInstance(printer.setting("direct.ssid"), "02:00:5e:a7:e1:04",
                        "[WPA2-PSK-CCMP][ESS]", -40, 2462)));
    }

    @After
    public void tearDown() {
        StandInPrinter.stop();
    }

    /** The phone on its home network (saved, with an address). */
    static int joinHome(WifiManager wifi) throws Exception {
        // WifiConfiguration stores a text SSID inside double quotes, while the WifiInfo below
        // takes the bare name.
        WifiConfiguration home = new WifiConfiguration();
        home.SSID = "\"" + HOME + "\"";
        int id = wifi.addNetwork(home);
        // SSID, the id just returned by addNetwork and a loopback address: the app sees the phone
        // connected to a saved network that has an IP, and setConnectionInfo makes this what
        // getConnectionInfo copies.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(HOME);
        shadowOf(info).setNetworkId(id);
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf(wifi).setConnectionInfo(info);
        return id;
    }

    @Test
    public void autoSetupThroughTheAccessPointScreen_sendsTheHomeNetworkAndReturnsToIt() throws Exception {
        // The auto button starts the scan, join and version check in the background, hence the 60
        // s wait for the next screen.
        IJPrinterSetupActivity setup = openSetupFromMenu();
        setup.findViewById(R.id.btn_setting_auto).performClick();

        // the printer's setup access point is found, joined and asked for its version: on to the AP screen
        waitFor(() -> shadowOf(setup).peekNextStartedActivity() != null, 60);
        // Kept because receiveResult must be given the very intent the setup screen started, to
        // route the AP screen's result back to it.
        Intent toAp = shadowOf(setup).peekNextStartedActivity();
        IJPrinterSetupAPActivity ap = StartAppTest.follow(setup, IJPrinterSetupAPActivity.class);
        // contains rather than equals, since WifiInfo.getSSID can wrap the name in double quotes.
        assertTrue(wifiSsid().contains(printer.setting("setup.ssid")));

        // the printer sees the home network: join it?
        click(waitForDialog(ap.getString(R.string.n114_12_msg_connect_to_ap) + "\n\n" + HOME), true);
        // A too-short key first: the key error dialog must appear, and dismissing it must bring
        // the password dialog back for the second, valid key.
        enterPassword("short");
        click(waitForDialog(ap.getString(R.string.n56_15_setup_wpa_key_error)), true);
        enterPassword("home-secret-1");
        click(waitForDialog(ap.getString(R.string.n56_10_setup_send_setting_ok)), true);
        // Acknowledging the success dialog must make the AP screen finish itself.
        assertTrue(ap.isFinishing());

        Map<String, String> sent = printer.setup().network();
        assertEquals(HOME, sent.get("ssid"));
        assertEquals("home-secret-1", sent.get("password"));
        assertEquals(SetupService.Completion.JOINED_NETWORK, printer.setup().completion());
        // the phone goes back to its own network and forgets the printer's
        assertEquals(Pair.create(homeId, true), shadowOf(wifi).getLastEnabledNetwork());
        // No saved configuration may still name the setup SSID; contains also covers the quoted
        // form.
        for (WifiConfiguration saved : wifi.getConfiguredNetworks()) {
            assertFalse(saved.SSID.contains(printer.setting("setup.ssid")));
        }

        // Passes the AP screen's result to the setup screen with the intent saved earlier; only
        // then does the setup screen finish with RESULT_OK and setup type 2.
        shadowOf(setup).receiveResult(toAp, shadowOf(ap).getResultCode(), shadowOf(ap).getResultIntent());
        waitFor(setup::isFinishing, 10);
        assertEquals(Activity.RESULT_OK, shadowOf(setup).getResultCode());
        assertEquals(2, shadowOf(setup).getResultIntent().getIntExtra("params.PARAMS_PRINTER_SETUP_TYPE", -1));
    }

    @Test
    public void directSetup_opensThePrintersOwnAccessPointAndHandsItsKeysToTheSearch() throws Exception {
        // The search returned here has already started the setup screen; that intent is kept for
        // handing the setup result back to the search.
        SearchActivity search = openSearchFromMenu();
        Intent toSetup = shadowOf(search).peekNextStartedActivity();
        IJPrinterSetupActivity setup = StartAppTest.follow(search, IJPrinterSetupActivity.class);
        // Paused as it would be under the setup screen, and resumed only after the result arrives.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(search);
        setup.findViewById(R.id.btn_setting_select).performClick();
        // The select button opens a dialog whose direct-setup button starts the direct path.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnDirectSetup).performClick();

        waitFor(() -> shadowOf(setup).peekNextStartedActivity() != null, 60);
        Intent toDirect = shadowOf(setup).peekNextStartedActivity();
        IJPrinterSetupDirectActivity direct = StartAppTest.follow(setup, IJPrinterSetupDirectActivity.class);
        // The success dialog is acknowledged before the printer's completion record is read.
        click(waitForDialog(direct.getString(R.string.n67_15_success_direct_connect)), true);

        // the printer opened its own access point (Wi-Fi Direct group), and the phone is on it
        assertEquals(SetupService.Completion.WIFI_DIRECT, printer.setup().completion());
        assertTrue(wifiSsid().contains(printer.setting("direct.ssid")));
        // The direct screen ends with 0, Activity.RESULT_CANCELED, and that code is passed on as
        // is; the setup screen still finishes with RESULT_OK and the direct SSID and password in
        // its result.
        assertEquals(0, shadowOf(direct).getResultCode());
        shadowOf(setup).receiveResult(toDirect, 0, shadowOf(direct).getResultIntent());
        waitFor(setup::isFinishing, 10);

        Intent toSearch = shadowOf(setup).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(setup).getResultCode());
        assertEquals(0, toSearch.getIntExtra("params.PARAMS_PRINTER_SETUP_TYPE", -1));
        assertEquals(printer.setting("direct.ssid"), toSearch.getStringExtra("params.PARAMS_DIRECT_SETUP_SSID"));
        assertEquals(printer.setting("direct.password"),
                toSearch.getStringExtra("params.PARAMS_DIRECT_SETUP_PASSWORD"));

        // the search finds the printer on its own network and keeps its keys, encoded, with it
        shadowOf(search).receiveResult(toSetup, Activity.RESULT_OK, toSearch);
        // onActivityResult before onResume, the order Android uses, so the search already has the
        // setup result when it resumes.
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(search);
        ListView list = search.findViewById(R.id.search_printer_list);
        // At least one row must appear; tapping the first registers that printer and finishes the
        // search.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0, 60);
        shadowOf(list).performItemClick(0);
        waitFor(search::isFinishing, 30);
        PrinterSettings stored = (PrinterSettings) new PrinterStore(search).getPrinter();
        StringEncoder encoder = new StringEncoder(search);
        // PrinterStore keeps the SSID and password encoded; decoding with the keys 'a' and 'b'
        // must give back the printer's own values.
        assertEquals(printer.setting("direct.ssid"), encoder.decode(stored.getApInfoSsid(), 'a'));
        assertEquals(printer.setting("direct.password"), encoder.decode(stored.getApInfoPwd(), 'b'));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aWifiDirectPeerTappedInTheSearchIsRegisteredAndPrintedTo_andItsNetworkLeftOnResume()
            throws Exception {
        // photo print with two photos and no printer yet: the print settings screen opens the search
        PhotoPrintTest.startAfresh();
        // Two image files, later compared byte for byte with the printed jobs.
        List<File> files = PhotoPrintTest.writeImages(Environment.getExternalStorageDirectory(), 2);
        // Bound first because the search that the settings screen starts binds the service when it
        // is created.
        bindSearchService();
        PrinterMainActivity main = PhotoPrintTest.settingsScreen(files);
        Intent toSearch = shadowOf(main).getNextStartedActivity();
        // Built from the intent the settings screen started, so the search's result can go back to
        // main through receiveResult.
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, toSearch).setup().get();

        // the printer shows twice, on the Wi-Fi network and as a Wi-Fi Direct peer (no address): tap the peer
        ListView list = search.findViewById(R.id.search_printer_list);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2, 60);
        // populateItems creates the row views so their name fields can be read.
        shadowOf(list).populateItems();
        // The peer row shows the bare model name, whereas a network row adds the address in
        // parentheses (see SearchActivityTest); if several match, the last one wins.
        int peerRow = -1;
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.printer_search_list_item_name);
            if (name.getText().toString().equals(printer.setting("model"))) {
                peerRow = i;
            }
        }
        assertTrue(peerRow >= 0);
        shadowOf(list).performItemClick(peerRow);
        waitFor(search::isFinishing, 60);

        PrinterSettings stored = (PrinterSettings) new PrinterStore(search).getPrinter();
        // Compared ignoring case, so the letter case of the stored MAC may differ from the
        // printer's setting.
        assertTrue(stored.getMacAddress().equalsIgnoreCase(printer.setting("mac")));
        assertEquals(2, stored.getConnectionType());
        // Though the tapped row was the peer without an address, the stored printer must hold the
        // printer's address.
        assertEquals(printer.setting("address"), stored.getIpAddress());

        // back on the print settings screen: both photos reach the printer byte for byte
        shadowOf(main).receiveResult(toSearch, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
        main.findViewById(R.id.autosettingBtn).performClick();
        // printWithPrecheck, then endPrinting, runs the print to its end; the printer then holds
        // one job per photo.
        PhotoPrintTest.endPrinting(PhotoPrintTest.printWithPrecheck(main));
        List<Job> jobs = printer.printJobs();
        assertEquals(2, jobs.size());
        for (int i = 0; i < 2; i++) {
            // Job i must hold the bytes of file 1 - i: job 0 carries the second file and job 1 the
            // first, so the photos arrive in reverse of the list order.
            assertArrayEquals(Files.readAllBytes(files.get(1 - i).toPath()), jobs.get(i).pages().get(0));
        }

        // with the phone's Wi-Fi on the printer's group: a setup screen waits for the group check,
        // other screens remove that network
        WifiConfiguration group = new WifiConfiguration();
        group.SSID = "\"" + printer.setting("direct.ssid") + "\"";
        // The group saved like any network, quoted SSID included, so that its removal can be
        // checked through this id.
        int groupId = wifi.addNetwork(group);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(printer.setting("direct.ssid"));
        // The connection reports the group's SSID, the printer's MAC as BSSID and the new id, as
        // when the phone has joined the printer's group.
        shadowOf(info).setBSSID(printer.setting("mac"));
        shadowOf(info).setNetworkId(groupId);
        shadowOf(wifi).setConnectionInfo(info);
        IJPrinterSetupActivity setup = Robolectric.buildActivity(IJPrinterSetupActivity.class).setup().get();
        waitFor(() -> showing(setup.getString(R.string.n13_4_msg_wait)) != null, 10);
        // Creating another screen, here the menu, must remove the group's configuration, so its id
        // no longer resolves.
        Robolectric.buildActivity(SelectActivity.class).setup();
        assertNull(shadowOf(wifi).getWifiConfiguration(groupId));
    }

    // ------------------------------------------------------------------------------------------ helpers

    /** Main menu, its setup button, and the setup screen the search opens at once. */
    static IJPrinterSetupActivity openSetupFromMenu() {
        // The search opened from the menu starts the setup screen at once, and follow builds it
        // from that intent.
        return StartAppTest.follow(openSearchFromMenu(), IJPrinterSetupActivity.class);
    }

    /** Main menu and its setup button: the search screen, opened to go on to setup. */
    static SearchActivity openSearchFromMenu() {
        // Bound before the menu is created, since the search the menu leads to binds the service.
        bindSearchService();
        SelectActivity menu = Robolectric.buildActivity(SelectActivity.class).setup().get();
        // The menu first starts a consent screen; answering RESULT_OK without data lets the menu
        // go on as after agreement.
        Intent consent = shadowOf(menu).getNextStartedActivity();
        shadowOf(menu).receiveResult(consent, Activity.RESULT_OK, null);
        menu.findViewById(R.id.setupView).performClick();
        return StartAppTest.follow(menu, SearchActivity.class);
    }

    /** The system would create the search's service when a screen binds it. */
    static void bindSearchService() {
        // A created service whose binder is registered for the SearchService component, so a
        // bindService for that component receives it.
        SearchService service = Robolectric.buildService(SearchService.class).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), SearchService.class), service.onBind(null));
    }

    String wifiSsid() {
        // Reads a new copy of the connection info, so the name is the current one.
        return wifi.getConnectionInfo().getSSID();
    }

    /** Runs the main looper until the condition holds. */
    static void waitFor(BooleanSupplier condition, int seconds) throws InterruptedException {
        // The long literal makes the product long, so 60 gives an end 60000 ms away.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (true) {
            // Idling first runs what background threads posted to the main looper, so the screens
            // are updated before each check.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                // On timeout the failure lists the messages of all showing alert dialogs, so the
                // message tells which dialog the flow stopped at.
                fail("waited " + seconds + " s in vain; showing: " + describeShowing());
            }
            // The sleep gives background threads time between passes.
            Thread.sleep(50);
        }
    }

    /** The dialog on top whose message is the given text, once it shows. */
    static AlertDialog waitForDialog(String message) throws InterruptedException {
        // One-element array so the lambda can hand the matched dialog out; it holds the match from
        // the pass that ended the wait.
        AlertDialog[] found = new AlertDialog[1];
        waitFor(() -> (found[0] = showing(message)) != null, 60);
        return found[0];
    }

    static AlertDialog showing(String message) {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Searched newest first, so a dialog on top wins over older ones still showing; a null
        // message means the password dialog, any showing alert dialog with an edit_password field.
        for (int i = shown.size() - 1; i >= 0; i--) {
            Dialog dialog = shown.get(i);
            if (dialog.isShowing() && dialog instanceof AlertDialog
                    && (message == null ? dialog.findViewById(R.id.edit_password) != null
                            : message.equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage())))) {
                return (AlertDialog) dialog;
            }
        }
        return null;
    }

    static void click(AlertDialog dialog, boolean positive) {
        dialog.getButton(positive ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
        // Idling after the click runs the button's handler and what it posts before the test goes
        // on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types into the Wi-Fi password dialog and presses OK. */
    static void enterPassword(String password) throws InterruptedException {
        // null selects the dialog that has a password field, whatever its message.
        AlertDialog dialog = waitForDialog(null);
        EditText field = dialog.findViewById(R.id.edit_password);
        assertNotNull(field);
        field.setText(password);
        click(dialog, true);
    }

    private static String describeShowing() {
        StringBuilder out = new StringBuilder();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog instanceof AlertDialog) {
                out.append('[').append(shadowOf((AlertDialog) dialog).getMessage()).append("] ");
            }
        }
        return out.toString();
    }
}
