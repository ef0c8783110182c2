package jp.co.fenrovex.bsd.ad.pixusatelier.ui.activity;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import jp.co.fenrovex.bsd.ad.pixusatelier.R;
import jp.co.fenrovex.bsd.ad.sdk.core.util.Logger;

/**
 * アプリバージョン画面
 */
public class AppVersionActivity extends NfcBaseActivity2 {

    private String versionText;
    private String buildText;
    
    /**
     * Both texts start empty so the tap toggle never compares or shows null, even when the package
     * lookups fail.
     */
    public AppVersionActivity() {
        super();
        versionText = "";
        buildText = "";
    }
    
    /** {@inheritDoc} */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Requests no title bar before super.onCreate and setContentView, as window features must
        // come first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_version);
        
        // 著作権表記
        String strCopyright = "";
        try {
            PackageManager pkgManager = getPackageManager();
            PackageInfo pkgInfo;
            String pkgName = getPackageName();
            
            ApplicationInfo appInfo = pkgManager.getApplicationInfo(pkgName, PackageManager.GET_META_DATA);
            
            if (appInfo.metaData != null && !appInfo.metaData.isEmpty()) {
                // Build表記
                pkgInfo = pkgManager.getPackageInfo(pkgName, 0);
                // Combines the numeric versionCode with a suffix string resource, for example
                // "Build 42" followed by that suffix.
                buildText = "Build " + Integer.toString(pkgInfo.versionCode) + getString(R.string.build_version);
                
                // EPP_COPY_RIGHT may hold an int or a string. getInt returns the -1 default when
                // the key is missing or not an int, and then the string is read. An int is a
                // string resource id, and its text is shown.
                int xmlRes = appInfo.metaData.getInt("EPP_COPY_RIGHT", -1);
                if (xmlRes < 0) {
                    strCopyright = appInfo.metaData.getString("EPP_COPY_RIGHT");
                } else {
                    strCopyright = getString(xmlRes);
                }
            }
        } catch (NameNotFoundException e) {
            /* 処理無し */
        }
        TextView textCopyright = (TextView) findViewById(R.id.copyright_label);
        textCopyright.setText(String.format(getString(R.string.n19_6_copyright_2), strCopyright));
        
        // バージョン表記
        TextView textVersion = (TextView) findViewById(R.id.version_label);
        
        PackageManager pkgManager;
        PackageInfo pkgInfo;
        String pkgName;

        // The label starts from the localized word for version; the version name is appended only
        // if the package lookup succeeds.
        versionText = getString(R.string.n19_2_version);
        
        pkgManager = getPackageManager();
        pkgName = getPackageName();
        try {
            pkgInfo = pkgManager.getPackageInfo(pkgName, 1);
            versionText += " " + pkgInfo.versionName;
        } catch (NameNotFoundException e) {
            Logger.error(e.toString());
        }
        textVersion.setText(versionText);
 
        // タップでバージョン表記とBuild表記を切り替える
        textVersion.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v instanceof TextView) {
                    TextView text = (TextView) v;
                    // The click toggle compares the shown text with versionText, so it alternates
                    // between the version text and buildText on each tap.
                    if (versionText.equals(text.getText())) {
                        text.setText(buildText);
                    } else {
                        text.setText(versionText);
                    }
                }
            }
        });
        
        // 戻るボタン
        ImageView imageView = (ImageView) findViewById(R.id.backbutton);
        imageView.setOnClickListener(new OnClickListener() {
            /** {@inheritDoc} */
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        
        // プライバシーポリシー
        TextView textView = (TextView) findViewById(R.id.privacypolicybutton);
        textView.setOnClickListener(new OnClickListener() {
            /** {@inheritDoc} */
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AppVersionActivity.this, PrivacyPolicyActivity.class);
                // Opens the privacy policy for reading only, with the acceptance buttons hidden.
                intent.putExtra("PrivacyPolicyActivity.PARAMETER_SHOWS_ACCEPTANCE_BUTTONS", false);
                startActivity(intent);
            }
        });
        
        // アプリ利用状況送信の設定
        textView = (TextView) findViewById(R.id.almresearchbutton);
        textView.setOnClickListener(new OnClickListener() {
            /** {@inheritDoc} */
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AppVersionActivity.this, AlmActivity.class);
                // Opens the usage-sending screen in the mode that shows a confirmation dialog and
                // allows back, unlike the first-time consent flow.
                intent.putExtra("params.ALM_UI_MODE", AlmActivity.AlmMode.RESEARCH_SETAGAIN);
                startActivity(intent);
            }
        });
        
        // ライセンス条項
        textView = (TextView) findViewById(R.id.licensebutton);
        textView.setOnClickListener(new OnClickListener() {
            /** {@inheritDoc} */
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AppVersionActivity.this, LicenceAgreementActivity.class);
                startActivity(intent);
            }
        });
    }
}
