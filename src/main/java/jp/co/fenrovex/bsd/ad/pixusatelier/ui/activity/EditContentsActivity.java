/*
 * Lets the user place and style text boxes over one image and then print or view the combined
 * result. onCreate reads the image Uri, the text-area parameters and the print settings from saved
 * state or the intent. At the image view's first layout, one TextAreaView per parameter is created
 * at positions 1..childCount of contentsLayout, scaled to the on-screen image. The screen switches
 * between a preview mode and an edit mode. In edit mode, four panels (text, font, color, and size
 * with alignment) change the area at contentsLayout.getChildAt(selectedChild). Print and preview
 * draw every non-empty text area onto a full-size copy of the image on a worker thread, save it,
 * then start the printer or viewer activity; contentsLoaded and viewReady hold back lifecycle and
 * key handling until setup has finished.
 */
package jp.co.fenrovex.bsd.ad.pixusatelier.ui.activity;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsoluteLayout;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;

import jp.co.fenrovex.bsd.ad.pixusatelier.R;
import jp.co.fenrovex.bsd.ad.pixusatelier.ui.dialog.DialogFactory;
import jp.co.fenrovex.bsd.ad.pixusatelier.ui.helper.DetectableHeightChangeLayout;
import jp.co.fenrovex.bsd.ad.pixusatelier.ui.helper.TextAreaView;
import jp.co.fenrovex.bsd.ad.sdk.core.util.Logger;
import jp.co.fenrovex.bsd.ad.sdk.extension.resources.ConfirmListener;
import jp.co.fenrovex.bsd.ad.sdk.extension.bitmaps.BitmapUtils;
import jp.co.fenrovex.bsd.ad.sdk.extension.bitmaps.ImageData;
import jp.co.fenrovex.bsd.ad.sdk.extension.media.AppConstants;
import jp.co.fenrovex.bsd.ad.sdk.extension.media.FileUtils;
import jp.co.fenrovex.bsd.ad.sdk.extension.media.MediaUtils;

/**
 * Only textAreaParams, mode, property and selectedChild survive recreation; everything else is
 * rebuilt in onCreate. textAreaParams holds one parameter per text area in image pixel
 * coordinates, and the entry at list index i belongs to contentsLayout child i + 1.
 */
@SuppressLint("HandlerLeak")
public class EditContentsActivity extends NfcBaseActivity2 {

    // from instance states
    private ArrayList<TextAreaView.TextAreaParam> textAreaParams;
    /**
     * Stored through EditMode.value; a restored EDIT only takes effect at the first global layout
     * in initContentsViews.
     */
    private EditMode mode;
    /**
     * The panel currently shown; its index is stored in the bundle.
     */
    private EditProperty property;
    /**
     * Index into contentsLayout of the text area being edited, 1 for the first area, not an index
     * into textAreaParams.
     */
    private int selectedChild;

    private Uri sourceUri; // source image
    /**
     * Written on the print or preview worker thread and read in the runnable posted to uiHandler;
     * null when the last render failed.
     */
    private Uri editedUri; // rendered image
    /**
     * Pixel size read from the source file; 0 when unknown, in which case layoutChildren uses a
     * scale of 1 on that axis and the viewer info leaves the size out.
     */
    private int imageWidth;
    private int imageHeight;
    /**
     * Equals textAreaParams.size() when contents load and stays 0 otherwise, so every loop over
     * the text areas does nothing.
     */
    private int childCount;

    // data retrieved from open intent
    private int paperSize;
    /**
     * These print settings, together with paperSize above, are copied from the intent and passed
     * unchanged to PrinterMainActivity; each is 65535 when its extra is absent.
     */
    private int mediaType;
    private int border;
    private boolean alignment;

    // flags
    private boolean contentsLoaded;
    /**
     * contentsLoaded is true once initContentsViews returned without error, and false makes
     * onResume show dialog 5. viewReady is set at the end of the first global layout; until then
     * the key, pause, resume and save handlers skip the editing logic, because the text areas and
     * editor do not exist yet.
     */
    private boolean viewReady;

    /**
     * Holds the text areas from index 1 up; the index is the same number stored in selectedChild.
     */
    private AbsoluteLayout contentsLayout;
    private ScrollView scrollView;
    private EditText textEditor;
    /**
     * Built in setupSizeAndAlign and read by populateControls to highlight the selected area's
     * color.
     */
    private ColorPalette colorPalette;
    /**
     * Fonts in list-position order: system default first, then installed fonts sorted by fontId.
     * Positions match the adapter rows and the typefaces list built in loadFontList.
     */
    private ArrayList<FontType> fontList;

    /**
     * Created in onCreate on the main thread, so runnables posted from the render threads run
     * there.
     */
    private Handler uiHandler;
    
    /**
     * fontId is the number stored in text-area parameters and also the sort key of the font list.
     * nameResId labels the list row, and fileName is matched exactly against files in the app's
     * files directory. SYSTEM_DEFAULT has no file and is returned for any unknown id or name.
     */
    private enum FontType {
        MIGU_REGULAR(0, R.string.n1008_13_migu_1p_regular_font, "01_migu-1p-regular.ttf"),
        MIGU_BOLD(1, R.string.n1008_14_migu_1p_bold_font, "02_migu-1p-bold.ttf"),
        CHERRYSWASH_REGULAR(2, R.string.n1008_16_cherrySwash_regular_font, "03_CherrySwash-Regular.otf"),
        CHERRYSWASH_BOLD(3, R.string.n1008_17_cherrySwash_bold_font, "04_CherrySwash-Bold.otf"),
        ALEXBRUSH(4, R.string.n1008_20_alexbrush_font, "05_AlexBrush-Regular.ttf"),
        KAUSHANSCRIPT(5, R.string.n1008_21_kaushanscript_font, "06_KaushanScript-Regular.otf"),
        SYSTEM_DEFAULT(6, R.string.n1008_19_system_font, "");

        private final int fontId;
        private final int nameResId;
        private final String fileName;

        private FontType(int fontId, int nameResId, String fileName) {
            this.fontId = fontId;
            this.nameResId = nameResId;
            this.fileName = fileName;
        }

