/*
 * Shows web content pages in a WebView, lets the user mark item pages as favorites, and hands zip
 * archives linked from those pages to a viewer for printing. Requests for .html pages whose first
 * path segment is one of appPrefixes are fetched directly in shouldInterceptRequest, so the
 * page-type meta tag, thumbnail and title can be read from the markup. That step sets pageType,
 * currentItem, currentUrl, isRegistered and pageLoaded, and the UI thread reads these to draw the
 * favorite button and the reload bar. The favorite button only flips isRegistered in memory;
 * syncFavorite writes that state to ContentStore list 0 on back navigation and in onPause. Zip
 * links on the content host are downloaded by ArchiveDownloader on a worker thread and passed to
 * ViewerActivity, while links to other hosts open in an external app.
 */
package jp.co.fenrovex.bsd.ad.pixusatelier.ui.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.util.Xml;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.DownloadListener;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

import jp.co.fenrovex.bsd.ad.pixusatelier.R;
import jp.co.fenrovex.bsd.ad.pixusatelier.application.AlmManager;
import jp.co.fenrovex.bsd.ad.pixusatelier.content.ArchiveDownloader;
import jp.co.fenrovex.bsd.ad.pixusatelier.content.ContentStore;
import jp.co.fenrovex.bsd.ad.pixusatelier.content.Item;
import jp.co.fenrovex.bsd.ad.pixusatelier.content.WebHelper;
import jp.co.fenrovex.bsd.ad.pixusatelier.ui.dialog.DialogManager;
import jp.co.fenrovex.bsd.ad.pixusatelier.ui.helper.TextAreaView;
import jp.co.fenrovex.bsd.ad.pixusatelier.ui.helper.ViewUtils;
import jp.co.fenrovex.bsd.ad.sdk.core.util.Logger;
import jp.co.fenrovex.bsd.ad.sdk.extension.media.AppConstants;
import jp.co.fenrovex.bsd.ad.sdk.extension.media.FileUtils;
import jp.co.fenrovex.bsd.ad.sdk.extension.media.MediaTypeChecker;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The page state fields below are written both on the UI thread and on the WebView's request
 * thread inside shouldInterceptRequest. For that reason, UI changes derived from them are posted
 * through uiHandler or runOnUiThread.
 */
public class ContentsActivity extends NfcBaseActivity2 {
    private WebView webView;
    /**
     * Bound to the looper of the thread that constructs the activity, the main thread, so
     * runnables posted here run on the UI thread.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Characters that end the file-name part of a URL; shouldInterceptRequest cuts the last path
     * segment at the first occurrence of each of these in turn.
     */
    private static final String[] urlDelimiters = { ":", "/", "?", "#", "[", "]",
            "@", };

    /**
     * A first path segment exactly equal to one of these marks a page that shouldInterceptRequest
     * fetches itself instead of leaving it to the WebView.
     */
    private static final String[] appPrefixes = { "pap", "pixus", };

    /**
     * Item built from the current item page (page URL, title, local thumbnail path); kept across
     * recreation through onSaveInstanceState and onCreate.
     */
    private Item currentItem = null;
    /**
     * Favorite state shown on the button; the button toggles it, and only syncFavorite writes it
     * to ContentStore.
     */
    private boolean isRegistered = false;
    /**
     * Value of the page-type meta tag of the last fetched own page, or null when the tag is
     * absent. Only the value item enables favorite syncing and item recording.
     */
    private String pageType = null;
    /**
     * URL of the last page that shouldInterceptRequest accepted as loaded; syncFavorite uses it as
     * the store key.
     */
    private String currentUrl = null;
    /**
     * Set true before each load and by a successful intercept, and set false on a WebView error.
     * If it is false after an intercept, a blank page is served and the reload bar is shown.
     */
    private boolean pageLoaded = false;
    private DialogManager loadingDialog;
    private ArchiveDownloader downloader;
    private ImageView favoriteButton;

    /**
     * Returns ConnectivityManager.TYPE_WIFI or TYPE_MOBILE for the active connected network. It
     * returns -1 when nothing is connected or when the active network is of any other type.
     */
    public static int getNetworkType(Context context) {
        final ConnectivityManager manager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo activeNetwork = manager.getActiveNetworkInfo();

        int networkType = -1;
        if (activeNetwork != null && activeNetwork.isConnected()) {
            switch (activeNetwork.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                networkType = ConnectivityManager.TYPE_WIFI;
                break;

            case ConnectivityManager.TYPE_MOBILE:
                networkType = ConnectivityManager.TYPE_MOBILE;
                break;
            default:
                break;
            }
        }
        return networkType;
    }

