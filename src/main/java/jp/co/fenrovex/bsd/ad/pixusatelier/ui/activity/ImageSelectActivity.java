/*
 * Shows the images of a user-chosen folder in a thumbnail grid, lets the user pick up to 39 of
 * them, and hands the picks to the print screen through the print button or an NFC touch.
 * onRegistrationChecked starts loadFolderContents, which fills mediaImages on a worker thread and
 * posts back to the UI thread. startThumbnailLoading then builds a fresh adapter and ThumbnailTask
 * and restores the selection. The scroll listener feeds the visible range to the running task. The
 * static selection and scroll fields are filled by saveSelectionState in onPause and read back on
 * the next load; edits returned by the print screen live in imageData and are reused by
 * putSelectedImages.
 */
package jp.co.fenrovex.bsd.ad.pixusatelier.ui.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;

import jp.co.fenrovex.bsd.ad.pixusatelier.R;
import jp.co.fenrovex.bsd.ad.pixusatelier.application.AlmManager;
import jp.co.fenrovex.bsd.ad.pixusatelier.ui.dialog.DialogFactory;
import jp.co.fenrovex.bsd.ad.pixusatelier.ui.helper.FileActionMenu;
import jp.co.fenrovex.bsd.ad.pixusatelier.ui.helper.ViewUtils;
import jp.co.fenrovex.bsd.ad.sdk.core.capability.PrinterManager;
import jp.co.fenrovex.bsd.ad.sdk.core.util.Logger;
import jp.co.fenrovex.bsd.ad.sdk.extension.connect.DeviceInfo;
import jp.co.fenrovex.bsd.ad.sdk.extension.printer.PrinterSettings;
import jp.co.fenrovex.bsd.ad.sdk.extension.printer.PrinterStore;
import jp.co.fenrovex.bsd.ad.sdk.extension.resources.ConfirmListener;
import jp.co.fenrovex.bsd.ad.sdk.extension.bitmaps.BitmapUtils;
import jp.co.fenrovex.bsd.ad.sdk.extension.bitmaps.ImageData;
import jp.co.fenrovex.bsd.ad.sdk.extension.bitmaps.PrintSettingsHelper;
import jp.co.fenrovex.bsd.ad.sdk.extension.bitmaps.ThumbnailTask;
import jp.co.fenrovex.bsd.ad.sdk.extension.device.DeviceSettingsHelper;
import jp.co.fenrovex.bsd.ad.sdk.extension.media.MediaFileList;

/**
 * Overrides the NFC base hooks (onRegistrationChecked, enableNfcScan, handleNfcIntent,
 * createConnectIntent) so that NFC scanning is active only while select_flg_cnt is non-zero.
 */
public class ImageSelectActivity extends NfcBaseActivity {
    // static so selection is restored after an activity restart
    private static ArrayList<String> select_flg_path = new ArrayList<String>();
    /**
     * Grid position to scroll to on the next load; -1 means none, and it is honoured only while
     * save_flg is true and it is within the loaded count.
     */
    private static int current_ID;
    /**
     * Set true only by saveSelectionState(1), which keeps the scroll position for the next
     * display; actions 0 and 2 set it false so the grid opens at its last item instead.
     */
    private static boolean save_flg = false;

    // selection counter
    private int select_flg_cnt;

    /**
     * Holds the loaded paths, URIs and per-position selection flags; grid positions index straight
     * into it, and it is filled on the worker thread in loadFolderContents.
     */
    private MediaFileList mediaImages = new MediaFileList();
    /**
     * Latest visible range reported by onScroll, inclusive at both ends.
     */
    private int mFirstVisible;
    private int mLastVisible;
    private int mSavedLastVisible;
    /**
     * mCurrentID and mSavedLastVisible hold the range last sent to the thumbnail task, so a
     * request goes out only when the visible range actually changes.
     */
    private int mCurrentID;

    private TextView select_num_txt;
    private ImageView select_pic;
    private TextView txt_noimg;
    private ImageGridAdapter gridAdapter;
    private GridView nailImageView;

    /**
     * When true, startThumbnailLoading skips restoring the selection from select_flg_path;
     * onActivityResult and startThumbnailLoading set it back to false.
     */
    private boolean mReloadStarted = false;
    private FileActionMenu folderHelper;
    private TextView txt_current_folder;
    private ThumbnailTask mThumbnailTask = null;
    private boolean mIsFirstLoad = true;
    /**
     * True while the grid is flinging; the adapter ignores notifyDataSetChanged during that time,
     * and the next idle or touch-scroll state, or regaining window focus, triggers one refresh.
     */
    private boolean mScrolling = false;
    /**
     * Set after a new adapter is installed so that the next onScroll sends its range to the task
     * even if the range looks unchanged or a fling is flagged.
     */
    private boolean mForceUpdate = false;
    private boolean mEnd = false;
    BroadcastReceiver mediaReceiver = null;

    private View printGo;

    private ArrayList<ImageData> imageData = new ArrayList<ImageData>();
    /**
     * 65535 marks that no trimming paper size applies; onActivityResult replaces it with the
     * stored printer's image paper size when any returned image is cropped.
     */
    private int trimmingSettingId = 65535;

