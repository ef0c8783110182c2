/*
 * Checks the main menu's top page through its WebViewClient. A load error shows the reload view,
 * its button loads the menu URL again, and a finished load hides the view. Each link in the served
 * page is passed to shouldOverrideUrlLoading. The top page must stay in the WebView, content links
 * must start ContentsActivity, and the rest must go to an outside viewer.
 */
package jp.co.fenrovex.bsd.ad.pixusatelier.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.fenrovex.bsd.ad.pixusatelier.R;
import jp.co.fenrovex.bsd.ad.pixusatelier.application.AlmManager;
import jp.co.fenrovex.bsd.ad.pixusatelier.content.WebHelper;
import jp.co.fenrovex.bsd.ad.pixusatelier.ui.activity.ContentsActivity;
import jp.co.fenrovex.bsd.ad.pixusatelier.ui.activity.SelectActivity;
import stubs.web.StandInWebServer;

/**
 * The main menu's top page. Robolectric's WebView loads nothing, so the test fetches the page the
 * WebView was given from the stand-in server and drives the menu's WebViewClient as the page would.
 */
@RunWith(RobolectricTestRunner.class)
public class TopPageTest {

    @BeforeClass
    public static void startServer() throws Exception {
        StandInWebServer.start();
    }

    @AfterClass
    public static void stopServer() {
        StandInWebServer.stop();
    }

    @Test
    public void topPageLinksStayOpenInTheAppOrGoOutside_andAnErrorOffersAReload() throws Exception {
        AlmManager.getInstance().setAcceptance(false); // consent answered at an earlier start
        SelectActivity menu = Robolectric.buildActivity(SelectActivity.class).setup().get();
        WebView web = menu.findViewById(R.id.webview);
        WebViewClient client = shadowOf(web).getWebViewClient();
        View reload = menu.findViewById(R.id.reloadLayout);
        // On start the menu loads WebHelper.getMenuUrl(0).
        assertEquals(WebHelper.getMenuUrl(0), shadowOf(web).getLastLoadedUrl());

        // the page cannot be reached: the reload view shows, and its button loads the page again
        client.onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "offline", WebHelper.getMenuUrl(0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, reload.getVisibility());
        // Replacing the last loaded URL means the next check passes only if the reload button
        // loaded the menu URL again.
        web.loadUrl("about:blank"); // what the view shows instead
        menu.findViewById(R.id.reloadbutton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(WebHelper.getMenuUrl(0), shadowOf(web).getLastLoadedUrl());

        // HttpURLConnection follows redirects, so getURL after reading gives the final address;
        // links are compared with that address.
        HttpURLConnection page = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
        String html;
        try (InputStream in = page.getInputStream()) {
            html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        String top = page.getURL().toString();
        client.onPageFinished(web, top);
        shadowOf(Looper.getMainLooper()).idle();
        // INVISIBLE rather than GONE: the finished load hides the reload view but it keeps its
        // place in the layout.
        assertEquals(View.INVISIBLE, reload.getVisibility());

        List<String> links = new ArrayList<String>();
        // Collects every double-quoted href value in page order; single-quoted or unquoted ones
        // are not matched.
        Matcher href = Pattern.compile("href=\"([^\"]+)\"").matcher(html);
        while (href.find()) {
            links.add(href.group(1));
        }
        int outside = 0;
        for (String link : links) {
            // Resetting before each link shows whether the client loaded this link into the
            // WebView itself.
            web.loadUrl("about:blank");
            // Every link is claimed by the client. getNextStartedActivity removes the intent it
            // returns, so each link sees only what it started, or null.
            assertTrue(client.shouldOverrideUrlLoading(web, link));
            Intent next = shadowOf(menu).getNextStartedActivity();
            if (link.equals(top)) {
                // the top page itself stays in place
                assertEquals(link, shadowOf(web).getLastLoadedUrl());
                assertEquals(null, next);
            } else if (link.startsWith("https://www.contents.example/")) {
                // Links under the contents site start ContentsActivity and carry the link as
                // params.CONTENTS_LINK_URL.
                assertEquals(ContentsActivity.class.getName(), next.getComponent().getClassName());
                assertEquals(link, next.getStringExtra("params.CONTENTS_LINK_URL"));
            } else {
                // Any other link leaves the app through ACTION_VIEW with the link as its data, and
                // is counted.
                assertEquals(Intent.ACTION_VIEW, next.getAction());
                assertEquals(link, next.getDataString());
                outside++;
            }
        }
        // The page must link to its own final address, and exactly one link may go outside.
        assertTrue(links.contains(top));
        assertEquals(1, outside);
    }
}
