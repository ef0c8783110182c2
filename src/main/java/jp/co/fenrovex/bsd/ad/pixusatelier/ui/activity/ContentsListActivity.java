/*
 * Displays saved contents from a ContentStore, either favorites or history. The choice comes from
 * the integer extra "params.CONTENTS_SAVE_TYPE" of the launching intent. onCreate sets the title,
 * and for favorites it shows dialog 0 when the store is empty; onCreateDialog builds that message,
 * which finishes the activity when cancelled. onResume rebuilds the list from the store each time
 * the screen returns to the front, or shows dialog 10003 when external storage is not writable.
 * The static fields saveType and contentsStore are shared by the lifecycle methods and the
 * listeners; a tap opens ContentsActivity with the row's source URL, and a long press on a
 * favorite offers to remove it.
 */
package jp.co.fenrovex.bsd.ad.pixusatelier.ui.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import jp.co.fenrovex.bsd.ad.pixusatelier.R;
import jp.co.fenrovex.bsd.ad.pixusatelier.content.ContentStore;
import jp.co.fenrovex.bsd.ad.pixusatelier.content.Item;
import jp.co.fenrovex.bsd.ad.pixusatelier.content.SelectionHolder;
import jp.co.fenrovex.bsd.ad.pixusatelier.ui.dialog.DialogFactory;
import jp.co.fenrovex.bsd.ad.pixusatelier.ui.helper.TextAreaAdapter;
import jp.co.fenrovex.bsd.ad.sdk.core.util.Logger;
import jp.co.fenrovex.bsd.ad.sdk.extension.resources.ConfirmListener;
import jp.co.fenrovex.bsd.ad.sdk.extension.media.FileUtils;

/**
 * Shows the favorite or history contents list.
 */
public class ContentsListActivity extends NfcBaseActivity2 {

    /** Favorite/history contents store. */
    private static ContentStore contentsStore = null;

    /** Contents save type (0: favorite, 1: history). */
    private static int saveType = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The window feature has to be requested before any content is set, so this call comes
        // ahead of super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contents_list);

        Intent intent = getIntent();
        if (intent != null) {
            // A missing extra yields -1, which skips the whole block, so the title is left unset
            // and no store is opened.
            saveType = intent.getIntExtra("params.CONTENTS_SAVE_TYPE", -1);
            if (saveType >= 0) {
                String titleString = null;
                if (saveType == 0) {
                    titleString = getString(R.string.n1004_3_favorite);
                    try {
                        contentsStore = new ContentStore(ContentsListActivity.this);
                        // Only favorites are checked for emptiness here; a count of 0 shows
                        // message dialog 0. Any exception from opening or counting is swallowed,
                        // so the screen simply opens without the dialog.
                        if (contentsStore.getCount(saveType) == 0) {
                            showDialog(0);
                        } // if
                    } catch (Exception e) {
                        // Ignored.
                    }
                } else if (saveType == 1) {
                    // History gets only its title here; its rows are loaded in onResume like the
                    // favorites.
                    titleString = getString(R.string.n1004_4_history);
                }
                // For a save type other than 0 or 1, titleString is still null when it is passed
                // here.
                setTitleOnly(titleString);
            } // if
        } // if
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Ids not handled by the switch below, such as 10003 shown from onResume, keep whatever
        // dialog the superclass returns; only id 0 is replaced.
        Dialog dialog = super.onCreateDialog(id);

