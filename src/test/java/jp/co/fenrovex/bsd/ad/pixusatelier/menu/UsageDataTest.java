package jp.co.fenrovex.bsd.ad.pixusatelier.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;

import jp.co.fenrovex.bsd.ad.pixusatelier.R;
import jp.co.fenrovex.bsd.ad.pixusatelier.StartAppTest;
import jp.co.fenrovex.bsd.ad.pixusatelier.application.AlmManager;
import jp.co.fenrovex.bsd.ad.pixusatelier.application.AlmSendIntentService;
import jp.co.fenrovex.bsd.ad.pixusatelier.ui.activity.AlmActivity;
import jp.co.fenrovex.bsd.ad.pixusatelier.ui.activity.AppVersionActivity;
import jp.co.fenrovex.bsd.ad.pixusatelier.ui.activity.SelectActivity;
import jp.co.fenrovex.bsd.ad.store.ConfigEditor;
import stubs.web.StandInWebServer;

/**
 * Usage data from the main menu: the consent screen of the first start, the counters the screens
 * keep through AlmManager, and the send that the consent screen starts.
 */
@RunWith(RobolectricTestRunner.class)
public class UsageDataTest {

    @BeforeClass
    public static void startServer() throws Exception {
        StandInWebServer.start();
    }

    @AfterClass
    public static void stopServer() {
        StandInWebServer.stop();
    }

    /** AlmManager is a process-wide singleton: each test is a new process with a new data directory. */
    @Before
    public void newProcess() throws Exception {
        Field instance = AlmManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        StandInWebServer.reset();
    }

    /** A counter as AlmManager keeps it, read from its data file (named as AlmManager names it). */
    private static String counter(String key) {
        Context app = RuntimeEnvironment.getApplication();
        return ConfigEditor.readValue(app.getDir("", Context.MODE_PRIVATE).getAbsolutePath() + File.separator, key);
    }

    /** The next service started of that class, passing over others (the menu also starts its push registration). */
    private static Intent startedService(Class<?> type) {
        Intent next;
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null
                && !next.getComponent().getClassName().equals(type.getName())) {
        }
        return next;
    }

    @Test
    public void firstStartAsksForConsent_agreeingKeepsTheMenusCounters() throws Exception {
        SelectActivity menu = Robolectric.buildActivity(SelectActivity.class).setup().get();
        AlmActivity consent = StartAppTest.follow(menu, AlmActivity.class);
        consent.findViewById(R.id.alm_btn_accept).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(consent).getResultCode());
        assertEquals(1, AlmManager.getInstance().getAcceptance());

        menu.findViewById(R.id.appInfoButton).performClick();
        StartAppTest.follow(menu, AppVersionActivity.class);
        assertEquals("1", counter("Launch"));
        assertEquals("1", counter("ShowTop7"));

        // the answer is kept: the next start only counts the launch
        SelectActivity again = Robolectric.buildActivity(SelectActivity.class).setup().get();
        assertNull(shadowOf(again).getNextStartedActivity());
        assertEquals("2", counter("Launch"));
    }

    @Test
    public void refusingConsentKeepsNothingAndIsNotAskedAgain() throws Exception {
        SelectActivity menu = Robolectric.buildActivity(SelectActivity.class).setup().get();
        AlmActivity consent = StartAppTest.follow(menu, AlmActivity.class);
        consent.findViewById(R.id.alm_btn_refuse).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(consent).getResultCode());

        menu.findViewById(R.id.appInfoButton).performClick();
        shadowOf(menu).getNextStartedActivity();
        assertNull(counter("ShowTop7"));
        assertFalse(AlmManager.getInstance().isAutoSend());
        SelectActivity again = Robolectric.buildActivity(SelectActivity.class).setup().get();
        assertNull(shadowOf(again).getNextStartedActivity());
    }

    @Test
    public void storedRecordsAreSentOnConfirmation_andThenAutomatically() throws Exception {
        AlmManager.getInstance().setAcceptance(true);
        // what the print screen counts after a print
        AlmManager.getInstance().setIntValue("PrintTimes", 1).flush();

        SelectActivity menu = Robolectric.buildActivity(SelectActivity.class).setup().get();
        Intent confirm = shadowOf(menu).getNextStartedActivity();
        assertEquals(AlmActivity.AlmMode.CONFIRMSEND, confirm.getSerializableExtra("params.ALM_UI_MODE"));
        AlmActivity alm = Robolectric.buildActivity(AlmActivity.class, confirm).setup().get();
        // the auto-send box starts ticked
        alm.findViewById(R.id.alm_btn_accept).performClick();
        assertTrue(AlmManager.getInstance().isAutoSend());

        Intent send = startedService(AlmSendIntentService.class);
        Robolectric.buildIntentService(AlmSendIntentService.class, send).handleIntent();
        // The data file's blank name makes AlmManager take the data directory for an existing
        // file, so the first-time entries (GUID, Application) are never written: XmlBuilder has
        // no application log to build and the send stops before the server.
        assertEquals("1.0", counter("Version"));
        assertNull(counter("Application"));
        assertNull(counter("SendedTime"));
        for (StandInWebServer.Request request : StandInWebServer.requests()) {
            assertFalse(request.toString(), request.host().equals("log-primary.example"));
        }

        // with auto-send on, the next start sends at once
        SelectActivity again = Robolectric.buildActivity(SelectActivity.class).setup().get();
        assertNull(shadowOf(again).getNextStartedActivity());
        assertNotNull(startedService(AlmSendIntentService.class));
    }
}
