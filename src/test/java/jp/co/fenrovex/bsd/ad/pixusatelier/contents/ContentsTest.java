/*
 * Tests the contents browser, ContentsActivity, against StandInWebServer. show, follow, browser,
 * favourite and download act as the page would: they call the app's WebViewClient the way a
 * loading WebView does, then idle the main looper, and the other contents test classes reuse them
 * to make favourites and downloads. The tests check which links stay in the browser, the favourite
 * star with its saved item and thumbnail, the history, and what a downloaded archive hands to
 * ViewerActivity.
 */
package jp.co.fenrovex.bsd.ad.pixusatelier.contents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import jp.co.fenrovex.bsd.ad.pixusatelier.R;
import jp.co.fenrovex.bsd.ad.pixusatelier.StartAppTest;
import jp.co.fenrovex.bsd.ad.pixusatelier.content.ContentStore;
import jp.co.fenrovex.bsd.ad.pixusatelier.content.Item;
import jp.co.fenrovex.bsd.ad.pixusatelier.content.WebHelper;
import jp.co.fenrovex.bsd.ad.pixusatelier.photo.PhotoPrintTest;
import jp.co.fenrovex.bsd.ad.pixusatelier.ui.activity.ContentsActivity;
import jp.co.fenrovex.bsd.ad.pixusatelier.ui.activity.ManyPrintActivity;
import jp.co.fenrovex.bsd.ad.pixusatelier.ui.activity.ViewerActivity;
import jp.co.fenrovex.bsd.ad.pixusatelier.ui.helper.TextAreaView;
import jp.co.fenrovex.bsd.ad.sdk.extension.media.AppConstants;
import stubs.web.StandInWebServer;