    /** NFCメッセージ表示時のフェードの所要時間(ms) */
    private static final int NFC_LIST_HIDE_TIME = 1000;
    /**
     * The first NFC prompt fades in over 1000 ms; onRegistrationChecked then sets this to 0, so
     * later prompts appear at once.
     */
    private int nfc_list_hide_time = NFC_LIST_HIDE_TIME;

    private LinearLayout nfc_msgArea;

    Handler uiHandler = new Handler();

    /**
     * Besides being the loading dialog, a non-null value marks a folder load in progress; both
     * loadFolderContents and onPause rely on that.
     */
    private AlertDialog folderProgressDialog = null;
    private AlertDialog menuDialog = null;
    private AlertDialog formatDialog = null;
    private AlertDialog infoDialog = null;

    // アプリ共通の状態管理
    private AlmManager appState;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is set, so this comes ahead of
        // setContentView.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        super.onCreate(savedInstanceState);

        // 保存変数を初期化しておく
        current_ID = -1;
        mEnd = false;

        // The list is static and can still hold paths from an earlier instance, so it is emptied
        // first; only the saved bundle below may refill it during creation.
        select_flg_path.clear();

        // 当画面に戻ってきた時の選択状態・スクロール位置を復元する
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("ImageSelectActivity.select_flag.path")) {
                // 以前に保存した選択状態を復帰する
                ArrayList<String> temp = savedInstanceState.getStringArrayList("ImageSelectActivity.select_flag.path");
                // Copies the saved paths into the static list, which startThumbnailLoading matches
                // against the loaded paths once, then clears.
                for (int i = 0; i < temp.size(); i++)
                    select_flg_path.add(temp.get(i));
            }

            if (savedInstanceState.containsKey("ImageSelectActivity.current_id")) {
                current_ID = savedInstanceState.getInt("ImageSelectActivity.current_id");
            }
            // This can yield null. putSelectedImages and the deselect path both tolerate a null
            // imageData.
            imageData = savedInstanceState.getParcelableArrayList("ImageSelectActivity.KEY_IMAGE_DATA");
            // Falls back to the 65535 "no trimming" marker when the bundle lacks the key.
            trimmingSettingId = savedInstanceState.getInt("ImageSelectActivity.KEY_TRIMMING_SIZE_ID",
                    65535);
        }

        setContentView(R.layout.activity_image_select);
        setupTitleBar(getString(R.string.n3_2_select_images), false, true, true, true);

        nailImageView = (GridView) findViewById(R.id.imgS_GridView);
        txt_noimg = (TextView) findViewById(R.id.imgS_txt_noimg);
        select_num_txt = (TextView) findViewById(R.id.imgS_num_select);
        select_pic = (ImageView) findViewById(R.id.imgS_select_pic);

        printGo = findViewById(R.id.imgS_btn_print);

        nfc_msgArea = (LinearLayout) findViewById(R.id.nfc_msgArea);
        TextView textNfc = (TextView) nfc_msgArea.findViewById(R.id.nfc_msg);
        textNfc.setText(R.string.n69_3_nfctouch_print);

        txt_current_folder = (TextView) findViewById(R.id.imgS_txt_current_folder);

        // Tapping the NFC prompt hides it straight away instead of waiting for the fade.
        nfc_msgArea.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                nfc_msgArea.setVisibility(View.GONE);
            }
        });

        // スクロール位置に応じてサムネイルの読み込み範囲を更新する
        nailImageView.setOnScrollListener(new OnScrollListener() {

            // Example: firstVisibleItem 12 and visibleItemCount 9 give mLastVisible 20, so a
            // running task is asked for positions 12 to 20. A task that is pending or finished
            // gets no request.
            public void onScroll(AbsListView view, int firstVisibleItem,
                    int visibleItemCount, int totalItemCount) {
                mFirstVisible = firstVisibleItem;
                mLastVisible = mFirstVisible + visibleItemCount - 1;
                // The forced path ignores mScrolling and the change check, so the first range
                // after a reload always reaches the new task; the flag is then cleared.
                if (mForceUpdate) {
                    // 表示状態を更新
                    mCurrentID = mFirstVisible;
                    mSavedLastVisible = mLastVisible;

                    AsyncTask.Status mThumbnailTaskStatus = AsyncTask.Status.FINISHED;
                    if (mThumbnailTask != null) {
                        mThumbnailTaskStatus = mThumbnailTask.getStatus();
                    }

                    // 読み込み範囲を更新
                    if (mThumbnailTask != null
                            && mThumbnailTaskStatus == AsyncTask.Status.RUNNING) {
                        mThumbnailTask.requestRange(mCurrentID, mSavedLastVisible);
                    }

                    mForceUpdate = false;
                } else {
                    // スクロール中では無く、位置・表示範囲が変化している時
                    if (mScrolling == false
                            && (mCurrentID != mFirstVisible || mSavedLastVisible != mLastVisible)) {
                        // 表示状態を更新
                        mCurrentID = mFirstVisible;
                        mSavedLastVisible = mLastVisible;

                        AsyncTask.Status mThumbnailTaskStatus = AsyncTask.Status.FINISHED;
                        if (mThumbnailTask != null) {
                            mThumbnailTaskStatus = mThumbnailTask.getStatus();
                        }

                        // 読み込み範囲を更新
                        if (mThumbnailTask != null
                                && mThumbnailTaskStatus == AsyncTask.Status.RUNNING) {
                            mThumbnailTask.requestRange(mCurrentID, mSavedLastVisible);
                        }
                    }
                }
            }

            // Only a fling sets mScrolling. When the state leaves a fling, the one refresh that
            // was suppressed during it is run so that thumbnails which arrived mid-fling get
            // drawn.
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                switch (scrollState) {
                    case OnScrollListener.SCROLL_STATE_FLING:
                        mScrolling = true;
                        break;
                    case OnScrollListener.SCROLL_STATE_IDLE:
                    case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                        if (mScrolling == true) {
                            mScrolling = false;
                            gridAdapter.refreshView();
                        }
                        break;
                    default:
                        break;
                }
            }

        });

        // Opens a single-image preview with the pixel size shown in its title bar. Returning true
        // consumes the long press, so the item-click listener does not also toggle the selection.
        nailImageView.setOnItemLongClickListener(new OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
                    long id) {
                String path = mediaImages.getPath(position);
                String ss = null;
                String size;
                int sizeW = 0, sizeH = 0;
                int sizeRate = 1;

                // サイズ表示用情報の取得
                sizeW = BitmapUtils.getWidthFromPath(path);
                sizeH = BitmapUtils.getHeightFromPath(path);

                size = getString(R.string.n6_1_pixels) + ": ";
                // The pixel label is shown alone when either dimension comes back as zero or less,
                // since no valid size is known.
                if (sizeW > 0 && sizeH > 0) {
                    size += String.valueOf(sizeW * sizeRate) + " x " +
                            String.valueOf(sizeH * sizeRate);
                }
                ss = size;

                // プレビュー表示
                Intent intent = new Intent(ImageSelectActivity.this, ViewerActivity.class);
                // The viewer takes an array of paths; a single-element array previews only this
                // image.
                intent.putExtra("params.ORG_PATH", new String[] {
                    path
                });
                intent.putExtra("params.FLG_FUNCTION", 0);
                intent.putExtra("params.FLG_PRINT_TARGET", 0);
                intent.putExtra("params.INFO_SHOW_INFO", ss); // タイトルバーに情報を表示
                intent.putExtra("params.FLAG_SHOW_PRINT", false); // 「プリントする」ボタンを表示するかのFlag
                intent.putExtra("params.FLAG_SHARE_DEL", true); // 共有・削除ボタン表示Flag
                intent.putExtra("params.FLG_ROTATE", false);
                intent.putExtra("params.CLEAN_FILE", false);
                startActivity(intent);
                return true;
            }
        });

        // Toggles selection of the tapped image, updates its frame, drops any edit result for an
        // image being deselected, and syncs the count text, print button and NFC state.
        nailImageView.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterview, View view, int position,
                    long id) {
                int visible = View.VISIBLE;
                // 上限チェック
                if ((mediaImages.isSelected(position) == false)
                        && (select_flg_cnt + 1 >= 40)) {
                    showDialog(0);
                    gridAdapter.refreshView();

                } else {

                    // The frame of the tapped cell is changed directly because the adapter refresh
                    // below can be suppressed while mScrolling is set.
                    ImageView img = (ImageView) view
                            .findViewById(R.id.img_frame);

                    if (mediaImages.isSelected(position)) {
                        // 選択解除
                        mediaImages.setSelected(position, false);
                        img.setImageResource(R.drawable.fr_normal);
                        select_flg_cnt--;

                        // 画像編集の結果を削除する。
                        if (imageData != null) {
                            // Removes the first stored edit whose source URI matches the
                            // deselected image, so re-selecting it later starts from an unedited
                            // ImageData.
                            for (int k = 0; k < imageData.size(); ++k) {
                                if (imageData.get(k).getSourceUri()
                                        .equals(mediaImages.getUri(position))) {
                                    imageData.remove(k);
                                    break;
                                }
                            }
                        }
                    } else {
                        // 選択
                        mediaImages.setSelected(position, true);
                        img.setImageResource(R.drawable.fr_select);
                        select_flg_cnt++;
                    }

                    gridAdapter.refreshView();

                    Boolean enabled = false;
                    if (select_flg_cnt > 0) {
                        // The enableNfcScan override re-checks select_flg_cnt, which is already
                        // positive here, so NFC is turned on.
                        enableNfcScan();
                        enabled = true;

                        // 選択枚数のテキストを表示
                        select_num_txt.setText(String.format(
                                getString(R.string.n3_3_images), select_flg_cnt));
                        setWarningLevels(1, 1);
                    } else {
                        disableNfcScan(R.string.n69_23_no_select_image);

                        setWarningLevels(0, 0);
                        visible = View.INVISIBLE;
                    }

                    printGo.setEnabled(enabled);

                    select_num_txt.setVisibility(visible);
                    if (select_pic != null)
                        select_pic.setVisibility(visible);
                }
            }
        });

        // Opens the printer main screen with request code 2; the ImageData list it returns
        // replaces imageData in onActivityResult.
        printGo.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // PrinterMainActivityへ遷移。
                Intent intent = new Intent(ImageSelectActivity.this, PrinterMainActivity.class);
                putSelectedImages(intent);
                startActivityForResult(intent, 2);

            }
        });

        folderHelper = new FileActionMenu(this, 0);
        // The folder menu is built once here and reused on every folder-button tap;
        // showDialogThenReload attaches fresh show and dismiss listeners to it each time.
        menuDialog = folderHelper.createMenuDialog(this, R.id.action_select_category, "image/jpeg");
        formatDialog = null;
        infoDialog = null;
        // フォルダ選択ボタン
        ImageView btnFolder = (ImageView) getWindow().findViewById(R.id.folderbutton);
        btnFolder.setOnClickListener(new OnClickListener() {
            public void onClick(View arg0) {
                // Changing folders reloads mediaImages and loses the selection, so an existing
                // selection is cleared only after the user confirms.
                if (select_flg_cnt > 0) {
                    // 選択解除確認ダイアログを表示
                    DialogFactory.createClearSelectionDialog(ImageSelectActivity.this,
                            new ConfirmListener() {
                                @Override
                                public void onConfirm() {
                                    clearSelection();
                                    showDialogThenReload(menuDialog); // フォルダ選択メニューを表示
                                }
                            }).show();
                } else {
                    // 選択解除は無いのでそのまま表示
                    showDialogThenReload(menuDialog); // フォルダ選択メニューを表示
                }
            }
        });

        appState = AlmManager.getInstance();
    }

    /**
     * ダイアログを表示し、フォルダ選択が完了したら内容を再読み込みする
     * @param dialog
     */
    private void showDialogThenReload(AlertDialog dialog) {
        // A null dialog is logged and nothing is shown, so no reload happens.
        if (dialog == null) {
            Logger.error("");
            return;
        }
        // NFC stays off while the menu is open; its dismiss listener turns it back on and reloads
        // only when folderHelper reports the choice as completed.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialog) {
                // フォルダ選択中はNFC無効
                resetNfcScan();
            }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            // ダイアログが消える時の処理
            public void onDismiss(DialogInterface dialog) {
                enableNfcScan();

                // カテゴリ選択後に日付フォルダを有効とする
                if (folderHelper.isCompleted()) {
                    // Category 5 needs a second folder-choice dialog, and the reload waits for its
                    // dismissal; every other category reloads as soon as the menu closes.
                    if (folderHelper.getCategory() == 5) {
                        infoDialog = folderHelper
                                .createFolderDialog(ImageSelectActivity.this);
                        if (infoDialog != null) {
                            infoDialog.setOnDismissListener
                                    (new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    enableNfcScan();
                                    // カテゴリ選択（フォルダ選択）後のリロード
                                    if (folderHelper.isCompleted()) {
                                        // Stored edits belong to images of the previous folder, so
                                        // they are dropped before the new contents load.
                                        if (imageData != null) {
                                            imageData.clear();
                                        }
                                        loadFolderContents();
                                    }
                                }
                            });

                            // The outer dismiss listener has just re-enabled NFC, so it is turned
                            // off again while this second dialog is up.
                            resetNfcScan();
                            infoDialog.show();

                        }
                    } else {
                        // カテゴリ選択（フォルダ選択）後のリロード
                        if (imageData != null) {
                            imageData.clear();
                        }
                        loadFolderContents();
                    }
                }
            }
        });

        dialog.show();
    }

    /**
     * Ignores the caller's function and print-target values and passes 0 for both. It falls back
     * to IJPrintSettingActivity when no class is given, attaches the selection, and starts the
     * screen itself with request code 1 before returning the intent.
     */
    @Override
    public Intent createConnectIntent(DeviceInfo target, int functionId, int flgPrintTarget,
            Class<?> baseClass, PrinterSettings printerSettings) {
        Class<?> param = (baseClass != null) ? baseClass : IJPrintSettingActivity.class;
        Intent ret = putSelectedImages(super.createConnectIntent(target, 0,
                0, param, printerSettings));

        mEnd = false;
        startActivityForResult(ret, 1);
        return ret;
    }

    /**
     * Builds the extras in grid order. Each selected position reuses a stored ImageData with the
     * same source URI, keeping the last match if several exist, or creates a new one. Example:
     * positions 3 and 7 selected with an edit stored only for 7 give [new for 3, stored for 7].
     */
    private Intent putSelectedImages(Intent intent) {
        // After this call imageData is never null, even when nothing was restored into it.
        if (imageData == null) {
            imageData = new ArrayList<ImageData>();
        }
        ArrayList<ImageData> tmpImageData = new ArrayList<ImageData>();
        for (int j = 0; j < mediaImages.getCount(); j++) {
            if (mediaImages.isSelected(j)) {
                Uri selectedUri = mediaImages.getUri(j);
                ImageData tmp = null;
                for (ImageData imageDatum : imageData) {
                    if (imageDatum.getSourceUri().equals(selectedUri)) {
                        tmp = imageDatum;
                    }
                }
                if (tmp == null) {
                    tmp = new ImageData(selectedUri, getContentResolver());
                }
                tmpImageData.add(tmp);
            }
        }
        intent.putParcelableArrayListExtra("params.IMAGE_DATA", tmpImageData);
        intent.putExtra("params.FLG_FUNCTION", 0);
        intent.putExtra("params.FLG_PRINT_TARGET", 0);
        return intent;
    }

    /**
     * 選択状態をすべて解除する
     */
    private void clearSelection() {
        select_flg_cnt = 0; // 選択カウンタを初期化
        disableNfcScan(R.string.n69_23_no_select_image);

        setWarningLevels(0, 0);

        // ディレクトリ変更前についたチェックを全て解除
        int count = mediaImages.getCount();
        for (int i = 0; i < count; i++) {
            if (mediaImages.isSelected(i)) {
                mediaImages.setSelected(i, false);
            }
        }

        // チェック解除を画面にも反映
        int countV = nailImageView.getChildCount();
        for (int i = 0; i < countV; i++) {
            ((ImageView) nailImageView.getChildAt(i).findViewById(R.id.img_frame))
                    .setImageResource(R.drawable.fr_normal);
        }

        printGo.setEnabled(false);
        select_num_txt.setVisibility(View.INVISIBLE);
        if (select_pic != null)
            select_pic.setVisibility(View.INVISIBLE);
    }

    /**
     * フォルダの内容を別スレッドで読み込み、
     * 読み込み終了後にUIを更新する
     */
    private void loadFolderContents() {
        // Only one folder load runs at a time. folderProgressDialog is non-null for the whole load and
        // is set back to null only in onPause or in the posted result block.
        if (folderProgressDialog == null) {
            // 読み込み中はNFC無効
            resetNfcScan();

            if (nailImageView != null) {
                // Detaching the adapter first keeps the old thumbnails from flickering while
                // mediaImages is being refilled.
                nailImageView.setAdapter(null); // サムネイル更新チラツキ対策
            }

            // 読み込み中表示
            folderProgressDialog = DialogFactory.createProgressDialog(this,
                    getString(R.string.n24_3_msg_processing), true);
            // Cancelling stops the load; the result block treats a cancelled result like success
            // but shows no "no images" message.
            folderProgressDialog.setOnCancelListener(new OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    mediaImages.cancel();
                }
            });
            folderProgressDialog.show();

            Thread thread = new Thread(new Runnable() {
                // This field is initialised while the Runnable is built on the UI thread, so the
                // result block it posts runs on the UI thread even though load runs on the worker.
                Handler mHandler = new Handler();
                // Stays at invalid-argument if load throws, so an exception ends in the error
                // dialog 5 branch.
                private int ret = MediaFileList.RESULT_INVALID_ARGUMENT;

                @Override
                public void run() {
                    try {
                        ret = mediaImages.load(ImageSelectActivity.this,
                                folderHelper.getSavedPath(),
                                folderHelper.getSecondaryPath(),
                                0);
                    } catch (Exception e) {
                        Logger.error(e.toString());
                    }

                    mHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            try {
                                // When onPause has already dismissed the dialog and set it to
                                // null, the result is dropped and the grid is not rebuilt.
                                if (folderProgressDialog != null) {
                                    DialogFactory.dismissSafely(folderProgressDialog);
                                    folderProgressDialog = null;
                                    // Dialogs 4 and 5 both close the activity when dismissed, so a
                                    // storage failure or any other result code ends this screen.
                                    if (ret == MediaFileList.RESULT_STORAGE_UNAVAILABLE) {
                                        // ストレージにアクセスできない
                                        showDialog(4);
                                    } else if (ret == MediaFileList.RESULT_CANCELLED
                                            || ret == MediaFileList.RESULT_SUCCESS) {
                                        txt_noimg.setText("");

                                        // 正常読込完了で画像が無い場合は画像なしメッセージを表示
                                        if (mediaImages.getCount() == 0
                                                && ret != MediaFileList.RESULT_CANCELLED) {
                                            txt_noimg.setText(getString(R.string.n7_17_no_image));
                                        }
                                        // サムネイル読み込みスレッド(再)設定処理
                                        if (startThumbnailLoading() != 0) {
                                            enableNfcScan();
                                        } else {
                                            disableNfcScan(R.string.n69_23_no_select_image);
                                        }

                                    } else {
                                        // 読み込みエラー
                                        showDialog(5);
                                    }

                                }
                            } catch (Exception e) {
                                Logger.error(e.toString());
                            }
                        }
                    });
                }
            });
            thread.start();
        }
    }

    /**
     * サムネイルスレッドの設定
     */
    private int startThumbnailLoading() {
        if (mThumbnailTask != null) {
            mThumbnailTask.cancelLoading();
        }
        gridAdapter = null; // GCに開放してもらうための措置
        // サムネイル更新
        gridAdapter = new ImageGridAdapter(ImageSelectActivity.this);
        nailImageView.setAdapter(gridAdapter);
        mThumbnailTask = new ThumbnailTask();
        mThumbnailTask.startLoading(gridAdapter, mediaImages.getPaths(), 200);
        // Example: with 50 images, a saved current_ID of 12 and save_flg true go to position 12,
        // while current_ID 60 or save_flg false go to position 49.
        if (mediaImages.getCount() > 0) {
            int pos = 0;
            if (current_ID >= 0
                    && current_ID <= mediaImages.getCount() - 1
                    && save_flg == true) {
                pos = current_ID;
            } else {
                pos = mediaImages.getCount() - 1;
            }

            nailImageView.setSelection(pos);
        }

        // 選択枚数を設定
        select_flg_cnt = 0;
        // The restore is one-shot: the list is cleared afterwards, so later reloads in the same
        // session start with no selection unless the list is refilled.
        if (!mReloadStarted && select_flg_path.size() > 0) {
            for (int i = 0; i < mediaImages.getCount(); i++) {
                if (select_flg_path.contains(mediaImages.getPath(i))) {
                    mediaImages.setSelected(i, true);
                    select_flg_cnt++;
                }
            }
            select_flg_path.clear();
        }
        mReloadStarted = false;
        // ボタン状態，選択カウントを更新
        if (select_flg_cnt == 0) {
            select_num_txt.setVisibility(View.INVISIBLE);
            if (select_pic != null)
                select_pic.setVisibility(View.INVISIBLE);
            // 選択枚数のテキストを表示
            select_num_txt.setText(String.format(
                    getString(R.string.n3_3_images), select_flg_cnt));
            printGo.setEnabled(false);
            setWarningLevels(0, 0);
        } else {
            select_num_txt.setVisibility(View.VISIBLE);
            if (select_pic != null)
                select_pic.setVisibility(View.VISIBLE);
            select_num_txt.setText(String.format(
                    getString(R.string.n3_3_images), select_flg_cnt));
            printGo.setEnabled(true);
            setWarningLevels(1, 1);
        }

        // 次のスクロール通知で読み込み範囲を強制的に更新する
        mForceUpdate = true;
        mScrolling = false;

        // Shows the folder path from folderHelper above the grid.
        txt_current_folder.setText(folderHelper.getSavedPath());
        return select_flg_cnt;
    }

    /**
     * ステータスをリセットする
     */
    private void resetTrimming() {
        // 画像編集・トリミングの結果リセット
        if (imageData != null) {
            for (ImageData imageDatum : imageData) {
                imageDatum.setCropped(false);
            }
        }
        trimmingSettingId = 65535;
    }

    /**
     * 現在のプリンタの設定を反映する
     */
    private void applyCurrentPrinterSettings() {
        PrinterManager pm = new PrinterManager(this);
        if (pm.getCurrentPrinter() instanceof PrinterSettings) {
            PrinterSettings ps = (PrinterSettings) pm.getCurrentPrinter();
            if (!PrintSettingsHelper.applyPrintSettings(this, ps, trimmingSettingId)) {
                resetTrimming();
            }
        } else {
            resetTrimming();
        }
    }

    /**
     * Shows the NFC prompt when NFC can be used, disables printing until the load finishes, starts
     * the folder load, and registers the media receiver that onPause later removes.
     */
    @Override
    public void onRegistrationChecked() {
        nfc_msgArea.setVisibility(View.GONE);
        // A failure while checking NFC only leaves the prompt hidden and does not stop the load
        // below.
        try {
            if (super.canUseNfc(this)) {
                nfc_msgArea.setVisibility(View.VISIBLE);
                ViewUtils.fadeIn(nfc_msgArea, nfc_list_hide_time);
                // 2回目以降はすぐ消える
                nfc_list_hide_time = 0;
            }
        } catch (Exception e) {
            // 例外は無視する
        }
        printGo.setEnabled(false);
        findViewById(R.id.nfc_icon).setVisibility(
                DeviceSettingsHelper.isNfcOn(this) ? View.VISIBLE : View.INVISIBLE);

        // フォルダの内容一覧を取得
        loadFolderContents();

        // メディアの状態が変化した時の処理
        mediaReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();

                if (action.equals(Intent.ACTION_MEDIA_SCANNER_FINISHED)
                        || action.equals(Intent.ACTION_MEDIA_UNMOUNTED)) {

                    // 選択状態を保持し、スクロール位置をリセット
                    saveSelectionState(0);

                    // フォルダの内容を再読み込み
                    loadFolderContents();
                }
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
        filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        // These media broadcasts carry a file: data URI, and a filter with no data scheme matches
        // only intents without data, so without this line the receiver would get nothing.
        filter.addDataScheme("file");
        registerReceiver(mediaReceiver, filter); // レシーバを登録

        // 印刷設定を反映
        applyCurrentPrinterSettings();
    }

    /**
     * Copies the selected paths into the static list, then sets the scroll memory by action: 1
     * keeps mCurrentID for the next display, while 0 and 2 set current_ID to -1. Any other value
     * changes only the paths.
     */
    public synchronized void saveSelectionState(int action) {
        // 選択状態を保持
        select_flg_path.clear();
        for (int i = 0; i < mediaImages.getCount(); i++) {
            if (mediaImages.isSelected(i))
                select_flg_path.add(mediaImages.getPath(i));
        }

        switch (action) {
            case 2:
                current_ID = -1;
                save_flg = false;
                break;

            case 1:
                // 次画面復帰時の再表示に備える
                current_ID = mCurrentID;
                save_flg = true;
                break;
            case 0:
                // スクロール位置をリセットする
                current_ID = -1;
                save_flg = false;
                break;

            default:
                break;
        }
    }

    @Override
    public void handleNfcIntent(Intent intent) {
        // Records 1 under "NFCPP" in the shared app state and flushes it before the print intent
        // is passed on.
        appState.setIntValue("NFCPP", 1).flush();
        // 印刷を開始するためのIntentExtraを設定
        intent.putExtra("params.FLG_FUNCTION", 0);
        intent.putExtra("params.AUTOSETTINGS_METHOD", 2);
        super.handleNfcIntent(intent);
    }

    /**
     * Keeps NFC off whenever nothing is selected, showing the no-selection message; every caller
     * that turns NFC on goes through this check.
     */
    @Override
    public void enableNfcScan() {
        if (select_flg_cnt != 0) {
            super.enableNfcScan();
        } else {
            disableNfcScan(R.string.n69_23_no_select_image);
        }
    }

    /* (非 Javadoc)
     * @see android.app.Activity#dispatchKeyEvent(android.view.KeyEvent)
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_UP) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_BACK:
                    // 選択解除確認ダイアログを表示
                    if (select_flg_cnt > 0) {
                        showDialog(1);
                        return true;
                    }
                    break;
            }
        }

        return super.dispatchKeyEvent(event);
    }

    /**
     * Request 1 (connect screen) only sets mEnd. Request 2 (print screen) replaces imageData with
     * the returned list and refills select_flg_path, so the next load re-selects those images. A
     * null result intent leaves imageData unchanged.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        mReloadStarted = false;

        if (requestCode == 1) {
            mEnd = true;
        } else if (requestCode == 2) {
            if (data != null) {
                imageData = data.getParcelableArrayListExtra("params.IMAGE_DATA");

                if (imageData != null) {
                    // 復帰時の再表示に備える
                    select_flg_path.clear();
                    boolean cropped = false;
                    for (ImageData imageDatum : imageData) {
                        // 復帰時の再表示に備える
                        select_flg_path.add(imageDatum.getSourceUri().getPath());
                        if (imageDatum.isCropped()) {
                            cropped = true;
                        }
                    }
                    // Any cropped image makes the stored printer's image paper size the trimming
                    // setting; with none cropped, the 65535 marker is restored.
                    if (cropped) {
                        PrinterStore ps = new PrinterStore(this);
                        trimmingSettingId = ps.getPrinter().getImgPaperSize();
                    } else {
                        trimmingSettingId = 65535;
                    }
                }
            }
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Requests a 32-bit RGBA window surface once the window is attached.
        this.getWindow().setFormat(PixelFormat.RGBA_8888);
    }

    /* (非 Javadoc)
     * @see android.app.Activity#onConfigurationChanged(android.content.res.Configuration)
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /* (非 Javadoc)
     * @see android.app.Activity#onCreateDialog(int)
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog ret = super.onCreateDialog(id);

        switch (id) {
            case 0: // 上限超えダイアログ
                ret = DialogFactory.createNumberLimitDialog(this);
                break;
            case 1:
                // 「戻る」ボタン押下
                ret = DialogFactory.createClearSelectionDialog(this,
                        new ConfirmListener() {
                            @Override
                            public void onConfirm() {
                                ImageSelectActivity.this.finish();
                            }
                        });
                break;
            case 2:
                ret = DialogFactory.createOkDialog(this,
                        getString(R.string.n28_2_err_storage),
                        getString(R.string.n28_6_msg_err_storage_access));
                break;

            case 4:
                ret = DialogFactory.createOkDialog(this,
                        getString(R.string.n28_2_err_storage),
                        getString(R.string.n28_6_msg_err_storage_access));
                ret.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    public void onDismiss(DialogInterface dialog) {
                        ImageSelectActivity.this.finish();
                    }
                });
                return ret;
            case 5:
                ret = DialogFactory.createOkDialog(this, getString(R.string.n17_9_app_error),
                        getString(R.string.n17_11_msg_app_error));
                ret.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    public void onDismiss(DialogInterface dialog) {
                        ImageSelectActivity.this.finish();
                    }
                });
                return ret;
            default:
                break;
        }

        // Pairs with onPrepareDialog, which turns NFC off whenever a managed dialog is shown.
        if (ret != null) {
            ret.setOnDismissListener(new DialogInterface.OnDismissListener() {
                // ダイアログが消える時の処理
                public void onDismiss(DialogInterface dialog) {
                    enableNfcScan();
                }
            });
        }

        return ret;
    }

    /* (非 Javadoc)
     * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false means no options menu is shown.
        return false;
    }

    /* (非 Javadoc)
     * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return false;
    }

    /* (非 Javadoc)
     * @see android.app.Activity#onPause()
     */
    @Override
    public void onPause() {
        // If a folder load is still running, its dialog is dismissed so the posted result is
        // ignored, and action 2 drops the scroll position. Otherwise action 1 keeps it for the
        // return to this screen.
        super.onPause();
        if (mThumbnailTask != null) {
            mThumbnailTask.cancelLoading();
        }
        if (folderProgressDialog != null) {
            DialogFactory.dismissSafely(folderProgressDialog);
            folderProgressDialog = null;
            saveSelectionState(2);
        } else {
            saveSelectionState(1);
        }

        // This pairs with the registerReceiver in onRegistrationChecked, so every resume registers
        // exactly one receiver.
        if (mediaReceiver != null) {
            unregisterReceiver(mediaReceiver);
            mediaReceiver = null;
        }
        // Any open folder or format dialog is cancelled so it does not outlive the paused screen.
        if (formatDialog != null && formatDialog.isShowing()) {
            formatDialog.cancel(); // ダイアログの破棄
        }

        if (menuDialog != null && menuDialog.isShowing()) {
            menuDialog.cancel(); // ダイアログの破棄
        }

        if (infoDialog != null && infoDialog.isShowing()) {
            infoDialog.cancel(); // ダイアログの破棄
        }
    }

    /* (非 Javadoc)
     * @see android.app.Activity#onPrepareDialog(int, android.app.Dialog)
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Every managed dialog turns NFC off while it is shown; the dismiss listeners from
        // onCreateDialog turn it back on.
        super.onPrepareDialog(id, dialog);

        resetNfcScan();
    }

    /* (非 Javadoc)
     * @see android.app.Activity#onSaveInstanceState(android.os.Bundle)
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // 画像が選択されている場合
        if (select_flg_cnt > 0) {
            ArrayList<Uri> tmp_select_flg_uri = new ArrayList<Uri>();
            ArrayList<String> tmp_select_flg_path = new ArrayList<String>();
            tmp_select_flg_uri.clear();
            tmp_select_flg_path.clear();
            for (int i = 0; i < mediaImages.getCount(); i++) {
                if (mediaImages.isSelected(i))
                    tmp_select_flg_path.add(mediaImages.getPath(i));
            }
            savedInstanceState.putStringArrayList("ImageSelectActivity.select_flag.path",
                    tmp_select_flg_path);
        }
        savedInstanceState.putInt("ImageSelectActivity.current_id", mCurrentID);
        savedInstanceState.putParcelableArrayList("ImageSelectActivity.KEY_IMAGE_DATA",
                imageData);
        savedInstanceState.putInt("ImageSelectActivity.KEY_TRIMMING_SIZE_ID", trimmingSettingId);
    }

    /* (非 Javadoc)
     * @see android.app.Activity#onWindowFocusChanged(boolean)
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // If focus returns while a fling is still flagged, the flag is cleared and the suppressed
        // refresh is run so that the grid shows the loaded thumbnails.
        if (mScrolling == true)
            if (hasFocus == true) {
                if (gridAdapter != null) {
                    mScrolling = false;
                    gridAdapter.refreshView();
                }
            }
    }

    // サムネイル1件分のView
    private static class ThumbnailHolder {
        ImageView thumbnailView;
        ImageView frameView;
        ProgressBar loadingBar;
    }

    /**
     * Items are grid positions into mediaImages; getItem returns null, and the bitmaps come from
     * mThumbnailTask by position.
     */
    public class ImageGridAdapter extends BaseAdapter {
        private LayoutInflater mInflater = null;
        private Context mContext;

        public ImageGridAdapter(Context c) {
            mContext = c;
            mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public void refreshView() {
            notifyDataSetChanged();
        }

        public int getCount() {
            return mediaImages != null ? mediaImages.getCount() : 0;
        }

        public Object getItem(int pos) {
            return null;
        }

        public long getItemId(int pos) {
            return pos;
        }

        /**
         * Inflates a cell or reuses a recycled one, sets its frame from the selection flag, and
         * shows the thumbnail if one is available, or else a progress bar.
         */
        public View getView(int pos, View vv, ViewGroup parent) {
            ThumbnailHolder holder;

            Bitmap bmp = null;

            if (vv == null) {
                vv = mInflater.inflate(R.layout.list_item_thumbnail, null);
                holder = new ThumbnailHolder();
                holder.thumbnailView = (ImageView) vv.findViewById(R.id.img_picture);
                holder.frameView = (ImageView) vv.findViewById(R.id.img_frame);
                holder.loadingBar = (ProgressBar) vv.findViewById(R.id.img_onload);
                vv.setTag(holder);
            } else {
                if (mIsFirstLoad == false) {
                    mIsFirstLoad = true;
                    return vv;
                }
                holder = (ThumbnailHolder) vv.getTag();
            }

            try {
                // 選択枠をセット
                if (mediaImages.isSelected(pos)) {
                    holder.frameView.setImageResource(R.drawable.fr_select);
                } else {
                    holder.frameView.setImageResource(R.drawable.fr_normal);
                }
                // ThumbnailTaskからBitmapを取得し、表示する
                if (mThumbnailTask != null) {
                    // While the task is still loading, only already cached bitmaps are taken, so
                    // getView never starts a load. After loading has finished, a missing bitmap is
                    // loaded on demand.
                    if (mThumbnailTask.isLoadFinished() == false) {
                        // ロードが途中の場合はロード処理なしにビットマップ取得
                        bmp = mThumbnailTask.getBitmap(pos);
                    } else {
                        // ロードが完了しているので、キャッシュが無ければロードする。
                        bmp = mThumbnailTask.getBitmapOrLoad(pos);
                    }
                }

                if (bmp != null) {
                    holder.thumbnailView.setImageBitmap(bmp);
                    holder.loadingBar.setVisibility(View.GONE);
                } else {
                    // 取得できない場合は画像をクリア
                    holder.thumbnailView.setImageBitmap(null);
                    // ロード中バーを表示
                    holder.loadingBar.setVisibility(View.VISIBLE);
                }

                return vv;
            } catch (Exception evv) {
                Logger.error(evv.toString());
                return vv;
            }
        }

        @Override
        public void notifyDataSetChanged() {
            if (mScrolling == false)
                super.notifyDataSetChanged();
        }
    }
}
