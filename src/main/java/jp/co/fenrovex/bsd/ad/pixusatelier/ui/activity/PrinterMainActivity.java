/*
 * Shows the print-setting screen for a list of images handed in through the launching intent. The
 * screen has a thumbnail gallery, the current printer's name, size/media/border rows, an
 * automatic-setting toggle, a copies or alignment row, and a print button. onCreate reads the
 * images, rotation flags, print target and content settings from the intent and loads the stored
 * printer. onResume calls rebuildScreen, which re-inflates the layout and rewires every control,
 * and for print target 0 starts the thumbnail loader and a media broadcast receiver. The rows and
 * the print button launch PreferActivity, SearchActivity, AdjustPosActivity or the print
 * activities, and onActivityResult folds returned values into autoSettings or copies before
 * rebuilding; NFC scanning is paused while dialogs show and re-enabled from their dismiss
 * listeners.
 */
package jp.co.fenrovex.bsd.ad.pixusatelier.ui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import jp.co.fenrovex.bsd.ad.pixusatelier.R;
import jp.co.fenrovex.bsd.ad.pixusatelier.application.AlmManager;
import jp.co.fenrovex.bsd.ad.pixusatelier.application.ProcessingGate;
import jp.co.fenrovex.bsd.ad.pixusatelier.content.WebHelper;
import jp.co.fenrovex.bsd.ad.pixusatelier.ui.dialog.DialogFactory;
import jp.co.fenrovex.bsd.ad.pixusatelier.ui.helper.PrintFlowHelper;
import jp.co.fenrovex.bsd.ad.pixusatelier.ui.helper.ViewUtils;
import jp.co.fenrovex.bsd.ad.sdk.core.util.Logger;
import jp.co.fenrovex.bsd.ad.sdk.core.util.NetUtils;
import jp.co.fenrovex.bsd.ad.sdk.extension.connect.DeviceInfo;
import jp.co.fenrovex.bsd.ad.sdk.extension.dialog.common.CommonDialogFactory.AlertDialogBuilder;
import jp.co.fenrovex.bsd.ad.sdk.extension.printer.AutoPrintOptions;
import jp.co.fenrovex.bsd.ad.sdk.extension.printer.PrintJobRunner;
import jp.co.fenrovex.bsd.ad.sdk.extension.printer.PrinterSettings;
import jp.co.fenrovex.bsd.ad.sdk.extension.printer.PrinterStore;
import jp.co.fenrovex.bsd.ad.sdk.extension.resources.ConfirmListener;
import jp.co.fenrovex.bsd.ad.sdk.extension.resources.ResourceArrays;
import jp.co.fenrovex.bsd.ad.sdk.extension.resources.WifiHelper;
import jp.co.fenrovex.bsd.ad.sdk.extension.bitmaps.BitmapUtils;
import jp.co.fenrovex.bsd.ad.sdk.extension.bitmaps.ImageData;
import jp.co.fenrovex.bsd.ad.sdk.extension.bitmaps.ThumbnailTask;
import jp.co.fenrovex.bsd.ad.sdk.extension.device.DeviceSettingsHelper;
import jp.co.fenrovex.bsd.ad.sdk.extension.media.MediaTypeChecker;
import jp.co.fenrovex.bsd.ad.sdk.extension.media.MediaUtils;

/**
 * printTarget drives most branches: 0 shows the gallery, the copies row and the printer's own
 * image settings; 4 hides the gallery and shows the values in autoSettings taken from the intent;
 * any other value shows the alignment row in place of copies.
 */
public class PrinterMainActivity extends NfcBaseActivity {
    /**
     * Printer the screen works with, reread from printerManager on every rebuildScreen; it stays
     * null until a printer is stored. Click handlers on the print button and the toggle
     * dereference it, which is why both are disabled or hidden while it is null.
     */
    private PrinterSettings currentPrinter;
    /**
     * Copy count returned by PreferActivity for setting type 6, and reset to -1 when a different
     * printer is picked; rebuildScreen only displays it while currentPrinter is null, since
     * otherwise the count comes from the printer or is 1.
     */
    private int copies;
    /**
     * One rotation flag per image, indexed like images; passed to the viewer, the thumbnail loader
     * and every print intent.
     */
    private boolean[] rotated;
    private ImageAdapter imageAdapter;
    /**
     * Selected gallery index, where -1 means none chosen yet and setupGallery computes a default;
     * saved and restored through instance state.
     */
    private int galleryPosition;
    /**
     * Background thumbnail loader; replaced by each loadThumbnails call and cancelled and dropped
     * in onPause.
     */
    private ThumbnailTask imageLoader;
    private ArrayList<ImageData> images;
    /**
     * Cancelled in onPause whenever it is set.
     */
    private PrintJobRunner printerTask;
    /**
     * Border, paper size and media type read from the intent in onCreate, each 0xffff when its
     * extra is absent. PreferActivity results for setting types 0 to 2 overwrite these fields, and
     * for print target 4 they are what the rows show and what the print and NFC intents carry.
     */
    private AutoPrintOptions autoSettings;
    private int printTarget;
    /**
     * Automatic-setting mode: 2 while the toggle is checked and 1 otherwise;
     * setupAutoSettingToggle forces 2 for any print target other than 0.
     */
    private int autoSettingMode;
    /**
     * Whether the alignment row is shown for non-zero print targets; read from the intent and
     * forwarded in every print intent.
     */
    private boolean alignment;
    private Gallery gallery;
    private LinearLayout nfcMessageArea;
    private boolean nfcShown;
    /**
     * Delay passed to the first NFC message fade-in; setupNfcMessageArea sets it to 0 afterwards,
     * so later rebuilds fade in with no delay.
     */
    private int nfcAnimDelay;
    private PrinterStore printerManager;
    /**
     * Ids for showDialog; onCreateDialog builds these and hands any other id to the base class.
     * The access-point connect callback also passes 2 as a literal, which is DLG_ERROR_NONE.
     */
    private static final int DLG_ERROR_NONE = 2;
    private static final int DLG_ERROR_APP = 3;
    private static final int DLG_ERROR_SELPRN = 9;
    private static final int DLG_ERROR_NOTFOUNDIMAGE = 11;
    private static final int DLG_ERROR_GIVENUP = 12;
    private static final int DLG_NFC_WAIT = 13;
    private static final int DLG_REGISTER_PRINTER = 14;
    private static final int DLG_NFC_ENABLE_ON_PRINTER_AP = 15;
    private static final int DLG_NFC_ENABLE_ON_PRINTER_AP_NO_LINK = 16;
    /**
     * Choices for size, media and border taken from currentPrinter in setupFunctionButtons; a null
     * choice is shown as "error".
     */
    private PrinterSettings.Choice sizeOption = null;
    private PrinterSettings.Choice mediaOption = null;
    private PrinterSettings.Choice borderOption = null;
    /**
     * Recreated on every rebuildScreen, because setContentView replaces the row it wraps.
     */
    private AutoSettingToggle autoSettingToggle;
    /**
     * Set when the connect-and-print activity (request code 3) returns; the NFC wait dialog's
     * dismiss listener consumes it to offer printer registration before NFC is turned back on.
     */
    private boolean awaitingResult;
    /**
     * Paper-size dialog built once by showNotSupportedDialog and reused on later calls, so its
     * message and button listener stay those of the call that created it.
     */
    private AlertDialog alertDialog;
    /**
     * Registered in onResume for print target 0 and unregistered and cleared in onPause.
     */
    private BroadcastReceiver mediaReceiver;
    private ContentResolver contentResolver;
    /**
     * Created on the thread that constructs the activity; passed to the NFC polling dialog and to
     * PrintFlowHelper.
     */
    private Handler uiHandler;