/**
 * Print contents: the contents browser against the stand-in web server. Robolectric's WebView loads
 * nothing, so the tests drive the browser's WebViewClient as the page would.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ContentsTest {

    /**
     * Base URL of the item pages and archives: an item name plus .html is its page, plus .zip its
     * archive.
     */
    static final String ITEMS = "https://www.contents.example/pap/items/";

    @BeforeClass
    public static void startServer() throws Exception {
        StandInWebServer.start();
    }

    @AfterClass
    public static void stopServer() {
        StandInWebServer.stop();
    }

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** What the WebView does to show a page: loads it, asks the client for it, reports it done. */
    static String show(WebView web, String url) throws Exception {
        WebViewClient client = shadowOf(web).getWebViewClient();
        web.loadUrl(url);
        // The app's client fetches the page itself; a null response means the WebView would load
        // it, and show then returns null.
        WebResourceResponse page = client.shouldInterceptRequest(web, url);
        client.onPageFinished(web, url);
        // Runs whatever the page events posted, so the star and thumbnail are in place before the
        // caller checks them.
        shadowOf(Looper.getMainLooper()).idle();
        return page == null ? null : new String(page.getData().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** A tap on a link of the page shown: a page of the contents site stays in the browser. */
    static void follow(WebView web, String url) throws Exception {
        // false means the WebView keeps the link instead of the app handling it.
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url));
        show(web, url);
    }

    /** The browser as the favourites and history lists open it, showing the item's page. */
    static ContentsActivity browser(String url) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ContentsActivity.class)
                .putExtra("params.CONTENTS_LINK_URL", url);
        ContentsActivity contents = Robolectric.buildActivity(ContentsActivity.class, intent).setup().get();
        show(contents.findViewById(R.id.webview), url);
        return contents;
    }

    /** Opens the item's page, taps its star and leaves the page: the item becomes a favourite. */
    static void favourite(String url) throws Exception {
        ContentsActivity contents = browser(url);
        contents.findViewById(R.id.faviconbutton).performClick();
        contents.findViewById(R.id.backbutton).performClick();
    }

    /** Downloads the item's archive from its page and returns the viewer's intent. */
    static Intent download(String item) throws Exception {
        ContentsActivity contents = browser(ITEMS + item + ".html");
        WebView web = contents.findViewById(R.id.webview);
        // true: the app takes the archive link itself and starts the download.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, ITEMS + item + ".zip"));
        // The download ends by starting the viewer; up to 15 seconds are allowed, and peek leaves
        // the intent in place for the get below.
        PhotoPrintTest.waitFor(() -> shadowOf(contents).peekNextStartedActivity() != null, 15000);
        return shadowOf(contents).getNextStartedActivity();
    }

    static int favouriteIcon(ContentsActivity contents) {
        ImageView star = contents.findViewById(R.id.faviconbutton);
        // 0 when the star is hidden, as on a page that is not an item; otherwise the drawable
        // resource the star was set from.
        return star.getVisibility() != View.VISIBLE ? 0 : shadowOf(star.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void browse_itemPagesShowTheStar_andTheFavouriteIsKept() throws Exception {
        ManyPrintActivity menu = Robolectric.buildActivity(ManyPrintActivity.class).setup().get();
        menu.findViewById(R.id.categorybutton).performClick();
        ContentsActivity contents = StartAppTest.follow(menu, ContentsActivity.class);
        WebView web = contents.findViewById(R.id.webview);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // The category button opens the browser on menu URL 1.
        assertEquals(WebHelper.getMenuUrl(1), shadowOf(web).getLastLoadedUrl());

        // the menu URL redirects to the category page, which the browser fetches itself
        HttpURLConnection redirect = (HttpURLConnection) new URL(WebHelper.getMenuUrl(1)).openConnection();
        assertEquals(200, redirect.getResponseCode());
        String category = redirect.getURL().toString();
        assertTrue(show(web, category).contains("<title>Categories</title>"));
        // The category page is not an item, so the star is hidden.
        assertEquals(0, favouriteIcon(contents));
        // a link to another site goes to the phone's browser
        assertTrue(client.shouldOverrideUrlLoading(web, "https://www.example.org/"));
        Intent outside = shadowOf(contents).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals("https://www.example.org/", outside.getDataString());

        follow(web, ITEMS + "greeting-card.html");
        assertEquals(R.drawable.s02_03_favorite_off, favouriteIcon(contents));
        // Opening an item page saves its thumbnail in storageDir as the item's base name with
        // .png.
        assertTrue(new File(AppConstants.storageDir, "greeting-card.png").isFile());
        contents.findViewById(R.id.faviconbutton).performClick();
        assertEquals(R.drawable.s02_03_favorite_on, favouriteIcon(contents));
        // Pending main-thread work runs before the latest toast is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(contents.getString(R.string.n1002_2_add_to_favorite),
                ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_msg)).getText().toString());

        // the next page keeps the favourite; its thumbnail is named by an absolute https URL
        follow(web, ITEMS + "photo-frame.html");
        assertEquals(R.drawable.s02_03_favorite_off, favouriteIcon(contents));
        assertTrue(new File(AppConstants.storageDir, "photo-frame.png").isFile());
        // After the browser has gone on to another page, greeting-card is favourite 0 in list 0,
        // with the page title and the local thumbnail path.
        Item saved = new ContentStore(contents).getItem(0, 0);
        assertEquals(ITEMS + "greeting-card.html", saved.sourceUrl);
        assertEquals("Greeting card", saved.title);
        assertEquals(AppConstants.storageDir + "/greeting-card.png", saved.thumbnailUrl);
        // Still one favourite: photo-frame, whose star stayed off, was not added.
        assertEquals(1, new ContentStore(contents).getCount(0));

        // the item opened again shows its star on; turned off, leaving the page forgets it
        contents = browser(ITEMS + "greeting-card.html");
        // Opened again from its URL alone, the item's star shows the stored favourite.
        assertEquals(R.drawable.s02_03_favorite_on, favouriteIcon(contents));
        contents.findViewById(R.id.faviconbutton).performClick();
        contents.findViewById(R.id.backbutton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Turning the star off and leaving the page removes the item from list 0.
        assertFalse(new ContentStore(contents).containsUrl(0, ITEMS + "greeting-card.html"));
    }

    @Test
    public void browse_anItemPageLinkedWithAQueryStillShowsTheStar() throws Exception {
        // The ?from=top query does not stop the page from counting as an item.
        assertEquals(R.drawable.s02_03_favorite_off, favouriteIcon(browser(ITEMS + "photo-frame.html?from=top")));
    }

    @Test
    public void download_addsToHistory_andOpensTheViewerWithPagesTextAreasAndPrintSettings() throws Exception {
        Intent open = download("greeting-card");
        assertEquals(ViewerActivity.class.getName(), open.getComponent().getClassName());
        // Page files are extracted under a download directory, one JPEG per page, in page order.
        String[] pages = open.getStringArrayExtra("params.ORG_PATH");
        assertEquals(2, pages.length);
        assertTrue(pages[0].endsWith("/download/page1.jpg") && new File(pages[0]).isFile());
        assertTrue(pages[1].endsWith("/download/page2.jpg") && new File(pages[1]).isFile());
        // Two text areas; the second has paramY 1500.
        ArrayList<TextAreaView.TextAreaParam> areas = open.getParcelableArrayListExtra("param.CONTENTS_TEXT_AREA");
        assertEquals(2, areas.size());
        assertEquals(1500, areas.get(1).paramY);
        // setting.csv: L, glossy, borderless, no alignment
        assertEquals(14, open.getIntExtra("param.CONTENTS_PAPER_SIZE", 0));
        assertEquals(10, open.getIntExtra("param.CONTENTS_MEDIA_TYPE", 0));
        assertEquals(2, open.getIntExtra("param.CONTENTS_BORDER", 0));
        assertFalse(open.getBooleanExtra("param.CONTENTS_ALIGNMENT", true));
        assertEquals(4, open.getIntExtra("params.FLG_PRINT_TARGET", 0));

        ViewerActivity viewer = Robolectric.buildActivity(ViewerActivity.class, open).setup().get();
        // The viewer shows both pages, and for contents both the print and the edit buttons.
        assertEquals(2, ((Gallery) viewer.findViewById(R.id.scan_result)).getAdapter().getCount());
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.btnPDFPrint).getVisibility());
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.btnEditContents).getVisibility());
        StartAppTest.screenshot(viewer, "contents-viewer.png");

        // The download also recorded the item in list 1, the history, with its page URL and title.
        Item history = new ContentStore(viewer).getItem(1, 0);
        assertEquals(ITEMS + "greeting-card.html", history.sourceUrl);
        assertEquals("Greeting card", history.title);
    }

    @Test
    public void download_aMissingArchiveShowsTheFailure() throws Exception {
        ContentsActivity contents = browser(ITEMS + "greeting-card.html");
        WebView web = contents.findViewById(R.id.webview);
        // No archive exists at missing.zip, yet the app still takes the link.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, ITEMS + "missing.zip"));
        // Waits up to 15 seconds for a dialog with the download-failed message, matched by its
        // text so that any other dialog does not count.
        PhotoPrintTest.waitFor(() -> PhotoPrintTest.shownDialog() != null && contents.getString(
                R.string.n1002_4_msg_download_failed).equals(
                shadowOf((AlertDialog) PhotoPrintTest.shownDialog()).getMessage().toString()), 15000);
        // A failed download starts no viewer.
        assertNull(shadowOf(contents).getNextStartedActivity());
    }
}
