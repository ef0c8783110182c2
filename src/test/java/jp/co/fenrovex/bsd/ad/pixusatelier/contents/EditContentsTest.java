package jp.co.fenrovex.bsd.ad.pixusatelier.contents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

import jp.co.fenrovex.bsd.ad.pixusatelier.R;
import jp.co.fenrovex.bsd.ad.pixusatelier.StartAppTest;
import jp.co.fenrovex.bsd.ad.pixusatelier.content.FontUnpackTask;
import jp.co.fenrovex.bsd.ad.pixusatelier.photo.PhotoPrintTest;
import jp.co.fenrovex.bsd.ad.pixusatelier.ui.activity.EditContentsActivity;
import jp.co.fenrovex.bsd.ad.pixusatelier.ui.activity.ViewerActivity;
import jp.co.fenrovex.bsd.ad.pixusatelier.ui.helper.TextAreaView;
import jp.co.fenrovex.bsd.ad.sdk.extension.media.AppConstants;
import stubs.web.StandInWebServer;

/** The text editor of a downloaded content: text, font, colour, size, alignment, preview. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditContentsTest {

    /**
     * The server is started once for the class, so the download inside the test finds it already
     * listening; stopServer releases it when the class ends.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        StandInWebServer.start();
    }

    @AfterClass
    public static void stopServer() {
        StandInWebServer.stop();
    }

    /** Pixels of the colour (roughly, as JPEG keeps it) inside the rectangle. */
    static int pixelsOf(Bitmap image, int color, int x, int y, int w, int h) {
        // Visits every pixel of columns x to x+w-1 and rows y to y+h-1, so the rectangle must lie
        // inside the image, because getPixel throws outside it; an empty rectangle counts 0.
        int count = 0;
        for (int i = x; i < x + w; i++) {
            for (int j = y; j < y + h; j++) {
                int p = image.getPixel(i, j);
                // Adds up the red, green and blue differences and ignores alpha. Example: pixel
                // 0x50C0E0 against 0x48BEE5 differs by 8+2+5 = 15, below 60, so it counts.
                if (Math.abs(Color.red(p) - Color.red(color)) + Math.abs(Color.green(p) - Color.green(color))
                        + Math.abs(Color.blue(p) - Color.blue(color)) < 60) {
                    count++;
                }
            }
        }
        return count;
    }

    @Test
    public void editText_fontColourSizeAlignment_appliedToAll_previewShowsTheEditedImage() throws Exception {
        // Set before any activity starts, so code that checks the storage state sees it mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // the main menu unpacks the bundled fonts at its start
        new FontUnpackTask(RuntimeEnvironment.getApplication()).execute();
        File kaushan = new File(RuntimeEnvironment.getApplication().getFilesDir(), "06_KaushanScript-Regular.otf");
        // Waits up to ten seconds for the Kaushan font, the one the test picks later, so the font
        // list is built with it on disk.
        PhotoPrintTest.waitFor(kaushan::isFile, 10000);

        // The viewer is started with the intent that ContentsTest.download returns for the
        // greeting-card content.
        ViewerActivity viewer = Robolectric.buildActivity(ViewerActivity.class,
                ContentsTest.download("greeting-card")).setup().get();
        viewer.findViewById(R.id.btnEditContents).performClick();
        // Tapping edit finishes the viewer and starts the editor in its place.
        assertTrue(viewer.isFinishing());
        EditContentsActivity edit = StartAppTest.follow(viewer, EditContentsActivity.class);
        // Runs the work posted to the main looper, so the editor's page is built before its
        // children are counted.
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup page = edit.findViewById(R.id.contentsBaseLayout);
        // Of the three children, the two text areas are at indexes 1 and 2, and child 0 is not
        // cast to one.
        assertEquals(3, page.getChildCount());
        TextAreaView first = (TextAreaView) page.getChildAt(1);
        TextAreaView second = (TextAreaView) page.getChildAt(2);

        // Tapping an area shows the edit panel, and text typed into the input field is reflected
        // at once in that area.
        first.performClick();
        assertEquals(View.VISIBLE, edit.findViewById(R.id.layout_mode_edit).getVisibility());
        ((EditText) edit.findViewById(R.id.window_input_text)).setText("Happy birthday");
        assertEquals("Happy birthday", first.getText());

        edit.findViewById(R.id.btn_property_font).performClick();
        ListView fonts = edit.findViewById(R.id.window_font_list);
        assertEquals(7, fonts.getCount()); // the system font and the six unpacked
        assertEquals(edit.getString(R.string.n1008_21_kaushanscript_font), fonts.getItemAtPosition(6));
        // Position 6 is the Kaushan entry, yet the area stores font id 5, one below its list
        // position.
        fonts.performItemClick(null, 6, 6);
        assertEquals(5, first.getFontId());

        edit.findViewById(R.id.btn_property_color).performClick();
        // The swatch tapped is the first child of the first cell of palette row 2; the asserted
        // colour is the one it sets.
        ViewGroup palette = edit.findViewById(R.id.window_color_layout);
        ((ViewGroup) ((ViewGroup) palette.getChildAt(2)).getChildAt(0)).getChildAt(0).performClick();
        assertEquals(0xFF48BEE5, first.getColor());

        edit.findViewById(R.id.btn_property_size).performClick();
        // Thirty taps on plus; the assertions pin the resulting size at 40 and the size label at
        // n1008_7_pt formatted with that number.
        for (int i = 0; i < 30; i++) {
            edit.findViewById(R.id.btn_size_plus).performClick();
        }
        assertEquals(40, first.getTextSize());
        assertEquals(String.format(edit.getString(R.string.n1008_7_pt), 40),
                ((TextView) edit.findViewById(R.id.tv_text_size)).getText().toString());
        edit.findViewById(R.id.btn_align_left).performClick();
        edit.findViewById(R.id.btn_align_top).performClick();
        assertEquals(TextAreaView.HorizontalAlign.LEFT, first.getAlignH());
        assertEquals(TextAreaView.VerticalAlign.TOP, first.getAlignV());

        // Apply-all asks for confirmation first, so the copy happens only after the positive
        // button. The idle calls let the dialog appear and then let its handler run.
        edit.findViewById(R.id.btn_applyall).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog all = (AlertDialog) PhotoPrintTest.shownDialog();
        assertEquals(edit.getString(R.string.n1008_4_apply_all_message), shadowOf(all).getMessage().toString());
        all.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The second area now carries the text and the properties set on the first.
        assertEquals("Happy birthday", second.getText());
        assertEquals(5, second.getFontId());
        assertEquals(0xFF48BEE5, second.getColor());
        assertEquals(40, second.getTextSize());
        assertEquals(TextAreaView.HorizontalAlign.LEFT, second.getAlignH());

        // Done switches the editor to preview mode, and the screenshot records that state.
        edit.findViewById(R.id.btn_done_edit).performClick();
        assertEquals(View.VISIBLE, edit.findViewById(R.id.layout_mode_prev).getVisibility());
        StartAppTest.screenshot(edit, "contents-edit.png");
        edit.findViewById(R.id.tv_prev).performClick();
        // The preview activity is not started at once, so the test polls for it for up to fifteen
        // seconds before taking it off the queue.
        PhotoPrintTest.waitFor(() -> shadowOf(edit).peekNextStartedActivity() != null, 15000);
        Intent preview = shadowOf(edit).getNextStartedActivity();
        // The image paths travel as a string array under params.ORG_PATH, and the first path must
        // be editedImage.jpg in AppConstants.outputDir.
        String[] paths = preview.getStringArrayExtra("params.ORG_PATH");
        assertEquals(new File(AppConstants.outputDir, "editedImage.jpg").getPath(), paths[0]);

        // the text is drawn into both areas of the page (x, y, w, h from textarea.xml), nowhere else
        Bitmap edited = BitmapFactory.decodeFile(paths[0]);
        // The first box covers columns 120 to 599 and rows 1260 to 1439, the second rows 1500 to
        // 1639, and each must hold over 500 matching pixels. The full-width band above row 1260
        // must hold none, so the image must be at least 1200 wide and 1640 tall.
        assertTrue(pixelsOf(edited, 0xFF48BEE5, 120, 1260, 480, 180) > 500);
        assertTrue(pixelsOf(edited, 0xFF48BEE5, 120, 1500, 480, 140) > 500);
        assertEquals(0, pixelsOf(edited, 0xFF48BEE5, 0, 0, 1200, 1260));

        // Opened with the preview intent, the viewer shows only the edited image and hides PDF
        // printing and editing.
        ViewerActivity shown = Robolectric.buildActivity(ViewerActivity.class, preview).setup().get();
        assertEquals(1, ((Gallery) shown.findViewById(R.id.scan_result)).getAdapter().getCount());
        assertEquals(View.GONE, shown.findViewById(R.id.btnPDFPrint).getVisibility());
        assertEquals(View.GONE, shown.findViewById(R.id.btnEditContents).getVisibility());
    }
}
