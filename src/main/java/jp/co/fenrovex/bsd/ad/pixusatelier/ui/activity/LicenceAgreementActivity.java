/*
 * Shows the licence HTML bundled in the app's assets in a WebView. Each page load is covered by a
 * spinner dialog the user cannot cancel: it appears when a page starts and is dismissed when the
 * page finishes.
 */
package jp.co.fenrovex.bsd.ad.pixusatelier.ui.activity;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import jp.co.fenrovex.bsd.ad.pixusatelier.R;
import jp.co.fenrovex.bsd.ad.sdk.extension.progress.NonCancelableProgressDialog;

/**
 * ライセンス同意画面をHTML形式で表示する画面
 */
public class LicenceAgreementActivity extends NfcBaseActivity2 {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.licence_agreement);

        // タイトル設定
        setTitleWithButtons(null);

        final ProgressDialog progressDialog;
        progressDialog = new NonCancelableProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

        WebViewClient webViewClient = new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                // Dismisses only when the dialog is still showing, so a finish with no matching
                // start does no harm.
                if (progressDialog.isShowing()) {
                   progressDialog.dismiss();
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                progressDialog.show();
            }
        };

        WebView wbLicenceAgreement = (WebView) findViewById(R.id.licenseWebView);
        // Opens at 100% scale, honours the page's viewport width and uses a default font size of
        // 16.
        wbLicenceAgreement.setInitialScale(100);
        wbLicenceAgreement.setWebViewClient(webViewClient);
        WebSettings webSettings = wbLicenceAgreement.getSettings();
        webSettings.setUseWideViewPort(true);
        webSettings.setDefaultFontSize(16);
        // Loads a local asset, so no network access is needed.
        wbLicenceAgreement.loadUrl("file:///android_asset/licenceinfo.html");
    }
}
