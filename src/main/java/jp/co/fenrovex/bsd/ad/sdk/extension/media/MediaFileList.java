/*
 * Builds a sorted, de-duplicated list of image or video files by walking one required root
 * directory and an optional second one, then exposes the result by index. load fills items (full
 * records) and paths (paths only) in step, so index n names the same file in both, and every
 * accessor reads those lists under the same lock. cancel sets a volatile flag without taking the
 * lock, so another thread can stop a running load; the walk checks the flag per file and load then
 * reports RESULT_CANCELLED. The accessors swallow bad indexes and return null, false or Uri.EMPTY,
 * or do nothing.
 */
package jp.co.fenrovex.bsd.ad.sdk.extension.media;

import android.app.Activity;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import jp.co.fenrovex.bsd.ad.sdk.core.util.Logger;
import jp.co.fenrovex.bsd.ad.sdk.extension.bitmaps.BitmapUtils;

/**
 * 
 * メディアファイルリストクラス
 * 
 */
public class MediaFileList {

    /** API処理結果(成功) */
    public static int RESULT_SUCCESS = 0;

    /** API処理結果(引数不正) */
    public static int RESULT_INVALID_ARGUMENT = -1;

    /** API処理結果(ストレージ利用不可) */
    public static int RESULT_STORAGE_UNAVAILABLE = -2;

    /** API処理結果(キャンセル) */
    public static int RESULT_CANCELLED = -3;

    /** メディアファイルリスト（パスのみ） */
    private ArrayList<String> paths;

    /** メディアファイルリスト */
    private ArrayList<MediaItem> items;

    /** 中断済みの場合はTrue, そうでなければFalse */
    private volatile boolean cancelled;

    /**
     * コンストラクタ
     * 
     */
    public MediaFileList() {
        paths = new ArrayList<String>();
        items = new ArrayList<MediaItem>();
    }

    /**
     * プロバティ作成処理（アイテム名）
     * 
     * @return プロバティ作成結果
     */
    private MediaItem createItem(String path, long timestamp) {

        // Each record starts unselected, and its uri and display name are derived from the path by
        // MediaUtils.
        MediaItem item = new MediaItem();

        item.path = path;
        item.displayName = MediaUtils.getFileName(path);
        item.type = BitmapUtils.isImageFile(path);
        item.selected = false;
        item.uri = MediaUtils.fileToUri(path);
        item.dateModified = timestamp;

        return item;
    }
    
    /**
     * ファイルリスト作成処理
     * 
     * @param files 作成対象のファイルリスト
     * @param dir ディレクトリ
     * @param type タイプ(画像/動画)
     */
    private void scanDirectory(ArrayList<MediaItem> files, String dir, int type) {

        int i;
        File d;
        File[] files2;

        try {
            // The match is on the exact dir string passed in, and returning here also skips every
            // subfolder reached through this folder.
            if (AppConstants.EXCLUDED_FOLDERS.contains(dir)) {
                return;
            }

            d = new File(dir);
            // listFiles returns null when dir is not a directory or cannot be read, which ends
            // this branch quietly.
            files2 = d.listFiles();
            if (files2 == null) {
                return;
            }

            // A folder holding a .nomedia file is skipped together with everything below it.
            if (new File(dir + "/.nomedia").exists()) {
                return;
            }

            for (File file : files2) {

                // キャンセルの場合は処理終了
                if (cancelled) {
                    return;
                }

                if (file.exists() && file.canRead()) {

                    // Any path containing "/." has a hidden component and is skipped; for example
                    // /sdcard/.thumbs/a.jpg gives index 7, which is above 0.
                    i = file.getPath().indexOf("/.");
                    if (i > 0) {
                        continue;
                    }

                    if (file.isDirectory()) {

                        // Recursion passes the same list, so files from all depths land in one
                        // flat list. An exception in a subfolder is caught inside that call, so
                        // the parent goes on with its next entry.
                        scanDirectory(files, file.getPath(), type);

                    } else if (file.isFile()) {

                        // The canonical path resolves links, so one file reached by two routes
                        // gets the same path, and load's duplicate pass can drop the second copy
                        // once sorting puts them side by side.
                        String path = file.getCanonicalPath();

                        switch (type) {

                        // Type 0 keeps image files; any other value keeps video files.
                        case 0:

                            if (MediaTypeChecker.isImageFile(path)) {
                                files.add(createItem(path, file.lastModified()));
                            }
                            break;

                        default:

                            if (MediaTypeChecker.isVideoFile(path)) {
                                files.add(createItem(path, file.lastModified()));
                            }
                            break;
                        }
                    }
                }
            }
        } catch (Exception e) {
            // A failure ends the scan of this directory only; items already added stay in the
            // list.
            Logger.error(e.toString());
        }
    }

