package jp.co.fenrovex.bsd.ad.pixusatelier.photo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import jp.co.fenrovex.bsd.ad.pixusatelier.R;
import jp.co.fenrovex.bsd.ad.pixusatelier.StartAppTest;
import jp.co.fenrovex.bsd.ad.pixusatelier.ui.activity.ImageSelectActivity;
import jp.co.fenrovex.bsd.ad.pixusatelier.ui.activity.SelectActivity;
import jp.co.fenrovex.bsd.ad.pixusatelier.ui.activity.ViewerActivity;
import jp.co.fenrovex.bsd.ad.pixusatelier.ui.activity.PrinterMainActivity;
import jp.co.fenrovex.bsd.ad.pixusatelier.ui.activity.PreferActivity;
import jp.co.fenrovex.bsd.ad.pixusatelier.ui.activity.SearchActivity;
import jp.co.fenrovex.bsd.ad.sdk.core.capability.ClssFunctionMapper;
import jp.co.fenrovex.bsd.ad.sdk.core.capability.PrinterManager;
import jp.co.fenrovex.bsd.ad.sdk.core.capability.SettingsFactory;
import jp.co.fenrovex.bsd.ad.sdk.core.util.NetUtils;
import jp.co.fenrovex.bsd.ad.sdk.extension.bitmaps.ImageData;
import jp.co.fenrovex.bsd.ad.sdk.extension.printer.PrinterSettings;
import jp.co.fenrovex.bsd.ad.sdk.extension.printer.PrinterStore;
import jp.co.fenrovex.bsd.ad.sdk.extension.resources.ResourceArrays;
import stubs.printer.StandInPrinter;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoPrintTest {

    private StandInPrinter printer;

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        printer = StandInPrinter.start();
        printer.reset();
        // the selected printer is kept in a static field, which outlives a test
        PrinterManager manager = new PrinterManager(RuntimeEnvironment.getApplication());
        if (manager.getCurrentPrinter() != null) {
            manager.removePrinter(manager.getCurrentPrinter());
        }
    }

    /** Registers the stand-in printer as the app does after a search: identity, capabilities, store. */
    static PrinterSettings registerPrinter(StandInPrinter printer) {
        PrinterSettings settings = (PrinterSettings) SettingsFactory.createSettings();
        settings.setIpAddress(printer.setting("address"));
        settings.setMacAddress(printer.setting("mac"));
        String identity = printer.identity();
        settings.setDeviceId(identity);
        settings.setModelName(NetUtils.extractField(identity, "MDL"));
        settings.setNickname(settings.getModelName());
        settings.setProtocolSearching(ClssFunctionMapper.getFunction0(identity));
        settings.setProtocolGettingStatus(ClssFunctionMapper.getFunction1(identity));
        settings.setProtocolPrinting(ClssFunctionMapper.getFunction2(identity));
        settings.setProtocolScanning(ClssFunctionMapper.getFunction3(identity));
        assertEquals(0, settings.refreshCapabilities());
        settings.detectFormat();
        settings.validateSettings();
        PrinterStore store = new PrinterStore(RuntimeEnvironment.getApplication());
        store.saveSettings(settings);
        store.selectPrinter(settings);
        return settings;
    }

    static Intent imagesIntent(List<File> files) {
        ArrayList<ImageData> images = new ArrayList<>();
        for (File file : files) {
            images.add(new ImageData(Uri.fromFile(file), RuntimeEnvironment.getApplication().getContentResolver()));
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PrinterMainActivity.class);
        intent.putParcelableArrayListExtra("params.IMAGE_DATA", images);
        intent.putExtra("params.FLG_FUNCTION", 0);
        intent.putExtra("params.FLG_PRINT_TARGET", 0);
        return intent;
    }

    static String rowValue(Activity activity, int row) {
        return ((TextView) activity.findViewById(row).findViewById(R.id.elementName)).getText().toString();
    }

    /** Opens a setting row's chooser, picks the item with the given label and brings the result back. */
    static void choose(PrinterMainActivity main, int row, int type, String label) {
        main.findViewById(row).performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(PreferActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(type, open.getIntExtra("params.SELECT_SETTING_TYPE", -1));
        PreferActivity prefer = Robolectric.buildActivity(PreferActivity.class, open).setup().get();
        ListView list = (ListView) ((ViewGroup) prefer.findViewById(android.R.id.content)).getChildAt(0);
        int position = -1;
        for (int i = 0; i < list.getCount(); i++) {
            if (label.equals(list.getItemAtPosition(i))) {
                position = i;
            }
        }
        assertTrue(label + " offered", position >= 0);
        list.performItemClick(null, position, position);
        assertTrue(prefer.isFinishing());
        shadowOf(main).receiveResult(open, shadowOf(prefer).getResultCode(), shadowOf(prefer).getResultIntent());
    }

    /** Writes small JPEGs into the folder, each with its own colour. */
    static List<File> writeImages(File dir, int count) throws Exception {
        dir.mkdirs();
        List<File> files = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            Bitmap bitmap = Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.rgb(i * 6, 255 - i * 6, 100));
            File file = new File(dir, String.format("IMG_%03d.jpg", i));
            try (OutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            file.setLastModified(1_600_000_000_000L + i * 1000L);
            files.add(file);
        }
        return files;
    }

    static void waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }

    static ImageSelectActivity openImageSelect() {
        SelectActivity menu = Robolectric.buildActivity(SelectActivity.class).setup().get();
        Intent consent = shadowOf(menu).getNextStartedActivity();
        shadowOf(menu).receiveResult(consent, Activity.RESULT_OK, null);
        menu.findViewById(R.id.photoprintView).performClick();
        return StartAppTest.follow(menu, ImageSelectActivity.class);
    }

    /** A tap on a grid cell, with the cell the grid shows for it. */
    static void tap(GridView grid, int position) {
        View cell = grid.getAdapter().getView(position, null, grid);
        grid.getOnItemClickListener().onItemClick(grid, cell, position, position);
    }

    @Test
    public void printSettings_searchFirst_thenTheChosenSettingsAreSaved() throws Exception {
        List<File> files = writeImages(Environment.getExternalStorageDirectory(), 2);
        PrinterMainActivity main = Robolectric.buildActivity(PrinterMainActivity.class, imagesIntent(files))
                .setup().get();
        // no printer yet: the search comes first, and its result rebuilds the screen
        Intent search = shadowOf(main).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), search.getComponent().getClassName());
        registerPrinter(printer);
        shadowOf(main).receiveResult(search, Activity.RESULT_OK, null);
        assertEquals("Atelier Test Printer", ((TextView) main.findViewById(R.id.printerName)).getText().toString());
        assertEquals(2, ((Gallery) main.findViewById(R.id.gallery)).getAdapter().getCount());
        assertEquals("A4", rowValue(main, R.id.btn_Func1));

        choose(main, R.id.btn_Func1, 0, "4\"x6\" (10x15cm)");
        choose(main, R.id.btn_Func2, 1, "Glossy photo paper");
        choose(main, R.id.btn_Func3, 2, "Borderless");
        choose(main, R.id.btn_subFunc2, 6, "2");
        assertEquals("4\"x6\" (10x15cm)", rowValue(main, R.id.btn_Func1));
        assertEquals("Glossy photo paper", rowValue(main, R.id.btn_Func2));
        assertEquals("Borderless", rowValue(main, R.id.btn_Func3));
        assertEquals(String.format(main.getString(R.string.n3_3_images), 4),
                ((TextView) main.findViewById(R.id.num_pic)).getText().toString());
        PrinterSettings saved = (PrinterSettings) new PrinterManager(main).getPrinter(printer.setting("mac"));
        assertEquals(9, saved.getCopySettingA2());
        assertEquals(10, saved.getCopySettingA3());
        assertEquals(2, saved.getCopySettingA4());
        assertEquals(2, saved.getCopySettingA1());

        // the printer's own paper settings: the rows hide, the mode is saved
        main.findViewById(R.id.autosettingBtn).performClick();
        assertEquals(View.GONE, main.findViewById(R.id.settinglist).getVisibility());
        assertEquals(2, ((PrinterSettings) new PrinterManager(main).getPrinter(printer.setting("mac"))).getCopySettingA7());
        main.findViewById(R.id.autosettingBtn).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.settinglist).getVisibility());
        assertEquals(1, ((PrinterSettings) new PrinterManager(main).getPrinter(printer.setting("mac"))).getCopySettingA7());
        StartAppTest.screenshot(main, "print-settings.png");

        main.findViewById(R.id.btnChangePrinter).performClick();
        assertEquals(SearchActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void imageSelect_listsTheFolder_limitsTheSelection_andHandsItOn() throws Exception {
        List<File> files = writeImages(Environment.getExternalStorageDirectory(), 40);
        ImageSelectActivity select = openImageSelect();
        GridView grid = select.findViewById(R.id.imgS_GridView);
        waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 40, 5000);
        View print = select.findViewById(R.id.imgS_btn_print);
        TextView count = select.findViewById(R.id.imgS_num_select);
        assertFalse(print.isEnabled());

        for (int i = 0; i < 39; i++) {
            tap(grid, i);
        }
        assertTrue(print.isEnabled());
        assertEquals(select.getString(R.string.n3_3_images).replace("%d", "39"), count.getText().toString());
        tap(grid, 39);
        AlertDialog limit = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(limit.isShowing());
        assertEquals(String.format(select.getString(R.string.n5_2_msg_number_limit), 39),
                shadowOf(limit).getMessage().toString());
        limit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        for (int i = 2; i < 39; i++) {
            tap(grid, i);
        }
        assertEquals(select.getString(R.string.n3_3_images).replace("%d", "2"), count.getText().toString());

        grid.getOnItemLongClickListener().onItemLongClick(grid, null, 5, 5);
        Intent viewer = shadowOf(select).getNextStartedActivity();
        assertEquals(ViewerActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals(files.get(5).getCanonicalPath(), viewer.getStringArrayExtra("params.ORG_PATH")[0]);
        StartAppTest.screenshot(select, "image-select.png");

        print.performClick();
        Intent main = shadowOf(select).getNextStartedActivity();
        assertEquals(PrinterMainActivity.class.getName(), main.getComponent().getClassName());
        ArrayList<ImageData> images = main.getParcelableArrayListExtra("params.IMAGE_DATA");
        assertEquals(2, images.size());
        assertEquals(files.get(0).getCanonicalPath(), images.get(0).getSourceUri().getPath());
        assertEquals(files.get(1).getCanonicalPath(), images.get(1).getSourceUri().getPath());

        // the folder button: clear the selection, then pick the Pictures category
        List<File> pictures = writeImages(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), 3);
        select.getWindow().findViewById(R.id.folderbutton).performClick();
        AlertDialog clear = (AlertDialog) ShadowDialog.getLatestDialog();
        clear.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog categories = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(categories).clickOnItem(4);
        waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 3, 5000);
        assertFalse(print.isEnabled());
        assertEquals(pictures.get(0).getParentFile().getPath(),
                ((TextView) select.findViewById(R.id.imgS_txt_current_folder)).getText().toString());
    }
}
