package jp.co.fenrovex.bsd.ad.pixusatelier.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.co.fenrovex.bsd.ad.pixusatelier.R;
import jp.co.fenrovex.bsd.ad.sdk.extension.resources.RawResourceReader;

/**
 * プライバシーポリシー表示画面
 * <p>
 * With PARAMETER_SHOWS_ACCEPTANCE_BUTTONS true (from EulaActivity) it asks for acceptance:
 * accepting stores it and opens SelectActivity, refusing only finishes. With false (from
 * AppVersionActivity) the policy is shown for reading only.</p>
 */
public class PrivacyPolicyActivity extends NfcBaseActivity2 {

    public static final String PARAMETER_SHOWS_ACCEPTANCE_BUTTONS =
            "PrivacyPolicyActivity.PARAMETER_SHOWS_ACCEPTANCE_BUTTONS";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final boolean showsButtons = getIntent().getBooleanExtra(PARAMETER_SHOWS_ACCEPTANCE_BUTTONS, false);

        // An accepted policy skips straight to the main menu, as an accepted EULA skips to this
        // screen.
        if (showsButtons && isPolicyAccepted()) {
            openMainMenu();
            return;
        }

        setContentView(R.layout.privacy_policy);

        final LinearLayout buttons = (LinearLayout) findViewById(R.id.privacy_policy_buttons);
        if (!showsButtons) {
            buttons.setVisibility(View.GONE);
        }

        final TextView textViewAccept = (TextView) findViewById(R.id.privacy_policy_btn_accept);
        textViewAccept.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences preferences = getSharedPreferences("privacy_policy", Context.MODE_PRIVATE);
                // commit writes to disk before the next activity starts.
                preferences.edit().putBoolean("privacy_policy.accepted", true).commit();
                openMainMenu();
            }
        });

        final TextView textViewRefuse = (TextView) findViewById(R.id.privacy_policy_btn_refuse);
        textViewRefuse.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) { finish(); }
        });

        final TextView textPolicy = (TextView) findViewById(R.id.text_privacy_policy);
        // readRawResource gives "" when the text cannot be loaded. Both buttons are then disabled,
        // so the user cannot accept a policy that is not shown.
        final String policyText = RawResourceReader.readRawResource(this,
                getString(R.string.privacy_policy_filename));
        if (policyText.length() == 0) {
            textViewAccept.setEnabled(false);
            textViewRefuse.setEnabled(false);
            return;
        }
        textPolicy.setText(policyText);
    }

    private boolean isPolicyAccepted() {
        SharedPreferences preferences = getSharedPreferences("privacy_policy", Context.MODE_PRIVATE);
        return preferences.getBoolean("privacy_policy.accepted", false);
    }

    /**
     * Opens the main menu with the request version passed on from EulaActivity (-1 when there is
     * none) and finishes this screen.
     */
    private void openMainMenu() {
        Intent intent = new Intent(this, SelectActivity.class);
        intent.putExtra("params.ATELIER_REQUEST_VERSION",
                getIntent().getIntExtra("params.ATELIER_REQUEST_VERSION", -1));
        startActivity(intent);

        finish();
    }
}
