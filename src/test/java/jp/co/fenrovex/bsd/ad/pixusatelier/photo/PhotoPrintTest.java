/*
 * Exercises photo printing end to end on Robolectric with native graphics: choosing images, the
 * print settings screen, and printing to a StandInPrinter whose received jobs are compared byte
 * for byte with the source files. The static helpers for setup, image files, polling, printer
 * registration and driving the print screens are also used by other tests, NfcTouchTest among
 * them. A print follows a fixed order: settingsScreen, a click on the print button, startPrinting
 * (directly or through printWithPrecheck), then endPrinting, which waits for the end dialog.
 * Background work reaches the screens only when the main looper is idled, so every wait goes
 * through waitFor.
 */
package jp.co.fenrovex.bsd.ad.pixusatelier.photo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import jp.co.fenrovex.bsd.ad.pixusatelier.R;
import jp.co.fenrovex.bsd.ad.pixusatelier.StartAppTest;
import jp.co.fenrovex.bsd.ad.pixusatelier.application.ProcessingFlag;
import jp.co.fenrovex.bsd.ad.pixusatelier.network.print.PrintService;
import jp.co.fenrovex.bsd.ad.pixusatelier.ui.activity.IJPrintSettingActivity;
import jp.co.fenrovex.bsd.ad.pixusatelier.ui.activity.IJPrintingActivity;
import jp.co.fenrovex.bsd.ad.pixusatelier.ui.activity.ImageSelectActivity;
import jp.co.fenrovex.bsd.ad.pixusatelier.ui.activity.PreferActivity;
import jp.co.fenrovex.bsd.ad.pixusatelier.ui.activity.PrinterMainActivity;
import jp.co.fenrovex.bsd.ad.pixusatelier.ui.activity.SearchActivity;
import jp.co.fenrovex.bsd.ad.pixusatelier.ui.activity.SelectActivity;
import jp.co.fenrovex.bsd.ad.pixusatelier.ui.activity.ViewerActivity;
import jp.co.fenrovex.bsd.ad.pixusatelier.ui.helper.ProgressIndicator;
import jp.co.fenrovex.bsd.ad.sdk.core.capability.PrinterManager;
import jp.co.fenrovex.bsd.ad.sdk.core.capability.SettingsFactory;
import jp.co.fenrovex.bsd.ad.sdk.core.search.UdpSearch;
import jp.co.fenrovex.bsd.ad.sdk.extension.bitmaps.ImageData;
import jp.co.fenrovex.bsd.ad.sdk.extension.printer.PrinterSettings;
import jp.co.fenrovex.bsd.ad.sdk.extension.printer.PrinterStore;
import stubs.printer.Job;
import stubs.printer.StandInPrinter;

