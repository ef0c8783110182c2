package jp.co.fenrovex.bsd.ad.pixusatelier.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.file.Paths;
import java.util.concurrent.Callable;

import jp.co.fenrovex.bsd.ad.pixusatelier.R;
import jp.co.fenrovex.bsd.ad.pixusatelier.ui.activity.SelectActivity;
import stubs.web.StandInWebServer;

/** The notices file (configure.xml) that the main menu fetches on start. */
@RunWith(RobolectricTestRunner.class)
public class NoticesTest {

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

    /** Runs the main looper until the condition holds; the notices come from a worker thread. */
    static void await(Callable<Boolean> condition) throws Exception {
        // Polls every 20 ms for up to five seconds. The looper is idled before each check so
        // posted results land. The condition is checked before the deadline, so a condition that
        // turns true on the last turn still passes, while one still false past the deadline fails
        // with "timed out". Exceptions from the condition propagate.
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    @Test
    public void noticesInPeriodMarkTheirButtons() throws Exception {
        // The first mark's period spans the present and the second's has ended, so only the
        // contents mark should appear.
        StandInWebServer.setNoticeBody("<configure><close>false</close>"
                + "<newMark><button>variety</button><show>2020-01-01T00:00:00+0900</show>"
                + "<hide>2099-12-31T23:59:59+0900</hide></newMark>"
                + "<newMark><button>guide</button><show>2019-01-01T00:00:00+0900</show>"
                + "<hide>2019-12-31T23:59:59+0900</hide></newMark></configure>");
        final SelectActivity menu = Robolectric.buildActivity(SelectActivity.class).setup().get();

        // The contents mark shows only after the notices were fetched and parsed, so waiting on it
        // orders the later checks after the fetch.
        await(() -> menu.findViewById(R.id.newmarkForContents).getVisibility() == View.VISIBLE);
        // the guide's period is over
        assertEquals(View.GONE, menu.findViewById(R.id.newmarkForGuide).getVisibility());
        // Index 1 is the second request the server logged, and it must be the configure fetch.
        StandInWebServer.Request fetched = StandInWebServer.requests().get(1);
        assertEquals("/pap/config/configure.xml", fetched.path());
    }

    @Test
    public void aClosedServiceShowsTheServiceOutViewAndGuardsItsButtons() throws Exception {
        StandInWebServer.setNoticeFile(Paths.get("stubs/web/notices/closed.xml"));
        final SelectActivity menu = Robolectric.buildActivity(SelectActivity.class).setup().get();
        final ViewGroup reload = menu.findViewById(R.id.reloadLayout);

        // Waits until the service-out view is visible and holds its single child.
        await(() -> reload.getVisibility() == View.VISIBLE && reload.getChildCount() == 1);
        assertTrue(reload.getChildAt(0) instanceof TextView);
        shadowOf(menu).getNextStartedActivity(); // the consent screen of the first start
        // Each guarded button shows the not-available message and starts no activity. Dismissing
        // each dialog before the next tap keeps getLatestDialog on the newest one.
        for (int button : new int[] { R.id.contentsView, R.id.guideView, R.id.setupView }) {
            menu.findViewById(button).performClick();
            AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
            assertEquals(menu.getString(R.string.n1001_12_msg_not_available_function),
                    shadowOf(dialog).getMessage().toString());
            dialog.dismiss();
            assertNull(shadowOf(menu).getNextStartedActivity());
        }

        // the service stays closed: the next start shows the view at once and fetches nothing
        int requests = StandInWebServer.requests().size();
        // The second menu is checked without await or idling, so its view must already be visible
        // after setup and the request count unchanged.
        SelectActivity again = Robolectric.buildActivity(SelectActivity.class).setup().get();
        assertEquals(View.VISIBLE, again.findViewById(R.id.reloadLayout).getVisibility());
        assertEquals(requests, StandInWebServer.requests().size());
    }
}
