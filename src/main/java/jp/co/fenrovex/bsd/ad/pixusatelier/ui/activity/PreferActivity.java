package jp.co.fenrovex.bsd.ad.pixusatelier.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import jp.co.fenrovex.bsd.ad.pixusatelier.R;
import jp.co.fenrovex.bsd.ad.sdk.core.capability.PrinterManager;
import jp.co.fenrovex.bsd.ad.sdk.core.util.Logger;
import jp.co.fenrovex.bsd.ad.sdk.extension.printer.PrinterSettings;
import jp.co.fenrovex.bsd.ad.sdk.extension.resources.ResourceArrays;

/**
 * Chooser for one print or scan setting, started with request code 2.
 * <p>
 * params.SELECT_SETTING_TYPE picks the setting: 0 paper size, 1 media type, 2 border, 6 copies,
 * 100 document size, 101 document type, 103 colour. A picked value is saved into the selected
 * printer, except for the contents print target (4), whose values live only in the calling
 * screen. The result carries the same type and the picked value as
 * params.CONTENTS_PRINT_SETTING; Back returns RESULT_CANCELED without changes.
 */
public class PreferActivity extends NfcBaseActivity2 {
    private static final int TYPE_PAPER_SIZE = 0;
    private static final int TYPE_MEDIA_TYPE = 1;
    private static final int TYPE_BORDER = 2;
    private static final int TYPE_COPIES = 6;
    private static final int TYPE_SCAN_SIZE = 100;
    private static final int TYPE_SCAN_DOCUMENT = 101;
    private static final int TYPE_SCAN_COLOR = 103;

    /** Copies offered, 1 to 10, the same range as the print settings screen. */
    private static final int MAX_COPIES = 10;

    private int printTarget;
    private int settingType;

    private PrinterManager printerManager;
    /** Selected printer, or null when none is stored. */
    private PrinterSettings printer;

    /** The printer's own choices for the print target 0; null for every other list. */
    private PrinterSettings.Choice choice = null;
    /** Values of the items when they do not come from a printer choice. */
    private int[] values = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The custom title must be requested before super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        printTarget = intent.getIntExtra("params.FLG_PRINT_TARGET", 0);
        settingType = intent.getIntExtra("params.SELECT_SETTING_TYPE", -1);
        int current = intent.getIntExtra("params.CONTENTS_PRINT_SETTING", 0xffff);

        printerManager = new PrinterManager(this);
        printer = PrinterSettings.asPrinter(printerManager.getCurrentPrinter());

        String[] labels = null;
        int checked = -1;
        int titleId;
        switch (settingType) {
            case TYPE_PAPER_SIZE:
            case TYPE_MEDIA_TYPE:
            case TYPE_BORDER:
                titleId = (settingType == TYPE_PAPER_SIZE) ? R.string.n7_7_size
                        : (settingType == TYPE_MEDIA_TYPE) ? R.string.n7_8_media : R.string.n7_9_border;
                if (printTarget == 4) {
                    // Contents print offers every value the app knows, checked at the caller's value.
                    labels = ResourceArrays.getStringArrayForType(this, settingType);
                    values = ResourceArrays.getIntArrayForType(this, settingType);
                    checked = indexOf(values, current);
                } else if (printer != null) {
                    // Photo print offers what the printer accepts, checked at its stored value.
                    choice = printer.getChoices(this, settingType, true);
                    if (choice != null) {
                        labels = choice.labels.toArray(new String[0]);
                        checked = choice.selectedIndex;
                    }
                }
                break;
            case TYPE_COPIES:
                titleId = R.string.n7_12_copies;
                labels = new String[MAX_COPIES];
                values = new int[MAX_COPIES];
                for (int i = 0; i < MAX_COPIES; i++) {
                    labels[i] = String.valueOf(i + 1);
                    values[i] = i + 1;
                }
                checked = indexOf(values, current);
                break;
            case TYPE_SCAN_SIZE:
                titleId = R.string.n1005_5_document_size;
                labels = ResourceArrays.getSizeNames(this);
                checked = (printer != null) ? printer.getScanBook() : -1;
                break;
            case TYPE_SCAN_DOCUMENT:
                titleId = R.string.n23_3_document;
                labels = ResourceArrays.getStyleTypes(this);
                checked = (printer != null) ? printer.getScanType() : -1;
                break;
            case TYPE_SCAN_COLOR:
                titleId = R.string.n23_4_color;
                labels = ResourceArrays.getColorTypes(this);
                checked = (printer != null) ? printer.getScanColor() : -1;
                break;
            default:
                // An unknown type has nothing to choose from.
                Logger.error("");
                finish();
                return;
        }

        ListView list = new ListView(this);
        setContentView(list);
        setTitleWithHome(getString(titleId));

        // Without a list (no printer, or no capability) the screen stays empty and Back leaves it.
        if (labels == null || (values != null && values.length != labels.length)) {
            Logger.error("");
            return;
        }

        list.setAdapter(new ArrayAdapter<String>(this,
                android.R.layout.simple_list_item_single_choice, labels));
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        if (checked >= 0 && checked < labels.length) {
            list.setItemChecked(checked, true);
            list.setSelection(checked);
        }
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                int value = saveSetting(position);

                Intent result = new Intent();
                result.putExtra("params.SELECT_SETTING_TYPE", settingType);
                result.putExtra("params.CONTENTS_PRINT_SETTING", value);
                setResult(Activity.RESULT_OK, result);
                finish();
            }
        });
    }

    /**
     * Stores the picked item in the selected printer, unless the target is contents print or no
     * printer is stored.
     *
     * @param position index of the picked item
     * @return the value of the picked item; for the scan settings this is the index itself
     */
    private int saveSetting(int position) {
        int value;
        if (choice != null) {
            choice.selectedIndex = position;
            value = choice.getSelectedValue(this);
        } else if (values != null) {
            value = values[position];
        } else {
            value = position;
        }

        if (printer == null || printTarget == 4) {
            return value;
        }

        switch (settingType) {
            case TYPE_PAPER_SIZE:
                printer.setImgPaperSize(value);
                break;
            case TYPE_MEDIA_TYPE:
                printer.setImgMediaType(value);
                break;
            case TYPE_BORDER:
                printer.setImgBorderType(value);
                break;
            case TYPE_COPIES:
                printer.setImgCopies(value);
                break;
            case TYPE_SCAN_SIZE:
                printer.setScanBook(value);
                break;
            case TYPE_SCAN_DOCUMENT:
                printer.setScanType(value);
                break;
            case TYPE_SCAN_COLOR:
                printer.setScanColor(value);
                break;
            default:
                break;
        }
        // A new size or media may rule out the stored border, colour or duplex value; they are
        // resolved again before saving, as PrintSettingsHelper does.
        if (settingType == TYPE_PAPER_SIZE || settingType == TYPE_MEDIA_TYPE) {
            printer.normalizeCopySettings();
        }
        printerManager.saveSettings(printer);
        return value;
    }

    private static int indexOf(int[] array, int value) {
        if (array != null) {
            for (int i = 0; i < array.length; i++) {
                if (array[i] == value) {
                    return i;
                }
            }
        }
        return -1;
    }
}
