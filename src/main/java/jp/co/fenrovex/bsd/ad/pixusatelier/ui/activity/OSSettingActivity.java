/*
 * Offers buttons that open the device's Wi-Fi and NFC system settings. Each button is set up only
 * when DeviceSettingsHelper.hasSettingsActivity reports a settings screen for its key, 1 for Wi-Fi
 * and 2 for NFC; otherwise its whole area is hidden. A click stores a per-model counter in
 * AlmManager, then calls openNetworkSettings with the same key.
 */
package jp.co.fenrovex.bsd.ad.pixusatelier.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;

import app.device.DeviceInfo;
import jp.co.fenrovex.bsd.ad.pixusatelier.R;
import jp.co.fenrovex.bsd.ad.pixusatelier.application.AlmManager;
import jp.co.fenrovex.bsd.ad.pixusatelier.ui.helper.ViewUtils;
import jp.co.fenrovex.bsd.ad.sdk.core.capability.PrinterManager;
import jp.co.fenrovex.bsd.ad.sdk.extension.device.DeviceSettingsHelper;

/**
 * VIew Class.
 * Smart device setting activity.
 */
public class OSSettingActivity extends NfcBaseActivity2 {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_os_setting);
        setTitleWithButtons(getString(R.string.n101_3_func_smart_device_setting_title));

        // Key 1 here must match the openNetworkSettings(1) call in the click handler.
        if (DeviceSettingsHelper.hasSettingsActivity(this, 1)) {
            // wi-fi
            LinearLayout buttonFunc = (LinearLayout) findViewById(R.id.os_setting_wifi_button);
            ViewUtils.setupButton(buttonFunc, R.drawable.id0111_08_1, R.drawable.id1101_06_1,
                    R.string.n112_2_wifi_setting_button, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The printer is looked up at click time, so the counter is indexed by
                            // the model that is current when the button is tapped.
                            PrinterManager pm = new PrinterManager(OSSettingActivity.this);
                            DeviceInfo printer = pm.getCurrentPrinter();

                            String modelName = AlmManager.getModelName(printer);
                            // Stores 1 under SmartDevSettingWifi, indexed by model name, and
                            // flushes it before the settings screen opens.
                            AlmManager.getInstance()
                            .setValueWithIndex(
                                    "SmartDevSettingWifi", modelName, 1)
                                    .flush();

                            openNetworkSettings(1);
                        }
                    });
        } else {
            // Hides the whole Wi-Fi area, not just the button.
            findViewById(R.id.os_setting_wifi_area).setVisibility(View.GONE);
        }

        // Same flow for NFC with key 2 and the counter SmartDevSettingNFC.
        if (DeviceSettingsHelper.hasSettingsActivity(this, 2)) {
            // NFC
            LinearLayout buttonFunc = (LinearLayout) findViewById(R.id.os_setting_nfc_button);
            ViewUtils.setupButton(buttonFunc, R.drawable.id0111_08_1, R.drawable.id1101_06_1,
                    R.string.n112_4_nfc_setting_button, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            PrinterManager pm = new PrinterManager(OSSettingActivity.this);
                            DeviceInfo printer = pm.getCurrentPrinter();

                            String modelName = AlmManager.getModelName(printer);
                            AlmManager.getInstance()
                            .setValueWithIndex(
                                    "SmartDevSettingNFC", modelName, 1)
                                    .flush();

                            openNetworkSettings(2);
                        }
                    });
        } else {
            findViewById(R.id.os_setting_nfc_area).setVisibility(View.GONE);
        }
    }
}
