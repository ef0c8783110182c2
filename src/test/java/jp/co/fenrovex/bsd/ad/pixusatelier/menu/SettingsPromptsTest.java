/*
 * Checks where the main menu sends the user outside the app. The OS-settings screen opens the
 * Wi-Fi and NFC settings. On start and on each return, the menu shows a chain of prompts: the
 * store update, then the battery saver, then NFC. Before each test, the package manager gets NFC
 * hardware and a settings activity for both setting actions. Each prompt is answered through the
 * latest AlertDialog, and the intent it starts is read from the activity's shadow.
 */
package jp.co.fenrovex.bsd.ad.pixusatelier.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import jp.co.fenrovex.bsd.ad.pixusatelier.R;
import jp.co.fenrovex.bsd.ad.pixusatelier.StartAppTest;
import jp.co.fenrovex.bsd.ad.pixusatelier.application.AlmManager;
import jp.co.fenrovex.bsd.ad.pixusatelier.ui.activity.OSSettingActivity;
import jp.co.fenrovex.bsd.ad.pixusatelier.ui.activity.SelectActivity;

/** The phone's settings screens and the store page, opened from the main menu. */
@RunWith(RobolectricTestRunner.class)
public class SettingsPromptsTest {

    /** A phone whose settings app has Wi-Fi and NFC screens, with NFC hardware. */
    @Before
    public void phoneWithSettings() {
        // Settings intents resolve only when an activity is registered for them, so both actions
        // point at the same settings activity.
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        for (String action : new String[] { Settings.ACTION_WIFI_SETTINGS, Settings.ACTION_NFC_SETTINGS }) {
            ResolveInfo settings = new ResolveInfo();
            settings.activityInfo = new ActivityInfo();
            settings.activityInfo.packageName = "com.android.settings";
            settings.activityInfo.name = "com.android.settings.Settings";
            shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(action), settings);
        }
    }

    @Test
    public void osSettingsRowsOpenTheWifiAndNfcSettings() throws Exception {
        SelectActivity menu = Robolectric.buildActivity(SelectActivity.class).setup().get();
        shadowOf(menu).getNextStartedActivity(); // the consent screen of the first start
        menu.findViewById(R.id.topSystem).performClick();
        OSSettingActivity settings = StartAppTest.follow(menu, OSSettingActivity.class);

        // Each button is judged by the action of the intent it starts, and the shadow's queue
        // hands these back one at a time.
        settings.findViewById(R.id.os_setting_wifi_button).performClick();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(settings).getNextStartedActivity().getAction());
        settings.findViewById(R.id.os_setting_nfc_button).performClick();
        assertEquals(Settings.ACTION_NFC_SETTINGS, shadowOf(settings).getNextStartedActivity().getAction());
    }

    /** Answers the dialog on top with its positive (Yes) or negative (No) button. */
    private static void answer(int button) {
        // Fails unless the latest dialog is still showing, so an answer never lands on a dialog
        // already closed. The idle lets the button's handler, and any dialog it opens, run.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theMenusChecksOpenTheStorePage_theBatterySaverAndTheNfcSettings() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AlmManager.getInstance().setAcceptance(false); // consent answered at an earlier start
        // With the battery saver reported on, the menu's battery check has something to prompt
        // about.
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsPowerSaveMode(true);
        // started with a request for a newer version of the app
        Intent start = new Intent(app, SelectActivity.class).putExtra("params.ATELIER_REQUEST_VERSION", 2);
        // The controller is kept so the lifecycle can be driven through returns from other
        // screens.
        ActivityController<SelectActivity> controller = Robolectric.buildActivity(SelectActivity.class, start).setup();
        SelectActivity menu = controller.get();

        // Yes on the update prompt opens the store's details page for this package through a
        // market: URI.
        answer(AlertDialog.BUTTON_POSITIVE);
        Intent store = shadowOf(menu).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=jp.co.fenrovex.bsd.ad.pixusatelier", store.getDataString());

        // back from the store, the checks run again: the battery saver is on
        controller.pause().stop().restart().start().resume();
        // The pause-to-resume round trip stands for coming back from the store. The next prompt is
        // the battery saver, and Yes opens its settings action.
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals("android.settings.BATTERY_SAVER_SETTINGS", shadowOf(menu).getNextStartedActivity().getAction());

        // and back again: No passes on to the NFC prompt
        controller.pause().stop().restart().start().resume();
        // The first dialog after this return is declined, and the next one, the NFC prompt, is
        // accepted and opens the NFC settings.
        answer(AlertDialog.BUTTON_NEGATIVE);
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_NFC_SETTINGS, shadowOf(menu).getNextStartedActivity().getAction());
    }
}