    /**
     * Defaults set here hold before onCreate runs: one copy, no gallery selection (-1) and
     * automatic mode 1.
     */
    public PrinterMainActivity() {
        nfcAnimDelay = 1000;
        rotated = null;
        images = null;
        printerTask = null;
        copies = 1;
        imageLoader = null;
        galleryPosition = -1;
        autoSettingMode = 1;
        awaitingResult = false;
        alertDialog = null;
        mediaReceiver = null;
        uiHandler = new Handler();
    }

    /**
     * Turns a layout row with a text and a checkbox icon into a toggle; the checked flag is kept
     * here and the icon only mirrors it. Each method logs and does nothing, or returns false, when
     * its views were not found.
     */
    private static class AutoSettingToggle {
        LinearLayout container;
        ImageView icon;
        boolean checked;

        /**
         * Finds the container by id and sets its label from string resource id2. A click flips the
         * state first and only then calls cl, so cl sees the new value through isChecked.
         */
        public AutoSettingToggle(Activity act, int id, int id2, final View.OnClickListener cl) {
            container = null;
            icon = null;
            checked = false;

            if (act == null) {
                Logger.error("");
            } else {
                container = (LinearLayout) act.findViewById(id);
                if (container == null) {
                    Logger.error("");
                } else {
                    TextView text = (TextView) container.findViewById(R.id.text);
                    icon = (ImageView) container.findViewById(R.id.icon);
                    text.setText(id2);
                    container.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            setChecked(!isChecked());
                            if (cl != null) {
                                cl.onClick(v);
                            }
                        }
                    });
                }
            }

        }

        /**
         * Stores the flag and swaps the icon, checkbox_01 for checked and checkbox_02 for
         * unchecked; without an icon the flag is left as it was.
         */
        public void setChecked(boolean flag) {
            if (icon == null) {
                Logger.error("");
            } else {
                checked = flag;
                if (checked) {
                    icon.setImageResource(R.drawable.checkbox_01);
                } else {
                    icon.setImageResource(R.drawable.checkbox_02);
                }
            }
        }

        /**
         * Returns false whenever the icon is missing, regardless of the stored flag.
         */
        public boolean isChecked() {
            if (icon == null) {
                Logger.error("");
                return false;
            } else {
                return checked;
            }
        }

        /**
         * GONE rather than INVISIBLE, so a hidden toggle takes no space in the layout.
         */
        public void setButtonEnabled(boolean flag) {
            if (container == null) {
                Logger.error("");
            } else if (flag) {
                container.setVisibility(View.VISIBLE);
                container.setEnabled(true);
            } else {
                container.setVisibility(View.GONE);
                container.setEnabled(false);
            }
        }
    }

    /**
     * Gallery adapter over the activity's images list; getItem and getItemId just return the
     * position, and bindGalleryItem fills each cell.
     */
    public class ImageAdapter extends BaseAdapter {

        private Context context;
        private LayoutInflater inflater;

        public ImageAdapter(Context mc) {
            inflater = null;

            context = mc;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Reads the outer list on every call, so clearing images empties the gallery.
         */
        public int getCount() {
            return images.size();
        }

        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses vd when given. A binding error is logged and the view is still returned, so one
         * bad item does not break the rest of the gallery.
         */
        public View getView(int element, View vd, ViewGroup parent) {
            if (vd == null) {
                vd = inflater.inflate(R.layout.image_layout_for_setting, null);
            }
            try {
                bindGalleryItem(vd, element);
            } catch (Exception e) {
                Logger.error(e.toString());
            }
            return vd;
        }
    }

    /**
     * Opens printer search with request code 1; onActivityResult then only rebuilds the screen,
     * which rereads the stored printer.
     */
    private void launchSearch() {
        Intent intent = new Intent(this, SearchActivity.class);
        intent.putExtra("params.FLG_FUNCTION", 0);
        intent.putExtra("params.FLG_PRINT_TARGET", printTarget);
        startActivityForResult(intent, 1);
    }

    /**
     * Opens one image in ViewerActivity with its pixel size as the info text and the print and
     * share/delete options off. The size is appended only when both sides are positive, e.g. 4000
     * and 3000 give the pixels label, ": " and "4000 x 3000". Nothing opens when the URI resolves
     * to an empty path.
     */
    private void openImageViewer(Uri file, int position) {
        int width = BitmapUtils.getWidthFromUri(contentResolver, file);
        int height = BitmapUtils.getHeightFromUri(contentResolver, file);
        String msg = getString(R.string.n6_1_pixels) + ": ";
        if (width > 0 && height > 0)
            msg = msg + String.valueOf(width) + " x " + String.valueOf(height);
        String path = MediaUtils.getPathFromUri(contentResolver, file);
        if (!path.equals("")) {
            String paths[] = {path};
            Intent intent = new Intent(this, ViewerActivity.class);
            intent.putExtra("params.ORG_PATH", paths);
            intent.putExtra("params.FLG_FUNCTION", 0);
            intent.putExtra("params.FLG_PRINT_TARGET", printTarget);
            intent.putExtra("params.INFO_SHOW_INFO", msg);
            intent.putExtra("params.FLAG_SHOW_PRINT", false);
            intent.putExtra("params.FLAG_SHARE_DEL", false);
            // position must be a valid index into rotated, which onCreate sizes to the image
            // count.
            intent.putExtra("params.FLG_ROTATE", rotated[position]);
            intent.putExtra("params.CLEAN_FILE", false);
            // Only print target 0 asks the viewer to show its warning.
            if(printTarget == 0)
                intent.putExtra("params.SHOW_WARNING", 1);
            startActivity(intent);

        }
    }

    /**
     * Fills one gallery cell: a delete icon when the source no longer exists, the cached thumbnail
     * when the loader has it, or a spinner while a load is queued. The not-supported overlay shows
     * for a loaded thumbnail whose image is not landscape.
     */
    private void bindGalleryItem(View vDialog, int position) {
        ImageView imgView = (ImageView) vDialog.findViewById(R.id.img_picture);
        ImageView imgNoSupport = (ImageView) vDialog.findViewById(R.id.img_nosupport);
        ProgressBar imgOnLoad = (ProgressBar) vDialog.findViewById(R.id.img_onload);

        Bitmap bmpThumb = null;
        // images must be set before any cell binds.
        if (images == null)
            throw new RuntimeException("mImages cannot be null");
        // A position past the end of the list leaves bmpThumb null, so the cell falls through to
        // the spinner state below.
        if (images.size() <= position) {
            Logger.error("");
        } else {
            if (!MediaUtils.fileExists(contentResolver, images.get(position).getSourceUri())) {
                bmpThumb = BitmapFactory.decodeResource(getResources(), android.R.drawable.ic_delete);
                imgOnLoad.setVisibility(View.INVISIBLE);
                imgNoSupport.setVisibility(View.INVISIBLE);
            } else if (imageLoader != null) {
                bmpThumb = imageLoader.getBitmap(position);
                // Cache miss: queue a load for this position and show the spinner meanwhile.
                if (bmpThumb == null) {
                    imageLoader.request(position);
                    imgOnLoad.setVisibility(View.VISIBLE);
                    imgNoSupport.setVisibility(View.INVISIBLE);
                } else {
                    imgOnLoad.setVisibility(View.INVISIBLE);
                    if (images.get(position).isLandscape())
                        imgNoSupport.setVisibility(View.INVISIBLE);
                    else
                        imgNoSupport.setVisibility(View.VISIBLE);
                }
            }
        }

        // Every path without a bitmap, including having no loader at all, clears the image and
        // shows the spinner.
        if (bmpThumb == null) {
            imgView.setImageBitmap(null);
            imgOnLoad.setVisibility(View.VISIBLE);
            imgNoSupport.setVisibility(View.INVISIBLE);
        } else {
            imgView.setImageBitmap(bmpThumb);
        }

    }

    /**
     * Configures one settings row. An inactive row is hidden and disabled; an active row gets a
     * label chosen by type (0 size, 1 media, 2 border) and the value text. A linked row shows the
     * arrow and opens PreferActivity for that type with request code 2; an unlinked row hides the
     * arrow and uses the normal text color. An unknown type logs and returns after the row has
     * already been made visible.
     */
    private void setupSettingRow(LinearLayout lin, boolean active, boolean link, final int type, String settingValue) {
        if (!active) {
            lin.setVisibility(View.GONE);
            lin.setEnabled(false);
        } else {
            Resources res = getResources();
            lin.setVisibility(View.VISIBLE);
            lin.setEnabled(true);
            TextView itemName = (TextView) lin.findViewById(R.id.itemName);
            TextView elementName = (TextView) lin.findViewById(R.id.elementName);
            ImageView iconView = (ImageView) lin.findViewById(R.id.arrowIcon);
            switch (type) {
                case 0:
                    itemName.setText(getString(R.string.n7_7_size));
                    break;
                case 1:
                    itemName.setText(getString(R.string.n7_8_media));
                    break;
                case 2:
                    itemName.setText(getString(R.string.n7_9_border));
                    break;
                default:
                    Logger.error("");
                    return;
            }
            if (elementName == null) {
                Logger.error("");
            } else {
                elementName.setText(settingValue);
                if (link) {
                    iconView.setVisibility(View.VISIBLE);
                    lin.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            // No printer means no settings to edit, so the select-printer error
                            // shows instead.
                            if (currentPrinter == null) {
                                showDialog(DLG_ERROR_SELPRN);
                                return;
                            }
                            Intent intent = new Intent(PrinterMainActivity.this, PreferActivity.class);
                            intent.putExtra("params.FLG_PRINT_TARGET", printTarget);
                            intent.putExtra("params.FLG_FUNCTION", 0);
                            intent.putExtra("params.SELECT_SETTING_TYPE", type);
                            // For print target 4 the current value comes from autoSettings, since
                            // those values are not the printer's; other targets pass no current
                            // value.
                            if (printTarget == 4) {
                                switch (type) {
                                    case 0:
                                        intent.putExtra("params.CONTENTS_PRINT_SETTING", autoSettings.paperSize);
                                        break;
                                    case 1:
                                        intent.putExtra("params.CONTENTS_PRINT_SETTING", autoSettings.mediaType);
                                        break;
                                    case 2:
                                        intent.putExtra("params.CONTENTS_PRINT_SETTING", autoSettings.borderless);
                                        break;
                                }
                            }
                            startActivityForResult(intent, 2);
                        }
                    });
                } else {
                    iconView.setVisibility(View.GONE);
                    elementName.setTextColor(res.getColor(R.color.atelier_normal_text_color));
                }
            }
        }
    }

    /**
     * Shows or hides the settings list and enables or disables its three printer rows; the toggle
     * calls this so the manual rows disappear while automatic setting is on.
     */
    private void setSettingsVisible(boolean flag) {
        LinearLayout settingRows = (LinearLayout) findViewById(R.id.settinglist);
        LinearLayout settingRow1 = (LinearLayout) findViewById(R.id.btn_Func1);
        LinearLayout settingRow2 = (LinearLayout) findViewById(R.id.btn_Func2);
        LinearLayout settingRow3 = (LinearLayout) findViewById(R.id.btn_Func3);
        if (flag)
            settingRows.setVisibility(View.VISIBLE);
        else
            settingRows.setVisibility(View.GONE);
        settingRow1.setEnabled(flag);
        settingRow2.setEnabled(flag);
        settingRow3.setEnabled(flag);
    }

    /**
     * Returns true only if an input stream could be opened, closing it straight away. A null URI,
     * any exception or an out-of-memory error all count as not openable.
     */
    private boolean canOpenUri(Uri uri) {
        if (uri == null)
            return false;
        boolean success = false;
        InputStream is = null;
        try {
            is = getContentResolver().openInputStream(uri);
            success = true;
        } catch (FileNotFoundException fe) {
            Logger.error(fe.toString());
        } catch (Exception e) {
            Logger.error(e.toString());
        } catch (OutOfMemoryError oom) {
            Logger.error(oom.toString());
            System.gc();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    Logger.error(e.toString());
                }
            }
        }
        return success;
    }

    /**
     * Returns true only when it showed a dialog because paperSize is missing from the printer's
     * supported list; it returns false when the printer reports no list or supports the size. With
     * register set, the dialog's button opens SearchActivity. NFC scanning is reset while the
     * dialog shows and re-enabled when it is dismissed.
     */
    private boolean showNotSupportedDialog(PrinterSettings printer, int paperSize, String msg, boolean register) {
        DialogInterface.OnClickListener listener = null;
        if (register) {
            listener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(PrinterMainActivity.this, SearchActivity.class);
                    startActivity(intent);
                }
            };
        }

        // A null list is taken as nothing to check, not as unsupported.
        java.util.List<Integer> papers = printer.getSupportedPaperSizes();
        if (papers == null) {
            return false;
        }

        boolean supported = false;
        // Linear search: a supported list of [1, 4, 18] with paperSize 18 matches on the third
        // entry, so no dialog shows and the method returns false.
        for (Iterator iterator = papers.iterator(); iterator.hasNext(); ) {
            int paper = ((Integer) iterator.next()).intValue();
            if (paper == paperSize) {
                supported = true;
                break;
            }
        }

        if (supported) {
            return false;
        }

        // Built only on the first unsupported call; later calls show the same dialog again.
        if (alertDialog == null) {
            alertDialog = DialogFactory.createPaperSizeDialog(this, msg, paperSize, listener);
        }
        if (alertDialog != null) {
            alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    PrinterMainActivity.this.enableNfcScan();
                }
            });
            alertDialog.show();

            // Scanning is paused after show; the dismiss listener set above turns it back on.
            resetNfcScan();

            return true;
        }

        return false;
    }

    /**
     * Adds the image list, rotation flags, function flag, print target and alignment flag that
     * every print or setting activity launched from here receives, and returns the same intent for
     * chaining.
     */
    private Intent putPrintExtras(Intent i) {
        if (i == null)
            throw new IllegalArgumentException("intent cannot be null");
        i.putExtra("params.IMAGE_DATA", images);
        i.putExtra("params.FLG_ROTATE", rotated);
        i.putExtra("params.FLG_FUNCTION", 0);
        i.putExtra("params.FLG_PRINT_TARGET", printTarget);
        i.putExtra("param.CONTENTS_ALIGNMENT", alignment);
        return i;
    }

    /**
     * Restarts thumbnail loading: cancels any running loader, starts a new one over the image URIs
     * and rotation flags, then reattaches the adapter and restores the selection. An out-of-range
     * galleryPosition falls back to the last item, e.g. 5 images and position 7 select index 4.
     */
    private void loadThumbnails() {
        if (imageLoader != null) {
            imageLoader.cancelLoading();
            imageLoader = null;
        }
        imageLoader = new ThumbnailTask();
        // Rotation flags go to the loader boxed in a list, in the same order as the URIs.
        ArrayList<Boolean> tmpr = new ArrayList<>();
        tmpr.clear();
        for (int j = 0; j < rotated.length; j++)
            tmpr.add(Boolean.valueOf(rotated[j]));

        List<Uri> listuri = ImageData.toUriList(images);
        if (listuri != null) {
            Uri uriarray[] = listuri.toArray(new Uri[0]);
            imageLoader.startLoadingUris(this, imageAdapter, uriarray, 39, tmpr);
            // gallery is still null before rebuildScreen has inflated the layout, in which case
            // only the loader is started.
            if (gallery != null) {
                gallery.setAdapter(imageAdapter);
                int ct = imageAdapter.getCount();
                if (ct > 0)
                    if (galleryPosition >= 0 && galleryPosition < ct)
                        gallery.setSelection(galleryPosition, true);
                    else
                        gallery.setSelection(ct - 1, true);
            }
        }
    }

    /**
     * Re-inflates the whole layout and rewires every control from current state; it runs on each
     * resume, configuration change and activity result. With no images it returns early and leaves
     * the old content.
     */
    private void rebuildScreen() {
        if (images.size() == 0)
            return;
        // The stored printer is reread each time so a choice made in SearchActivity shows. A
        // different printer resets copies to -1; with no stored printer the previous
        // currentPrinter is kept.
        PrinterSettings newrpinter = printerManager.getPrinter();
        if (newrpinter != null && !newrpinter.equals(currentPrinter)) {
            currentPrinter = newrpinter;
            copies = -1;
        } else if (newrpinter != null) {
            // The same printer is read again, so settings saved by PreferActivity show up.
            currentPrinter = newrpinter;
        }
        // Copy count is 1 for non-zero targets, the printer's image copies for target 0, or the
        // copies field when there is no printer. The count label shows copies times images, e.g. 3
        // copies of 4 images shows 12.
        int copyCount = copies;
        if (currentPrinter != null)
            copyCount = printTarget != 0 ? 1 : currentPrinter.getImgCopies();
        // setContentView drops the old views, so every listener and text below has to be set again
        // on each call.
        setContentView(R.layout.setting_portrait_atelier);
        setupGallery();
        setupNfcMessageArea();
        ((ImageView) findViewById(R.id.btnChangePrinter)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                launchSearch();
            }
        });
        ((TextView) findViewById(R.id.printerName)).setText(currentPrinter == null ? getString(R.string.n32_1_none) : currentPrinter.getNickname());
        setupAutoSettingToggle();
        setupFunctionButtons();
        ((TextView) findViewById(R.id.num_pic)).setText(String.format(getString(R.string.n3_3_images), new Object[]{
                Integer.valueOf(copyCount * images.size())
        }));
        // Target 0 uses the sub row for copies; every other target uses the same row for
        // alignment.
        if (printTarget == 0)
            showCopiesRow(copyCount);
        else
            showAlignmentRow();
        setupPrintButton();
    }

    /**
     * Hides and disables the gallery for print target 4. Otherwise it creates a fresh adapter for
     * the newly inflated gallery, gives it to any running loader in place of the adapter from the
     * previous layout, and makes both tap and long press open the viewer.
     */
    private void setupGallery() {
        gallery = (Gallery) findViewById(R.id.gallery);
        if (printTarget == 4) {
            gallery.setVisibility(View.GONE);
            gallery.setEnabled(false);
        } else {
            imageAdapter = new ImageAdapter(this);
            gallery.setAdapter(imageAdapter);
            if (imageLoader != null)
                imageLoader.setAdapter(imageAdapter);
            gallery.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {

                public void onItemClick(AdapterView adapterview, View view, int position, long id) {
                    openImageViewer(images.get(position).getSourceUri(), position);
                }


            });
            gallery.setOnItemLongClickListener(new android.widget.AdapterView.OnItemLongClickListener() {

                public boolean onItemLongClick(AdapterView adapterView, View view, int i, long l) {
                    openImageViewer(images.get(i).getSourceUri(), i);
                    return true;
                }
            });
            gallery.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {

                public void onItemSelected(AdapterView adapterview, View view, int i, long l) {
                    galleryPosition = i;
                }

                public void onNothingSelected(AdapterView adapterview) {
                }
            });
            // With no valid saved position, selects the middle of the thumbnails that fit across
            // the display. E.g. a 1080 px display with size 100 and spacing 20 at scaled density 3
            // gives 300 px items and a 360 px pitch; (1080 - 300) / 360 truncates to 2, and 2 / 2
            // selects index 1. A result past the list end falls back to the last image.
            if (galleryPosition < 0 || images.size() <= galleryPosition) {
                WindowManager windowmanager = (WindowManager) getSystemService("window");
                if (windowmanager != null) {
                    int sizePx = getResources().getInteger(R.integer.gallery_img_size);
                    int spacingPx = getResources().getInteger(R.integer.gallery_img_space);
                    DisplayMetrics displaymetrics = new DisplayMetrics();
                    Display display = windowmanager.getDefaultDisplay();
                    display.getMetrics(displaymetrics);
                    float sizePxD = (float) sizePx * displaymetrics.scaledDensity;
                    float itemPitchPxD = (float) (sizePx + spacingPx) * displaymetrics.scaledDensity;
                    float displayWidth = display.getWidth();
                    // select the middle of the thumbnails that fit on screen
                    galleryPosition = ((int) ((displayWidth - sizePxD) / itemPitchPxD) + 1 - 1) / 2;

                    if (galleryPosition < 0 || galleryPosition >= images.size()) {
                        galleryPosition = images.size() - 1;
                    }
                } else {
                    // Without a window manager the first image is selected.
                    galleryPosition = 0;
                }
            }
            gallery.setSelection(galleryPosition, true);
            gallery.requestFocusFromTouch();
        }
    }

    /**
     * Picks the hint in the message area from NFC availability, print target 4, whether a printer
     * exists and its access-point mode. With NFC unusable the area only shows for target 4, with
     * the paper-setting button hint. Tapping the area hides it, except for target 4.
     */
    private void setupNfcMessageArea() {
        nfcMessageArea = (LinearLayout) findViewById(R.id.nfc_msgArea);
        nfcMessageArea.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (printTarget != 4) {
                    nfcMessageArea.setVisibility(View.GONE);
                    nfcShown = false;
                }
            }
        });
        TextView nfcMessage = (TextView) nfcMessageArea.findViewById(R.id.nfc_msg);
        ImageView nfcIcon = (ImageView) nfcMessageArea.findViewById(R.id.nfc_icon);
        // An exception from the NFC check is logged and treated as NFC not usable.
        boolean nfc = false;
        try {
            nfc = super.canUseNfc(this);
        } catch (Exception e) {
            Logger.error("");
        }
        nfcIcon.setVisibility(View.GONE);
        if (nfc) {
            nfcShown = true;
            nfcIcon.setVisibility(View.VISIBLE);
            if (currentPrinter != null) {
                if(printTarget == 4) {
                    nfcMessage.setText(R.string.n69_15_nfctouch_print3);
                } else if(currentPrinter.getSettingByApMode() == 2) {
                    nfcMessage.setText(R.string.n69_24_nfctouch_print2_noprinter);
                } else {
                    nfcMessage.setText(R.string.n69_10_nfctouch_print2);
                }
            } else {
                if(printTarget == 4)
                    nfcMessage.setText(R.string.n1003_8_msg_set_paper_nfc);
                else
                    nfcMessage.setText(R.string.n69_24_nfctouch_print2_noprinter);
            }
        } else {
            nfcShown = false;
            if (printTarget == 4) {
                nfcShown = true;
                nfcMessage.setText(R.string.n1003_10_msg_set_paper_button);
            }
        }
        // Only the first fade uses nfcAnimDelay; zeroing it makes later rebuilds show the area
        // without waiting.
        if (nfcShown) {
            nfcMessageArea.setVisibility(View.VISIBLE);
            ViewUtils.fadeIn(nfcMessageArea, nfcAnimDelay);
            nfcAnimDelay = 0;
        } else {
            nfcMessageArea.setVisibility(View.GONE);
        }
    }

    /**
     * Checking the toggle stores mode 2 on the printer and hides the manual rows; unchecking
     * stores 1 and shows them; either way the printer is saved.
     */
    private void setupAutoSettingToggle() {
        autoSettingToggle = new AutoSettingToggle(this, R.id.autosettingBtn, R.string.n70_7_printersettings_print, new View.OnClickListener() {
            public void onClick(View v) {
                if (autoSettingToggle == null) {
                    Logger.error("");
                    return;
                }
                // The toggle has already flipped before this runs, so isChecked gives the new
                // state. The toggle is only enabled when a printer exists, which is what keeps
                // currentPrinter set here.
                if (autoSettingToggle.isChecked()) {
                    autoSettingMode = 2;
                    currentPrinter.setImgAutoSetting(autoSettingMode);
                    setSettingsVisible(false);
                } else {
                    autoSettingMode = 1;
                    currentPrinter.setImgAutoSetting(autoSettingMode);
                    setSettingsVisible(true);
                }
                printerManager.saveSettings(currentPrinter);
            }
        });
        // The toggle is offered only when the printer's bin-info mode is 2 and the target is not
        // 4.
        if (currentPrinter != null) {
            if (currentPrinter.getBinInfoMode() == 2 && printTarget != 4)
                autoSettingToggle.setButtonEnabled(true);
            else
                autoSettingToggle.setButtonEnabled(false);
            autoSettingMode = printTarget != 0 ? 2 : currentPrinter.getImgAutoSetting();
        } else {
            autoSettingToggle.setButtonEnabled(false);
        }
        // Target 4 always starts unchecked with the rows visible; other targets follow
        // autoSettingMode.
        if (printTarget == 4 || autoSettingMode != 2) {
            autoSettingToggle.setChecked(false);
            setSettingsVisible(true);
        } else {
            autoSettingToggle.setChecked(true);
            setSettingsVisible(false);
        }
    }

    /**
     * For target 4 only paper size (not editable) and media type (in the sub row, editable) show,
     * named from autoSettings, and the two middle rows and their separator lines are hidden. Other
     * targets show size, media and border from the printer's choices and hide the sub row.
     */
    private void setupFunctionButtons() {
        LinearLayout setBtn1 = (LinearLayout) findViewById(R.id.btn_Func1);
        LinearLayout setBtn2 = (LinearLayout) findViewById(R.id.btn_Func2);
        LinearLayout setBtn3 = (LinearLayout) findViewById(R.id.btn_Func3);
        LinearLayout setBtn4 = (LinearLayout) findViewById(R.id.btn_subFunc1);
        if (printTarget == 4) {
            String paperSize;
            String mediaType;
            // A lookup failure shows "error" for both values.
            try {
                paperSize = ResourceArrays.getNameForValue(this, 0, autoSettings.paperSize);
                mediaType = ResourceArrays.getNameForValue(this, 1, autoSettings.mediaType);
            } catch (Exception e) {
                paperSize = "error";
                Logger.error("");
                mediaType = "error";
            }
            LinearLayout btn = (LinearLayout) findViewById(R.id.settinglist);
            btn.setBackgroundResource(R.drawable.waku_b_01);
            setupSettingRow(setBtn1, true, false, 0, paperSize);
            ((ImageView) findViewById(R.id.btn_Func2_line)).setVisibility(View.GONE);
            setupSettingRow(setBtn2, false, false, -1, null);
            ((ImageView) findViewById(R.id.btn_Func3_line)).setVisibility(View.GONE);
            setupSettingRow(setBtn3, false, false, -1, null);
            setupSettingRow(setBtn4, true, true, 1, mediaType);
        } else {
            // Without a printer all three rows show the none label.
            String isize = getString(R.string.n32_1_none);
            String imedia = isize;
            String iborder = isize;
            if (currentPrinter != null) {
                sizeOption = currentPrinter.getChoices(this, 0, true);
                mediaOption = currentPrinter.getChoices(this, 1, true);
                borderOption = currentPrinter.getChoices(this, 2, true);
                autoSettingMode = currentPrinter.getImgAutoSetting();
            }
            if (currentPrinter != null) {
                isize = sizeOption == null ? "error" : sizeOption.getSelectedLabel();
                imedia = mediaOption == null ? "error" : mediaOption.getSelectedLabel();
                iborder = borderOption == null ? "error" : borderOption.getSelectedLabel();
            }
            setupSettingRow(setBtn1, true, true, 0, isize);
            setupSettingRow(setBtn2, true, true, 1, imedia);
            setupSettingRow(setBtn3, true, true, 2, iborder);
            setupSettingRow(setBtn4, false, false, -1, null);
        }
    }

    /**
     * The button is enabled only with a printer. A click runs checks in order: the target-4 paper
     * check, then Wi-Fi off with no stored access-point SSID, then access-point mode 2, then
     * connection type 2, then a stored SSID, otherwise printing directly; each path ends in
     * startPrint or a dialog.
     */
    private void setupPrintButton() {
        TextView v = (TextView) findViewById(R.id.btn_print);
        v.setEnabled(currentPrinter != null);
        v.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                boolean printerConnectable;
                // For target 4 with paper size 18 the stored printer is checked; if it does not
                // support that size, the dialog, whose button opens printer search, stops the
                // print.
                if (printTarget == 4 && autoSettings.paperSize == 18) {
                    PrinterStore printerMan = new PrinterStore(PrinterMainActivity.this);
                    PrinterSettings printer = printerMan.getPrinter();
                    if (printer != null) {
                        int paper = 18;
                        String message = String.format(Locale.ENGLISH, getString(R.string.n1008_14_msg_require_changing_the_printer), getString(R.string.n51_3_submenu_printersetting));

                        if (showNotSupportedDialog(printer, paper, message, true)) {
                            return;
                        }
                    }
                }
                // Wi-Fi off and no access point to join: show the disconnected dialog and pause
                // NFC until it closes.
                if (!WifiHelper.isWifiEnabled(PrinterMainActivity.this) && currentPrinter.getApInfoSsid() == null) {
                    AlertDialog dialog = DialogFactory.createWifiDisconnectedDialog(PrinterMainActivity.this, false, false, false);
                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        public void onDismiss(DialogInterface dialog) {
                            PrinterMainActivity.this.enableNfcScan();
                        }
                    });
                    dialog.show();
                    PrinterMainActivity.this.resetNfcScan();
                } else if (currentPrinter.getSettingByApMode() == 2) {
                    printerConnectable = true;
                    try {
                        printerConnectable = DeviceSettingsHelper.isNfcEnabled(PrinterMainActivity.this);
                    } catch (Exception e) {
                    }
                    if (!printerConnectable) {
                        if (DeviceSettingsHelper.hasSettingsActivity(PrinterMainActivity.this, 2)) {
                            showDialog(DLG_NFC_ENABLE_ON_PRINTER_AP);
                        } else {
                            showDialog(DLG_NFC_ENABLE_ON_PRINTER_AP_NO_LINK);
                        }
                    } else {
                        showDialog(DLG_REGISTER_PRINTER);
                    }
                } else if (currentPrinter.getConnectionType() == 2) {
                    // The returned printer replaces currentPrinter before printing; a null result
                    // only logs.
                    connectToPrinter(currentPrinter, new PrinterBaseActivity.PrinterSelectedListener() {
                        public void onPrinterResult(PrinterSettings new_printer, boolean save) {
                            if (new_printer == null) {
                                Logger.error("");
                            } else {
                                currentPrinter = new_printer;
                                startPrint();
                            }
                        }
                    }, true, true);
                } else if (currentPrinter.getApInfoSsid() != null) {
                    // A failed access-point connection shows the connect-failed dialog.
                    connectPrinterAsync(currentPrinter, new PrinterBaseActivity.PrinterSelectedListener() {
                        public void onPrinterResult(PrinterSettings new_printer, boolean save) {
                            if (new_printer == null)
                                showDialog(2);
                            else
                                startPrint();
                        }
                    });
                } else {
                    startPrint();
                }
            }
        });
    }

    /**
     * Any target other than 0 counts as mode 2. Mode 1 prints directly; every other mode goes
     * through the print setting screen first.
     */
    private void startPrint() {
        if ((printTarget != 0 ? 2 : currentPrinter.getImgAutoSetting()) != 1)
            startPrintSetting();
        else
            startPrinting();
    }

    /**
     * Target 0 switches the printer to automatic mode 2 and passes its border, paper size and
     * media type; other targets pass autoSettings. The printer is saved and the temp-settings
     * extra is set before launching.
     */
    private void startPrintSetting() {
        Intent intent;
        intent = new Intent(this, IJPrintSettingActivity.class);
        if (printTarget == 0) {
            currentPrinter.setImgAutoSetting(2);
            intent.putExtra("params.AUTOSETTINGS_DETAIL ", new AutoPrintOptions(2, currentPrinter.getDocBorderType(), currentPrinter.getImgPaperSize(), currentPrinter.getImgMediaType()));
        } else {
            intent.putExtra("params.AUTOSETTINGS_DETAIL ", autoSettings);
        }
        PrinterStore printerMan = new PrinterStore(this);
        // Saving here stores the mode change to 2 before the other activity starts.
        printerMan.savePrinter(currentPrinter, true);
        intent.putExtra("params.PARAMS_FLG_USE_TEMP_SETTINGS", true);
        startActivity(putPrintExtras(intent));
    }

    /**
     * Direct print with the shared extras, used when the automatic mode is 1.
     */
    private void startPrinting() {
        startActivity(putPrintExtras(new Intent(this, IJPrintingActivity.class)));
    }

    /**
     * Builds the intent for the print activity once a device is connected, starts it with request
     * code 3 and returns it. For target 4 with paper size 18 the printer does not support, it
     * shows the not-supported dialog, runs PrintFlowHelper instead and returns null, leaving the
     * processing gate when the helper finishes.
     */
    @Override
    public Intent createConnectIntent(DeviceInfo device, int paper, int layout, Class<?> printActivityClass, final PrinterSettings printerSettings) {
        Class<?> klass;
        Intent intent = null;
        {
            final PrinterSettings printer;
            printer = printerSettings;
            if (printTarget == 4 && autoSettings.paperSize == 18 && showNotSupportedDialog(printer, 18, getString(R.string.n1008_16_msg_not_support_the_paper), false)) {
                PrintFlowHelper helper = new PrintFlowHelper(this);
                helper.startPrint(uiHandler, printer, false, device.transport == 2, false, false, new PrintFlowHelper.PrintCallback() {
                    public void onStart() {
                        Logger.debug((new StringBuilder()).append("==================").append(getLocalClassName()).append(" mHandoverOff.start ").toString());
                    }

                    public void onFinish(boolean isPageDialog) {
                        ProcessingGate.leave();
                    }
                });
                return null;
            }
        }
        PrinterStore printerMan = new PrinterStore(this);
        PrinterSettings printer = printerMan.getPrinter();
        // IJPrintingActivity is used only when the target is not 4, a printer is stored, its MAC
        // matches one of the device's three MAC addresses and its automatic mode is not 2; every
        // other case goes to IJPrintSettingActivity.
        klass = IJPrintingActivity.class;
        if (printTarget == 4) {
            klass = IJPrintSettingActivity.class;
        } else if (printer == null) {
            klass = IJPrintSettingActivity.class;
        } else if (!NetUtils.macEquals(printer.getMacBytes(), device.macAddress) && !NetUtils.macEquals(printer.getMacBytes(), device.macAddressWireless) && !NetUtils.macEquals(printer.getMacBytes(), device.macAddressBt)) {
            klass = IJPrintSettingActivity.class;
        } else if (printer.getImgAutoSetting() == 2) {
            klass = IJPrintSettingActivity.class;
        }
        intent = putPrintExtras(super.createConnectIntent(device, paper, layout, klass, printerSettings));
        if (printTarget == 4) {
            intent.putExtra("params.AUTOSETTINGS_DETAIL ", autoSettings);
        }
        // Request code 3 makes onActivityResult set awaitingResult.
        startActivityForResult(intent, 3);
        return intent;
    }

    /**
     * Shows the sub row as the copy count, e.g. 4 images and 2 copies show the images text for 4,
     * " x ", then the copies text for 2. A click opens PreferActivity for setting type 6 with
     * request code 2, passing the printer's copies or 1 without a printer.
     */
    public void showCopiesRow(int num) {
        TextView ctview = (TextView) findViewById(R.id.num_pic);
        LinearLayout CopiesRow = (LinearLayout) findViewById(R.id.btn_subFunc2);
        TextView itemName = (TextView) CopiesRow.findViewById(R.id.itemName);
        TextView elementName = (TextView) CopiesRow.findViewById(R.id.elementName);
        CopiesRow.setVisibility(View.VISIBLE);
        CopiesRow.setEnabled(true);
        ctview.setVisibility(View.VISIBLE);
        String copies = String.format(getString(R.string.n3_3_images), new Object[]{
                Integer.valueOf(images.size())
        }) + " x " + String.format(getString(R.string.n7_14_copies_copy), new Object[]{
                Integer.valueOf(num)
        });
        itemName.setText(R.string.n7_12_copies);
        elementName.setText(copies);
        CopiesRow.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                Intent intent = new Intent(PrinterMainActivity.this, PreferActivity.class);
                intent.putExtra("params.FLG_PRINT_TARGET", printTarget);
                intent.putExtra("params.CONTENTS_PRINT_SETTING", currentPrinter == null ? 1 : currentPrinter.getImgCopies());
                intent.putExtra("params.SELECT_SETTING_TYPE", 6);
                startActivityForResult(intent, 2);
            }
        });
    }

    /**
     * Adds print settings to the NFC intent before the base class handles it. Target 4 passes
     * autoSettings' mode and values; a stored printer in mode 2 passes method 2 only for target 0;
     * a printer in any other mode passes 0xffff; no printer passes 2. The touch is then recorded
     * as NFCPC for target 4 or NFCPP otherwise.
     */
    @Override
    public void handleNfcIntent(Intent intent) {
        PrinterStore printerMan = new PrinterStore(this);
        PrinterSettings printer = printerMan.getPrinter();
        if (printTarget == 4) {
            intent.putExtra("params.AUTOSETTINGS_METHOD", autoSettings.mode);
            intent.putExtra("param.CONTENTS_MEDIA_TYPE", autoSettings.mediaType);
            intent.putExtra("param.CONTENTS_PAPER_SIZE", autoSettings.paperSize);
            intent.putExtra("param.CONTENTS_BORDER", autoSettings.borderless);
        } else if (printer != null) {
            if (printer.getImgAutoSetting() == 2) {
                if (printTarget == 0) {
                    intent.putExtra("params.AUTOSETTINGS_METHOD", 2);
                }
            } else {
                intent.putExtra("params.AUTOSETTINGS_METHOD", 0xffff);
            }
        } else {
            intent.putExtra("params.AUTOSETTINGS_METHOD", 2);
        }

        if (printTarget == 4) {
            AlmManager.getInstance().setIntValue("NFCPC", 1).flush();
        } else {
            AlmManager.getInstance().setIntValue("NFCPP", 1).flush();
        }

        super.handleNfcIntent(intent);
    }

    /**
     * Shows the sub row as print alignment and hides the image count; when alignment is false the
     * row is hidden too. Otherwise the value joins the labels for the saved top and left offsets,
     * top first, and a click opens AdjustPosActivity with request code 1.
     */
    public void showAlignmentRow() {
        TextView ctview = (TextView) findViewById(R.id.num_pic);
        LinearLayout PosRow = (LinearLayout) findViewById(R.id.btn_subFunc2);
        TextView itemName = (TextView) PosRow.findViewById(R.id.itemName);
        TextView elementName = (TextView) PosRow.findViewById(R.id.elementName);
        PosRow.setVisibility(View.VISIBLE);
        PosRow.setEnabled(true);
        ctview.setVisibility(View.GONE);
        if (!alignment) {
            PosRow.setVisibility(View.GONE);
            PosRow.setEnabled(false);
        } else {
            int pos[] = {
                    0, 0
            };
            // Offsets default to 0 when none have been saved.
            SharedPreferences preferences = getSharedPreferences("adjust_pos", 0);
            pos[0] = preferences.getInt("left_pos", 0);
            pos[1] = preferences.getInt("top_pos", 0);
            String posIJ;
            posIJ = WebHelper.getAlignmentLabel(this, (byte) 1, pos[1]) + "/" + WebHelper.getAlignmentLabel(this, (byte) 0, pos[0]);
            itemName.setText(R.string.n1003_1_print_alignment);
            elementName.setText(posIJ);
            PosRow.setOnClickListener(new android.view.View.OnClickListener() {

                public void onClick(View view) {
                    AlmManager.getInstance().setIntValue("ShowLocate", 1).flush();

                    Intent intent = new Intent(PrinterMainActivity.this, AdjustPosActivity.class);
                    intent.putExtra("params.PARAMS_RESTORE_WIFI", true);
                    startActivityForResult(intent, 1);
                }

            });
        }
    }

    /**
     * Request 3 marks awaitingResult; request 2 carries a setting type and value, stored into
     * autoSettings for types 0 to 2 or copies for type 6. Missing values become 0xffff, or -1 for
     * copies, and other types are ignored. Every result ends in rebuildScreen so changes show.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == 3) {
            awaitingResult = true;
        } else if (requestCode == 2 && intent != null) {
            switch (intent.getIntExtra("params.SELECT_SETTING_TYPE", -1)) {
                case 0:
                    autoSettings.paperSize = intent.getIntExtra("params.CONTENTS_PRINT_SETTING", 0xffff);
                    break;

                case 1:
                    autoSettings.mediaType = intent.getIntExtra("params.CONTENTS_PRINT_SETTING", 0xffff);
                    break;

                case 2:
                    autoSettings.borderless = intent.getIntExtra("params.CONTENTS_PRINT_SETTING", 0xffff);
                    break;

                case 6:
                    copies = intent.getIntExtra("params.CONTENTS_PRINT_SETTING", -1);
                    break;
            }
        }
        rebuildScreen();
    }

    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        getWindow().setFormat(1);
    }

    /**
     * Rebuilds the layout for the new configuration.
     */
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        rebuildScreen();
    }

    /**
     * Checks the intent: images and a print target are required, and if there are more images than
     * rotation flags the list is cleared. With no images, or any source that cannot be opened, it
     * shows the not-found dialog and returns. It then loads the stored printer and opens printer
     * search if none exists.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(7);
        super.onCreate(savedInstanceState);
        nfcShown = true;
        awaitingResult = false;
        super.enableNfcScan();
        contentResolver = getContentResolver();
        Intent intent = getIntent();
        images = intent.getParcelableArrayListExtra("params.IMAGE_DATA");
        if (images == null)
            throw new IllegalStateException();
        rotated = intent.getBooleanArrayExtra("params.FLG_ROTATE");
        // Too few rotation flags would let later lookups run past the array, so all images are
        // dropped and the empty list leads to the not-found dialog.
        if (images.size() > 0 && rotated != null && images.size() > rotated.length) {
            Logger.error("");
            images.clear();
        }
        printTarget = intent.getIntExtra("params.FLG_PRINT_TARGET", -1);
        if (printTarget == -1)
            throw new IllegalArgumentException("the print target is not specified.");
        alignment = intent.getBooleanExtra("param.CONTENTS_ALIGNMENT", false);
        // Mode starts as 0xffff, and each value falls back to 0xffff when its extra is missing.
        autoSettings = new AutoPrintOptions(0xffff, intent.getIntExtra("param.CONTENTS_BORDER", 0xffff), intent.getIntExtra("param.CONTENTS_PAPER_SIZE", 0xffff), intent.getIntExtra("param.CONTENTS_MEDIA_TYPE", 0xffff));
        if (images.size() == 0) {
            Logger.error("");
            showDialog(DLG_ERROR_NOTFOUNDIMAGE);
            return;
        }
        // From here on rotated holds one entry per image, and openImageViewer and
        // loadThumbnails index it by image position.
        if (rotated == null) {
            rotated = new boolean[images.size()];
            for (int i = 0; i < images.size(); i++)
                rotated[i] = false;
        }
        // An exception during the checks clears the list and carries on, so onResume returns
        // early.
        try {
            for (int i = 0; i < images.size(); i++)
                if (!canOpenUri(images.get(i).getSourceUri())) {
                    images.clear();
                    showDialog(DLG_ERROR_NOTFOUNDIMAGE);
                    return;
                }
        } catch (Exception e) {
            Logger.error(e.toString());
            images.clear();
        }
        galleryPosition = -1;
        setTitleWithButtons(getString(R.string.n7_2_print_setting));
        printerManager = new PrinterStore(this);
        currentPrinter = printerManager.getPrinter();
        // With no stored printer the search screen opens at once; its result rebuilds the screen.
        if (currentPrinter == null)
            launchSearch();
    }

    /**
     * Builds this activity's dialogs by id and gives each a dismiss listener that re-enables NFC
     * scanning.
     */
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = super.onCreateDialog(id);
        switch (id) {
            case DLG_ERROR_NONE:
                dialog = (new AlertDialogBuilder(this)).setMessage(R.string.n69_6_failed_connect).setPositiveButton(R.string.n7_18_ok, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int i) {
                    }
                }).create();
                break;

            case DLG_ERROR_APP:
                dialog = DialogFactory.createOkDialog(this, getString(R.string.n17_9_app_error), getString(R.string.n17_11_msg_app_error));
                break;

            case DLG_ERROR_SELPRN:
                dialog = (new AlertDialogBuilder(this)).setTitle(R.string.n13_2_error_select_printer).setMessage(R.string.n13_3_msg_cant_set_printer).setPositiveButton(R.string.n7_18_ok, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int i) {
                    }
                }).create();
                break;

            // Cancelling the not-found dialog returns the current image list with result -1 and
            // finishes.
            case DLG_ERROR_NOTFOUNDIMAGE:
                dialog = DialogFactory.createOkDialog(this, null, getString(R.string.n7_17_no_image));
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    public void onCancel(DialogInterface dialog) {
                        Intent intent = new Intent();
                        intent.putParcelableArrayListExtra("params.IMAGE_DATA", images);
                        setResult(-1, intent);
                        finish();
                    }
                });
                break;

            case DLG_ERROR_GIVENUP:
                dialog = (new AlertDialogBuilder(this)).setMessage(R.string.n70_12_printersettings_printing_failed).setPositiveButton(R.string.n7_18_ok, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int i) {
                    }
                }).create();
                break;

            // The wait dialog has its own dismiss listener: after a connect result it builds the
            // register dialog and leaves NFC off if that dialog exists; otherwise it re-enables
            // scanning.
            case DLG_NFC_WAIT:
                dialog = DialogFactory.createPollingWaitDialog(this, 6000, uiHandler, null);
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if (awaitingResult) {
                            awaitingResult = false;
                            AlertDialog dlg = createRegisterDialog();
                            if (dlg == null) {
                                enableNfcScan();
                            }
                        } else {
                            enableNfcScan();
                        }
                    }
                });
                // Returning here keeps the generic listener below from replacing this one.
                return dialog;
            case DLG_REGISTER_PRINTER:
                dialog = DialogFactory.createMessageDialog(this, getString(R.string.n110_9_nfc_prompt_touch));
                break;

            case DLG_NFC_ENABLE_ON_PRINTER_AP:
                dialog = DialogFactory.createYesNoCallbackDialog(this, null, getString(R.string.n110_11_nfc_enable_msg_ap_printer), new ConfirmListener() {

                    public void onConfirm() {
                        openNetworkSettings(2);
                    }
                });
                break;

            case DLG_NFC_ENABLE_ON_PRINTER_AP_NO_LINK:
                dialog = DialogFactory.createOkDialog(this, null, getString(R.string.n110_12_nfc_enable_msg_ap_printer_no_link));
                break;
            default:
                // Dialogs built by the base class keep their own dismiss listener.
                return dialog;
        }
        if (dialog != null) {
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    PrinterMainActivity.this.enableNfcScan();
                }
            });
        }
        return dialog;
    }

    /**
     * When finishing, deletes the cache files for every image's source and output URIs on a
     * background thread; failures are only logged.
     */
    @Override
    protected void onDestroy() {
        if (isFinishing()) {
            (new Thread(new Runnable() {

                @Override
                public void run() {
                    List<Uri> listUri = ImageData.toUriList(images);
                    for (Iterator<ImageData> iterator = images.iterator(); iterator.hasNext(); ) {
                        ImageData data = iterator.next();
                        listUri.add(data.getOutputUri());
                    }
                    try {
                        MediaUtils.deleteCacheUris(listUri);
                    } catch (Exception e) {
                        Logger.error(e.toString());
                    }
                }
            })).start();
        }
        super.onDestroy();
    }

    /**
     * Stops thumbnail loading, cancels any print task, unregisters the media receiver and clears
     * the gallery's views; onResume recreates the loader and receiver.
     */
    @Override
    public void onPause() {
        if (imageLoader != null) {
            imageLoader.cancelLoading();
            imageLoader = null;
        }
        if (printerTask != null)
            printerTask.cancel();
        if (mediaReceiver != null) {
            unregisterReceiver(mediaReceiver);
            mediaReceiver = null;
        }
        if (gallery != null)
            gallery.removeAllViewsInLayout();
        super.onPause();
    }

    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Pauses NFC scanning while a managed dialog is up; the dismiss listeners from
        // onCreateDialog turn it back on. The base class's dialogs (ids from 10000) keep NFC off
        // through its own dialog flag instead.
        if (id < 10000)
            resetNfcScan();
    }

    /**
     * Restores the gallery index saved in onSaveInstanceState; setupGallery recomputes it when out
     * of range.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        galleryPosition = savedInstanceState.getInt("STATE_CURRENT_POSITION");
    }

    /**
     * With no images it only logs, so the screen is never built and only the not-found dialog
     * appears.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (images.size() == 0) {
            Logger.error("");
            return;
        }
        MediaTypeChecker.ensureStorage(this);
        // rebuildScreen must run before loadThumbnails, because it inflates the layout
        // and creates the gallery and imageAdapter that loadThumbnails hands to the thumbnail
        // loader.
        rebuildScreen();
        // For target 0 it also loads thumbnails and reloads them when a media scan finishes or
        // storage is unmounted, for file-scheme broadcasts.
        if (printTarget == 0) {
            loadThumbnails();
            mediaReceiver = new BroadcastReceiver() {

                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    if (action.equals(Intent.ACTION_MEDIA_SCANNER_FINISHED) || action.equals(Intent.ACTION_MEDIA_UNMOUNTED))
                        loadThumbnails();
                }
            };
            IntentFilter intentfilter = new IntentFilter();
            intentfilter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
            intentfilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
            intentfilter.addDataScheme("file");
            registerReceiver(mediaReceiver, intentfilter);
        }
    }

    /**
     * Keeps the selected thumbnail across recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("STATE_CURRENT_POSITION", galleryPosition);
    }
}
