/*
 * Tests printing a downloaded content from ViewerActivity on a StandInPrinter. Each test gets a
 * fresh, registered printer from PhotoPrintTest, downloads an item with ContentsTest.download,
 * presses the viewer's print button and prints through PhotoPrintTest's precheck helpers. The jobs
 * the printer received are then compared with the downloaded page files and with the settings the
 * archive carries. The alignment test also measures, in the decoded JPEGs, how far the frame's
 * dark border moved.
 */
package jp.co.fenrovex.bsd.ad.pixusatelier.contents;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.widget.TextView;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

import jp.co.fenrovex.bsd.ad.pixusatelier.R;
import jp.co.fenrovex.bsd.ad.pixusatelier.StartAppTest;
import jp.co.fenrovex.bsd.ad.pixusatelier.photo.PhotoPrintTest;
import jp.co.fenrovex.bsd.ad.pixusatelier.ui.activity.AdjustPosActivity;
import jp.co.fenrovex.bsd.ad.pixusatelier.ui.activity.PrinterMainActivity;
import jp.co.fenrovex.bsd.ad.pixusatelier.ui.activity.ViewerActivity;
import jp.co.fenrovex.bsd.ad.sdk.core.capability.PrinterManager;
import stubs.printer.Job;
import stubs.printer.StandInPrinter;
import stubs.web.StandInWebServer;

/** A downloaded content printed from the viewer on the stand-in printer, with its own print settings. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ContentsPrintTest {

    /**
     * Replaced in setUp before every test, so jobs never carry over between tests.
     */
    private StandInPrinter printer;

    @BeforeClass
    public static void startServer() throws Exception {
        StandInWebServer.start();
    }

    @AfterClass
    public static void stopServer() {
        StandInWebServer.stop();
    }

    @Before
    public void setUp() {
        // A new printer per test, registered before any print screen opens.
        printer = PhotoPrintTest.startAfresh();
        PhotoPrintTest.registerPrinter(printer);
    }

    /** Downloads the item and presses the viewer's print button: the print settings screen. */
    static PrinterMainActivity printFromViewer(String item, String[] pages) throws Exception {
        Intent open = ContentsTest.download(item);
        String[] paths = open.getStringArrayExtra("params.ORG_PATH");
        // pages is filled for the caller: it must be at least as long as the item's page list, 2
        // for greeting-card and 1 for photo-frame, or arraycopy throws.
        System.arraycopy(paths, 0, pages, 0, paths.length);
        ViewerActivity viewer = Robolectric.buildActivity(ViewerActivity.class, open).setup().get();
        viewer.findViewById(R.id.btnPDFPrint).performClick();
        return StartAppTest.follow(viewer, PrinterMainActivity.class);
    }

    static String row(Activity activity, int row) {
        // Each settings row is a view holding an elementName label whose text is the row's value,
        // e.g. "L (89x127mm)".
        return ((TextView) activity.findViewById(row).findViewById(R.id.elementName)).getText().toString();
    }

    /** The first column (axis 0) or row (axis 1) of the frame's dark border, through the middle. */
    static int border(byte[] jpeg, int axis) {
        Bitmap image = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        // Scans from index 0 along the middle row (axis 0) or middle column (axis 1); with no dark
        // pixel the index passes the edge and getPixel throws.
        for (int i = 0; ; i++) {
            int p = axis == 0 ? image.getPixel(i, image.getHeight() / 2) : image.getPixel(image.getWidth() / 2, i);
            // A sum below 384 is an average under 128 per channel, so the pixel counts as dark.
            if (Color.red(p) + Color.green(p) + Color.blue(p) < 384) {
                return i;
            }
        }
    }

    @Test
    public void print_bothPagesReachThePrinter_onTheArchivesPaperMediaAndBorder() throws Exception {
        String[] pages = new String[2];
        PrinterMainActivity main = printFromViewer("greeting-card", pages);
        // The paper row already shows L, taken from the archive's settings, before anything is
        // changed.
        assertEquals("L (89x127mm)", row(main, R.id.btn_Func1));
        PhotoPrintTest.endPrinting(PhotoPrintTest.printWithPrecheck(main));

        List<Job> jobs = printer.printJobs();
        // One job per page, so two for greeting-card.
        assertEquals(2, jobs.size());
        for (int i = 0; i < 2; i++) {
            assertEquals(Job.State.ENDED, jobs.get(i).state());
            // Job i carries page 1 - i: the pages arrive in reverse, page2.jpg first, and their
            // bytes reach the printer unchanged.
            assertArrayEquals(Files.readAllBytes(Paths.get(pages[1 - i])), jobs.get(i).pages().get(0));
            Map<String, String> settings = jobs.get(i).configuration();
            assertEquals("14", settings.get("papersize")); // L
            assertEquals("10", settings.get("mediatype")); // glossy
            assertEquals("2", settings.get("borderlessprint")); // borderless
        }
    }

    /** AdjustPosActivity changes the offset used for the printed image. */
    @Test
    public void alignment_movesThePrintedFrameBy1mmRightAndHalfAMillimetreDown() throws Exception {
        String[] pages = new String[1];
        PrinterMainActivity main = printFromViewer("photo-frame", pages);
        // btn_subFunc2 opens the alignment screen; its intent is kept to report a result back to
        // the print screen.
        main.findViewById(R.id.btn_subFunc2).performClick();
        Intent adjustIntent = shadowOf(main).getNextStartedActivity();
        AdjustPosActivity adjust = Robolectric.buildActivity(AdjustPosActivity.class, adjustIntent).setup().get();
        // Each press moves 0.1 mm, so ten presses right read 1.0 and five down 0.5.
        for (int i = 0; i < 10; i++) {
            adjust.findViewById(R.id.imageButtonRight).performClick();
        }
        for (int i = 0; i < 5; i++) {
            adjust.findViewById(R.id.imageButtonDown).performClick();
        }
        assertEquals(String.format(adjust.getString(R.string.n1003_3_print_align_right), 1.0f),
                ((TextView) adjust.findViewById(R.id.adjustTextX)).getText().toString());
        StartAppTest.screenshot(adjust, "contents-alignment.png");
        // Even a cancelled result leaves the adjusted offset in place, and the row shows down 0.5
        // and right 1.0.
        shadowOf(main).receiveResult(adjustIntent, Activity.RESULT_CANCELED, null);
        assertEquals(String.format(main.getString(R.string.n1003_5_print_align_low), 0.5f) + "/"
                + String.format(main.getString(R.string.n1003_3_print_align_right), 1.0f), row(main, R.id.btn_subFunc2));
        PhotoPrintTest.endPrinting(PhotoPrintTest.printWithPrecheck(main));

        // at 300 dpi 1.0 mm is 11.8 pixels and 0.5 mm 5.9: the frame's border moved that far
        Job job = printer.printJobs().get(0);
        byte[] source = Files.readAllBytes(Paths.get(pages[0]));
        byte[] printed = job.pages().get(0);
        // Each shift must be within one pixel of the expected distance.
        assertEquals(11.8, border(printed, 0) - border(source, 0), 1.0);
        assertEquals(5.9, border(printed, 1) - border(source, 1), 1.0);
        assertEquals("4", job.configuration().get("papersize")); // A4, plain, with border
        assertEquals("1", job.configuration().get("mediatype"));
        assertEquals("1", job.configuration().get("borderlessprint"));
    }
}
