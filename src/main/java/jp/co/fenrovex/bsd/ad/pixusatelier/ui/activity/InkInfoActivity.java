/*
 * Shows ink information for the current printer: a message built from two strings, plus six ink
 * rows, each with a normal icon, a large icon and a label. The printer's model name picks which
 * icon and label set fills the rows. A button records a counter and then opens a web page for that
 * model. If no printer is current, the screen closes at once.
 */
package jp.co.fenrovex.bsd.ad.pixusatelier.ui.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.device.DeviceInfo;
import jp.co.fenrovex.bsd.ad.pixusatelier.R;
import jp.co.fenrovex.bsd.ad.pixusatelier.application.ActivityPrefs;
import jp.co.fenrovex.bsd.ad.pixusatelier.application.AlmManager;
import jp.co.fenrovex.bsd.ad.pixusatelier.content.WebHelper;
import jp.co.fenrovex.bsd.ad.pixusatelier.ui.dialog.DialogFactory;
import jp.co.fenrovex.bsd.ad.sdk.core.capability.PrinterManager;

public class InkInfoActivity extends NfcBaseActivity2 {

    /**
     * Finds the row layout by rowId and fills its iconNormal, iconLarge and text children, so
     * every row layout must contain all three ids.
     */
    private void setInkRow(final int rowId, final int imgId1, final int imgId2, final int textId) {
        LinearLayout row = (LinearLayout) findViewById(rowId);
        ImageView img;
        img = (ImageView) row.findViewById(R.id.iconNormal);
        img.setImageResource(imgId1);
        img = (ImageView) row.findViewById(R.id.iconLarge);
        img.setImageResource(imgId2);
        TextView text = (TextView) row.findViewById(R.id.text);
        text.setText(textId);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ink_info);

        String title = getString(R.string.n1001_6_ink_info);
        setTitleWithButtons(title);

        TextView mesText = (TextView) findViewById(R.id.ink_message);

        // The two strings are joined directly, with no separator.
        String inkMessage = getString(R.string.n1006_13_ink_message)
                + getString(R.string.n1006_15_ink_message2);

        mesText.setText(inkMessage);

        PrinterManager pm = new PrinterManager(this);
        DeviceInfo info = pm.getCurrentPrinter();
        // Returning right after finish keeps the rows from being filled when no printer is
        // current.
        if (info == null) {
            finish();
            return;
        }
        final String modelName = info.getModelName();
        // Calling equals on the literal handles null safely; a null or any other model name takes
        // the else branch and its default resources.
        if ("MG7700 series".equals(modelName)) {
            setInkRow(R.id.ink_pgbk, R.drawable.s14_05_03, R.drawable.s14_05_04, R.string.n1006_16_ink15_pgblack);
            setInkRow(R.id.ink_cyan, R.drawable.s14_06_03, R.drawable.s14_06_04, R.string.n1006_17_ink15_cyan);
            setInkRow(R.id.ink_magenta, R.drawable.s14_07_03, R.drawable.s14_07_04, R.string.n1006_18_ink15_magenta);
            setInkRow(R.id.ink_yellow, R.drawable.s14_08_03, R.drawable.s14_08_04, R.string.n1006_19_ink15_yellow);
            setInkRow(R.id.ink_black, R.drawable.s14_09_03, R.drawable.s14_09_04, R.string.n1006_20_ink15_black);
            setInkRow(R.id.ink_gray, R.drawable.s14_10_03, R.drawable.s14_10_04, R.string.n1006_21_ink15_gray);
        } else {
            setInkRow(R.id.ink_pgbk, R.drawable.s14_05_01, R.drawable.s14_05_02, R.string.n1006_2_ink_pgblack);
            setInkRow(R.id.ink_cyan, R.drawable.s14_06_01, R.drawable.s14_06_02, R.string.n1006_6_ink_cyan);
            setInkRow(R.id.ink_magenta, R.drawable.s14_07_01, R.drawable.s14_07_02, R.string.n1006_8_ink_magenta);
            setInkRow(R.id.ink_yellow, R.drawable.s14_08_01, R.drawable.s14_08_02, R.string.n1006_10_ink_yellow);
            setInkRow(R.id.ink_black, R.drawable.s14_09_01, R.drawable.s14_09_02, R.string.n1006_4_ink_black);
            setInkRow(R.id.ink_gray, R.drawable.s14_10_01, R.drawable.s14_10_02, R.string.n1006_12_ink_gray);
        }
        TextView eidButton = (TextView) findViewById(R.id.eidbutton);
        eidButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null model name makes the button do nothing.
                if (modelName == null) {
                    return;
                }
                // While the server-closing flag is set, a not-available dialog is shown instead of
                // the page.
                if (ActivityPrefs.isServerClosing(getApplicationContext())) {
                    DialogFactory.createNotAvailableDialog(InkInfoActivity.this).show();
                    return;
                }
                // Stores ShowEIDDev = 1 and flushes it before the browser intent is launched.
                AlmManager.getInstance()
                .setIntValue("ShowEIDDev", 1)
                .flush();
                String targeturl = WebHelper.getEidUrl(modelName);
                Uri uri = Uri.parse(targeturl);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                launchIntentKeep(intent);
            }
        });
    }
}
