/*
 * Tests the favourites and history lists opened from ManyPrintActivity's buttons. Favourites are
 * created with ContentsTest.favourite, which drives the contents browser against StandInWebServer.
 * Each list is then checked through its ListView, its dialogs and ContentStore, where list 0 holds
 * the favourites. The server runs once for the whole class, and external storage is reported
 * mounted before each test.
 */
package jp.co.fenrovex.bsd.ad.pixusatelier.contents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

import jp.co.fenrovex.bsd.ad.pixusatelier.R;
import jp.co.fenrovex.bsd.ad.pixusatelier.StartAppTest;
import jp.co.fenrovex.bsd.ad.pixusatelier.content.ContentStore;
import jp.co.fenrovex.bsd.ad.pixusatelier.photo.PhotoPrintTest;
import jp.co.fenrovex.bsd.ad.pixusatelier.ui.activity.ContentsActivity;
import jp.co.fenrovex.bsd.ad.pixusatelier.ui.activity.ContentsListActivity;
import jp.co.fenrovex.bsd.ad.pixusatelier.ui.activity.ManyPrintActivity;
import jp.co.fenrovex.bsd.ad.sdk.extension.media.AppConstants;
import stubs.web.StandInWebServer;

/** The favourites and history lists of the contents menu, filled through the contents browser. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ContentsListTest {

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
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /**
     * Builds the menu, presses the given button and returns the list activity that the click
     * started.
     */
    static ContentsListActivity openList(int button) {
        ManyPrintActivity menu = Robolectric.buildActivity(ManyPrintActivity.class).setup().get();
        menu.findViewById(button).performClick();
        return StartAppTest.follow(menu, ContentsListActivity.class);
    }

    @Test
    public void favourites_listedWithThumbnails_openAnItem_andRemoveOneAfterYes() throws Exception {
        ContentsTest.favourite(ContentsTest.ITEMS + "greeting-card.html");
        ContentsTest.favourite(ContentsTest.ITEMS + "photo-frame.html");
        ContentsListActivity list = openList(R.id.favoritebutton);
        ListView rows = list.findViewById(R.id.listview);
        // Two rows for the two favourites; row 1 is the second one added.
        assertEquals(2, rows.getCount());
        View row = rows.getAdapter().getView(1, null, rows);
        assertEquals("Photo frame", ((TextView) row.findViewById(R.id.title)).getText().toString());
        BitmapDrawable thumbnail = (BitmapDrawable) ((ImageView) row.findViewById(R.id.thumbnail)).getDrawable();
        assertEquals(170, thumbnail.getBitmap().getWidth());
        StartAppTest.screenshot(list, "contents-favourites.png");

        // Clicking row 1 starts the browser on that favourite's page URL.
        rows.performItemClick(row, 1, 1);
        Intent open = shadowOf(list).getNextStartedActivity();
        assertEquals(ContentsActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(ContentsTest.ITEMS + "photo-frame.html", open.getStringExtra("params.CONTENTS_LINK_URL"));

        // The long-click listener is called directly, with a freshly built view for row 0,
        // greeting-card.
        rows.getOnItemLongClickListener().onItemLongClick(rows, rows.getAdapter().getView(0, null, rows), 0, 0);
        AlertDialog remove = (AlertDialog) PhotoPrintTest.shownDialog();
        assertEquals(list.getString(R.string.n1004_5_remove_from_favorite_msg), shadowOf(remove).getMessage().toString());
        // The negative button keeps the item, so the store still counts two favourites.
        remove.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertEquals(2, new ContentStore(list).getCount(0));
        rows.getOnItemLongClickListener().onItemLongClick(rows, rows.getAdapter().getView(0, null, rows), 0, 0);
        ((AlertDialog) PhotoPrintTest.shownDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs pending main-thread work before the list and the store are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, rows.getCount());
        ContentStore store = new ContentStore(list);
        assertEquals(1, store.getCount(0));
        // Only the photo frame remains, and the removed item's thumbnail file is gone with it.
        assertEquals(ContentsTest.ITEMS + "photo-frame.html", store.getItem(0, 0).sourceUrl);
        assertFalse(new File(AppConstants.storageDir, "greeting-card.png").exists());
    }

    @Test
    public void emptyFavouritesShowTheirMessage_andAnEmptyHistoryShowsNone() throws Exception {
        ContentsListActivity favourites = openList(R.id.favoritebutton);
        // An empty favourites list shows its message as soon as it opens.
        AlertDialog empty = (AlertDialog) PhotoPrintTest.shownDialog();
        assertEquals(favourites.getString(R.string.n1004_6_message_favorite), shadowOf(empty).getMessage().toString());
        // Cancelling the message finishes the list, which shows once the looper has run.
        empty.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(favourites.isFinishing());

        ContentsListActivity history = openList(R.id.logbutton);
        // An empty history shows zero rows and no message dialog.
        assertEquals(0, ((ListView) history.findViewById(R.id.listview)).getCount());
        assertNull(PhotoPrintTest.shownDialog());
    }
}