    /**
     * Parses text with an XML pull parser and returns the contentKey attribute of the first meta
     * tag whose name attribute equals nameValue. Returns null when no tag matches. Markup that is
     * not well-formed XML stops the parse with a logged exception, so a tag after the point of
     * failure is not found.
     */
    private String findMetaContent(String text, String nameValue, String contentKey) {
        String content = null;
        final XmlPullParser pullParser = Xml.newPullParser();
        try {
            // If setInput fails, the error is only logged; the loop below then fails as well, and
            // null is returned.
            pullParser.setInput(new StringReader(text));
        } catch (XmlPullParserException ex3) {
            Logger.error(ex3.toString());
        }

        int eventType = -1;
        try {
            eventType = pullParser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                case XmlPullParser.START_TAG:
                    final String name = pullParser.getName();
                    if (name != null && name.equals("meta")) {
                        // Attributes are looked up with a null namespace, that is, by their plain
                        // name.
                        final String value = pullParser.getAttributeValue(null, "name");
                        if (value != null && value.equals(nameValue)) {
                            content = pullParser.getAttributeValue(null, contentKey);
                            return content;
                        }
                    }
                    break;
                default:
                    break;
                }
                eventType = pullParser.next();
            }
        } catch (Exception ex4) {
            Logger.error(ex4.toString());
        }
        return content;
    }

    /**
     * Must run on the UI thread. Item pages show the button with the on or off image chosen by
     * status. Other pages hide it but keep its space, because INVISIBLE is used.
     */
    private void updateFavoriteIcon(boolean isItemPage, boolean status) {
        if (isItemPage) {
            final int drawable = (status ? R.drawable.s02_03_favorite_on
                    : R.drawable.s02_03_favorite_off);
            favoriteButton.setImageResource(drawable);
            favoriteButton.setVisibility(ImageView.VISIBLE);
        } else {
            favoriteButton.setVisibility(ImageView.INVISIBLE);
        }
    }

    /**
     * Called from shouldOverrideUrlLoading on the UI thread, so the progress dialog is shown there
     * while the network work runs on a new thread. Dismissing the dialog with result 8 makes the
     * listener set in onCreate call downloader.cancel().
     */
    private void downloadZip(final String url) {
        loadingDialog.showProgressDialog(getResources().getString(
                R.string.n1002_1_downloading), true);
        final Runnable downloadTask = new Runnable() {
            @Override
            public void run() {
                final ArrayList<String> paths;
                // Counts the download by network type in AlmManager. A -1 from getNetworkType
                // matches no case and counts nothing.
                switch (getNetworkType(ContentsActivity.this)) {
                case ConnectivityManager.TYPE_MOBILE:
                    AlmManager.getInstance().setIntValue("Download3G", 1).flush();
                    break;

                case ConnectivityManager.TYPE_WIFI:
                    AlmManager.getInstance().setIntValue("DownloadWifi", 1).flush();
                    break;
                }
                // Records currentItem in ContentStore list 1 before the download starts, but only
                // when the page is an item page.
                unregisterItem();
                try {
                    // Exceptions are ignored here; the outcome is read from savedPaths and
                    // cancelled instead.
                    downloader.download(url, ContentsActivity.this);
                } catch (Exception ex2) {
                }
                paths = downloader.savedPaths;
                if (paths == null) {
                    // A null list with cancelled set means the user dismissed the dialog, so no
                    // failure message is shown.
                    if (downloader.cancelled) {
                        return;
                    }
                    uiHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            loadingDialog.showWaitMessage(getResources().getString(
                                    R.string.n1002_4_msg_download_failed));
                        }
                    });
                } else {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            loadingDialog.reset();
                        }
                    });
                    // 8 is the result of a cancelled dialog
                    if (loadingDialog.getResult() != 8) {

                        // The text-area layout is optional; when the archive provides none, a null
                        // list is put into the intent.
                        ArrayList<TextAreaView.TextAreaParam> textAreas = null;
                        if (downloader.textAreaPath != null) {
                            final Uri textAreaUri = Uri.parse("file://"
                                    + downloader.textAreaPath);
                            textAreas = TextAreaView.loadTextAreas(ContentsActivity.this,
                                    textAreaUri);
                        }

                        final Intent intent = new Intent(ContentsActivity.this,
                                ViewerActivity.class);

                        // All extracted file paths go to ViewerActivity together with the paper
                        // size, media type, border and alignment read from the archive.
                        intent.putExtra("params.ORG_PATH", paths.toArray(new String[paths
                                .size()]));
                        intent.putExtra("params.FLG_FUNCTION", 0);

                        intent.putExtra("params.FLG_PRINT_TARGET", 4);
                        intent.putExtra("params.INFO_SHOW_INFO",
                                getString(R.string.n7_22_print_img_total));
                        intent.putExtra("params.FLAG_SHOW_PRINT", true);

                        intent.putParcelableArrayListExtra("param.CONTENTS_TEXT_AREA", textAreas);

                        intent.putExtra("param.CONTENTS_PAPER_SIZE", downloader.paperSize);
                        intent.putExtra("param.CONTENTS_MEDIA_TYPE", downloader.mediaType);
                        intent.putExtra("param.CONTENTS_BORDER", downloader.borderSetting);
                        intent.putExtra("param.CONTENTS_ALIGNMENT", downloader.alignment);

                        startActivity(intent);
                    }
                }
            }
        };
        final Thread downloadThread = new Thread(downloadTask);
        downloadThread.start();
    }

    /**
     * True for the host contents.example or any subdomain of it, compared case-insensitively. For
     * example, Media.Contents.Example matches, while xcontents.example does not because the
     * leading dot is required. A URL without a host gives false.
     */
    private static boolean isContentHost(String url) {
        final String host = Uri.parse(url).getHost();
        if (host == null) {
            return false;
        }
        final String lower = host.toLowerCase(Locale.US);
        return lower.equals("contents.example") || lower.endsWith(".contents.example");
    }

    /**
     * Asks ContentStore whether url is in list 0. Any store error is logged and counts as not a
     * favorite.
     */
    private boolean checkFavorite(String url) {
        boolean status = false;
        try {
            final ContentStore store = new ContentStore(this);
            status = store.containsUrl(0, url);
        } catch (Exception ex2) {
            Logger.error(ex2.toString());
        }
        return status;
    }

    /**
     * Returns the text event that follows the first title start tag. For an empty title element,
     * the next event is the end tag, whose getText is null. Parse errors are logged and yield
     * null, or a title found before the error.
     */
    private String parseTitle(String text) {
        String title = null;
        final XmlPullParser pullParser = Xml.newPullParser();
        try {
            pullParser.setInput(new StringReader(text));
        } catch (XmlPullParserException ex3) {
            Logger.error(ex3.toString());
        }

        int eventType = -1;
        try {
            eventType = pullParser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                case XmlPullParser.START_TAG:
                    final String name = pullParser.getName();
                    if (name != null && name.equals("title")) {
                        pullParser.next();
                        title = pullParser.getText();
                        return title;
                    }
                    break;
                default:
                    break;
                }
                eventType = pullParser.next();
            }
        } catch (Exception ex4) {
            Logger.error(ex4.toString());
        }
        return title;
    }

    /**
     * Called from shouldInterceptRequest off the UI thread. Setting permitAll on the calling
     * thread's StrictMode policy keeps the thread policy from rejecting the network access.
     * Returns the whole body decoded as UTF-8 without consulting the response charset, or null on
     * any error, including an HTTP error status, since getInputStream throws for those.
     */
    private String fetchPage(final String pageUrl) {
        final StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                .permitAll().build();
        StrictMode.setThreadPolicy(policy);

        HttpURLConnection conn = null;
        InputStream in = null;
        try {
            final URL url = new URL(pageUrl);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.connect();
            in = conn.getInputStream();
            final ByteArrayOutputStream output = new ByteArrayOutputStream();
            while (true) {
                final byte[] buffer = new byte[1024];
                final int size = in.read(buffer);
                // read returns -1 at end of stream. With a non-empty buffer it never returns 0, so
                // only the end of stream stops the loop.
                if (size <= 0)
                    break;
                output.write(buffer, 0, size);
            }
            return new String(output.toByteArray(), "UTF-8");
        } catch (Exception e) {
            return null;
        } finally {
            try {
                if (conn != null) {
                    conn.disconnect();
                }
                if (in != null) {
                    in.close();
                }
            } catch (Exception ex2) {
            }
        }
    }

    /**
     * Persists the in-memory favorite state of an item page. It adds currentItem to list 0 when
     * the page was marked but is not stored, and removes the stored entry for currentUrl when the
     * page was unmarked. Because it runs only on back navigation, in onPause and during an
     * intercept, toggles in between are written only then.
     */
    private void syncFavorite() {
        if (pageType != null && pageType.equals("item")) {
            try {
                final ContentStore store = new ContentStore(this);
                final boolean isFav = checkFavorite(currentUrl);
                if (isRegistered) {
                    if (!isFav) {
                        store.addItem(0, currentItem);
                        final String[] tokens = currentUrl.split("/");
                        final String acc = tokens[tokens.length - 1].replace(".html", "");
                        AlmManager.getInstance().appendValue("FavItem1", acc).flush();
                    }
                } else if (isFav) {
                    final String removeUrl = currentUrl;
                    // The removal is posted to the UI thread, while the add above runs on
                    // whichever thread called this method.
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            store.removeItemByUrl(0, removeUrl);
                        }
                    });
                }
            } catch (Exception ex2) {
                Logger.error(ex2.toString());
            }
        }
    }

    /**
     * Adds currentItem to ContentStore list 1 when the current page is an item page; errors are
     * only logged. It runs on the download thread started by downloadZip.
     */
    private void unregisterItem() {
        if (pageType != null && pageType.equals("item")) {
            try {
                final ContentStore store = new ContentStore(this);
                store.addItem(1, currentItem);
            } catch (Exception ex2) {
                Logger.error(ex2.toString());
            }
        }
    }

    /**
     * Can be called from any thread, because the load itself runs on the UI thread. pageLoaded is
     * set true first, so only an error or a rejected intercept can clear it for this load.
     */
    public void loadContentUrl(final String contentUrl) {
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                pageLoaded = true;
                webView.loadUrl(contentUrl);
            }
        };
        runOnUiThread(runnable);
    }

    /**
     * The argument is the loaded state: true hides the reload bar and false shows it, because
     * callers pass pageLoaded.
     */
    public void setReloadLayoutVisible(boolean visible) {
        final LinearLayout reloadLayout = (LinearLayout) findViewById(R.id.reloadLayout);
        if (visible) {
            reloadLayout.setVisibility(LinearLayout.INVISIBLE);
        } else {
            reloadLayout.setVisibility(LinearLayout.VISIBLE);
        }
    }

    public String downloadFile(String remotePath) {
        String savedPath = null;
        DataInputStream in = null;
        DataOutputStream out = null;
        HttpURLConnection conn = null;
        try {
            int pos;
            if (remotePath != null && ((pos = remotePath.lastIndexOf("/")) > 0)) {
                final String fileName = remotePath.substring(pos + 1);
                savedPath = AppConstants.storageDir + "/" + fileName;
            }

            if (savedPath != null) {
                final URL url = new URL(remotePath);
                conn = (HttpURLConnection) url.openConnection();
                conn.setAllowUserInteraction(false);
                conn.setInstanceFollowRedirects(true);
                conn.setRequestMethod("GET");
                conn.connect();
                // Redirects are followed first, so this check applies to the final response.
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new Exception();
                }
                in = new DataInputStream(conn.getInputStream());
                out = new DataOutputStream(new BufferedOutputStream(
                        new FileOutputStream(savedPath)));

                final byte[] buffer = new byte[4096];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            }
        } catch (Exception ex) {
            Logger.error(ex.toString());
            savedPath = null;
        } finally {
            try {
                if (conn != null) {
                    conn.disconnect();
                }
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (Exception ex2) {
                // A failure while closing also discards the path, because closing the buffered
                // output is what flushes the last bytes to the file.
                savedPath = null;
            }
        }
        return savedPath;
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The custom title feature has to be requested before setContentView runs below.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        super.onCreate(savedInstanceState);

        // Restores the favorite state, page type and item fields written by onSaveInstanceState.
        // If the Item constructor fails, currentItem is simply left null.
        if (savedInstanceState != null) {
            isRegistered = savedInstanceState.getBoolean("key_is_registered");
            pageType = savedInstanceState.getString("key_current_page_type");
            try {
                currentItem = new Item(savedInstanceState.getString("source_url"),
                        savedInstanceState.getString("title"),
                        savedInstanceState.getString("thumbnail_url"));
            } catch (Exception ex3) {
                Logger.error(ex3.toString());
            }
        }
        setContentView(R.layout.contents);
        setupTitleBar(null, true, false, true, true);

        if (downloader == null)
            downloader = new ArchiveDownloader();

        MediaTypeChecker.ensureStorage(this);

        ((LinearLayout) findViewById(R.id.reloadLayout))
                .setVisibility(LinearLayout.INVISIBLE);
        loadingDialog = new DialogManager(this);
        // A dismissal with result 8 cancels the running download; downloadZip then sees cancelled
        // and returns without showing a message.
        loadingDialog
                .setProgressDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if (loadingDialog.getResult() == 8) {
                            if (downloader != null) {
                                downloader.cancel();
                            }
                        }
                    }
                });

        webView = (WebView) findViewById(R.id.webview);
        WebHelper.configureWebView(webView, this, false);

        final WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        final Intent intent = getIntent();
        String url = null;
        if (intent != null) {
            url = intent.getStringExtra("params.CONTENTS_LINK_URL");
        }
        loadContentUrl(url);

        // currentUrl and isRegistered start from the link URL; shouldInterceptRequest replaces
        // them once a page is accepted.
        currentUrl = url;
        isRegistered = checkFavorite(url);

        // Downloads reported by the WebView are dropped; zip archives are caught in
        // shouldOverrideUrlLoading instead.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent,
                    String contentDisposition, String mimetype, long contentLength) {
            }
        });

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Shows the reload bar when pageLoaded was cleared, either by an error or by an
                // intercept that served the blank page.
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        setReloadLayoutVisible(pageLoaded);
                    }
                });
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description,
                    String failingUrl) {
                // Cleared so that onPageFinished shows the reload bar.
                pageLoaded = false;
            }

            // Zip links on the content host go to downloadZip, and other content-host URLs load in
            // the WebView by returning false. URLs on any other host, or with no host, are handed
            // to an external app through ACTION_VIEW and are not loaded here.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                boolean status = false;
                if (isContentHost(url)) {
                    if (url.endsWith(".zip")) {
                        status = true;
                        downloadZip(url);
                    }
                } else {
                    status = true;
                    final Uri uri = Uri.parse(url);
                    final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    launchIntentKeep(intent);
                }
                return status;
            }

            // Runs on a WebView background thread for each resource request. Returning null lets
            // the WebView load the resource itself; a response is built only for own pages or for
            // the blank replacement.
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                WebResourceResponse response = null;
                ByteArrayInputStream in = null;

                // file name of the request without query, fragment and similar parts
                String filename = "";
                if (url.contains(".html")) {
                    final String[] tokens = url.split("/");
                    filename = tokens[tokens.length - 1];
                    for (int ii = 0; ii < urlDelimiters.length; ii++) {
                        final String delim = urlDelimiters[ii];
                        final String[] tokens2 = filename.split("\\Q" + delim + "\\E");
                        filename = tokens2[0];
                    }
                }
                boolean isHomePage = false;
                if (filename.endsWith(".html")) {
                    String domain = url.substring(url.indexOf("://") + "://".length());
                    domain = domain.split("/")[1];
                    for (String prefix : appPrefixes) {
                        if (domain.startsWith(prefix)
                                && domain.length() == prefix.length()) {
                            isHomePage = true;
                            break;
                        }
                    }
                    // Every .html request hides the favorite button until the page type is known.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            updateFavoriteIcon(false, isRegistered);
                        }
                    });
                }
                // own pages are fetched here so that their meta tags can be read
                if (isHomePage) {
                    // When fetchPage fails, the response stays null and the WebView loads the page
                    // itself, unless pageLoaded is already false; in that case the blank page
                    // below is served.
                    final String content = fetchPage(url);
                    if (content != null) {
                        try {
                            in = new ByteArrayInputStream(content.getBytes("UTF-8"));
                        } catch (UnsupportedEncodingException e) {
                            Logger.error("");
                        }
                        response = new WebResourceResponse("text/html", "utf-8", in);
                        // This runs before pageType, currentItem and currentUrl change, so it
                        // stores the favorite state of the previous item page.
                        syncFavorite();
                        final String type = findMetaContent(content, "page-type", "content");
                        pageType = type;
                        if (type != null) {
                            if (type.equals("item")) {
                                String target = null;
                                final String title = parseTitle(content);
                                final String thumbnail = findMetaContent(content, "thumbnail", "content");
                                if (thumbnail != null) {
                                    if (thumbnail.indexOf("http:") != 0 && thumbnail.indexOf("https:") != 0) {
                                        final int pos = url.lastIndexOf("/");
                                        if (pos > 0) {
                                            final String baseUrl = url.substring(0,
                                                    pos + 1);
                                            target = baseUrl + thumbnail;
                                        }
                                    } else {
                                        target = thumbnail;
                                    }
                                    target = downloadFile(target);
                                }
                                // Without a downloaded thumbnail no Item is built, and pageLoaded
                                // is not set here, so the page counts as loaded only if it already
                                // did.
                                if (target != null) {
                                    try {
                                        currentItem = new Item(url, title, target);
                                        try {
                                            isRegistered = checkFavorite(url);
                                            pageLoaded = true;
                                        } catch (Exception ex2) {
                                            Logger.error(ex2.toString());
                                        }
                                    } catch (Exception ex3) {
                                        Logger.error(ex3.toString());
                                    }
                                }
                            } else {
                                // Pages of any other type count as loaded. Instruction pages also
                                // get zoom controls and a wide viewport, which are applied on the
                                // UI thread.
                                pageLoaded = true;
                                if (type.equals("instruction")) {
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            webView.getSettings().setBuiltInZoomControls(
                                                    true);
                                            webView.getSettings().setUseWideViewPort(
                                                    true);
                                        }
                                    });
                                }
                            }
                            // currentUrl moves only to pages accepted as loaded, so syncFavorite
                            // keeps using the last such page.
                            if (pageLoaded) {
                                isRegistered = checkFavorite(url);
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        updateFavoriteIcon(type.equals("item"),
                                                isRegistered);
                                    }
                                });
                                currentUrl = url;
                            }
                        }
                    }
                    // A page that was not accepted is replaced by an empty HTML document, and the
                    // reload bar is shown.
                    if (!pageLoaded) {
                        String blank = "<html></html>";
                        try {
                            in = new ByteArrayInputStream(blank.getBytes("UTF-8"));
                        } catch (UnsupportedEncodingException e) {
                            Logger.error("");
                        }
                        response = new WebResourceResponse("text/html", "utf-8", in);
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                setReloadLayoutVisible(pageLoaded);
                            }
                        });
                    }
                }
                return response;
            }
        });

        ((ImageView) findViewById(R.id.backbutton))
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The favorite state is written while currentUrl and currentItem still
                        // describe the page being left.
                        syncFavorite();
                        if (webView.canGoBack()) {
                            webView.goBack();
                        } else {
                            finish();
                        }
                    }
                });
        favoriteButton = (ImageView) findViewById(R.id.faviconbutton);
        favoriteButton.setVisibility(ImageView.INVISIBLE);
        favoriteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the in-memory flag and the icon change here; syncFavorite updates the store
                // later. A toast appears only when adding a favorite.
                isRegistered = !isRegistered;
                updateFavoriteIcon(true, isRegistered);
                if (isRegistered) {
                    ViewUtils.showToast(ContentsActivity.this,
                            R.string.n1002_2_add_to_favorite);
                }
            }
        });
        ((ImageView) findViewById(R.id.reloadbutton))
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Reloads the WebView's current URL; loadContentUrl sets pageLoaded true
                        // again before loading.
                        String url = webView.getUrl();
                        loadContentUrl(url);
                    }
                });
    }

    /**
     * Consumes the back key, going back in the WebView history or finishing the activity. Other
     * keys return false without reaching the superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean status = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            status = true;
            if (webView.canGoBack()) {
                syncFavorite();
                webView.goBack();
            } else {
                finish();
            }
        }
        return status;
    }

    /**
     * Writes the favorite state whenever the activity leaves the foreground, which also covers
     * finish being called from the back handlers.
     */
    @Override
    public void onPause() {
        super.onPause();
        syncFavorite();
    }

    /**
     * Shows dialog 10003 when external storage is not writable; the check runs on each resume.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (!FileUtils.isExternalStorageWritable()) {
            showDialog(10003);
        }
    }

    /**
     * Saves the fields that onCreate reads back. The item fields are null when no item page has
     * been built yet.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("key_is_registered", isRegistered);
        outState.putString("key_current_page_type", pageType);
        outState.putString("source_url", currentItem != null ? currentItem.sourceUrl : null);
        outState.putString("title", currentItem != null ? currentItem.title : null);
        outState.putString("thumbnail_url", currentItem != null ? currentItem.thumbnailUrl : null);
    }
}