        /**
         * Linear scan over the constants; for example id 4 gives ALEXBRUSH and id 9 gives
         * SYSTEM_DEFAULT.
         */
        public static FontType fromFontId(int fontId) {
            for (FontType font : FontType.values()) {
                if (font.fontId == fontId) {
                    return font;
                }
            }

            return FontType.SYSTEM_DEFAULT;
        }

        /**
         * Case-sensitive exact match, so a file named with different letter case is treated like
         * an unknown name and gets SYSTEM_DEFAULT, which loadFontList skips.
         */
        public static FontType fromFileName(String fileName) {
            for (FontType font : FontType.values()) {
                if (font.fileName.equals(fileName)) {
                    return font;
                }
            }

            return FontType.SYSTEM_DEFAULT;
        }
    }

    /**
     * value is what is written to the bundle; any unknown stored value restores as PREVIEW.
     */
    private enum EditMode {
        PREVIEW(0), EDIT(1);

        public final int value;

        private EditMode(int value) {
            this.value = value;
        }

        public static EditMode fromValue(int value) {
            for (EditMode m : EditMode.values()) {
                if (m.value == value) {
                    return m;
                }
            }
            return EditMode.PREVIEW;
        }
    }

    /**
     * Each panel ties together an index stored in the bundle, the radio button that selects it and
     * the panel view it shows; an unknown index restores as TEXT.
     */
    public enum EditProperty {

        TEXT(0, R.id.btn_property_text, R.id.window_input_text),
        FONT(1, R.id.btn_property_font, R.id.window_font_list),
        COLOR(2, R.id.btn_property_color, R.id.window_color_layout),
        SIZE(3, R.id.btn_property_size, R.id.window_size_layout);

        final int index;
        final int buttonId;
        final int panelId;

        private EditProperty(int index, int buttonId, int panelId) {
            this.index = index;
            this.buttonId = buttonId;
            this.panelId = panelId;
        }

        public static EditProperty fromIndex(int index) {
            for (EditProperty p : EditProperty.values()) {
                if (index == p.index) {
                    return p;
                }
            }
            return EditProperty.TEXT;
        }
    }

    /**
     * Builds a 4 by 6 grid of color swatches inside the COLOR panel and tracks which cell carries
     * the highlight border. Each cell's view id is its index in COLORS, 0 to 23, and selectCell
     * and select find cells again by that id through findViewById. The activity is held weakly,
     * and each entry point returns early if it is gone.
     */
    private static class ColorPalette {

        /**
         * buildGrid runs right away, so the COLOR panel must already be in the content view.
         * selectedIndex starts at 0, but no cell gets a border until select runs or a swatch is
         * tapped.
         */
        public ColorPalette(EditContentsActivity activity, float density) {
            activityRef = new WeakReference<EditContentsActivity>(activity);
            selectedIndex = 0;
            this.density = density;
            buildGrid();
        }