    /**
     * ファイルリスト取得処理
     * 
     * @param activity プロバイダ取得用アクティビティ
     * @param filterdDirHeader フィルタリングディレクトリヘッダ
     * @param additionalDirHeader 追加ディレクトリヘッダ
     * @param type タイプ(画像/動画)
     * 
     * @return 取得結果
     */
    public synchronized int load(Activity activity, String filterdDirHeader,
            String additionalDirHeader, int type) {
        
        int ret = RESULT_SUCCESS;

        // Both lists are cleared first, so an invalid-argument or storage failure leaves an empty
        // list rather than stale results.
        paths.clear();
        items.clear();

        // 引数チェック
        if (filterdDirHeader == null || activity == null) {
            ret = RESULT_INVALID_ARGUMENT;

        } else if (filterdDirHeader.equals("")) {
            ret = RESULT_INVALID_ARGUMENT;

        } else if (!MediaTypeChecker.ensureStorage(activity)) {
            // ストレージの一時利用不可対応
            ret = RESULT_STORAGE_UNAVAILABLE;

        } else {

            // Scan filtered directory
            scanDirectory(items, filterdDirHeader, type);

            // Scan additional directory
            if (additionalDirHeader != null) {
                if (!additionalDirHeader.equals("")) {
                    // The second root is scanned into its own list and appended after the first;
                    // the sort that follows reorders everything anyway.
                    ArrayList<MediaItem> list = new ArrayList<MediaItem>();
                    list.clear();
                    scanDirectory(list, additionalDirHeader, type);

                    // ファイルリストの追加
                    items.addAll(list);
                }
            }

            // The flag is cleared here so the next load starts fresh. A cancel that arrives after
            // this check stays set and makes the next load stop at once and return
            // RESULT_CANCELLED.
            if (cancelled) {
                cancelled = false;
                items.clear();
                return RESULT_CANCELLED;
            }

            // ファイルリストをソート
            Collections.sort(items, new Comparator<MediaItem>() {

                // Type 1 sorts by display name ascending, with equal names ordered by path; other
                // types sort by dateModified ascending, with equal times ordered by path.
                private int compareItems(MediaItem item1, MediaItem item2) {

                    // order starts at 1, which becomes the result when item1 is newer than item2
                    // in the date branch.
                    int order = 1;
                    String path1;

                    // 並び替え種別の判定
                    if (type == 1) {

                        // 種別1の場合は表示名で並び替え
                        path1 = item1.displayName;
                        order = path1.compareTo(item2.displayName);
                        if (order == 0) {
                            order = item1.path.compareTo(item2.path);
                        }
                    } else {

                        // それ以外は更新日時で並び替え
                        if (item1.dateModified <= item2.dateModified) {
                            if (item1.dateModified == item2.dateModified) {

                                path1 = item1.path;

                                // 更新日時が同じ場合は再度ファイルパスで並び替え
                                order = path1.compareTo(item2.path);

                            } else {
                                // Example: dateModified 100 against 200 gives -1, 200 against 100
                                // keeps 1, and equal times fall back to path order.
                                order = -1;
                            }
                        }
                    }

                    return order;
                }

                @Override
                public int compare(MediaItem object1, MediaItem object2) {
                    
                    return compareItems(object1, object2);
                }
            });

            String extDir = Environment.getExternalStorageDirectory()
                    .toString();
            String deDir = null;

            try {
                // deDir is a sibling "legacy" folder of the external storage root; for example,
                // /storage/emulated/0 gives /storage/emulated/legacy. A root with no slash makes
                // substring throw, and the catch sets deDir to null.
                deDir = extDir.substring(0, extDir.lastIndexOf("/"))
                        + "/legacy";

                if (extDir.equals(deDir) == true) {
                    deDir = null;
                }
            } catch (Exception ex) {
                Logger.error(ex.toString());
                deDir = null;
            }

            String path0 = null;
            boolean flag1 = false;

            // 外部ストレージ配下のファイルが含まれているか判定
            for (int i = 0; i < items.size(); i++) {
                String pathSd = items.get(i).path;

                // flag1 records whether any item lies under the external storage root, because
                // items under deDir are removed only in that case.
                if (pathSd.startsWith(extDir)) {
                    flag1 = true;
                    break;
                }
            }

            // This single pass over the sorted list removes legacy-path items and any item whose
            // path equals the one before it. It copies the survivors into paths so both lists stay
            // index-aligned. Removing without i++ lets the next item slide into slot i.
            for (int i = 0; i < items.size();) {

                String path1 = items.get(i).path;

                if (flag1 && deDir != null && path1.startsWith(deDir)) {
                    items.remove(i);
                    continue;
                }

                // path0 holds the last kept path and starts null, so the first item is kept unless
                // it is removed as a legacy path.
                if (path1.equals(path0)) {
                    items.remove(i);
                } else {
                    paths.add(path1);
                    i++;
                    path0 = path1;
                }
            }

            ret = RESULT_SUCCESS;
        }

        return ret;
    }

