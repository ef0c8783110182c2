/*
 * Robolectric tests that start the app from its manifest launcher entry and walk the consent
 * screens into the main menu. Three static helpers carry the flow. launch builds the launcher
 * activity. follow takes the intent an activity queued with startActivity and builds the expected
 * next activity from it. screenshot renders a window to a PNG. Each getNextStartedActivity call
 * consumes one queued intent, so tests must take intents in the order they were started.
 */
package jp.co.fenrovex.bsd.ad.pixusatelier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import jp.co.fenrovex.bsd.ad.pixusatelier.content.WebHelper;
import jp.co.fenrovex.bsd.ad.pixusatelier.ui.activity.AlmActivity;
import jp.co.fenrovex.bsd.ad.pixusatelier.ui.activity.AppVersionActivity;
import jp.co.fenrovex.bsd.ad.pixusatelier.ui.activity.ContentsActivity;
import jp.co.fenrovex.bsd.ad.pixusatelier.ui.activity.ImageSelectActivity;
import jp.co.fenrovex.bsd.ad.pixusatelier.ui.activity.ManyPrintActivity;
import jp.co.fenrovex.bsd.ad.pixusatelier.ui.activity.OSSettingActivity;
import jp.co.fenrovex.bsd.ad.pixusatelier.ui.activity.PrivacyPolicyActivity;
import jp.co.fenrovex.bsd.ad.pixusatelier.ui.activity.ScannerMainActivity;
import jp.co.fenrovex.bsd.ad.pixusatelier.ui.activity.SearchActivity;
import jp.co.fenrovex.bsd.ad.pixusatelier.ui.activity.SelectActivity;