        switch (id) {
            case 0:
                dialog = DialogFactory.createMessageDialog(this,
                        getString(R.string.n1004_6_message_favorite));
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the empty-favorites message closes the whole list screen,
                        // since there is nothing to show.
                        finish();
                    }
                });

                break;
        } // switch

        return dialog;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (!FileUtils.isExternalStorageWritable()) {
            // Close the dialog when external storage is unavailable.
            try {
                // Dismissing a dialog that was never shown throws IllegalArgumentException, which
                // is the usual case here, so it is caught and ignored before the storage dialog
                // appears.
                dismissDialog(0);
            } catch (IllegalArgumentException e) {
                // Ignored.
            }
            showDialog(10003);
        } else {
            Intent intent = getIntent();
            if (intent != null) {
                // The extra is read again and the store reopened on every resume, so changes made
                // in other screens appear when the user comes back.
                saveType = intent.getIntExtra("params.CONTENTS_SAVE_TYPE", -1);
                if (saveType >= 0) {
                    List<SelectionHolder> list = new ArrayList<SelectionHolder>();

                    try {
                        contentsStore = new ContentStore(ContentsListActivity.this);
                        int count = contentsStore.getCount(saveType);
                        // A negative count skips building the adapter, leaving the ListView as it
                        // was.
                        if (count >= 0) {
                            for (int i = 0; i < count; i++) {
                                SelectionHolder selectionHolder = new SelectionHolder();
                                Item item = contentsStore.getItem(saveType, i);
                                // Null items are skipped, so a list position can differ from the
                                // store index; later lookups therefore use the adapter's row and
                                // its URL rather than the index.
                                if (item != null) {
                                    selectionHolder.setItem(item);
                                    list.add(selectionHolder);
                                } // if
                            } // for

                            TextAreaAdapter adapter = new TextAreaAdapter(ContentsListActivity.this, 0,
                                    list);
                            ListView listView = (ListView) findViewById(R.id.listview);

                            listView.setAdapter(adapter);
                            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> adapterView, View view,
                                        int position, long id) {
                                    SelectionHolder item = (SelectionHolder) ((ListView) adapterView)
                                            .getItemAtPosition(position);

                                    if (item != null) {
                                        String urlString = item.getItem().sourceUrl;

                                        Intent intent = new Intent(ContentsListActivity.this,
                                                ContentsActivity.class);
                                        // ContentsActivity receives the tapped row's source URL
                                        // under the key "params.CONTENTS_LINK_URL".
                                        intent.putExtra("params.CONTENTS_LINK_URL", urlString);
                                        startActivity(intent);
                                    } // if
                                }
                            });

                            // Only favorites get long-press removal; history rows respond to taps
                            // alone.
                            if (saveType == 0) {
                                listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                                    // The position and list are kept in listener fields so the
                                    // confirm callback, which runs later, can read them; each new
                                    // long press overwrites them.
                                    private int mSelectedPosition = -1;

                                    private ListView mSelectedList = null;

                                    @Override
                                    public boolean onItemLongClick(AdapterView<?> adapterView,
                                            View view, int position, long id) {
                                        mSelectedPosition = position;
                                        mSelectedList = (ListView) adapterView;

                                        Dialog multiFileLongClickMenu = DialogFactory
                                                .createYesNoCallbackDialog(ContentsListActivity.this,
                                                        getString(R.string.n3_11_delete),
                                                        getString(R.string.n1004_5_remove_from_favorite_msg),
                                                        new ConfirmListener() {
                                                            @Override
                                                            public void onConfirm() {
                                                                try {
                                                                    // Both values are static, so they are checked again
                                                                    // when the user confirms rather than trusted from
                                                                    // when the dialog opened.
                                                                    if (contentsStore != null
                                                                            && saveType == 0) {

                                                                        // The item is removed from the store by its URL first,
                                                                        // then the same row is removed from the adapter, so the
                                                                        // two stay in step even when entries without a title
                                                                        // or thumbnail were left out of the list.
                                                                        SelectionHolder item = (SelectionHolder) mSelectedList
                                                                                .getItemAtPosition(mSelectedPosition);
                                                                        // The store entry is removed first; if a later step
                                                                        // throws, the row stays visible although it is
                                                                        // already gone from the store until the next resume
                                                                        // rebuilds the list.
                                                                        contentsStore.removeItemByUrl(
                                                                                saveType,
                                                                                item.getItem().sourceUrl);
                                                                        TextAreaAdapter adapter = (TextAreaAdapter) mSelectedList
                                                                                .getAdapter();
                                                                        adapter.remove(item);
                                                                        adapter.notifyDataSetChanged();
                                                                    }
                                                                } catch (Exception e) {
                                                                    // Any failure during removal is only logged, and the
                                                                    // dialog still closes normally.
                                                                    Logger.error(e.toString());
                                                                }
                                                            }
                                                        });
                                        multiFileLongClickMenu.show();

                                        // Returning true consumes the long press so the click
                                        // listener does not also open the content.
                                        return true;
                                    }
                                });
                            } // if
                        } // if
                    } catch (Exception e) {
                        // Errors while opening the store or reading items are logged, and the list
                        // keeps whatever adapter it already had.
                        Logger.error(e.toString());
                    }
                } // if
            } // if
        }
    }

} // ContentsListActivity