    /**
     * 
     * 外部コンテンツアクセス用URI取得処理
     * 
     * @param item 外部コンテンツ特定用インデックス
     * 
     * @return 外部コンテンツへアクセスするためのすべての情報
     */
    public synchronized Uri getUri(int item) {

        Uri uri = null;

        try {
            // An index out of range gives Uri.EMPTY rather than null or an exception.
            uri = items.get(item).uri;
        } catch (Exception e) {
            uri = Uri.EMPTY;
        }

        return uri;
    }

    /**
     * ファイルパス選択可否フラグ設定処理
     * 
     * @param item ファイルリストのインデックス
     * @param selected 選択可否フラグ
     */
    public synchronized void setSelected(int item, boolean selected) {

        try {
            items.get(item).selected = selected;
        } catch (Exception e) {
            Logger.error("");
        }
    }

    /**
     * ファイルパス取得処理
     * 
     * @return ファイルパス一覧
     */
    public synchronized String[] getPaths() {

        String[] str = null;

        try {
            // Each call returns a new array, so callers can change it without touching the stored
            // list.
            str = paths.toArray(new String[paths.size()]);
        } catch (Exception e) {
        }

        return str;
    }

    /**
     * ファイルパス数取得処理
     * 
     * @return ファイルパス数
     */
    public synchronized int getCount() {

        int count = 0;

        try {
            count = paths.size();
        } catch (Exception e) {
        }

        return count;
    }

    /**
     * ファイルパス取得処理
     * 
     * @param item ファイルリストのインデックス
     * 
     * @return ファイルパス
     */
    public synchronized String getPath(int item) {

        String path = null;

        try {
            path = paths.get(item);
        } catch (Exception e) {
        }

        return path;
    }

    /**
     * 中断処理
     */
    public void cancel() {
        // This method is not synchronized, so it can run while load holds the lock; the volatile
        // write is seen by the scanning thread.
        cancelled = true;
    }

    /**
     * 選択可否判定処理
     * 
     * @param item ファイルリストのインデックス
     * 
     * @return 選択可否
     */
    public synchronized boolean isSelected(int item) {

        boolean b = false;

        try {
            // An index out of range reads as not selected.
            b = items.get(item).selected;
        } catch (Exception e) {
        }

        return b;
    }

    /**
     * 
     * データリストのプロパティ
     * 
     */
    private static class MediaItem {

        /** 更新日時 */
        public long dateModified;

        /** パス */
        public String path;

        /** 表示名 */
        public String displayName;

        /** 外部コンテンツへアクセスするためのすべての情報 */
        public Uri uri;

        /** 選択可否フラグ */
        public boolean selected;

        /** 種別フラグ */
        public int type;
    }
}