        /**
         * The cell's background carries the selection border, and the inner swatch, inset by a 4
         * dp margin, shows the color. Tapping the swatch moves the highlight and recolors the
         * current text area.
         */
        private LinearLayout createCell(final EditContentsActivity activity, final int index) {
            LinearLayout cell = new LinearLayout(activity);
            cell.setId(index);
            cell.setOrientation(LinearLayout.VERTICAL);
            cell.setWeightSum(1.0f);

            final LinearLayout layout = cell;

            View colorPoint = new View(activity);
            colorPoint.setClickable(true);
            colorPoint.setBackgroundColor(COLORS[index]);
            // 3 dp in pixels, truncated; for example 6 px at density 2.0 and 4 px at density 1.5.
            int padding = (int) (3.0f * density);
            colorPoint.setPadding(padding, padding, padding, padding);
            colorPoint.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    EditContentsActivity activity = activityRef.get();
                    if (activity == null) {
                        return;
                    }
                    // The highlight moves before the text area is touched, so the palette reflects
                    // the tap even when no area is found.
                    selectCell(activity, layout, index);
                    // Looked up at click time, so the swatch always targets whichever area is
                    // selected now.
                    TextAreaView currentChild = (TextAreaView) activity.contentsLayout.getChildAt(activity.selectedChild);
                    if (currentChild != null) {
                        currentChild.setColor(COLORS[index]).refresh();
                    } else {
                        Logger.error("");
                    }
                }

            });

            int margin = (int) (4.0f * density);
            cell.addView(colorPoint, cellLayoutParams(activity, margin));

            return cell;
        }

        /**
         * Creates 4 rows of 6 cells, each weighted 1 so they share the panel equally. The cell
         * index is r * 6 + c, so row 2, column 3 is index 15, and COLORS is laid out row by row in
         * the same order.
         */
        private void buildGrid() {
            EditContentsActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            LinearLayout layout = (LinearLayout) activity.findViewById(EditProperty.COLOR.panelId);
            for (int r = 0; r < 4; ++r) {
                LinearLayout row = new LinearLayout(activity);
                row.setOrientation(LinearLayout.HORIZONTAL);
                for (int c = 0; c < 6; ++c) {
                    row.addView(createCell(activity, r * 6 + c), cellLayoutParams(activity, 0));
                }
                layout.addView(row, cellLayoutParams(activity, 0));
            }
        }

        /**
         * Clears the border of the cell whose id is the old selectedIndex, then borders the new
         * cell; a missing cell on either side is skipped by updateCellBorder.
         */
        private void selectCell(EditContentsActivity activity, LinearLayout cell, int newIndex) {
            LinearLayout oldCell = (LinearLayout) activity.findViewById(selectedIndex);
            updateCellBorder(activity, oldCell, false);
            selectedIndex = newIndex;
            updateCellBorder(activity, cell, true);
        }

        /**
         * Puts a new drawable on the cell each time. A selected cell gets a 3 dp colored stroke on
         * white with 2 dp corners; an unselected cell is transparent, so only the swatch shows.
         */
        private void updateCellBorder(EditContentsActivity activity, LinearLayout cell, boolean isSelected) {
            if (cell == null) {
                return;
            }
            GradientDrawable drawable = new GradientDrawable();
            drawable.setCornerRadius((int) (2.0f * density));
            if (isSelected) {
                drawable.setStroke((int) (3.0f * density), 0xFFB8A121);
                drawable.setColor(0xFFFFFFFF);
            } else {
                drawable.setColor(0x00000000); // transparent
            }
            setViewBackground(cell, drawable);
        }

        /**
         * Exact ARGB match; 0xFF000000 returns 22. A color not in COLORS runs past the end and
         * returns 24, an id given to no palette cell. The old border is still cleared and
         * selectedIndex becomes 24.
         */
        private int indexOfColor(int color) {
            int idx = 0;
            for (int c : COLORS) {
                if (color == c) {
                    break;
                }
                ++idx;
            }

            return idx;
        }

        /**
         * MATCH_PARENT with weight 1, so siblings split the space evenly. The margin is applied
         * only when it is positive, which only the swatch inset uses.
         */
        private LinearLayout.LayoutParams cellLayoutParams(EditContentsActivity activity, int margin) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            params.weight = 1.0f;
            if (margin > 0) {
                params.setMargins(margin, margin, margin, margin);
            }
            return params;
        }

        /**
         * Called by populateControls to mirror the selected area's color; the color is mapped to
         * its index, which is also the cell id.
         */
        public void select(int color) {
            EditContentsActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }

            int index = indexOfColor(color);
            LinearLayout cell = (LinearLayout) activity.findViewById(index);
            selectCell(activity, cell, index);
        }

        private WeakReference<EditContentsActivity> activityRef;
        private int selectedIndex;
        private final float density;
        /**
         * Grid order, six per row; the index of each color is also the view id of its cell, and
         * the last two entries are black and white.
         */
        public static final int[] COLORS = new int[] {
                0xFFE62F32, 0xFFD05B98, 0xFFDB80A4, 0xFFF4BA1F, 0xFFCF7317, 0xFF84742A,
                0xFFC1471D, 0xFF6F1E2D, 0xFF92C535, 0xFF667933, 0xFF5D6534, 0xFF3B5133,
                0xFF48BEE5, 0xFF2380A4, 0xFF154B6A, 0xFF1D3983, 0xFF76407E, 0xFF62234C,
                0xFF7F5529, 0xFF3A2011, 0xFF969696, 0xFF646464, 0xFF000000, 0xFFFFFFFF };

    }

    /**
     * The custom title feature is requested before super.onCreate and setContentView, because
     * window features must be requested before content is set. Saved state and then the intent
     * fill the fields. Views are built only when a source file exists and at least one text-area
     * parameter is present; otherwise contentsLoaded stays false and onResume shows the error
     * dialog.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        // initialize window features
        this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        super.onCreate(savedInstanceState);

        // The keyboard starts hidden; onResume picks the real mode once the views are ready.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setContentView(R.layout.edit_contents);
        setTitleWithButtons(getString(R.string.n1008_1_input_text));
        setWarningLevels(2, 2);

        // initialize variables
        contentsLoaded = false;
        viewReady = false;

        sourceUri = null;
        imageWidth = 0;
        imageHeight = 0;

        textAreaParams = null;
        childCount = 0;

        paperSize = 65535;
        mediaType = 65535;
        border = 65535;
        alignment = false;

        uiHandler = new Handler();

        // load previous states
        if (savedInstanceState != null) {
            // Restores params, mode, panel and selection; a missing selection falls back to 1, the
            // first text area.
            textAreaParams = savedInstanceState.getParcelableArrayList("parcelable_stored_param");
            int savedMode = savedInstanceState.getInt("parcelable_stored_mode", EditMode.PREVIEW.value);
            int savedProperty = savedInstanceState.getInt("parcelable_stored_property", EditProperty.TEXT.index);
            mode = EditMode.fromValue(savedMode);
            property = EditProperty.fromIndex(savedProperty);
            selectedChild = savedInstanceState.getInt("parcelable_stored_child", 1);
        } else {
            mode = EditMode.PREVIEW;
            property = EditProperty.TEXT;
            selectedChild = 1;
        }

        ContentResolver cr = this.getContentResolver();

        // retrieve image information from intent
        Intent intent = this.getIntent();
        if (intent != null) {

            ArrayList<Uri> editContents = intent.getParcelableArrayListExtra("params.EDIT_CONTENTS_URI");
            // Only the first Uri is used, and only if the file exists; otherwise sourceUri stays
            // null and loading is skipped.
            if (editContents != null && editContents.size() > 0 && MediaUtils.fileExists(cr, editContents.get(0))) {
                sourceUri = editContents.get(0);
            }

            // Intent parameters are used only when none were saved, so edits survive recreation.
            if (textAreaParams == null) {
                textAreaParams = intent.getParcelableArrayListExtra("param.CONTENTS_TEXT_AREA");
            }

            paperSize = intent.getIntExtra("param.CONTENTS_PAPER_SIZE", 65535);
            mediaType = intent.getIntExtra("param.CONTENTS_MEDIA_TYPE", 65535);
            border = intent.getIntExtra("param.CONTENTS_BORDER", 65535);
            alignment = intent.getBooleanExtra("param.CONTENTS_ALIGNMENT", false);
        }

        // The size is read from the file through BitmapUtils rather than from a decoded bitmap;
        // contentsLoaded becomes false if building the views throws.
        if (sourceUri != null && textAreaParams != null && textAreaParams.size() > 0) {
            childCount = textAreaParams.size();
            imageWidth = BitmapUtils.getWidthFromUri(cr, sourceUri);
            imageHeight = BitmapUtils.getHeightFromUri(cr, sourceUri);

            contentsLoaded = initContentsViews();
        } else {
            Logger.error("");
        }
    }

    /**
     * Dialog ids: 1 asks before applying to all, 2 and 3 confirm leaving and finish the activity,
     * 4 is the progress dialog shown while rendering, and 5 reports a load error and finishes when
     * dismissed. Any other id returns whatever the superclass built.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = super.onCreateDialog(id);

        switch (id) {
            case 2:
                return DialogFactory.createDeleteConfirmDialog(this, new ConfirmListener() {

                    @Override
                    public void onConfirm() {
                        EditContentsActivity.this.finish();
                    }

                });

            case 3:
                return DialogFactory.createDeleteConfirmDialog(this, new ConfirmListener() {

                    @Override
                    public void onConfirm() {
                        EditContentsActivity.this.onExitConfirmed();
                    }

                });

            case 1:
                return DialogFactory.createYesNoCallbackDialog(this, null, this.getString(R.string.n1008_4_apply_all_message),
                        new ConfirmListener() {

                            @Override
                            public void onConfirm() {
                                applyToAll();
                            }

                        });

            case 4:
                return DialogFactory.createProgressDialog(this, this.getString(R.string.n24_3_msg_processing), false);

            case 5:
                dialog = DialogFactory.createOkDialog(this, this.getString(R.string.n17_9_app_error),
                        this.getString(R.string.n17_11_msg_app_error));
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        EditContentsActivity.this.finish();
                    }

                });
                return dialog;
        }

        return dialog;
    }

    /**
     * Until setup has finished, every key goes to the superclass. After that, Back in edit mode
     * returns to preview instead of leaving. In preview, Back shows confirmation dialog 2 and also
     * passes the event up. Other keys return false without reaching the superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (!contentsLoaded || !viewReady) {
            return super.onKeyDown(keyCode, event);
        }

        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (mode == EditMode.EDIT) {
                    enterPreviewMode();
                } else {
                    showDialog(2);
                    super.onKeyDown(keyCode, event);
                }
                return true;
        }

        return false;
    }

    /**
     * dismissDialog throws when dialog 4 was never shown, and that case is caught and logged. The
     * keyboard is then hidden.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (!contentsLoaded || !viewReady) {
            return;
        }
        try {
            dismissDialog(4);
        } catch (Exception e) {

            Logger.error(e.toString());
        }

        toggleKeyboard(false);
    }

    /**
     * Checks run in order: unwritable storage shows dialog 10003, a failed load shows dialog 5,
     * and before the first layout nothing more happens. After that the keyboard is forced visible
     * only in edit mode on the TEXT panel and hidden otherwise.
     */
    @Override
    public void onResume() {
        super.onResume();

        // check storage
        if (!FileUtils.isExternalStorageWritable()) {
            showDialog(10003);
            return;
        }

        if (!contentsLoaded) {
            showDialog(5);
            return;
        }

        if (!viewReady) {
            return;
        }

        int flag = WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE;
        if (!(mode == EditMode.EDIT && property == EditProperty.TEXT)) {
            flag = WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN;
        }
        this.getWindow().setSoftInputMode(flag);
    }

    /**
     * Copies each live area's parameters back into textAreaParams, entry i from child i + 1; for
     * example, child 3 writes entry 2. This way changes made on screen are what gets restored.
     * Skipped until the views exist.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (!contentsLoaded || !viewReady) {
            return;
        }

        // save text area parameters
        for (int i = 0; i < childCount; ++i) {
            int index = i + 1;
            TextAreaView child = (TextAreaView) contentsLayout.getChildAt(index);
            if (child != null) {
                textAreaParams.set(i, child.getParam());
            } else {
                Logger.error("");
            }
        }
        outState.putParcelableArrayList("parcelable_stored_param", textAreaParams);
        outState.putInt("parcelable_stored_mode", mode.value);
        outState.putInt("parcelable_stored_property", property.index);
        outState.putInt("parcelable_stored_child", selectedChild);
    }

    /**
     * Wires all buttons and panels and shows the source image. Creating the text areas waits for
     * the first global layout, because their scale depends on the image view's laid-out size.
     * Returns false after logging an OutOfMemoryError or any exception.
     */
    private boolean initContentsViews() {
        try {
            contentsLayout = (AbsoluteLayout) findViewById(R.id.contentsBaseLayout);
            scrollView = (ScrollView) findViewById(R.id.contentsScrollView);

            setupPreviewButtons();
            setupPropertyButtons();
            setupSizeAndAlign();

            final ImageView imageView = (ImageView) findViewById(R.id.contentsImageView);
            imageView.setImageBitmap(BitmapFactory.decodeFile(sourceUri.getPath()));
            imageView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                @SuppressWarnings("deprecation")
                @Override
                public void onGlobalLayout() {
                    // Removing the listener first makes this body run once; later layouts would
                    // otherwise add the text areas again.
                    if (Build.VERSION.SDK_INT < 16) {
                        imageView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    } else {
                        imageView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }

                    // setup keyboard listener to ensure current child always is visible
                    setupHeightListener();

                    // The height listener is set up first, so the root height is taken from this
                    // first layout. The text areas are then sized from the image view's measured
                    // width and height.
                    layoutChildren(imageView.getWidth(), imageView.getHeight());
                    setupTextWatcher();
                    // When EDIT was restored, clicking the saved panel's button shows that panel
                    // through showProperty. The controls are then filled from the selected area.
                    if (mode == EditMode.EDIT) {
                        TextAreaView child = (TextAreaView) contentsLayout.getChildAt(selectedChild);
                        if (child != null) {
                            enterEditMode();
                            findViewById(property.buttonId).performClick();
                            child.setFrameVisible(true);
                            populateControls(child);
                        } else {
                            Logger.error("");
                        }
                    }
                    // Set last, so handlers that check viewReady only act once the text areas and
                    // editor exist.
                    viewReady = true;
                }

            });

            return true;

        } catch (OutOfMemoryError e) {

            Logger.error(e.toString());
            return false;

        } catch (Exception e) {

            Logger.error(e.toString());
            return false;
        }
    }

    /**
     * The root's height at first layout is given to the layout as its original height. When the
     * layout reports a reduced height, the selected area is scrolled toward the top. When the
     * height is restored, edit mode scrolls to the selected area again and preview mode scrolls to
     * the top.
     */
    private void setupHeightListener() {
        DetectableHeightChangeLayout root = (DetectableHeightChangeLayout) findViewById(R.id.editContentsRootLayout);
        root.setOriginalHeight(root.getHeight());
        root.setOnHeightChangeListener(new DetectableHeightChangeLayout.HeightChangeListener() {

            @Override
            public void onHeightReduced() {
                TextAreaView child = (TextAreaView) contentsLayout.getChildAt(selectedChild);
                if (child != null) {
                    float y = child.getParamY();
                    // ParamY is in image pixels; multiplying by the area's y scale gives screen
                    // pixels, for example 800 * 0.5 = 400.
                    animateScrollTo((int) (y * child.getScale_Y()));
                } else {
                    Logger.error("");
                }
            }

            @Override
            public void onHeightRestored() {
                if (mode == EditMode.EDIT) {
                    TextAreaView child = (TextAreaView) contentsLayout.getChildAt(selectedChild);
                    if (child != null) {
                        float y = child.getParamY();
                        animateScrollTo((int) (y * child.getScale_Y()));
                    } else {
                        Logger.error("");
                    }
                } else {
                    animateScrollTo(0);
                }
            }
        });
    }

    /**
     * Animates the ScrollView's scrollY property. For example, y 500 from scrollY 100 targets 470
     * and runs 370 / 3 + 200 = 323 ms, while y 20 clamps to 0. Nothing starts when the view is
     * already at the target.
     */
    private void animateScrollTo(int y) {
        // add some margin on top
        int destinationY = y - 30;

        int sourceY = scrollView.getScrollY();

        // don't scroll above the top
        if (destinationY < 0) {
            destinationY = 0;
        }

        if (sourceY != destinationY) {
            // duration grows with the distance, at least 200 ms
            int duration = Math.abs(destinationY - sourceY) / 3 + 200;
            ObjectAnimator.ofInt(scrollView, "scrollY", sourceY, destinationY).setDuration(duration).start();
        }
    }

    /**
     * Uses the smaller of the two view-to-image ratios for both axes, so the areas follow an image
     * scaled to fit. For example, a 1000 x 1000 view over a 2000 x 1000 image gives kx 0.5, ky 1
     * and k 0.5, so a parameter at x 400 with width 600 is placed at 200 with width 300. A zero
     * image dimension uses 1 for that axis.
     */
    private void layoutChildren(int width, int height) {
        float kx = (imageWidth != 0) ? ((float) width / (float) imageWidth) : 1;
        float ky = (imageHeight != 0) ? ((float) height / (float) imageHeight) : 1;
        float k = (kx < ky) ? kx : ky;

        for (int i = 0; i < childCount; ++i) {
            final int childId = i + 1;
            TextAreaView.TextAreaParam param = textAreaParams.get(i);
            // reset font to system default
            param.setFontId(FontType.SYSTEM_DEFAULT.fontId);
            // Every area starts with the system font, whatever font id its parameter held, so a
            // font chosen before recreation is not restored.
            TextAreaView child = new TextAreaView(this, param, 300, k, k);
            child.setLayoutParams(new AbsoluteLayout.LayoutParams((int) (child.getParamW() * k), (int) (child.getParamH() * k),
                    (int) (child.getParamX() * k), (int) (child.getParamY() * k)));

            // tap to open edit
            child.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Selects the tapped area, enters edit mode if needed, switches to the TEXT
                    // panel and moves the frame from the old selection to the new one.
                    // selectedChild changes before the TEXT button click, so showProperty scrolls
                    // to the new area.
                    if ((v instanceof TextAreaView)) {
                        TextAreaView currentChild = (TextAreaView) contentsLayout.getChildAt(selectedChild);
                        TextAreaView newChild = (TextAreaView) v;
                        selectedChild = childId;

                        if (mode == EditMode.PREVIEW) {
                            enterEditMode();
                        }

                        findViewById(EditProperty.TEXT.buttonId).performClick();

                        currentChild.setFrameVisible(false);
                        newChild.setFrameVisible(true);

                        populateControls(newChild);
                    }
                }
            });

            // Inserted at index childId, which matches the 1-based indexing used everywhere else.
            contentsLayout.addView(child, childId);
        }
    }

    /**
     * Print and preview follow the same steps. Each shows dialog 4, renders with saveEditedImage
     * on a new thread, and then on the main thread dismisses the dialog and starts the next
     * activity. The rendered file is used, or the source file if rendering returned null.
     */
    private void setupPreviewButtons() {
        TextView printView = (TextView) findViewById(R.id.tv_print);
        printView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                EditContentsActivity.this.showDialog(4);

                // The full-size decode and drawing happen off the main thread; the dialog and the
                // activity start wait for the runnable posted to uiHandler.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        editedUri = saveEditedImage(sourceUri);
                        if (uiHandler != null) {
                            // uiHandler was created on the UI thread in onCreate, so dialogs and
                            // activity starts run there.
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    EditContentsActivity.this.dismissDialog(4);

                                    // start print workflow
                                    ArrayList<ImageData> extras = new ArrayList<ImageData>();
                                    if (editedUri != null) {
                                        extras.add(new ImageData(editedUri, getContentResolver()));
                                    } else {
                                        extras.add(new ImageData(sourceUri, getContentResolver()));
                                    }

                                    // The print screen gets the image as ImageData, plus the
                                    // paper, media, border and alignment values received when this
                                    // screen was opened.
                                    Intent printIntent = new Intent(EditContentsActivity.this, PrinterMainActivity.class);
                                    printIntent.putExtra("params.IMAGE_DATA", extras);
                                    printIntent.putExtra("params.FLG_FUNCTION", 0);
                                    printIntent.putExtra("params.FLG_PRINT_TARGET", 4);

                                    printIntent.putExtra("param.CONTENTS_PAPER_SIZE", paperSize);
                                    printIntent.putExtra("param.CONTENTS_MEDIA_TYPE", mediaType);
                                    printIntent.putExtra("param.CONTENTS_BORDER", border);
                                    printIntent.putExtra("param.CONTENTS_ALIGNMENT", alignment);

                                    EditContentsActivity.this.startActivity(printIntent);
                                }
                            });
                        }
                    }
                }).start();

            }
        });

        TextView previewView = (TextView) findViewById(R.id.tv_prev);
        previewView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                EditContentsActivity.this.showDialog(4);

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        editedUri = saveEditedImage(sourceUri);
                        if (uiHandler != null) {
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    EditContentsActivity.this.dismissDialog(4);

                                    // start viewer workflow
                                    String[] paths;
                                    if (editedUri != null) {
                                        paths = new String[] { editedUri.getPath() };
                                    } else {
                                        paths = new String[] { sourceUri.getPath() };
                                    }

                                    // The info line is the localized label and ": ", followed by
                                    // "W x H" of the source when both sizes are positive, for
                                    // example "3000 x 2000".
                                    String info = EditContentsActivity.this.getString(R.string.n6_1_pixels) + ": ";
                                    if (imageWidth > 0 && imageHeight > 0) {
                                        info += String.valueOf(imageWidth) + " x " + String.valueOf(imageHeight);
                                    }

                                    Intent viewerIntent = new Intent(EditContentsActivity.this, ViewerActivity.class);
                                    viewerIntent.putExtra("params.ORG_PATH", paths);
                                    viewerIntent.putExtra("params.FLG_FUNCTION", 0);
                                    viewerIntent.putExtra("params.FLG_PRINT_TARGET", 4);
                                    viewerIntent.putExtra("params.INFO_SHOW_INFO", info);
                                    viewerIntent.putExtra("params.FLAG_SHOW_PRINT", false);
                                    EditContentsActivity.this.startActivity(viewerIntent);
                                }
                            });
                        }
                    }
                }).start();

            }
        });
    }

    /**
     * Each radio button shows its panel through showProperty. All buttons start unchecked, and
     * then only the restored property's button is checked. Apply-all scrolls to the selected area
     * before asking with dialog 1, and Done returns to preview.
     */
    private void setupPropertyButtons() {
        RadioButton textButton = (RadioButton) findViewById(EditProperty.TEXT.buttonId);
        textButton.setChecked(false);
        textButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showProperty(EditProperty.TEXT);
            }

        });

        RadioButton fontButton = (RadioButton) findViewById(EditProperty.FONT.buttonId);
        fontButton.setChecked(false);
        fontButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showProperty(EditProperty.FONT);
            }
        });

        RadioButton colorButton = (RadioButton) findViewById(EditProperty.COLOR.buttonId);
        colorButton.setChecked(false);
        colorButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showProperty(EditProperty.COLOR);
            }
        });

        RadioButton sizeButton = (RadioButton) findViewById(EditProperty.SIZE.buttonId);
        sizeButton.setChecked(false);
        sizeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showProperty(EditProperty.SIZE);
            }

        });

        RadioButton propChecked = (RadioButton) findViewById(property.buttonId);
        propChecked.setChecked(true);

        ImageView applyall = (ImageView) findViewById(R.id.btn_applyall);
        applyall.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                TextAreaView child = (TextAreaView) contentsLayout.getChildAt(selectedChild);
                if (child != null) {
                    float y = child.getParamY();
                    animateScrollTo((int) (y * child.getScale_Y()));
                } else {
                    Logger.error("");
                }

                EditContentsActivity.this.showDialog(1);
            }
        });

        ImageView done = (ImageView) findViewById(R.id.btn_done_edit);
        done.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                enterPreviewMode();
            }
        });
    }

    /**
     * Runs after setContentView, because loadFontList and ColorPalette fill panels that they find
     * by id.
     */
    private void setupSizeAndAlign() {
        loadFontList();
        colorPalette = new ColorPalette(this, this.getResources().getDisplayMetrics().density);

        // font size range is 6 to 100 pt
        SeekBar sizeSlider = (SeekBar) findViewById(R.id.seekbar_size);
        // Progress 0..94 maps to 6..100 pt as progress + 6, so progress 6 is 12 pt; sizeToProgress
        // is the inverse.
        sizeSlider.setMax(94);
        sizeSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    int size = progress + 6;

                    TextAreaView child = (TextAreaView) contentsLayout.getChildAt(selectedChild);

                    if (child != null) {
                        // false keeps applyTextSize from setting the progress while the user is
                        // dragging it.
                        applyTextSize(size, child, false);
                    } else {
                        Logger.error("");
                    }
                }
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        ImageView btnMinus = (ImageView) findViewById(R.id.btn_size_minus);
        btnMinus.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                TextAreaView child = (TextAreaView) contentsLayout.getChildAt(selectedChild);
                if (child != null) {
                    // One point down, or up in the plus handler below; a result of 5 or 101 is
                    // rejected by applyTextSize, so nothing changes at the limits.
                    int size = child.getTextSize() - 1;
                    applyTextSize(size, child, true);
                } else {
                    Logger.error("");
                }
            }
        });

        ImageView btnPlus = (ImageView) findViewById(R.id.btn_size_plus);
        btnPlus.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                TextAreaView child = (TextAreaView) contentsLayout.getChildAt(selectedChild);
                if (child != null) {
                    int size = child.getTextSize() + 1;
                    applyTextSize(size, child, true);
                } else {
                    Logger.error("");
                }
            }
        });

        // Each button applies one alignment to the selected area; vertical and horizontal options
        // are told apart inside bindRadioOption.
        bindRadioOption(TextAreaView.VerticalAlign.TOP, R.id.btn_align_top);
        bindRadioOption(TextAreaView.VerticalAlign.CENTER_V, R.id.btn_align_center_v);
        bindRadioOption(TextAreaView.VerticalAlign.BOTTOM, R.id.btn_align_bottom);
        bindRadioOption(TextAreaView.HorizontalAlign.LEFT, R.id.btn_align_left);
        bindRadioOption(TextAreaView.HorizontalAlign.CENTER_H, R.id.btn_align_center_h);
        bindRadioOption(TextAreaView.HorizontalAlign.RIGHT, R.id.btn_align_right);
    }

    /**
     * Added after the text areas exist. Every change to the editor, including setText in
     * populateControls, is copied into the selected area, so filling the editor with an area's own
     * text only refreshes it.
     */
    private void setupTextWatcher() {
        textEditor = (EditText) findViewById(EditProperty.TEXT.panelId);
        textEditor.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                TextAreaView child = (TextAreaView) contentsLayout.getChildAt(selectedChild);
                if (child != null) {
                    child.setText(s.toString()).refresh();
                } else {
                    Logger.error("");
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // do nothing
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // do nothing
            }

        });
    }

    /**
     * Builds the font list from font files in the app's files directory. Position 0 is always the
     * system default, and matching files follow in fontId order whatever order listFiles returns.
     * For example, files for ids 4 and 0 give system, Migu regular, AlexBrush. fontList, the
     * adapter rows and typefaces share positions, and the adapter's getView and the click handler
     * rely on that.
     */
    private void loadFontList() {
        Context context = this.getApplicationContext();
        File internalDir = context.getFilesDir();
        if (internalDir == null) {
            Logger.error("");
            return;
        }

        // A list from an earlier call is dropped before rebuilding.
        if (fontList != null) {
            fontList.clear();
            fontList = null;
        }

        fontList = new ArrayList<FontType>();

        // add system default
        final ArrayList<Typeface> typefaces = new ArrayList<Typeface>();
        // Each row is drawn in its own typeface, looked up by position.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.font_row) {
            @Override
            public View getView(int position, View recycled, ViewGroup parent) {
                CheckedTextView view = (CheckedTextView) super.getView(position, recycled, parent);
                Typeface face = typefaces.get(position);
                view.setTypeface(face);
                return view;
            }

        };

        fontList.add(FontType.SYSTEM_DEFAULT);
        adapter.add(this.getString(FontType.SYSTEM_DEFAULT.nameResId));
        typefaces.add(Typeface.DEFAULT);

        ArrayList<Integer> localFontIds = new ArrayList<Integer>();

        File dir = new File(internalDir.getAbsolutePath());
        File[] files = dir.listFiles();
        // If the directory cannot be listed, setup stops here with only the system entry, and the
        // adapter is not attached to the list view.
        if (files == null) {
            Logger.error("");
            return;
        }

        // add other fonts
        for (int i = 0; i < files.length; ++i) {
            // Subdirectories and unrecognized names are ignored; only exact FontType file names
            // count.
            if (files[i].isFile()) {
                String name = files[i].getName();
                FontType font = FontType.fromFileName(name);
                if (font != FontType.SYSTEM_DEFAULT) {
                    localFontIds.add(font.fontId);
                }
            }
        }

        // sort by ID
        Collections.sort(localFontIds);

        for (Integer id : localFontIds) {
            FontType font = FontType.fromFontId(id);
            fontList.add(font);
            adapter.add(this.getString(font.nameResId));
            // Loaded from the same directory in which the name was found.
            Typeface tf = Typeface.createFromFile(internalDir.toString() + File.separator + font.fileName);
            typefaces.add(tf);
        }

        ListView fontListView = (ListView) findViewById(EditProperty.FONT.panelId);
        fontListView.setAdapter(adapter);
        fontListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // The last row starts checked; populateControls later checks the selected area's font.
        fontListView.setItemChecked(fontList.size() - 1, true);
        fontListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Sets both the typeface and its id on the area, so the id kept in the area's
                // parameters names the font.
                FontType font = fontList.get(position);
                Typeface tf = typefaces.get(position);
                TextAreaView child = (TextAreaView) contentsLayout.getChildAt(selectedChild);
                if (child != null) {
                    child.setFont(tf, font.fontId).refresh();
                } else {
                    Logger.error("");
                }
            }
        });
    }

    private void onExitConfirmed() {
        finish();
    }

    /**
     * Swaps the preview toolbar for the edit toolbar; the panel and keyboard are handled by the
     * property button click that follows.
     */
    private void enterEditMode() {
        findViewById(R.id.layout_mode_prev).setVisibility(View.GONE);
        findViewById(R.id.layout_mode_edit).setVisibility(View.VISIBLE);

        mode = EditMode.EDIT;
    }

    /**
     * Hides the open panel and the keyboard, removes the selection frame and scrolls back to the
     * top. property is left unchanged.
     */
    private void enterPreviewMode() {
        findViewById(R.id.layout_mode_prev).setVisibility(View.VISIBLE);
        findViewById(R.id.layout_mode_edit).setVisibility(View.GONE);
        findViewById(property.panelId).setVisibility(View.GONE);
        toggleKeyboard(false);

        TextAreaView child = (TextAreaView) contentsLayout.getChildAt(selectedChild);
        if (child != null) {
            child.setFrameVisible(false);
        } else {
            Logger.error("");
        }

        mode = EditMode.PREVIEW;
        animateScrollTo(0);
    }

    /**
     * Hides the previous panel, shows the new one and opens the keyboard only for TEXT. It scrolls
     * to the selected area, except when moving to TEXT from another panel; then the opening
     * keyboard may shrink the root layout, and onHeightReduced does the scroll.
     */
    private void showProperty(EditProperty prop) {

        if (property != prop) {
            findViewById(property.panelId).setVisibility(View.GONE);
        }
        findViewById(prop.panelId).setVisibility(View.VISIBLE);

        toggleKeyboard(prop == EditProperty.TEXT);

        // switching to TEXT from another property does not scroll here
        if (property == EditProperty.TEXT || prop != EditProperty.TEXT) {
            TextAreaView child = (TextAreaView) contentsLayout.getChildAt(selectedChild);
            if (child != null) {
                float y = child.getParamY();
                animateScrollTo((int) (y * child.getScale_Y()));
            } else {
                Logger.error("");
            }
        }

        // Updated last, because the checks above compare against the previous panel.
        property = prop;
    }

    /**
     * Loads the area's values into every panel: the text with the cursor at the end, the font row,
     * the palette highlight, size label, slider and buttons, and the alignment radio buttons. Each
     * alignment enum's value is used as the button's position in its RadioGroup, so the group
     * order must follow those values.
     */
    private void populateControls(TextAreaView child) {
        if (textEditor != null) {
            String text = child.getText();
            textEditor.setText(text);
            textEditor.setSelection(text.length());
        }

        FontType font = FontType.fromFontId(child.getFontId());
        int index = fontList.indexOf(font);
        ListView fontListView = (ListView) findViewById(R.id.window_font_list);
        fontListView.setItemChecked(index, true);

        colorPalette.select(child.getColor());

        // Goes through applyTextSize, which also sets the area's own size on it again and
        // refreshes it.
        applyTextSize(child.getTextSize(), child, true);

        RadioGroup group = (RadioGroup) findViewById(R.id.group_align_v);
        group.clearCheck();
        RadioButton button = (RadioButton) group.getChildAt(child.getAlignV().value);
        button.setChecked(true);

        group = (RadioGroup) findViewById(R.id.group_align_h);
        group.clearCheck();
        button = (RadioButton) group.getChildAt(child.getAlignH().value);
        button.setChecked(true);
    }

    /**
     * Focuses the editor before showing the keyboard with SHOW_FORCED, and hides it through the
     * editor's window token; textEditor must already have been set by setupTextWatcher.
     */
    private void toggleKeyboard(boolean visible) {
        InputMethodManager inputManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (visible) {
            if (!textEditor.hasFocus()) {
                textEditor.requestFocus();
            }
            inputManager.showSoftInput(textEditor, InputMethodManager.SHOW_FORCED);
        } else {
            inputManager.hideSoftInputFromWindow(textEditor.getWindowToken(), 0);
        }
    }

    // converts a font size to the size slider's progress
    private static int sizeToProgress(int size) {
        return size - 6;
    }

    /**
     * Sizes outside 6..100 are ignored. At 6 the minus button is disabled, at 100 the plus button,
     * and otherwise both are enabled; for example, reaching 100 with plus disables plus. The label
     * formats the size with the n1008_7_pt string.
     */
    private void applyTextSize(int size, TextAreaView child, boolean updateSlider) {
        if (6 > size || 100 < size) {
            return;
        }

        if (size == 6) {
            findViewById(R.id.btn_size_minus).setEnabled(false);
            findViewById(R.id.btn_size_plus).setEnabled(true);
        } else if (size == 100) {
            findViewById(R.id.btn_size_plus).setEnabled(false);
            findViewById(R.id.btn_size_minus).setEnabled(true);
        } else {
            findViewById(R.id.btn_size_minus).setEnabled(true);
            findViewById(R.id.btn_size_plus).setEnabled(true);
        }

        if (updateSlider) {
            SeekBar sizeSlider = (SeekBar) findViewById(R.id.seekbar_size);
            sizeSlider.setProgress(sizeToProgress(size));
        }

        child.setTextSize(size).refresh();

        TextView sizeText = (TextView) findViewById(R.id.tv_text_size);
        sizeText.setText(String.format(getString(R.string.n1008_7_pt), size));
    }

    /**
     * Copies text, size, both alignments, font and color from the selected area to every other
     * area and hides their frames. The selected area itself is skipped, and nothing happens when
     * no area is selected.
     */
    private void applyToAll() {
        TextAreaView child = (TextAreaView) contentsLayout.getChildAt(selectedChild);
        if (child == null) {
            return;
        }

        for (int i = 0; i < childCount; ++i) {
            int index = i + 1;

            if (index == selectedChild) {
                continue;
            }

            TextAreaView other = (TextAreaView) contentsLayout.getChildAt(index);
            if (other != null) {
                other.setText(child.getText()).setTextSize(child.getTextSize()).setAlignV(child.getAlignV())
                        .setAlignH(child.getAlignH()).setFont(child.getTypeFace(), child.getFontId()).setColor(child.getColor()).setFrameVisible(false).refresh();
            } else {
                Logger.error("");
            }
        }
    }

    private Uri saveEditedImage(Uri sourceUri) {
        Bitmap srcBitmap = null;
        Bitmap srcBmpMark = null;
        Bitmap copyBitmap = null;
        FileOutputStream out = null;
        try {
            // load source bitmap
            srcBitmap = BitmapFactory.decodeFile(sourceUri.getPath());

            // A file that cannot be decoded throws into the catch, and the method returns null.
            // decodeFile gives an immutable bitmap by default, so drawing happens on a new mutable
            // ARGB_8888 bitmap of the same size.
            if (srcBitmap == null) {
                throw new IllegalStateException();
            }

            // create new bitmap from source (editable)
            copyBitmap = Bitmap.createBitmap(srcBitmap.getWidth(), srcBitmap.getHeight(), Bitmap.Config.ARGB_8888);

            // create drawing canvas
            Canvas canvas = new Canvas(copyBitmap);

            // draw bitmaps
            canvas.drawBitmap(srcBitmap, 0, 0, null);

            // draw children

            for (int i = 0; i < childCount; ++i) {
                // Areas are drawn in child order, so a later area covers an earlier one where they
                // overlap.
                int index = i + 1;
                TextAreaView child = (TextAreaView) contentsLayout.getChildAt(index);
                // Areas with empty text are not drawn at all.
                if (child != null && !"".equals(child.getText())) {
                    srcBmpMark = child.renderToBitmap(1.0f, 1.0f);
                    canvas.drawBitmap(srcBmpMark, child.getParamX(), child.getParamY(), null);
                    // Each rendered area is freed at once, so at most one is held at a time. The
                    // variable is cleared so that finally does not recycle it again.
                    srcBmpMark.recycle();
                    srcBmpMark = null;
                }
            }

            // save image to new Uri
            String savePath = BitmapUtils.saveBitmap(AppConstants.outputDir, copyBitmap, "editedImage.jpg", 100);

            return Uri.parse("file://" + savePath);

        } catch (OutOfMemoryError e) {
            Logger.error(e.toString());
        } catch (Exception e) {
            Logger.error(e.toString());
        } finally {
            if (srcBitmap != null) {
                srcBitmap.recycle();
            }

            if (srcBmpMark != null) {
                srcBmpMark.recycle();
            }

            if (copyBitmap != null) {
                copyBitmap.recycle();
            }

            if (out != null) {
                try {
                    out.close();
                } catch (Exception e) {
                    Logger.error(e.toString());
                }
            }
        }

        return null;
    }

    /**
     * Takes either alignment enum as Object and builds a listener that sets that alignment on the
     * selected area. Any other type, or a button id not in the layout, leaves the button without a
     * listener.
     */
    private void bindRadioOption(Object option, int id) {
        RadioButton button = (RadioButton) findViewById(id);
        if (button == null) {
            return;
        }

        View.OnClickListener listener = null;

        if (option instanceof TextAreaView.VerticalAlign) {
            final TextAreaView.VerticalAlign align = (TextAreaView.VerticalAlign) option;
            listener = new OnClickListener() {
                @Override
                public void onClick(View view) {
                    TextAreaView child = (TextAreaView) contentsLayout.getChildAt(selectedChild);
                    if (child != null) {
                        child.setAlignV(align).refresh();
                    } else {
                        Logger.error("");
                    }
                }
            };
        } else if (option instanceof TextAreaView.HorizontalAlign) {
            final TextAreaView.HorizontalAlign align = (TextAreaView.HorizontalAlign) option;
            listener = new OnClickListener() {
                @Override
                public void onClick(View view) {
                    TextAreaView child = (TextAreaView) contentsLayout.getChildAt(selectedChild);
                    if (child != null) {
                        child.setAlignH(align).refresh();
                    } else {
                        Logger.error("");
                    }
                }
            };
        }

        if (listener != null) {
            button.setOnClickListener(listener);
        }
    }

    /**
     * setBackground exists from API 16; older versions fall back to setBackgroundDrawable.
     */
    @SuppressWarnings("deprecation")
    public static void setViewBackground(View view, Drawable drawable) {
        if (Build.VERSION.SDK_INT < 16) {
            view.setBackgroundDrawable(drawable);
        } else {
            view.setBackground(drawable);
        }
    }
}
