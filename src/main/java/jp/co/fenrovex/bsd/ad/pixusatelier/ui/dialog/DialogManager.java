/*
 * Shows one of several kinds of modal dialog and closes the others before each show, remembering
 * enough of the last request to show it again after a pause. Each show method stores its arguments
 * in the shared title, message, progress, button and list fields, calls dismissOthers to close
 * every other kind, records the kind in currentType and, unless paused, creates or updates its
 * dialog and shows it. suspend closes everything while keeping currentType, and resume calls the
 * matching show method again with the stored fields. Dialog listeners write a numeric code into
 * result, which callers read through getResult.
 */
package jp.co.fenrovex.bsd.ad.pixusatelier.ui.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;

import jp.co.fenrovex.bsd.ad.pixusatelier.R;
import jp.co.fenrovex.bsd.ad.sdk.core.util.Logger;
import jp.co.fenrovex.bsd.ad.sdk.extension.resources.ConfirmListener;
import jp.co.fenrovex.bsd.ad.sdk.extension.dialog.common.CommonDialogFactory.AlertDialogBuilder;
import jp.co.fenrovex.bsd.ad.sdk.extension.progress.NonCancelableProgressDialog;

public class DialogManager {
    
    /**
     * Wait, password and confirm dialogs are built once in the constructor and reused. The
     * message, progress, percent, spinner and list dialogs stay null until first shown, and a new
     * one is built whenever a show call finds the current one not showing.
     */
    private AlertDialog waitDialog = null;

    private NonCancelableProgressDialog messageDialog = null;

    private NonCancelableProgressDialog progressDialog = null;

    private NonCancelableProgressDialog spinnerDialog = null;

    private AlertDialog passwordDialog = null;

    private AlertDialog confirmDialog = null;
    
    private AlertDialog listDialog = null;

    private AlertDialog percentDialog = null;

    /**
     * Set by show calls and dialog listeners: 0 when a wait, message, progress, percent, spinner
     * or confirm dialog is newly shown; 3 when the password prompt is shown, the wait dialog is
     * cancelled or OK is pressed in the confirm dialog; 8 when the password, confirm, progress,
     * percent, spinner or message dialog is cancelled; 10 after suspend.
     */
    private int result;

    private Context context;

    /**
     * Static, so every DialogManager and the listeners built by the static createPasswordDialog
     * share one value. It is cleared when the prompt is built, on each show and by the negative
     * button, and only the positive button fills it.
     */
    private static String password = "";

    /**
     * Kind identifiers stored in currentType and passed to dismissOthers, which closes every
     * dialog whose kind differs from the one given. NONE and CANCELED match no dialog, so passing
     * either one closes them all.
     */
    public static final int NONE = -1;

    public static final int WAIT = 1;

    public static final int MESSAGE = 2;

    public static final int PROGRESS = 3;

    public static final int SPINNER = 4;

    public static final int PASSWORD = 5;

    public static final int CONFIRM = 7;

    public static final int LIST = 9;

    public static final int PERCENT = 10;

    public static final int CANCELED = -2;


    /**
     * Dismiss listeners for rebuilt dialogs are kept here and attached each time the matching
     * dialog is built, because a new instance does not carry a listener that was set on the old
     * one.
     */
    private DialogInterface.OnDismissListener percentDismissListener = null;
    
    /**
     * Arguments of the most recent show call, read again by resume and restoreDialogs. Fields that
     * a given kind does not use, such as the button texts or the list items, keep whatever an
     * earlier call left in them.
     */
    private String title;
    private String message;
    private int currentType;
    /**
     * True between suspend and resume. While it is set, show methods only record their arguments
     * and kind, and dismissOthers does nothing.
     */
    private boolean paused;
    private boolean cancelable;
    private int progress;
    private int selectedIndex;
    private String positiveText;
    private String negativeText;
    private ArrayList<String> items;
    private ConfirmListener callback;
    
    private DialogInterface.OnDismissListener spinnerDismissListener = null;
    
    private DialogInterface.OnDismissListener progressDismissListener = null;
    
    private DialogInterface.OnDismissListener messageDismissListener = null;


