package jp.co.fenrovex.bsd.ad.pixusatelier.ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;

import jp.co.fenrovex.bsd.ad.pixusatelier.R;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSSStatusResponsePrint;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSS_Exception;
import jp.co.fenrovex.bsd.ad.sdk.core.util.CountdownTimer;
import jp.co.fenrovex.bsd.ad.sdk.core.util.Logger;
import jp.co.fenrovex.bsd.ad.sdk.extension.dialog.common.CommonDialogFactory.AlertDialogBuilder;
import jp.co.fenrovex.bsd.ad.sdk.extension.progress.NonCancelableProgressDialog;
import jp.co.fenrovex.bsd.ad.sdk.extension.printer.PrinterSettings;
import jp.co.fenrovex.bsd.ad.sdk.extension.resources.ConfirmListener;
import jp.co.fenrovex.bsd.ad.sdk.extension.resources.ResourceArrays;
import jp.co.fenrovex.bsd.ad.sdk.extension.device.DeviceSettingsHelper;

/**
 * App-specific dialog factory class.
 */
public class DialogFactory {

    /**
     * Holds the last answer from a createYesNoDialog dialog. All such dialogs share it, so
     * isConfirmed() only reflects the most recent one.
     */
    private static boolean confirmed;
    /**
     * Parsed status from the last createCassetteSelectDialog call. CassetteItemClickListener reads
     * its arrays by list position, so it must not be replaced while a cassette list is open.
     */
    static CLSSStatusResponsePrint statusResponse;
    /**
     * The open cassette list. CassetteItemClickListener closes it after a selection.
     */
    static AlertDialog activeDialog = null;

    /**
     * Creates statically number limitation dialog.
     *
     * @param activity the caller activity.
     * @return newly created dialog.
     * @see #createNumberLimitDialog(android.app.Activity, boolean).
     */
    public static AlertDialog createNumberLimitDialog(final Activity activity) {
        // Passes finishOnOk as false, so OK leaves the activity running.
        return createNumberLimitDialog(activity, false);
    }