/**
 * Starts the app the way the phone's launcher does and walks its start path. `launch` is also the
 * README's start command: it writes the first screen to target/screens/launch.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartAppTest {

    /** Resolves the MAIN/LAUNCHER activity from the manifest and starts it. */
    public static Activity launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        // Asks the package manager which activity answers MAIN/LAUNCHER for this package, as the
        // home screen would.
        ResolveInfo launcher = app.getPackageManager().resolveActivity(main, 0);
        assertNotNull("no launcher activity in the manifest", launcher);
        // Makes the intent explicit for the resolved class, so the started activity receives the
        // same intent a launcher sends.
        main.setClassName(app, launcher.activityInfo.name);
        // asSubclass throws ClassCastException if the manifest entry names a class that is not an
        // Activity.
        Class<? extends Activity> type = Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);
        // setup() drives the activity through create, start, resume and visible, so its views are
        // laid out before the test touches them.
        return Robolectric.buildActivity(type, main).setup().get();
    }

    /** Draws the activity's window into a PNG under target/screens. */
    public static void screenshot(Activity activity, String name) throws IOException {
        View root = activity.getWindow().getDecorView();
        // Uses the decor view's laid-out size. createBitmap throws if either size is 0, so this
        // needs an activity that has already been set up.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the test's working directory.
        File dir = new File("target/screens");
        // mkdirs returns false when the directory already exists. The result is ignored, and the
        // write below fails if the directory could not be made.
        dir.mkdirs();
        try (OutputStream out = new FileOutputStream(new File(dir, name))) {
            // PNG is lossless, so the quality argument of 100 does not change the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Starts the next activity that the given one started, as the system would. */
    public static <T extends Activity> T follow(Activity from, Class<T> expected) {
        // Removes the intent from the queue, so a second follow on the same activity sees the next
        // intent or null.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing was started", next);
        assertEquals(expected.getName(), next.getComponent().getClassName());
        // Builds the activity from the captured intent, so the extras the previous screen set
        // reach it.
        return Robolectric.buildActivity(expected, next).setup().get();
    }

    @Test
    public void launch_showsTheEula() throws Exception {
        Activity first = launch();
        assertTrue(first instanceof EulaActivity);
        TextView text = first.findViewById(R.id.text_eula);
        assertTrue(text.getText().length() > 0);
        // Accept must be enabled at launch, before any scrolling of the text.
        assertTrue(first.findViewById(R.id.eula_btn_accept).isEnabled());
        screenshot(first, "launch.png");
    }

    @Test
    public void acceptingEulaAndPolicyOpensTheMainMenu_andTheNextLaunchGoesStraightOn() throws Exception {
        Activity eula = launch();
        eula.findViewById(R.id.eula_btn_accept).performClick();
        // Accepting finishes the EULA screen; the next screen is still queued for follow.
        assertTrue(eula.isFinishing());

        PrivacyPolicyActivity policy = follow(eula, PrivacyPolicyActivity.class);
        assertEquals(View.VISIBLE, policy.findViewById(R.id.privacy_policy_buttons).getVisibility());
        policy.findViewById(R.id.privacy_policy_btn_accept).performClick();

        // peek leaves the intent queued, so follow below can still consume it after its extra is
        // checked.
        Intent toMenu = shadowOf(policy).peekNextStartedActivity();
        // Uses 0 as the default, so a missing extra fails as well as a wrong value.
        assertEquals(-1, toMenu.getIntExtra("params.ATELIER_REQUEST_VERSION", 0));
        SelectActivity menu = follow(policy, SelectActivity.class);
        screenshot(menu, "main-menu.png");

        // accepted once: the launcher's screen passes straight through to the main menu
        Activity again = launch();
        // On the second launch the EULA screen finishes at once and forwards to the policy screen,
        // which also finishes and forwards.
        assertTrue(again.isFinishing());
        Activity policyAgain = follow(again, PrivacyPolicyActivity.class);
        assertTrue(policyAgain.isFinishing());
        follow(policyAgain, SelectActivity.class);
    }

    @Test
    public void mainMenuButtonsOpenTheirScreens() throws Exception {
        // Builds the menu directly, skipping the EULA and policy screens.
        SelectActivity menu = Robolectric.buildActivity(SelectActivity.class).setup().get();
        Object[][] buttons = {
                { R.id.photoprintView, ImageSelectActivity.class },
                { R.id.contentsView, ManyPrintActivity.class },
                { R.id.scanView, ScannerMainActivity.class },
                { R.id.guideView, ContentsActivity.class },
                { R.id.setupView, SearchActivity.class },
                { R.id.topSystem, OSSettingActivity.class },
                { R.id.appInfoButton, AppVersionActivity.class } };
        // a first start asks for consent to send usage data; the top page loads once it is answered
        Intent consent = shadowOf(menu).getNextStartedActivity();
        assertEquals(AlmActivity.class.getName(), consent.getComponent().getClassName());
        // Delivering RESULT_OK stands in for the user's answer, which is what triggers loading the
        // top page.
        shadowOf(menu).receiveResult(consent, Activity.RESULT_OK, null);
        WebView top = menu.findViewById(R.id.webview);
        assertEquals(WebHelper.getMenuUrl(0), shadowOf(top).getLastLoadedUrl());

        // Each click queues one intent and the check consumes it, so every button is matched only
        // against the screen it opened.
        for (Object[] button : buttons) {
            menu.findViewById((Integer) button[0]).performClick();
            Intent next = shadowOf(menu).getNextStartedActivity();
            assertEquals(((Class<?>) button[1]).getName(), next.getComponent().getClassName());
        }
    }

    @Test
    public void refusingTheEulaEndsTheApp() throws Exception {
        Activity eula = launch();
        eula.findViewById(R.id.eula_btn_refuse).performClick();
        assertTrue(eula.isFinishing());
        // Refusing starts no other screen.
        assertNull(shadowOf(eula).getNextStartedActivity());
        // The flag is read with a default of false, so the test passes whether the key was never
        // written or was written as false.
        assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences("eula", 0)
                .getBoolean("eula.accepted.2015.2", false));
    }
}
