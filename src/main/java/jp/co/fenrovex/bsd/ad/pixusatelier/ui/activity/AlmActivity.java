/*
 * Shows a screen about sending app-usage data, in one of three modes passed as the
 * "params.ALM_UI_MODE" intent extra; a missing mode closes the screen at once. Each mode sets its
 * own title, text and button handlers, which record the user's choice through the AlmManager
 * singleton. In the first-time and send-confirmation modes, the back key is swallowed and the
 * screen closes with RESULT_OK or RESULT_CANCELED. In the set-again mode, a message dialog is
 * shown instead, and dismissing it finishes the activity.
 */
package jp.co.fenrovex.bsd.ad.pixusatelier.ui.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.co.fenrovex.bsd.ad.pixusatelier.R;
import jp.co.fenrovex.bsd.ad.pixusatelier.application.AlmManager;
import jp.co.fenrovex.bsd.ad.pixusatelier.application.AlmSendIntentService;
import jp.co.fenrovex.bsd.ad.pixusatelier.ui.dialog.DialogFactory;
import jp.co.fenrovex.bsd.ad.sdk.extension.resources.RawResourceReader;

/**
 * アプリ利用状況の送信案内画面 .
 */
public class AlmActivity extends NfcBaseActivity2 {

    /**
     * Selects which texts and handlers onCreate installs; the caller puts one of these into the
     * intent as a Serializable extra.
     */
    public enum AlmMode {
        //! 初回の同意画面.
        RESEARCH_FIRSTTIME,

        //! 手動のアプリ利用状況送信設定画面.
        RESEARCH_SETAGAIN,

        //! アプリ利用状況の送信確認画面.
        CONFIRMSEND,
    }

    /**
     * Read once in onCreate and checked again by dispatchKeyEvent to decide whether back is
     * allowed.
     */
    private AlmMode mode;
    /**
     * State of the auto-send checkbox, shared with the click listeners; only CONFIRMSEND shows the
     * checkbox and uses it.
     */
    private boolean checked;


    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        if (event == null) {
            return false;
        }