    /**
     * Each of the three dialogs built here gets a cancel listener that stores a result code and
     * clears currentType. The other dialogs start null and are built on demand by their show
     * methods.
     */
    public DialogManager(Context context) {

        this.context = context;
        percentDismissListener = null;
        spinnerDismissListener = null;
        progressDismissListener = null;
        messageDismissListener = null;
        currentType = NONE;
        paused = false;
        waitDialog = DialogFactory.createMessageDialog(context, "");
        waitDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                result = 3;
                currentType = NONE;
            }
        });

        messageDialog = null;
        progressDialog = null;
        percentDialog = null;

        spinnerDialog = null;

        passwordDialog = createPasswordDialog(context);
        passwordDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                result = 8;
                currentType = NONE;
            }
        });
        // Clearing both the static password and the input field on every show stops an earlier
        // entry from appearing again when this same instance is reused.
        passwordDialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialog) {
                password = "";
                ((EditText) passwordDialog.findViewById(R.id.edit_password))
                        .setText("");
            }
        });

        confirmDialog = DialogFactory.createInfoDialog(context, "", "");
        confirmDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                result = 8;
                currentType = NONE;
            }
        });
    }

    /**
     * Inflates the dialog_input_wifi_password layout as the prompt body. The positive button
     * copies the input text into the static password and dismisses. The negative button clears it
     * and cancels, which fires the cancel listener set in the constructor and stores 8.
     */
    private static AlertDialog createPasswordDialog(Context context) {

        password = "";

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View wifiPasswordView = inflater.inflate(
                R.layout.dialog_input_wifi_password, null);
        final EditText passwordInput = (EditText) wifiPasswordView
                .findViewById(R.id.edit_password);

        DialogInterface.OnClickListener positive = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                password = passwordInput.getText().toString();
                dialog.dismiss();
            }
        };
        DialogInterface.OnClickListener negative = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                password = "";
                dialog.cancel();
            }
        };
        AlertDialog d = new AlertDialogBuilder(context)
                .setTitle(R.string.n56_17_title_setup_password)
                .setPositiveButton(R.string.n7_18_ok, positive)
                .setNegativeButton(R.string.n6_3_cancel, negative).create();

        // The view is attached with zero spacing on every side, so the inflated layout fills the
        // dialog body without extra padding.
        d.setView(wifiPasswordView, 0, 0, 0, 0);

        return d;

    }

    /**
     * Dismisses every existing dialog that is showing and is not of the given kind, then clears
     * currentType unless the kind is CANCELED; callers set currentType right after. When paused it
     * returns at once and leaves both the dialogs and currentType alone. An exception from any
     * dismissal is logged and skips the dismissals after it. Example: showSpinner passes SPINNER,
     * so a showing progress dialog is closed while a spinner already on screen stays up and only
     * gets its text updated.
     */
    private void dismissOthers(int type) {

        if (paused) {
            return;
        }

        try {
            if (waitDialog != null && waitDialog.isShowing() && type != WAIT) {
                DialogFactory.dismissSafely(waitDialog);
            }
            if (messageDialog != null && messageDialog.isShowing()
                    && type != MESSAGE) {
                DialogFactory.dismissSafely(messageDialog);
            }
            if (progressDialog != null && progressDialog.isShowing()
                    && type != PROGRESS) {
                DialogFactory.dismissSafely(progressDialog);
            }
            if (percentDialog != null && percentDialog.isShowing() && type != PERCENT) {
            	DialogFactory.dismissSafely(percentDialog);
            }
            if (spinnerDialog != null && spinnerDialog.isShowing()
                    && type != SPINNER) {
                DialogFactory.dismissSafely(spinnerDialog);
            }
            if (passwordDialog != null && passwordDialog.isShowing()
                    && type != PASSWORD) {
                DialogFactory.dismissSafely(passwordDialog);
            }
            if (confirmDialog != null && confirmDialog.isShowing()
                    && type != CONFIRM) {
                DialogFactory.dismissSafely(confirmDialog);
            }
            
            if (listDialog != null && listDialog.isShowing()
                    && type != LIST) {
                DialogFactory.dismissSafely(listDialog);
            }
            
        } catch (Exception e) {
            Logger.error(e.toString());
        }

        // When suspending, the current type is kept so that resume() can show it again.
        if (type != CANCELED) {
            currentType = NONE;
        }
    }

    /**
     * Empty until the positive button is pressed, and cleared again by any new show or by the
     * negative button.
     */
    public String getPassword() {
        return password;
    }

    /**
     * Wraps the listener so that a null argument is ignored. It is set directly on the password
     * dialog, which is assigned only in the constructor, so it stays attached for all later shows.
     */
    public void setPasswordDismissListener(
            final DialogInterface.OnDismissListener listener) {
        passwordDialog
                .setOnDismissListener(new DialogInterface.OnDismissListener() {

                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if (listener != null) {
                            listener.onDismiss(dialog);
                        }
                    }
                });
    }

    
    /**
     * When not paused, builds the list dialog if it is absent or hidden. Otherwise it refreshes
     * the msg text and replaces the adapter contents in place. The title and selectedIndex are
     * used only when the dialog is built. The list path never writes result; outcomes reach the
     * caller through the callback.
     */
    public void showListDialog(String msg, String description, int selectedIndex, String negative, ArrayList<String> items, final ConfirmListener callback) {

    	title = msg;
        message = description;
        this.selectedIndex = selectedIndex;
        this.items = items;
        this.negativeText = negative;
        this.callback = callback;

        dismissOthers(LIST);
        currentType = LIST;
    	
        if (!paused) {
			if (listDialog == null || !listDialog.isShowing()) {
				// The click listener reads the callback field at click time, so a later call that
				// passes a new callback sends clicks on this same dialog to the new one.
				listDialog = DialogFactory.createTitledListDialog(context, msg, description, selectedIndex, negative, items, new AdapterView.OnItemClickListener() {
					
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						
						if (DialogManager.this.callback != null) {
							DialogManager.this.callback.onItemSelected(position);
						}
					}
				});
				
				// A null from the factory is only logged, so nothing is shown and the method
				// returns normally.
				if (listDialog == null) {
					Logger.error("");
				} else {
					listDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
						
						@Override
						public void onCancel(DialogInterface dialog) {
							if (DialogManager.this.callback != null) {
								DialogManager.this.callback.onCanceled();
							}
						}
					});
					
					listDialog.show();
				}
			} else {
				TextView textView = (TextView) listDialog.findViewById(R.id.msg);
				if (textView != null) {
					textView.setText(description);
				}
				
				ListView listView = (ListView) listDialog.findViewById(R.id.list);
				if (listView != null) {
					// The cast assumes the factory backs the list with an ArrayAdapter of strings.
					// Clearing and re-adding keeps the same adapter instance, and a null items
					// list leaves the list empty.
					ArrayAdapter<String> adapter = (ArrayAdapter<String>) listView.getAdapter();
					if (adapter != null) {
						adapter.clear();
						if (items != null) {
							for (int i = 0; i < items.size(); i++) {
								adapter.add(items.get(i));
							}
						}
						adapter.notifyDataSetChanged();
					}
				}
			}
    	}
    }
    
    /**
     * Returns false only if the dialog is missing or show throws, and returns true while paused
     * without showing anything. The message goes into the msg view on every unpaused call, so a
     * prompt already on screen just gets new text.
     */
    public boolean showPasswordDialog(String msg) {
        if (passwordDialog == null) {
            return false;
        }
        title = null;
        message = msg;

        password = "";

        dismissOthers(PASSWORD);

        currentType = PASSWORD;

        if (!paused) {
            if (!passwordDialog.isShowing()) {
                // The password path stores 3 when shown, so after the dialog closes a caller reads
                // 3 if OK was pressed, since dismiss leaves result alone, and 8 if it was
                // cancelled.
                result = 3;
                try {
                    passwordDialog.show();
                } catch (Exception e) {
                    Logger.error(e.toString());
                    return false;
                }
            }

            TextView textView = (TextView) passwordDialog.findViewById(R.id.msg);
            if (textView != null) {
                textView.setText(msg);
            }
        }

        return true;
    }

    /**
     * Passing null as the negative text makes the confirm dialog hide its negative button.
     */
    public boolean showOkDialog(String msg, String description) {

        return showConfirmDialog(msg, description, this.context.getString(R.string.n7_18_ok), null);
    }

    /**
     * Title and message are set on every unpaused call, even while the dialog is showing. The
     * outcome goes into result, and the dismiss listener set through setConfirmDismissListener
     * sees every close.
     */
    public boolean showConfirmDialog(final String msg,
            final String description, final String ok,
            final String cancel) {
        if (confirmDialog == null) {
            return false;
        }

        this.title = msg;
        this.message = description;
        this.positiveText = ok;
        this.negativeText = cancel;

        dismissOthers(CONFIRM);
        currentType = CONFIRM;

        if (!paused) {
            confirmDialog.setTitle(msg);
            confirmDialog.setMessage(description);
            if (!confirmDialog.isShowing()) {
                result = 0;
                try {
                    // Buttons are configured in an OnShowListener because AlertDialog buttons
                    // exist only once the dialog is shown. The listener reads positiveText and
                    // negativeText from the fields, so the latest values apply on each show.
                    confirmDialog.setOnShowListener(new DialogInterface.OnShowListener() {

                        @Override
                        public void onShow(DialogInterface dialog) {

                            Button okButton = confirmDialog
                                    .getButton(DialogInterface.BUTTON_POSITIVE);
                            // Replacing the button's click listener bypasses the builder's
                            // handler. Pressing OK stores 3 and then dismisses directly, so the
                            // dismiss listener fires but the cancel listener does not.
                            okButton.setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    result = 3;
                                    confirmDialog.dismiss();
                                }
                            });
                            okButton.setText(positiveText);

                            Button cancelButton = confirmDialog
                                    .getButton(DialogInterface.BUTTON_NEGATIVE);
                            if (cancelButton != null) {

                                // A null negative text hides the button, which showOkDialog relies
                                // on.
                                if (negativeText == null) {
                                    cancelButton.setVisibility(View.GONE);
                                } else {
                                    cancelButton.setVisibility(View.VISIBLE);
                                    cancelButton.setText(negativeText);
                                }
                            }
                        }
                    });

                    confirmDialog.show();
                } catch (Exception e) {
                    Logger.error(Log.getStackTraceString(e));
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Two-button form with yes and no labels taken from string resources.
     */
    public boolean showYesNoDialog(String msg, String description) {

        return showConfirmDialog(msg, description,
        		context.getString(R.string.n69_28_yes),
        		context.getString(R.string.n69_29_no));
    }

    /**
     * Passing -1 selects the indeterminate variant in the three-argument form.
     */
    public boolean showProgressDialog(String msg, boolean sbCancelable) {
        return showProgressDialog(msg, sbCancelable, -1);
    }

    /**
     * A negative iPercent builds an indeterminate dialog and zero or more builds a percent dialog,
     * but the variant is chosen only when the dialog is built. While one is showing, later calls
     * just update its message and progress. Example: showProgressDialog(msg, false) creates an
     * indeterminate dialog, and a following call with 40 keeps that dialog and calls
     * setProgress(40).
     */
    public boolean showProgressDialog(String msg, boolean sbCancelable,
            int iPercent) {

        title = null;
        message = msg;
        cancelable = sbCancelable;
        progress = iPercent;

        dismissOthers(PROGRESS);

        currentType = PROGRESS;

        if (!paused) {
            if ((progressDialog == null) || (!progressDialog.isShowing())) {

                if (iPercent < 0) {
                    progressDialog = DialogFactory.createProgressDialog(context,
                            "", sbCancelable);
                } else {
                    progressDialog = DialogFactory
                            .createPercentProgressDialog(context, "",
                                    sbCancelable, iPercent);
                }

                // Each new instance needs its own cancel listener and the stored dismiss listener.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        result = 8;
                        currentType = NONE;
                    }
                });

                if (progressDismissListener != null) {
                	progressDialog.setOnDismissListener(progressDismissListener);
                }

                result = 0;
                try {
                    progressDialog.show();
                } catch (Exception e) {
                    Logger.error(e.toString());
                    return false;
                }
            }

            progressDialog.setMessage(msg);
            progressDialog.setProgress(iPercent);
        }

        return true;
    }

    /**
     * The value stays until the next show, reset, suspend, resume or dialog listener overwrites
     * it.
     */
    public int getResult() {
        return result;
    }

    /**
     * Set directly on the confirm dialog, which is built only once, so it applies to every later
     * show.
     */
    public void setConfirmDismissListener(
            final DialogInterface.OnDismissListener listener) {
        confirmDialog
                .setOnDismissListener(new DialogInterface.OnDismissListener() {

                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if (listener != null) {
                            listener.onDismiss(dialog);
                        }
                    }
                });
    }

    /**
     * The message is set before the visibility check, so a wait dialog already on screen only
     * changes its text and keeps its current result.
     */
    public boolean showWaitMessage(String msg) {
        if (waitDialog == null) {
            return false;
        }

        title = null;
        message = msg;

        dismissOthers(WAIT);

        currentType = WAIT;

        if (!paused) {
            waitDialog.setMessage(msg);
            if (!waitDialog.isShowing()) {
                result = 0;
                try {
                    waitDialog.show();
                } catch (Exception e) {
                    Logger.error(e.toString());
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Attached to the single wait dialog instance, so it fires on every later dismissal, including
     * those made by dismissOthers.
     */
    public void setWaitDismissListener(
            final DialogInterface.OnDismissListener listener) {
        waitDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                if (listener != null) {
                    listener.onDismiss(dialog);
                }
            }
        });
    }

    /**
     * Builds a ring dialog only when none is showing. On every unpaused call it writes the
     * description into msg, the number as text into txtPersent and the value into the ringPersent
     * bar. Example: persent 75 shows the text "75" and sets the bar to 75.
     */
    public boolean showPercentDialog(final String description, boolean cancelable,
            int persent) {

        title = null;
        message = description;
        this.cancelable = cancelable;
        this.progress =  persent;

        dismissOthers(PERCENT);

        currentType = PERCENT;

        if (!paused) {
            if ((percentDialog == null) || (!percentDialog.isShowing())) {

            	percentDialog = DialogFactory.createRingProgressDialog(context, "", cancelable, persent);
            	percentDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
					 	result = 8;
	                    currentType = NONE;
					}
				});

                if (percentDismissListener != null) {
                	percentDialog.setOnDismissListener(percentDismissListener);
                }
                result = 0;
                try {
                    percentDialog.show();
                } catch (Exception e) {
                    Logger.error(e.toString());
                    return false;
                }
                
            }

            TextView textView = (TextView) percentDialog.findViewById(R.id.msg);
            textView.setText(description);

            TextView percent = (TextView) percentDialog.findViewById(R.id.txtPersent);
            percent.setText(persent + "");

            ProgressBar progress = (ProgressBar)percentDialog.findViewById(R.id.ringPersent);
            progress.setProgress(persent);
        }

        return true;
    }

    /**
     * Passing NONE matches no kind, so every showing dialog is dismissed. currentType and result
     * are cleared first, so a manager that is paused also drops the pending dialog and resume then
     * shows nothing.
     */
    public void reset() {
        currentType = NONE;
        result = 0;
        if (!paused) {
            dismissOthers(NONE);
        }
    }

    /**
     * Shows text in a cancelable indeterminate progress dialog. Cancelling it stores 8 and leaves
     * currentType as it was.
     */
    public boolean showMessage(String msg) {

		title = null;
		message = msg;

		dismissOthers(MESSAGE);

		currentType = MESSAGE;

		if (!paused) {
			if ((messageDialog == null) || (!messageDialog.isShowing())) {

				messageDialog = DialogFactory.createProgressDialog(context, "", true);
				messageDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						result = 8;
					}
				});

                if (messageDismissListener != null) {
                    messageDialog.setOnDismissListener(messageDismissListener);
                }

                result = 0;
                try {
                    messageDialog.show();
                } catch (Exception e) {
                    Logger.error(e.toString());
                    return false;
                }
			}

			messageDialog.setMessage(msg);
		}

		return true;
    }

    /**
     * When nothing is visible, currentType is cleared first so that resume does not reopen a
     * dialog that was already closed. Otherwise the kind survives through CANCELED. All dialogs
     * are dismissed before paused is set, because dismissOthers does nothing once paused. result
     * then holds 10 until resume sets it to 0.
     */
    public void suspend() {

        if (!isAnyDialogShowing()) {
            currentType = NONE;

        }

        dismissOthers(CANCELED);

        paused = true;
        result = 10;
    }
    
    /**
     * Only stored here. It takes effect on the next progress dialog that gets built, not on one
     * already showing.
     */
    public void setProgressDismissListener(final DialogInterface.OnDismissListener listener) {
    	
    	progressDismissListener = new DialogInterface.OnDismissListener() {
    		
    		@Override
    		public void onDismiss(DialogInterface dialog) {
    			if (listener != null) {
    				listener.onDismiss(dialog);
    			}
    		}
    	};
    }
    
    /**
     * Cancelable and indeterminate, through the -1 default of the two-argument form.
     */
    public void showIndeterminateProgress(String msg) {
    	showProgressDialog(msg, true);
    }

    /**
     * For each kind found showing, dismisses it and calls its show method with the stored
     * arguments. Progress, percent, message, spinner and list dialogs are rebuilt by their
     * factories, while wait, password and confirm reuse their single instances. Each show call
     * dismisses the others, so the checks that follow usually find nothing else showing.
     */
    public void restoreDialogs() {
        if (waitDialog != null && waitDialog.isShowing()) {
            DialogFactory.dismissSafely(waitDialog);
            showWaitMessage(message);
        }

        if (messageDialog != null && messageDialog.isShowing()) {
            DialogFactory.dismissSafely(messageDialog);
            showMessage(message);
        }

        if (progressDialog != null && progressDialog.isShowing()) {
            DialogFactory.dismissSafely(progressDialog);
            showProgressDialog(message, cancelable, progress);
        }
        
        if (percentDialog != null && percentDialog.isShowing()) {
        	DialogFactory.dismissSafely(percentDialog);
        	showPercentDialog(message, cancelable, progress);
        }

        if (spinnerDialog != null && spinnerDialog.isShowing()) {
            DialogFactory.dismissSafely(spinnerDialog);
            showSpinner(message);
        }

        if (passwordDialog != null && passwordDialog.isShowing()) {
            DialogFactory.dismissSafely(passwordDialog);
            showPasswordDialog(message);
        }

        if (confirmDialog != null && confirmDialog.isShowing()) {
            DialogFactory.dismissSafely(confirmDialog);
            showConfirmDialog(title, message, positiveText, negativeText);
        }
        
        if (listDialog != null && listDialog.isShowing()) {
            DialogFactory.dismissSafely(listDialog);
            showListDialog(title, message, selectedIndex, negativeText, items, callback);
        }
    }
    
    /**
     * Only stored here, and attached when the next percent dialog is built.
     */
    public void setPercentDismissListener(final DialogInterface.OnDismissListener listener){
    	percentDismissListener = new DialogInterface.OnDismissListener() {
    		
    		@Override
    		public void onDismiss(DialogInterface dialog) {
    			if (listener != null) {
    				listener.onDismiss(dialog);
    			}
    		}
    	};
    }

    /**
     * An indeterminate dialog built with a false cancelable flag. Its message is updated on every
     * unpaused call.
     */
    public boolean showSpinner(String msg) {

		title = null;
		message = msg;

		dismissOthers(SPINNER);

		currentType = SPINNER;

		if (!paused) {
			if ((spinnerDialog == null) || (!spinnerDialog.isShowing())) {

				spinnerDialog = DialogFactory.createProgressDialog(context, "", false);
				spinnerDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						result = 8;
						currentType = NONE;
					}
				});

                if (spinnerDismissListener != null) {
                    spinnerDialog.setOnDismissListener(spinnerDismissListener);
                }

                result = 0;
                try {
                    spinnerDialog.show();
                } catch (Exception e) {
                    Logger.error(e.toString());
                    return false;
                }
			}

			spinnerDialog.setMessage(msg);
		}

        return true;
    }

    /**
     * paused is cleared before the stored kind is shown again, because show methods do not display
     * anything while paused. The stored fields supply the arguments, and for NONE nothing is
     * shown.
     */
    public void resume() {
        paused = false;
        result = 0;
        if (currentType == WAIT) {
            showWaitMessage(message);
        } else if (currentType == MESSAGE) {
            showMessage(message);
        } else if (currentType == PROGRESS) {
            showProgressDialog(message, cancelable, progress);
        } else if (currentType == PERCENT) { 
        	showPercentDialog(message, cancelable, progress);
        } else if (currentType == SPINNER) {
            showSpinner(message);
        } else if (currentType == PASSWORD) {
            showPasswordDialog(message);
        } else if (currentType == CONFIRM) {
            showConfirmDialog(title, message, positiveText, negativeText);
        } else if (currentType == LIST) {
            showListDialog(title, message, selectedIndex, negativeText, items, callback);
        }
    }

    /**
     * A dialog field that is null, or holds a hidden instance, counts as not showing.
     */
    public boolean isAnyDialogShowing() {
        if ((waitDialog != null && waitDialog.isShowing())
                || (messageDialog != null && messageDialog.isShowing())
                || (progressDialog != null && progressDialog.isShowing())
                || (percentDialog != null && percentDialog.isShowing())
                || (spinnerDialog != null && spinnerDialog.isShowing())
                || (passwordDialog != null && passwordDialog.isShowing())
                || (confirmDialog != null && confirmDialog.isShowing())
                || (listDialog != null && listDialog.isShowing())
                ) {
            return true;
        }
        return false;
    }
}
