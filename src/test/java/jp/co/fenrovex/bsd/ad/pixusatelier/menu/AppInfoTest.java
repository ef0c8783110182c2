package jp.co.fenrovex.bsd.ad.pixusatelier.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;

import jp.co.fenrovex.bsd.ad.pixusatelier.R;
import jp.co.fenrovex.bsd.ad.pixusatelier.StartAppTest;
import jp.co.fenrovex.bsd.ad.pixusatelier.ui.activity.AppVersionActivity;
import jp.co.fenrovex.bsd.ad.pixusatelier.ui.activity.LicenceAgreementActivity;
import jp.co.fenrovex.bsd.ad.pixusatelier.ui.activity.PrivacyPolicyActivity;
import jp.co.fenrovex.bsd.ad.pixusatelier.ui.activity.SelectActivity;

/** The app-information screen of the main menu and the texts it opens. */
@RunWith(RobolectricTestRunner.class)
public class AppInfoTest {

    @Test
    public void appInfoShowsVersionCopyrightAndBuild_andOpensLicenceAndPolicy() throws Exception {
        SelectActivity menu = Robolectric.buildActivity(SelectActivity.class).setup().get();
        // Takes the consent screen's intent off the started-activity queue, so the next screen
        // followed is the app-info one.
        shadowOf(menu).getNextStartedActivity(); // the consent screen of the first start
        menu.findViewById(R.id.appInfoButton).performClick();
        AppVersionActivity info = StartAppTest.follow(menu, AppVersionActivity.class);

        TextView version = info.findViewById(R.id.version_label);
        assertEquals("Version 1.0", version.getText().toString());
        assertEquals("Copyright (C) The Photo Atelier authors. All rights reserved.",
                ((TextView) info.findViewById(R.id.copyright_label)).getText().toString());
        // a tap shows the build, the next one the version again
        version.performClick();
        assertEquals("Build 1 (release)", version.getText().toString());
        version.performClick();
        // A second tap restores the version, so the label toggles between just two texts.
        assertEquals("Version 1.0", version.getText().toString());

        info.findViewById(R.id.licensebutton).performClick();
        LicenceAgreementActivity licence = StartAppTest.follow(info, LicenceAgreementActivity.class);
        WebView page = licence.findViewById(R.id.licenseWebView);
        // Only the requested asset URL can be checked here, so the test also opens the asset
        // itself; read() returns -1 for an empty file, so at least one byte must be there.
        assertEquals("file:///android_asset/licenceinfo.html", shadowOf(page).getLastLoadedUrl());
        try (InputStream asset = licence.getAssets().open("licenceinfo.html")) {
            assertTrue(asset.read() >= 0);
        }

        info.findViewById(R.id.privacypolicybutton).performClick();
        PrivacyPolicyActivity policy = StartAppTest.follow(info, PrivacyPolicyActivity.class);
        // Opened from this screen, the policy's button row is gone and only its text shows.
        assertEquals(View.GONE, policy.findViewById(R.id.privacy_policy_buttons).getVisibility());
        assertTrue(((TextView) policy.findViewById(R.id.text_privacy_policy)).getText().length() > 0);
    }
}