        // In the first-time and confirm-send modes the back key is consumed, so the screen can
        // only be left through the agree or refuse buttons and a result is always set.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            // アプリ利用状況送信確認画面の場合.
            if ((mode == AlmMode.RESEARCH_FIRSTTIME) || (mode == AlmMode.CONFIRMSEND)) {
                return true;
            }
        }

        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        Window window = getWindow();
        // Requests a 32-bit RGBA window surface once the window is attached.
        window.setFormat(PixelFormat.RGBA_8888);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        mode = (AlmMode) intent.getSerializableExtra("params.ALM_UI_MODE");

        // Without a mode there is nothing to show, so the activity finishes before any layout is
        // set.
        if (mode == null) {
            finish();
            return;
        }

        setContentView(R.layout.alm);

        TextView textAlm = (TextView) findViewById(R.id.text_alm);
        final LinearLayout autoSendLayout = (LinearLayout) findViewById(R.id.btn_autosending_alm);
        // Reset on every creation; CONFIRMSEND then sets it to true so the checkbox starts ticked.
        checked = false;

        final TextView acceptButton = (TextView) findViewById(R.id.alm_btn_accept);
        final TextView refuseButton = (TextView) findViewById(R.id.alm_btn_refuse);

        switch (mode) {
        case RESEARCH_FIRSTTIME:
            setTitleOnly(getString(R.string.n1009_1_alm_title));
            textAlm.setText(R.string.n115_3_extended_survey_msg_new);
            autoSendLayout.setVisibility(View.GONE);
            acceptButton.setText(R.string.n1_2_agree);
            acceptButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // アプリ利用状況の保存を有効にする
                    AlmManager.getInstance().setAcceptance(true);
                    // Besides enabling collection, agreeing records a "Launch" value of 1 and
                    // flushes it right away.
                    AlmManager.getInstance().setIntValue("Launch", 1).flush();

                    setResult(RESULT_OK, new Intent());
                    finish();
                }
            });
            refuseButton.setText(R.string.n1_3_not_agree);
            refuseButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlmManager.getInstance().setAcceptance(false);
                    // Refusing also turns auto-send off, so no later automatic send happens
                    // without consent.
                    AlmManager.getInstance().setAutoSend(false);

                    setResult(RESULT_CANCELED, new Intent());
                    finish();
                }
            });
            break;
        case RESEARCH_SETAGAIN:
            setTitleWithHome(getString(R.string.n1009_1_alm_title));  
            textAlm.setText(R.string.n115_3_extended_survey_msg_new);
            autoSendLayout.setVisibility(View.GONE);
            acceptButton.setText(R.string.n1_2_agree);
            acceptButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlmManager.getInstance().setAcceptance(true);
                    // The choice is stored first, and the activity then stays open until the
                    // confirmation dialog is dismissed.
                    showDialog(0);
                }
            });
            refuseButton.setText(R.string.n1_3_not_agree);
            refuseButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlmManager.getInstance().setAcceptance(false);
                    AlmManager.getInstance().setAutoSend(false);
                    showDialog(1);
                }
            });
            break;
        case CONFIRMSEND:
            setTitleOnly(getString(R.string.n1009_5_alm_confirmation));
            // The body text is read from a raw resource whose name is itself taken from a string
            // resource.
            textAlm.setText(RawResourceReader.readRawResource(this, getString(R.string.sending_confirmation)));
            autoSendLayout.setVisibility(View.VISIBLE);
            TextView autoSendLabel = (TextView)autoSendLayout.findViewById(R.id.text);
            autoSendLabel.setText(R.string.n1009_6_alm_auto_send);
            
            // Auto-send is offered ticked by default; each tap on the row flips the flag and swaps
            // the checkbox image to match.
            checked = true;
            final ImageView checkBox = (ImageView)findViewById(R.id.icon);
            checkBox.setImageResource(R.drawable.checkbox_01);
            autoSendLayout.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if(checked) {
                                checked = false;
                                checkBox.setImageResource(R.drawable.checkbox_02);
                            }
                            else {
                                checked = true;
                                checkBox.setImageResource(R.drawable.checkbox_01);    
                            }
                        }
                    });
            
            acceptButton.setText(R.string.n1_2_agree);
            acceptButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Stores the checkbox state as the auto-send setting, then starts the send
                    // service immediately, whatever the checkbox says.
                    AlmManager.getInstance().setAutoSend(checked);

                    // 「同意」の場合、直ちに送信処理を実施
                    AlmSendIntentService.start(AlmActivity.this);

                    setResult(RESULT_OK, new Intent());
                    finish();
                }
            });
            refuseButton.setText(R.string.n1_3_not_agree);
            refuseButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Refusing here only turns auto-send off; the acceptance setting is left as it
                    // was.
                    AlmManager.getInstance().setAutoSend(false);
                    setResult(RESULT_CANCELED, new Intent());
                    finish();
                }
            });
            break;
        default:
            break;
        }
    }

    @Override
    public Dialog onCreateDialog(int dialogId) {
        // The base class is asked first, and only an id it does not handle gets one of the two
        // message dialogs: id 0 is the agree message, and any other id is the disagree message.
        Dialog dialog = super.onCreateDialog(dialogId);
        if (dialog == null) {
            if (dialogId == 0) {
                dialog = DialogFactory.createMessageDialog(this, getString(R.string.n1009_3_alm_set_agree));
            } else {
                dialog = DialogFactory.createMessageDialog(this, getString(R.string.n1009_4_alm_set_disagree));
            }
            // Finishing on dismiss is what closes the set-again screen after either button.
            dialog.setOnDismissListener(new OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    finish();
                }
            });
        }
        return dialog;
    }

}