/**
 * Photo printing as a new user does it, against the stand-in printer: main menu, photo print, pick
 * images, print settings, print. Screens land in target/screens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoPrintTest {

    /**
     * Started and reset through startAfresh before each test; tests that change one of its
     * settings restore it in finally.
     */
    private StandInPrinter printer;

    @Before
    public void setUp() {
        printer = startAfresh();
    }

    /** Storage mounted, the stand-in printer running and reset, and no printer selected yet. */
    public static StandInPrinter startAfresh() {
        // The mounted state lets the tests write their JPEGs into external storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        StandInPrinter printer = StandInPrinter.start();
        printer.reset();
        // the selected printer and the processing flag are static, and outlive a test
        PrinterManager manager = new PrinterManager(RuntimeEnvironment.getApplication());
        if (manager.getCurrentPrinter() != null) {
            manager.removePrinter(manager.getCurrentPrinter());
        }
        ProcessingFlag.end();
        return printer;
    }

    /** Writes small JPEGs into the folder, each with its own colour and an increasing date. */
    public static List<File> writeImages(File dir, int count) throws Exception {
        // Creates missing folders; the names run IMG_000, IMG_001 and so on, so name order matches
        // index order.
        dir.mkdirs();
        List<File> files = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            Bitmap bitmap = Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888);
            // Each image gets its own colour: image 0 is (0, 255, 100), image 5 is (30, 225, 100);
            // the channels stay within 0..255 for indexes up to 42.
            bitmap.eraseColor(Color.rgb(i * 6, 255 - i * 6, 100));
            File file = new File(dir, String.format("IMG_%03d.jpg", i));
            try (OutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            // Times start at 1600000000000 ms and rise by 1000 ms per image, so date order matches
            // index order too.
            file.setLastModified(1_600_000_000_000L + i * 1000L);
            // The canonical file is returned, and its path is what the tests compare with the
            // paths the screens hand on.
            files.add(file.getCanonicalFile());
        }
        return files;
    }

    /** Runs the main looper until the condition holds; background threads run meanwhile. */
    public static void waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
        // The condition is checked at least once, after one idle, even with a zero timeout; the
        // deadline is tested only after a failed check.
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // The 20 ms sleep gives background threads time between polls; with a 5000 ms timeout
            // that makes at most about 250 rounds.
            Thread.sleep(20);
        }
    }

    public static Dialog shownDialog() {
        // ShadowDialog keeps the latest dialog even after it is dismissed, so isShowing filters
        // out one already closed.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** A tap on a grid cell, with the cell the grid shows for it. */
    static void tap(GridView grid, int position) {
        // The cell is built fresh by the adapter with no view to reuse, and the position is passed
        // as the item id as well.
        View cell = grid.getAdapter().getView(position, null, grid);
        grid.getOnItemClickListener().onItemClick(grid, cell, position, position);
    }

    /** Registers the stand-in printer as the app does after a search: identity, capabilities, store. */
    public static void registerPrinter(StandInPrinter printer) {
        // Address and MAC come first, then the identity, then the capabilities, which must return
        // 0, then format detection and validation, all before the settings reach the store.
        PrinterSettings settings = (PrinterSettings) SettingsFactory.createSettings();
        settings.setIpAddress(printer.setting("address"));
        settings.setMacAddress(printer.setting("mac"));
        UdpSearch.setIdentity(settings, printer.identity());
        assertEquals(0, settings.refreshCapabilities());
        settings.detectFormat();
        settings.validateSettings();
        PrinterStore store = new PrinterStore(RuntimeEnvironment.getApplication());
        // The settings are saved first and then selected as the current printer.
        store.saveSettings(settings);
        store.selectPrinter(settings);
    }

    static PrinterSettings savedPrinter(StandInPrinter printer) {
        // Looks the printer up by its MAC, so it returns what the store holds after the screens
        // have changed it.
        return (PrinterSettings) new PrinterManager(RuntimeEnvironment.getApplication())
                .getPrinter(printer.setting("mac"));
    }

    /** The print settings screen for the images, as the image selection opens it. */
    public static PrinterMainActivity settingsScreen(List<File> files) {
        // Each file becomes an ImageData built from its file Uri; setup runs the screen's whole
        // start with the extras set below.
        ArrayList<ImageData> images = new ArrayList<>();
        for (File file : files) {
            images.add(new ImageData(Uri.fromFile(file), RuntimeEnvironment.getApplication().getContentResolver()));
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PrinterMainActivity.class);
        intent.putParcelableArrayListExtra("params.IMAGE_DATA", images);
        intent.putExtra("params.FLG_FUNCTION", 0);
        intent.putExtra("params.FLG_PRINT_TARGET", 0);
        return Robolectric.buildActivity(PrinterMainActivity.class, intent).setup().get();
    }

    static String rowValue(Activity activity, int row) {
        // Reads the value label of a settings row through its elementName child.
        return ((TextView) activity.findViewById(row).findViewById(R.id.elementName)).getText().toString();
    }

    /** Opens a setting row's chooser, picks the item with the given label and brings the result back. */
    static void choose(PrinterMainActivity main, int row, int type, String label) {
        // The row click must start PreferActivity with the expected setting type; the default of
        // -1 makes a missing extra fail.
        main.findViewById(row).performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(PreferActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(type, open.getIntExtra("params.SELECT_SETTING_TYPE", -1));
        PreferActivity prefer = Robolectric.buildActivity(PreferActivity.class, open).setup().get();
        ListView list = (ListView) ((ViewGroup) prefer.findViewById(android.R.id.content)).getChildAt(0);
        // The loop has no break, so with a label listed twice the last position wins; -1 stays
        // when the label is absent and the next assertion fails.
        int position = -1;
        for (int i = 0; i < list.getCount(); i++) {
            if (label.equals(list.getItemAtPosition(i))) {
                position = i;
            }
        }
        assertTrue(label + " offered", position >= 0);
        // The item click must finish the chooser; its result code and data are then handed to the
        // main screen as an activity result for the intent that opened it.
        list.performItemClick(null, position, position);
        assertTrue(prefer.isFinishing());
        shadowOf(main).receiveResult(open, shadowOf(prefer).getResultCode(), shadowOf(prefer).getResultIntent());
    }

    /** Starts the printing screen that the given one started; its bindService reaches a real PrintService. */
    public static ActivityController<IJPrintingActivity> startPrinting(Activity from) {
        // The started intent is taken here and must be for IJPrintingActivity.
        Intent printing = shadowOf(from).getNextStartedActivity();
        assertEquals(IJPrintingActivity.class.getName(), printing.getComponent().getClassName());
        Application app = RuntimeEnvironment.getApplication();
        // The service is created and its binder registered for bindService before the printing
        // screen is built, since the screen binds during its setup.
        PrintService service = Robolectric.buildService(PrintService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PrintService.class),
                service.onBind(null));
        return Robolectric.buildActivity(IJPrintingActivity.class, printing).setup();
    }

    /** The pre-check runs while the settings screen waits, then the printing screen opens. */
    public static ActivityController<IJPrintingActivity> printWithPrecheck(PrinterMainActivity main) throws Exception {
        // Two waits follow: up to 60000 ms for the settings screen to start
        // IJPrintSettingActivity, then up to 15000 ms for that screen to start printing and finish
        // itself.
        main.findViewById(R.id.btn_print).performClick();
        // a Wi-Fi Direct printer is connected again first, on a worker thread
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null, 60000);
        IJPrintSettingActivity setting = StartAppTest.follow(main, IJPrintSettingActivity.class);
        waitFor(() -> shadowOf(setting).peekNextStartedActivity() != null, 15000);
        assertTrue(setting.isFinishing());
        return startPrinting(setting);
    }

    /** Waits for the end dialog, presses OK and lets the screen close. */
    public static void endPrinting(ActivityController<IJPrintingActivity> screen) throws Exception {
        // The end dialog must carry the print-end message; OK then sets RESULT_OK and finishes the
        // screen, and the controller goes through pause, stop and destroy.
        waitFor(() -> shownDialog() != null, 30000);
        AlertDialog end = (AlertDialog) shownDialog();
        assertEquals(screen.get().getString(R.string.n16_6_msg_print_end), shadowOf(end).getMessage().toString());
        end.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Activity.RESULT_OK, shadowOf(screen.get()).getResultCode());
        assertTrue(screen.get().isFinishing());
        screen.pause().stop().destroy();
    }

    @Test
    public void imageSelect_listsTheFolder_limitsTheSelection_andHandsItOn() throws Exception {
        // Forty images, one more than the selection limit of 39 checked below.
        List<File> files = writeImages(Environment.getExternalStorageDirectory(), 40);
        SelectActivity menu = Robolectric.buildActivity(SelectActivity.class).setup().get();
        // The menu first starts another screen; answering it with RESULT_OK lets the menu go on to
        // the photo print button.
        shadowOf(menu).receiveResult(shadowOf(menu).getNextStartedActivity(), Activity.RESULT_OK, null);
        menu.findViewById(R.id.photoprintView).performClick();
        ImageSelectActivity select = StartAppTest.follow(menu, ImageSelectActivity.class);
        GridView grid = select.findViewById(R.id.imgS_GridView);
        waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 40, 5000);
        View print = select.findViewById(R.id.imgS_btn_print);
        TextView count = select.findViewById(R.id.imgS_num_select);
        // With nothing selected the print button is disabled.
        assertFalse(print.isEnabled());

        for (int i = 0; i < 39; i++) {
            tap(grid, i);
        }
        assertTrue(print.isEnabled());
        assertEquals(String.format(select.getString(R.string.n3_3_images), 39), count.getText().toString());
        // The 40th tap goes past the limit of 39 and shows the limit dialog.
        tap(grid, 39);
        AlertDialog limit = (AlertDialog) shownDialog();
        assertEquals(String.format(select.getString(R.string.n5_2_msg_number_limit), 39),
                shadowOf(limit).getMessage().toString());
        limit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Tapping images 2 to 38 again deselects those 37, leaving 39 − 37 = 2 selected, images 0
        // and 1.
        for (int i = 2; i < 39; i++) {
            tap(grid, i);
        }
        assertEquals(String.format(select.getString(R.string.n3_3_images), 2), count.getText().toString());

        // A long press on cell 5 opens the viewer on that single image.
        grid.getOnItemLongClickListener().onItemLongClick(grid, null, 5, 5);
        Intent viewer = shadowOf(select).getNextStartedActivity();
        assertEquals(ViewerActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals(files.get(5).getPath(), viewer.getStringArrayExtra("params.ORG_PATH")[0]);
        StartAppTest.screenshot(select, "image-select.png");

        // The print button hands on the selection in grid order, image 0 before image 1.
        print.performClick();
        Intent main = shadowOf(select).getNextStartedActivity();
        assertEquals(PrinterMainActivity.class.getName(), main.getComponent().getClassName());
        ArrayList<ImageData> images = main.getParcelableArrayListExtra("params.IMAGE_DATA");
        assertEquals(2, images.size());
        assertEquals(files.get(0).getPath(), images.get(0).getSourceUri().getPath());
        assertEquals(files.get(1).getPath(), images.get(1).getSourceUri().getPath());

        // the folder button: clear the selection, then pick the Pictures category
        List<File> pictures = writeImages(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), 3);
        select.getWindow().findViewById(R.id.folderbutton).performClick();
        ((AlertDialog) shownDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The idle lets the category list become the latest dialog before item 4 is clicked.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf((AlertDialog) shownDialog()).clickOnItem(4);
        // The three new images replace the list, the selection is empty again, and the folder
        // label shows the folder's path.
        waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 3, 5000);
        assertFalse(print.isEnabled());
        TextView folder = select.findViewById(R.id.imgS_txt_current_folder);
        assertEquals(pictures.get(0).getParent(), folder.getText().toString());

        // the chosen-folder category opens the folder browser: one folder up, into DCIM, OK
        List<File> camera = writeImages(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), 2);
        select.getWindow().findViewById(R.id.folderbutton).performClick();
        shadowOf((AlertDialog) shownDialog()).clickOnItem(5);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog browser = (AlertDialog) shownDialog();
        ListView folders = browser.findViewById(R.id.select_folder);
        // Row 0 goes up one folder; the loop then searches the remaining rows for the one named
        // DCIM and opens it.
        folders.performItemClick(null, 0, 0);
        for (int i = 1; i < folders.getAdapter().getCount(); i++) {
            View row = folders.getAdapter().getView(i, null, folders);
            if (((TextView) row.findViewById(R.id.folder_name)).getText().toString().equals("DCIM")) {
                folders.performItemClick(row, i, i);
                break;
            }
        }
        // OK takes the browsed folder, whose two images then fill the grid.
        browser.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 2, 5000);
        assertEquals(camera.get(0).getParent(), folder.getText().toString());
    }

    @Test
    public void printSettings_searchFirst_thenTheChosenSettingsAreSaved() throws Exception {
        PrinterMainActivity main = settingsScreen(writeImages(Environment.getExternalStorageDirectory(), 2));
        // no printer yet: the search comes first, and its result rebuilds the screen
        Intent search = shadowOf(main).getNextStartedActivity();
        // No printer is saved, so the screen starts the search first.
        assertEquals(SearchActivity.class.getName(), search.getComponent().getClassName());
        registerPrinter(printer);
        // The printer is registered before the search result arrives, so the rebuilt screen shows
        // its name, both images and the default A4 size.
        shadowOf(main).receiveResult(search, Activity.RESULT_OK, null);
        assertEquals("Atelier Test Printer", ((TextView) main.findViewById(R.id.printerName)).getText().toString());
        assertEquals(2, ((Gallery) main.findViewById(R.id.gallery)).getAdapter().getCount());
        assertEquals("A4", rowValue(main, R.id.btn_Func1));

        // Each choose call also checks the chooser's setting type: 0 for size, 1 for media, 2 for
        // border and 6 for copies.
        choose(main, R.id.btn_Func1, 0, "4\"x6\" (10x15cm)");
        choose(main, R.id.btn_Func2, 1, "Glossy photo paper");
        choose(main, R.id.btn_Func3, 2, "Borderless");
        choose(main, R.id.btn_subFunc2, 6, "2");
        assertEquals("4\"x6\" (10x15cm)", rowValue(main, R.id.btn_Func1));
        assertEquals("Glossy photo paper", rowValue(main, R.id.btn_Func2));
        assertEquals("Borderless", rowValue(main, R.id.btn_Func3));
        // Two copies of each of the two images give 2 × 2 = 4.
        assertEquals(String.format(main.getString(R.string.n3_3_images), 4),
                ((TextView) main.findViewById(R.id.num_pic)).getText().toString());
        PrinterSettings saved = savedPrinter(printer);
        // The choices are already in the store, as the numbers it keeps for size, media, border
        // and copies.
        assertEquals(9, saved.getImgPaperSize());
        assertEquals(10, saved.getImgMediaType());
        assertEquals(2, saved.getImgBorderType());
        assertEquals(2, saved.getImgCopies());

        // the printer's own paper settings: the rows hide, and the mode is saved
        main.findViewById(R.id.autosettingBtn).performClick();
        assertEquals(View.GONE, main.findViewById(R.id.settinglist).getVisibility());
        assertEquals(2, savedPrinter(printer).getImgAutoSetting());
        main.findViewById(R.id.autosettingBtn).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.settinglist).getVisibility());
        assertEquals(1, savedPrinter(printer).getImgAutoSetting());
        StartAppTest.screenshot(main, "print-settings.png");

        // Change printer opens the search again.
        main.findViewById(R.id.btnChangePrinter).performClick();
        assertEquals(SearchActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void print_twoImagesReachThePrinterByteForByte() throws Exception {
        registerPrinter(printer);
        List<File> files = writeImages(Environment.getExternalStorageDirectory(), 2);
        PrinterMainActivity main = settingsScreen(files);
        // One click switches to the printer's own paper settings, the mode saved as 2 in the
        // settings test.
        main.findViewById(R.id.autosettingBtn).performClick();
        ActivityController<IJPrintingActivity> screen = printWithPrecheck(main);

        // The count and indicator are read while the end dialog is still showing, before
        // endPrinting dismisses it.
        waitFor(() -> shownDialog() != null, 30000);
        IJPrintingActivity printing = screen.get();
        assertEquals(String.format(printing.getString(R.string.n7_22_print_img_total), 2, 2),
                ((TextView) printing.findViewById(R.id.textCount)).getText().toString());
        assertEquals(10000, ((ProgressIndicator) printing.findViewById(R.id.indicator)).getCurrentPercentage());
        StartAppTest.screenshot(printing, "printing.png");
        endPrinting(screen);

        // one job per image, the last image first, each holding the file's exact bytes
        List<Job> jobs = printer.printJobs();
        assertEquals(2, jobs.size());
        for (int i = 0; i < 2; i++) {
            assertEquals(Job.State.ENDED, jobs.get(i).state());
            assertEquals(1, jobs.get(i).pages().size());
            // For i = 0 the job holds file 1 and for i = 1 file 0, hence the index 1 − i.
            assertArrayEquals(Files.readAllBytes(files.get(1 - i).toPath()), jobs.get(i).pages().get(0));
        }
        // No bytes reached the printer outside a job.
        assertEquals(0, printer.strayBytes());
    }

    @Test
    public void print_aChmpPrinterTakesTheImageOnPort9100() throws Exception {
        // CHMP in the device ID is network protocol 2: SNMP search, CHMP status, printing protocol 3
        String sets = printer.setting("command.sets");
        // The change lasts for this test only; finally restores the saved value whatever the
        // outcome.
        printer.set("command.sets", "IVEC,CHMP");
        try {
            registerPrinter(printer);
            // Registration takes the printing protocol from the device ID, which now gives 3.
            assertEquals(3, savedPrinter(printer).getProtocolPrinting());
            List<File> files = writeImages(Environment.getExternalStorageDirectory(), 1);
            PrinterMainActivity main = settingsScreen(files);
            main.findViewById(R.id.autosettingBtn).performClick();
            endPrinting(printWithPrecheck(main));
            List<Job> jobs = printer.printJobs();
            assertEquals(1, jobs.size());
            assertEquals(Job.State.ENDED, jobs.get(0).state());
            assertArrayEquals(Files.readAllBytes(files.get(0).toPath()), jobs.get(0).pages().get(0));
            assertEquals(0, printer.strayBytes());
        } finally {
            printer.set("command.sets", sets);
        }
    }

    @Test
    public void print_anImageRemovedOnceThePrintStarted_failsTheChmpJob() throws Exception {
        String sets = printer.setting("command.sets");
        printer.set("command.sets", "IVEC,CHMP");
        try {
            registerPrinter(printer);
            List<File> files = writeImages(Environment.getExternalStorageDirectory(), 1);
            PrinterMainActivity main = settingsScreen(files);
            main.findViewById(R.id.autosettingBtn).performClick();
            ActivityController<IJPrintingActivity> screen = printWithPrecheck(main);
            // the printing screen has checked the image; it goes before the job reads it
            assertTrue(files.get(0).delete());
            waitFor(() -> shownDialog() != null, 30000);
            AlertDialog end = (AlertDialog) shownDialog();
            assertEquals(screen.get().getString(R.string.n17_5_msg_cant_comm_print), shadowOf(end).getMessage().toString());
            end.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            screen.pause().stop().destroy();
        } finally {
            printer.set("command.sets", sets);
        }
    }

    @Test
    public void print_twoCassettesAskWhichPaperToUse() throws Exception {
        registerPrinter(printer);
        String loaded = printer.setting("cassettes");
        // Two cassettes are loaded, so the app asks which paper to use; the second entry, 9:10,
        // shows up as papersize 9 and mediatype 10 on the job.
        printer.set("cassettes", "4:1,9:10");
        try {
            PrinterMainActivity main = settingsScreen(writeImages(Environment.getExternalStorageDirectory(), 1));
            main.findViewById(R.id.autosettingBtn).performClick();
            main.findViewById(R.id.btn_print).performClick();
            IJPrintSettingActivity setting = StartAppTest.follow(main, IJPrintSettingActivity.class);
            // Waits up to 15 s for a dialog that holds the cassette list.
            waitFor(() -> shownDialog() != null && shownDialog().findViewById(R.id.list) != null, 15000);
            ListView cassettes = shownDialog().findViewById(R.id.list);
            assertEquals(2, cassettes.getCount());
            assertEquals(String.format(setting.getString(R.string.n70_3_select_cassette_item), "Glossy photo paper",
                    "4\"x6\" (10x15cm)"), cassettes.getItemAtPosition(1));
            // Item 1 picks the second cassette; the idle lets the screen act on the choice before
            // startPrinting takes the next screen.
            cassettes.performItemClick(null, 1, 1);
            shadowOf(Looper.getMainLooper()).idle();

            endPrinting(startPrinting(setting));
            assertEquals("9", printer.printJobs().get(0).configuration().get("papersize"));
            assertEquals("10", printer.printJobs().get(0).configuration().get("mediatype"));
        } finally {
            printer.set("cassettes", loaded);
        }
    }

    @Test
    public void print_cancelStopsTheJobOnThePrinter() throws Exception {
        registerPrinter(printer);
        PrinterMainActivity main = settingsScreen(writeImages(Environment.getExternalStorageDirectory(), 2));
        // Without the auto-setting click, the print button starts the printing screen straight
        // from the settings screen, which startPrinting's class check requires.
        main.findViewById(R.id.btn_print).performClick();
        ActivityController<IJPrintingActivity> screen = startPrinting(main);
        TextView info = screen.get().findViewById(R.id.textInfo);
        // Cancelling only once the printing text shows means a job is already running on the
        // printer.
        waitFor(() -> info.getText().toString().equals(screen.get().getString(R.string.n16_1_printing)), 20000);

        screen.get().findViewById(R.id.btn_cancel).performClick();
        waitFor(() -> screen.get().isFinishing(), 20000);
        screen.pause().stop().destroy();
        // Waits until no job is active; fewer than two print jobs and an aborted last job show
        // that the cancel reached the printer before the second image was done.
        waitFor(() -> printer.jobs().stream().noneMatch(job -> job.state() == Job.State.ACTIVE), 5000);
        assertTrue(printer.printJobs().size() < 2);
        List<Job> jobs = printer.jobs();
        assertEquals(Job.State.ABORTED, jobs.get(jobs.size() - 1).state());
    }

    @Test
    public void print_paperOutShowsTheMessageWithItsSupportCode_andGoesOnOnceLoaded() throws Exception {
        registerPrinter(printer);
        List<File> files = writeImages(Environment.getExternalStorageDirectory(), 1);
        // Set before printing, so the first job meets the error.
        printer.setPrintError(StandInPrinter.PrintError.PAPER_OUT);
        PrinterMainActivity main = settingsScreen(files);
        main.findViewById(R.id.btn_print).performClick();
        ActivityController<IJPrintingActivity> screen = startPrinting(main);
        TextView error = screen.get().findViewById(R.id.textError);
        waitFor(() -> error.getVisibility() == View.VISIBLE, 20000);
        // The message is the paper-not-set text, a newline, then the printer's support code for
        // paper out.
        assertEquals(screen.get().getString(R.string.n17_1_msg_paper_not_set) + "\n"
                + printer.setting("support_code.paper_out"), error.getText().toString());
        StartAppTest.screenshot(screen.get(), "printing-paper-out.png");

        // Clearing the error lets the same print go on to its end dialog, and the page still holds
        // the file's exact bytes.
        printer.setPrintError(StandInPrinter.PrintError.NONE);
        endPrinting(screen);
        assertArrayEquals(Files.readAllBytes(files.get(0).toPath()), printer.printJobs().get(0).pages().get(0));
    }
}