    /**
     * Creates an AlertDialog with {@code AlertDialogBuilder}
     * which has YES and NO button.
     *
     * @param activity the caller Activity.
     * @param messageId message string resource ID.
     * @return the newly created dialog.
     */
    public static AlertDialog createYesNoDialog(final Activity activity,
            final int messageId) {
        // Reset before each dialog, so closing it any way other than YES leaves isConfirmed()
        // false.
        confirmed = false;
        return new AlertDialogBuilder(activity)
                .setMessage(activity.getString(messageId))
                .setPositiveButton(R.string.n69_28_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        // 静的変数に押されたボタンのデータを保持
                        confirmed = true;
                        arg0.cancel();
                    }
                })
                .setNegativeButton(R.string.n69_29_no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        // 静的変数に押されたボタンのデータを保持
                        confirmed = false;
                        arg0.cancel();
                    }
                }).create();
    }

    /**
     * create dialog
     * @param activity the caller activity.
     * @param title Dialog Title.
     * @param msgStringId Message string id.
     * @param key dialog key.
     * @param okListener ok button click listener.
     * @param cancelListener cancel button click listener.
     * @return the newly created dialog
     */
    public static AlertDialog createDontShowAgainDialog(final Activity activity,
            final int title, final int msgStringId, final String key,
            final DialogInterface.OnClickListener okListener,
            final DialogInterface.OnClickListener cancelListener) {
        // The dialog is shown by default when the preference file or the key is absent.
        boolean check = false;

        // Get the preference
        SharedPreferences prefs = activity.getSharedPreferences("confirmation", 0
                /** Context.MODE_PRIVATE */
                );
        // Reads the same file and mode that the dismiss listener below writes to.
        if (prefs != null) {
            check = prefs.getBoolean(key, false);
        }

        AlertDialog dialog = null;

        // Once the box was left checked at an earlier dismissal, no dialog is built and null is
        // returned. Callers must check for null before showing it.
        if (!check) {
            AlertDialogBuilder builder = new AlertDialogBuilder(activity);
            // Set title if the id is greater than zero.
            if (0 < title) {
                builder.setTitle(title);
            }

            // Prepare the dialog layout
            LayoutInflater inflater = (LayoutInflater) activity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The layout must contain R.id.text and R.id.checkbox, since both are looked up
            // unchecked below.
            View cb_layout = inflater.inflate(R.layout.dialog_confirmation_nfc, null);

            // Set the message text to the layout
            TextView tv = (TextView) cb_layout.findViewById(R.id.text);
            tv.setText(msgStringId);

            // Get the checkbox object into final object to access
            final CheckBox checkbox = (CheckBox) cb_layout
                    .findViewById(R.id.checkbox);
            checkbox.setChecked(false);

            // Set the buttons and bind it to the listeners.
            if (cancelListener == null) {
                // Without a cancel listener there is a single OK button. With one, the buttons
                // become YES and NO.
                builder.setPositiveButton(R.string.n7_18_ok, okListener);
            } else {
                builder.setPositiveButton(R.string.n69_28_yes, okListener);
                builder.setNegativeButton(R.string.n69_29_no, cancelListener);
            }
            dialog = builder.create();
            // The custom layout is set with no spacing around it.
            dialog.setView(cb_layout, 0, 0, 0, 0);
            // Runs on every dismissal, whichever button or back action closed it. It stores the
            // checkbox state under key, so a checked box hides this dialog on later calls with the
            // same key.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    SharedPreferences prefs = activity.getSharedPreferences("confirmation",
                            0);
                    SharedPreferences.Editor edit = prefs.edit();
                    edit.putBoolean(key, checkbox.isChecked());
                    // commit() writes synchronously, so the flag is stored before any later call
                    // reads it.
                    edit.commit();

                }
            });
        }

        return dialog;
    }

    /**
     * <p>For the print option needs to change a Paper Size.</p>
     *
     * @param activity the caller Activity
     * @param title message.
     * @param paperSizeId the paper size ID.
     * @param listener the listener when printer setting button is clicked.
     * @return the newly created dialog.
     */
    public static AlertDialog createPaperSizeDialog(final Activity activity,
            final String title, final int paperSizeId,
            final DialogInterface.OnClickListener listener) {
        // Returns null when no inflater is available, when the paper size ID has no name, or when
        // the lookup throws.
        AlertDialog dialog = null;
        LayoutInflater inflater = (LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater == null) {
            return dialog;
        }

        try {
            // Array type 0: paper sizes.
            String paperSize = ResourceArrays.getNameForValue(activity, 0, paperSizeId);
            if (paperSize != null) {

                AlertDialogBuilder builder = new AlertDialogBuilder(activity);
                // The message is the title, a blank line, and then the size label and paper name
                // on the last line.
                String msg = title + "\n\n" + activity.getString(R.string.n7_7_size)
                        + ": " + paperSize;
                builder.setMessage(msg);
                // The printer-setting button appears only when a listener is given. OK takes the
                // negative slot so the two can sit side by side.
                if (listener != null) {
                    builder.setPositiveButton(R.string.n51_3_submenu_printersetting,
                            listener);
                }
                builder.setNegativeButton(R.string.n7_18_ok, null);
                dialog = builder.create();
            }
        } catch (Exception exception) {
            // No dialog is created when the paper size name cannot be resolved.
        }
        return dialog;
    }

    /**
     * Creates dialog for WiFi history.
     * @param activity the caller activity.
     * @param title the dialog's title.
     * @param bodyText body message.
     * @return WiFi history dialog.
     */
    public static AlertDialog createWifiHistoryDialog(final Activity activity,
            final String title, String bodyText) {
        // Fails at once, because the intent lookup and the strings below all need the activity.
        if (activity == null) {
            throw new IllegalArgumentException("activity cannot be null");
        }
        AlertDialogBuilder builder = new AlertDialogBuilder(activity);
        builder.setTitle(title);
        final Intent wifiSettingsIntent = DeviceSettingsHelper
                .getWifiSettingsIntent(activity);
        // With no Wi-Fi settings intent there is nowhere to send the user, so a different message
        // is shown with a single OK.
        if (wifiSettingsIntent != null) {
            builder.setMessage(
                    activity.getString(R.string.n17_20_error_disconnect_wifi_history_guide)
                    + "\n" + bodyText);
            builder.setPositiveButton(R.string.n69_28_yes,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            activity.startActivity(wifiSettingsIntent);
                        }
                    });
            builder.setNegativeButton(R.string.n69_29_no, null);
        } else {
            builder.setMessage(
                    activity.getString(R.string.n17_18_error_disconnect_wifi_history)
                    + "\n" + bodyText);
            builder.setPositiveButton(R.string.n7_18_ok, null);
        }
        return builder.create();
    }

    /**
     * Create callback dialog.
     * @param activity the caller activity.
     * @param msg the dialog message.
     * @param callback the callback listener.
     * @return created {@code AlertDialog} object
     */
    public static AlertDialog createCallbackDialog(final Activity activity,
            final String msg, final ConfirmListener callback) {

        // YES calls onPositive() and then dismisses. NO calls onNegative() and then cancels, which
        // also fires any cancel listener. The callback may be null.
        return new AlertDialogBuilder(activity).setMessage(msg).setPositiveButton(
                R.string.n69_28_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        if (callback != null) {
                            callback.onPositive();
                        }
                        arg0.dismiss();
                    }
                }).setNegativeButton(R.string.n69_29_no,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {
                                if (callback != null) {
                                    callback.onNegative();
                                }
                                arg0.cancel();
                            }
                        }).create();
    }

    /**
     * Creates a dialog with callback listener for selection clear.
     *
     * @param activity the caller Activity
     * @param callback the callback listener.
     * @return created {@code AlertDialog} object
     */
    public static AlertDialog createClearSelectionDialog(Activity activity,
            final ConfirmListener callback) {
        return createCallbackDialog(activity, activity.getString(R.string.n3_5_msg_select_clear),
                callback);
    }

    /**
     * Creates a dialog with number limitation.
     *
     * @param caller the caller Activity.
     * @param finishOnOk whether finish when OK is pressed.
     */
    public static AlertDialog createNumberLimitDialog(Activity caller,
            final boolean finishOnOk) {
        final Activity activity = caller;
        String message = caller.getString(R.string.n5_2_msg_number_limit);
        // The message resource has a format placeholder, filled here with 39.
        message = String.format(message, 39);
        return new AlertDialogBuilder(activity).setTitle(
                R.string.n5_1_number_limit).setMessage(message)
                .setPositiveButton(R.string.n7_18_ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                if (finishOnOk) {
                                    activity.finish();
                                }
                            }
                        }).create();
    }

    /**
     * With a Wi-Fi settings intent the dialog asks YES/NO, and YES opens the settings. Without one
     * it only informs, with OK. Each finish flag applies only to its own button.
     */
    public static AlertDialog createWifiDisconnectedDialog(final Activity activity,
            final boolean finishOnYes, final boolean finishOnNo, final boolean finishOnOk) {
        final Intent intent = DeviceSettingsHelper.getWifiSettingsIntent(activity);

        if (intent != null) {
            return new AlertDialogBuilder(activity).setMessage(R.string.n107_6_wifi_disconnected_query)
                .setPositiveButton(R.string.n69_28_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        // Dismissed before the activity may be finished, so the dialog's window is
                        // not left attached to it.
                        dialog.dismiss();

                        // Start wifi setting activity.
                        activity.startActivity(intent);

                        if (finishOnYes) {
                            activity.finish();
                        }
                    }
                })
                .setNegativeButton(R.string.n69_29_no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        dialog.dismiss();

                        if (finishOnNo) {
                            activity.finish();
                        }
                    }
                }).create();
        } else {
            return new AlertDialogBuilder(activity).setMessage(R.string.n107_5_wifi_disconnected_msg)
                .setPositiveButton(R.string.n7_18_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        dialog.dismiss();

                        if (finishOnOk) {
                            activity.finish();
                        }
                    }
                }).create();
        }
    }

    /**
     * Creates dialog with up to two buttons from string resource IDs.
     * @param context the caller context.
     * @param positiveId positive button label resource id. If -1 is specified, then no button
     * @param negativeId negative button label resource id. If -1 is specified, then no button
     * @param titleId title resource id. If -1 is specified, then no title.
     * @param msgId message resource id. If -1 is specified, then no message.
     * @param callback the ConfirmListener
     * @return newly created dialog object.
     */
    public static AlertDialog createOptionalTextDialog(final Context context,
            final int positiveId, final int negativeId, final int titleId, final int msgId,
            final ConfirmListener callback) {
        // Any negative ID, not only -1, becomes null and is left out. If both button IDs are
        // negative, the result is null.
        return createTwoButtonDialog(context, positiveId >= 0 ? context.getString(positiveId) : null,
                negativeId >= 0 ? context.getString(negativeId) : null,
                titleId >= 0 ? context.getString(titleId) : null,
                msgId >= 0 ? context.getString(msgId) : null, callback);
    }

    /**
     * Creates dialog with list.
     * @param context the caller context.
     * @param titleId the dialog title ID. If -1 is specified, then no title.
     * @param messageId the dialog message ID.
     * @param list the list of string.
     * @param listener listener for onclick on list.
     * @return created dialog.
     */
    public static AlertDialog createTextListDialog(Context context, final int titleId,
            final int messageId, final ArrayList<String> list,
            final AdapterView.OnItemClickListener listener) {

        // Returns null without a context, as createTitledListDialog does.
        if (context == null) {
            return null;
        }

        // A negative ID leaves out the title or the message.
        String title = (titleId < 0 ? null : context.getString(titleId));
        String msg = (messageId < 0 ? null : context.getString(messageId));

        // Uses no icon and the default Cancel label. Nothing here closes the dialog on an item
        // click, so the listener must do it.
        return DialogFactory.createTitledListDialog(context, title, msg, 0, null, list,
                listener);
    }

    /**
     * Shows a non-cancelable wait spinner. Each time it is shown, a thread runs until the
     * countdown of timeoutMillis reports expiry and then posts dismiss() to handler. With a null
     * handler the thread ends without dismissing, so the caller must close the dialog.
     */
    public static AlertDialog createPollingWaitDialog(final Context context, final int timeoutMillis, final Handler handler,
            DialogInterface.OnDismissListener listener) {
        final NonCancelableProgressDialog dialog = DialogFactory.createProgressDialog(context, context.getString(R.string.n13_4_msg_wait), false);
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dlg) {
                Thread thread = new Thread() {
                    @Override
                    public void run() {
                        CountdownTimer timer = new CountdownTimer(timeoutMillis);
                        // This loop runs off the UI thread, which is why the dismissal below goes
                        // through the handler.
                        while (!timer.restartIfExpired()) {
                            // No operation.
                        }
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    dialog.dismiss();
                                }
                            });
                        }
                    }
                };
                thread.start();
            }
        });

        if (listener != null) {
            dialog.setOnDismissListener(listener);
        }
        return dialog;
    }

    /**
     * Creates cassette select dialog.
     *
     * @param context the caller Context.
     * @param printSource the print source type; it selects the print mode.
     * @param printer the printer settings.
     * @param callback the callback when dialog is finished.
     * @return dialog created dialog object. Null if the printer status is unavailable
     * or no cassette could be listed.
     */
    public static AlertDialog createCassetteSelectDialog(final Context context,
            final int printSource, PrinterSettings printer, final ConfirmListener callback) {
        AlertDialog dialog = null;
        if (printer == null) {
            return dialog;
        }

        String status = printer.getPrintStatus();
        // Without a stored status response there is nothing to list, so null is returned.
        if (status == null) {
            return dialog;
        }

        // Parse Status Response (Print)
        statusResponse = null;
        // statusResponse was cleared just above, so a parse failure leaves it null rather than
        // holding entries from an earlier printer.
        try {
            statusResponse = new CLSSStatusResponsePrint(status);
        } catch (CLSS_Exception e) {
            return dialog;
        }
        if (statusResponse != null) {
            ArrayList<String> o_menu = new ArrayList<String>();
            o_menu.clear();
            String size = null;
            String name = null;
            int i;
            // List item i is built from entry i of the status arrays, and
            // CassetteItemClickListener relies on that when it reads by position. The scan stops
            // at the first entry whose size or type ID is 65535, and entries after it are never
            // listed.
            for (i = 0; i < statusResponse.bininfo_papersizeID.length; i++) {
                if (statusResponse.bininfo_papersizeID[i] == 65535
                        || statusResponse.bininfo_papertypeID[i] == 65535) {
                    break;
                }
                name = null;
                size = null;
                try {
                    if (statusResponse.confirm_media[i] == 1) {
                        // Array type 7: CD inkjet media types.
                        name = ResourceArrays.getNameForValue(context, 7,
                                statusResponse.bininfo_papertypeID[i]);
                    } else {
                        // Array type 1: paper types.
                        name = ResourceArrays.getNameForValue(context, 1,
                                statusResponse.bininfo_papertypeID[i]);
                    }
                    // Array type 0: paper sizes.
                    size = ResourceArrays.getNameForValue(context, 0,
                            statusResponse.bininfo_papersizeID[i]);
                } catch (Exception e) {
                    Logger.error("");
                }

                // One unresolved name or size abandons the whole list and returns null, rather
                // than giving a shorter list.
                if (name == null || size == null) {
                    Logger.error("");
                    return dialog;
                }

                // The item format receives the type name first and the size second.
                String item = String.format(
                        context.getString(R.string.n70_3_select_cassette_item),
                        name, size);
                o_menu.add(item);
            }
            // If no entry comes before the stop value, no dialog is built and null is returned.
            if (o_menu.size() != 0) {
                activeDialog = DialogFactory.createTextListDialog(context,
                        R.string.n70_1_select_cassette_title,
                        R.string.n70_2_select_cassette_msg, o_menu,
                        new CassetteItemClickListener(printSource, printer, context,
                                callback));
                // Any cancel of the list, including its Cancel button, reports onNegative(). The
                // dismiss() calls in CassetteItemClickListener do not trigger this, and a selection
                // is reported there instead.
                activeDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (callback != null) {
                            callback.onNegative();
                        }
                    }
                });
                dialog = activeDialog;
            }
        }

        return dialog;
    }

    /**
     * Passes a timeout of 0 and no handler, so this spinner stays until the caller dismisses it.
     */
    public static AlertDialog createWaitDialog(final Context context,
            final DialogInterface.OnDismissListener listener) {
        return createPollingWaitDialog(context, 0, null, listener);
    }

    /**
     * Creates a printer setup dialog.
     * 
     * @param context the caller context.
     * @param apConnectListener Listener for when AP Connect is clicked.
     * @param directSetupListener Listener for when Direct Setup is clicked.
     * @return the newly created dialog.
     */
    public static AlertDialog createPrinterSetupDialog(final Context context,
            final View.OnClickListener apConnectListener,
            final View.OnClickListener directSetupListener) {
        AlertDialog dialog = null;

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater == null) {
            return dialog;
        }

        // Created before the custom view, so the button listeners below can close it through
        // setupDialog.
        dialog = new AlertDialogBuilder(context).setNegativeButton(R.string.n6_3_cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {
                        arg0.cancel();
                    }
                }).create();

        final AlertDialog setupDialog = dialog;
        View inflateView = inflater.inflate(R.layout.dialog_printer_setup_select, null);
        // Returns null here even though the dialog has already been built.
        if (inflateView == null) {
            return null;
        }

        LinearLayout btnAPconnect = (LinearLayout) inflateView
                .findViewById(R.id.btnAPconnect);
        btnAPconnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (apConnectListener != null) {
                    apConnectListener.onClick(v);
                }
                // The caller's listener runs first, and then the dialog closes. The same order is
                // used for Direct Setup.
                setupDialog.dismiss();
            }
        });

        LinearLayout btnDirectSetup = (LinearLayout) inflateView
                .findViewById(R.id.btnDirectSetup);
        btnDirectSetup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (directSetupListener != null) {
                    directSetupListener.onClick(v);
                }
                setupDialog.dismiss();
            }
        });

        setupDialog.setView(inflateView, 0, 0, 0, 0);
        return dialog;
    }

    /**
     * create message dialog
     * @param context the caller context.
     * @param body body message.
     * @return dialog created dialog object
     */
    public static AlertDialog createMessageDialog(Context context, final String body) {
        return DialogFactory.createOkDialog(context, null, body);
    }

    /**
     * <p>Creates dialog with {@code title} and {@code body} message to display with single OK button.</p>
     *
     * @param context the caller context.
     * @param title the dialog title.
     * @param body body message.
     * @return dialog created dialog object
     */
    public static AlertDialog createOkDialog(Context context, String title,
            String body) {
        // Both branches give one OK button that cancels the dialog. The title is only set when it
        // is non-null.
        if (title == null) {
            return new AlertDialogBuilder(context).setMessage(body).setPositiveButton(
                    R.string.n7_18_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            arg0.cancel();
                        }
                    }).create();
        } else {
            return new AlertDialogBuilder(context).setTitle(title).setMessage(body)
                    .setPositiveButton(R.string.n7_18_ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface arg0, int arg1) {
                                    arg0.cancel();
                                }
                            }).create();
        }
    }

    /**
     * create dialog with list.
     * @param context the caller context.
     * @param title title string dialog. If null is specified, then no title.
     * @param message dialog message. If null, then no message.
     * @param icon icon resource id. If {@code 0} is specified, then no image.
     * @param negBtnLabel label of negative button when a touch it,
     * then dialog cancel. If null is specified, then Cancel button
     * @param list the strings to show in the list
     * @param listener listener for onclick on list
     * @return dialog created dialog
     */
    public static AlertDialog createTitledListDialog(Context context,
            final String title, final String message, final int icon, final String negBtnLabel,
            final ArrayList<String> list,
            final AdapterView.OnItemClickListener listener) {
        // Returns null without a context.
        if (context == null) {
            return null;
        }

        AlertDialogBuilder builder = new AlertDialogBuilder(context);
        String label = context.getString(R.string.n6_3_cancel);
        // A null label falls back to the Cancel string. The button cancels, so any cancel listener
        // runs.
        builder.setNegativeButton((negBtnLabel == null ? label : negBtnLabel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        builder.setTitle(title);

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.dialog_text_list, null);

        // Setting message
        TextView tv = (TextView) layout.findViewById(R.id.msg);
        // A null message hides the text view entirely, so it takes no space.
        if (message == null) {
            tv.setVisibility(View.GONE);
        } else {
            tv.setVisibility(View.VISIBLE);
            tv.setText(message);
        }

        // Setting icon
        ImageView img = (ImageView) layout.findViewById(R.id.icon);
        // Only positive resource IDs are shown. An icon of 0 or below hides the image.
        if (icon > 0) {
            img.setVisibility(View.VISIBLE);
            img.setImageResource(icon);
        } else {
            img.setVisibility(View.GONE);
        }

        // Create the arrayadapter for the list view
        ListView view = (ListView) layout.findViewById(R.id.list);
        view.setSelector(R.drawable.list_selector_dlg);
        view.setAdapter(createStringAdapter(context, list));
        // Single choice lets the selector mark the tapped row. The item listener receives the row
        // position, which matches the index in list.
        view.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // An item click does not close the dialog unless the listener does.
        view.setOnItemClickListener(listener);

        AlertDialog dlg = builder.create();
        dlg.setView(layout, 0, 0, 0, 0);
        return dlg;
    }

    /**
     * Creates {@code AlertDialog} with title, message, up to two buttons and callback.
     * If either positiveText or negativeText is null, then that button will not appear in the dialog.
     * But not both at the same time.
     *
     * @param context the caller context.
     * @param positiveText the label of positive button. If null, then no positive button.
     * @param negativeText the label of negative button. If null, then no negative button.
     * @param title the dialog title. If null, no title.
     * @param message the dialog message.
     * @param callback the ConfirmListener
     * @return created {@code AlertDialog} object, or null if
     * positiveText and negativeText are both null.
     */
    public static AlertDialog createTwoButtonDialog(final Context context,
            final String positiveText, final String negativeText, final String title,
            final String message, final ConfirmListener callback) {
        // Two null labels are rejected with null, so createOptionalTextDialog callers must supply
        // at least one button ID.
        if (positiveText == null && negativeText == null) {
            Logger.error("");
            return null;
        } else if (negativeText == null && positiveText != null) {
            // The positive button calls onPositive() with no explicit close. Negative buttons call
            // onNegative() and then cancel.
            return new AlertDialogBuilder(context).setTitle(title).setMessage(message)
                    .setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            if (callback != null) {
                                callback.onPositive();
                            }
                        }
                    }).create();
        } else if (negativeText != null && positiveText == null) {
            return new AlertDialogBuilder(context).setTitle(title).setMessage(message)
                    .setNegativeButton(negativeText, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            if (callback != null) {
                                callback.onNegative();
                            }
                            arg0.cancel();
                        }
                    })
                    .create();
        } else {
            return new AlertDialogBuilder(context).setTitle(title).setMessage(message)
                    .setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            if (callback != null) {
                                callback.onPositive();
                            }
                        }
                    }).setNegativeButton(negativeText, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            if (callback != null) {
                                callback.onNegative();
                            }
                            arg0.cancel();
                        }
                    }).create();
        }
    }

    /**
     * Creates dialog with yes no button and callback.
     *
     * @param context the caller context.
     * @param title Dialog title.
     * @param message Message body.
     * @param callback the callback listener.
     * @return created {@code AlertDialog} object
     */
    public static AlertDialog createYesNoCallbackDialog(Context context,
            String title, final String message, final ConfirmListener callback) {
        // Both buttons dismiss rather than cancel, so neither answer fires a cancel listener.
        return new AlertDialogBuilder(context).setTitle(title).setMessage(message)
                .setPositiveButton(R.string.n69_28_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        if (callback != null) {
                            callback.onPositive();
                        }

                        arg0.dismiss();
                    }
                }).setNegativeButton(R.string.n69_29_no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        if (callback != null) {
                            callback.onNegative();
                        }

                        arg0.dismiss();
                    }
                }).create();
    }

    /**
     * Delete confirm dialog with yes no callback.
     *
     * @param context the caller Context.
     * @param callback the ConfirmListener.
     * @return the newly created {@code AlertDialog} object.
     */
    public static AlertDialog createDeleteConfirmDialog(Context context,
            final ConfirmListener callback) {
        return DialogFactory.createYesNoCallbackDialog(context, null, context
                .getString(R.string.n1008_6_delete_text_message), callback);
    }

    /**
     * Creates {@code ArrayAdapter} from list of {@code String}s.
     * @param context the caller context.
     * @param list list of strings.
     * @return array adapter that contains all string elements inside list.
     */
    private static ArrayAdapter<String> createStringAdapter(
            final Context context, final ArrayList<String> list) {
        // toArray copies the list, so later changes to list are not shown by the adapter. list
        // must not be null.
        return new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1,
                list.toArray(new String[] {})) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView textView = (TextView) super.getView(position, convertView, parent);
                if (textView != null) {
                    textView.setTextColor(context.getResources().getColor(R.color.atelier_normal_text_color));
                    // getDimension already returns pixels, so the size is given in px units to
                    // avoid scaling it a second time.
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.gpro_middle));
                }
                return textView;
            }
        };
    }

    /**
     * create progress dialog
     * @param context the caller context
     * @param msg progress message
     * @param showButton show button mode
     * @return AlertDialog progress dialog with button
     */
    public static NonCancelableProgressDialog createProgressDialog(
            final Context context, final String msg,
            final boolean showButton) {
        // The cancel button is added only when showButton is true.
        final NonCancelableProgressDialog dialog = new NonCancelableProgressDialog(context);
        dialog.setMessage(msg);
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.incrementProgressBy(30);
        if (!showButton) {
            return dialog;
        }
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                context.getString(R.string.n6_3_cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {
                        // Cancels the captured dialog, so its cancel listener runs.
                        dialog.cancel();
                    }
                }
        );
        return dialog;
    }

    /**
     * create progress dialog
     * @param context the caller context
     * @param msg progress message
     * @param showButton show button mode
     * @return NonCancelableProgressDialog progress dialog with button
     */
    public static NonCancelableProgressDialog createPercentProgressDialog(
            final Context context, final String msg,
            final boolean showButton, final int percentage) {
        final NonCancelableProgressDialog dialog = new NonCancelableProgressDialog(context);
        dialog.setMessage(msg);
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // With a max of 100, percentage is read directly, e.g. 45 fills 45 of 100 steps.
        dialog.setMax(100);
        dialog.setProgress(percentage);
        if (!showButton) {
            return dialog;
        }
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                context.getString(R.string.n6_3_cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {
                        dialog.cancel();
                    }
                }
        );
        return dialog;
    }

    /**
     * safely dismiss the dialog
     * @param dialog dismiss dialog
     */
    public static void dismissSafely(AlertDialog dialog) {
        // dismiss() can throw IllegalArgumentException when the dialog's window is no longer
        // attached, for instance after its activity has gone. That case is logged and ignored. A
        // null or hidden dialog is left alone.
        try {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        } catch (IllegalArgumentException e) {
            Logger.error(e.toString());
        }
    }

    /**
     * get the static variable confirmed.
     * @return confirmed
     */
    public static boolean isConfirmed() {
        // Reflects the last dialog from createYesNoDialog and is meaningful only after that dialog
        // has closed.
        return confirmed;
    }

    /**
     * Creates a dialog for a function that is not available.
     * @param activity Activity context.
     * @return created {@code AlertDialog} object
     */
    public static AlertDialog createNotAvailableDialog(final Activity activity) {
        return new AlertDialogBuilder(activity)
                .setMessage(R.string.n1001_12_msg_not_available_function)
                .setPositiveButton(R.string.n7_18_ok, null).create();
    }

    /**
     * create information dialog
     * @param context context
     * @param title title string dialog
     * @param message dialog message
     * @return the newly created dialog
     */
    public static AlertDialog createInfoDialog(final Context context,
            final String title, final String message) {
        // YES dismisses and NO cancels, so only NO fires a cancel listener.
        return new AlertDialogBuilder(context)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(R.string.n69_28_yes,
                    new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which){
                    dialog.dismiss();
                }
            })
            .setNegativeButton(R.string.n69_29_no,
                    new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which){
                    dialog.cancel();
                }
            })
            .create();
    }

    /**
     * create ring progress dialog
     * @param context The context of the application
     * @param msg progress message
     * @param showButton show button mode
     * @param persentage percentage to display
     * @return AlertDialog dialog
     */
    public static AlertDialog createRingProgressDialog(final Context context,
            final String msg, final boolean showButton, final int persentage) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View imageDl_view = inflater.inflate(R.layout.dialog_progress_ring, null);

        TextView message = (TextView) imageDl_view.findViewById(R.id.msg);
        message.setText(msg);

        TextView txtPersentage = (TextView) imageDl_view.findViewById(R.id.txtPersent);
        // Shown as a bare number, e.g. 45 becomes "45", with no percent sign added here.
        txtPersentage.setText("" + persentage);

        ProgressBar ringPersent = (ProgressBar) imageDl_view.findViewById(R.id.ringPersent);
        ringPersent.setProgress(persentage);

        // No title or message is set. The custom layout is the whole body.
        AlertDialog dialog = new AlertDialogBuilder(context).create();
        dialog.setView(imageDl_view, 0, 0, 0, 0);
        if (showButton) {
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                    context.getString(R.string.n6_3_cancel),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface arg0, int arg1) {
                            arg0.cancel();
                        }
                    }
            );
        }
        return dialog;
    }

    /**
     * Creates {@code AlertDialog} object that confirms if it will print from front side
     * or back side.
     *
     * @param context the current context.
     * @param callback will be notified when user clicks either front or back button.
     * @return generated {@code AlertDialog} object.
     */
    static AlertDialog createSideSelectDialog(final Context context,
            final ConfirmListener callback) {
        // Create an alert dialog with "Cancel" button
        final AlertDialog dialog = new AlertDialogBuilder(context)
                .setNegativeButton(R.string.n6_3_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        // Call the callback if it is not null
                        if (callback != null) {
                            callback.onNegative();
                        }
                        arg0.dismiss();
                    }
                }).create();

        // Prepare the layout of the new dialog
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The dialog already exists before these listeners are attached, so they can close it
        // themselves.
        View selectSide = inflater.inflate(R.layout.dialog_select_side, null);

        // Get Front and Back buttons
        TextView btnFrontSide = (TextView) selectSide.findViewById(R.id.btn_front_side);
        TextView btnBackSide = (TextView) selectSide.findViewById(R.id.btn_back_side);

        // Set the onclick listener to the Front button
        btnFrontSide.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Call the callback if it is not null
                if (callback != null) {
                    callback.onPositive();
                }

                // Dismiss the dialog
                dialog.dismiss();
            }
        });

        // Set the onclick listener to the Back button
        btnBackSide.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Call the callback if it is not null
                if (callback != null) {
                    callback.onBackSide();
                }

                // Dismiss the dialog
                dialog.dismiss();
            }
        });

        // Add the layout to the dialog
        dialog.setView(selectSide, 0, 0, 0, 0);
        // Cancel reports onNegative(), Front reports onPositive() and Back reports onBackSide().
        // Each closes with dismiss(), so no cancel listener fires.
        return dialog;
    }

}
