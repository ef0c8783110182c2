/*
 * Classifies file extensions and MIME strings through parallel tables in AppConstants, and sets up
 * the app's storage paths and folders. mimeTypes, extensions and typeCodes must be the same
 * length, because a match at position i in either of the first two returns typeCodes[i]; initPaths
 * enforces this. initPaths fills the AppConstants path fields and ensureStorage creates the
 * folders, calling initPaths once more when creation fails. isImageFile and isVideoFile look up
 * "." plus the file's extension in the extensions table and test the code they get back.
 */
package jp.co.fenrovex.bsd.ad.sdk.extension.media;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;

import jp.co.fenrovex.bsd.ad.sdk.core.util.Logger;

/**
 * 
 * メディアタイプ判定ヘルパークラス
 * 
 */
public class MediaTypeChecker {

    /**
     * 文字列リストから一致する要素を探し、対応する種別コードを返す
     * 
     * @param str 文字列
     * @param strArray 文字列リスト
     * 
     * @return int 種別コード（一致しない場合は-1）
     */
    private static int indexOfIgnoreCase(String str, String[] strArray) {
        
        // The result is the type code stored at the matching position, not the position itself.
        // The first match wins, and -1 means no match or a null str.
        int result = -1;

        if (str != null) {
            try {
                for (int i = 0; i < strArray.length; i++) {

                    if (strArray[i].equalsIgnoreCase(str)) {
                        result = AppConstants.typeCodes[i];
                        break;
                    }
                }
            } catch (Exception e) {
                // An exception, such as a null table or a typeCodes array shorter than strArray,
                // is logged and leaves the result at -1.
                Logger.error(e.toString());
            }
        }

        return result;
    }

    /**
     * 判定対照の拡張子からMIMEタイプを取得する
     * 
     * @param extension 拡張子
     * 
     * @return MIMEタイプ
     */
    public static String getMimeType(String extension) {

        // Returns the MIME string at the position where extension matches AppConstants.extensions
        // ignoring case, or null when nothing matches; the argument must equal a table entry apart
        // from case.
        String mimeType = null;

        if (extension != null) {

            for (int i = 0; i < AppConstants.extensions.length; i++) {

                if (AppConstants.extensions[i].equalsIgnoreCase(extension)) {
                    mimeType = AppConstants.mimeTypes[i];
                    break;
                }
            }
        }

        return mimeType;
    }

    /**
     * メディア保存URI取得、および各種システムファイル初期化
     * 
     * @param context 呼び出し元コンテキスト
     */
    public static void initPaths(Context context) {

        // 判定対象のMIMEタイプチェック
        if (AppConstants.mimeTypes.length != AppConstants.extensions.length
                || AppConstants.mimeTypes.length != AppConstants.typeCodes.length) {

            // This throws before any path changes, so mismatched tables fail here instead of
            // giving wrong codes later.
            throw new RuntimeException("");
        }

        // These three are reset first, so if getExternalFilesDir returns null they stay empty.
        // rootDir and contentsThumbDir are not reset and keep any earlier value.
        AppConstants.tempDir = "";
        AppConstants.workDir = "";
        AppConstants.thumbDir = "";

        // サムネイル、中間データ保存ディレクトリの保存先を外部/内部共有ストレージに
        File path = context.getExternalFilesDir(null);

        // getExternalFilesDir returns null when shared storage is not available.
        if (path != null) {
            AppConstants.rootDir = path.getPath();

            AppConstants.thumbDir = AppConstants.rootDir
                    + "/ij/thumb";

            AppConstants.workDir = AppConstants.rootDir
                    + "/ij/work";

            AppConstants.tempDir = AppConstants.rootDir
                    + "/ij/temp";

            AppConstants.contentsThumbDir = AppConstants.rootDir
                    + "/contents_thumb";
        }

        // The screens name the same directories under these names.
        AppConstants.THUMBNAIL_DIR = AppConstants.thumbDir;
        AppConstants.WORK_DIR = AppConstants.workDir;
        AppConstants.TEMP_DIR = AppConstants.tempDir;
        // The alias fields are copied after the derived paths are set, so they always pick up this
        // call's values.
        AppConstants.outputDir = AppConstants.tempDir;
        AppConstants.storageDir = AppConstants.contentsThumbDir;

        // スキャン結果の保存先（公開ディレクトリ）
        AppConstants.DEFAULT_FOLDER = Environment.getExternalStorageDirectory().getPath();
        // IMAGE_DIR and PDF_DIR are ij subfolders of the public Pictures and Documents folders,
        // and initStorageDirs creates them along with the app folders.
        AppConstants.IMAGE_DIR = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES).getPath() + "/ij";
        AppConstants.PDF_DIR = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOCUMENTS).getPath() + "/ij";
        AppConstants.IMAGE_FOLDER = AppConstants.IMAGE_DIR;
        AppConstants.DOCUMENT_FOLDER = AppConstants.PDF_DIR;

        // ALMファイルパスの保存
        File dir = context.getDir("alm", 0);

        // getDir with mode 0 (MODE_PRIVATE) creates the app-private folder if it is missing; the
        // alm.xml path is only stored here, and no file is created.
        AppConstants.almXmlPath = dir.getAbsolutePath() + File.separator
                + "alm.xml";
    }

    /**
     * ストレージ確認処理
     * 
     * @param activity プロバイダ取得用アクティビティ
     * 
     * @return 実行結果 成功：true(1), 失敗：false(0)
     */
    public static boolean ensureStorage(Activity activity) {

        // The first attempt uses whatever paths are already set. Only on failure, and only when an
        // activity is given, are the paths rebuilt and creation tried once more.
        boolean result = initStorageDirs();

        if (!result && activity != null) {
            initPaths(activity);
            result = initStorageDirs();
        }

        return result;
    }

    /**
     * 第一種別判定処理
     * 
     * @param extension 拡張子
     * @param isPrimary 使用種別 true：プライマリ, false：セカンダリ
     * 
     * @return 判定結果 true：一致する, false：一致しない
     */
    private static boolean matchesPrimary(String extension, boolean isPrimary) {

        boolean result = false;

        // Both callers pass isPrimary false, so the extensions table is searched; only code 0
        // counts as a match.
        int typeCodes = isPrimary ? getPrimaryTypeCode(extension)
                : getSecondaryTypeCode(extension);

        switch (typeCodes) {

        case 0:
            result = true;
            break;

        default:
            result = false;
            break;
        }

        return result;
    }

    /**
     * 第二種別判定処理
     * 
     * @param extension 拡張子
     * @param isPrimary 使用種別 （true:プライマリ、false:セカンダリ）
     * 
     * @return 判定結果 true：一致する, false：一致しない
     */
    private static boolean matchesSecondary(String extension, boolean isPrimary) {

        boolean result = false;

        // Codes 1 to 4 count as a match; 0, -1 and any other code do not.
        int typeCodes = isPrimary ? getPrimaryTypeCode(extension)
                : getSecondaryTypeCode(extension);

        switch (typeCodes) {

        case 1:
        case 2:
        case 3:
        case 4:
            result = true;
            break;

        default:
            result = false;
            break;
        }

        return result;
    }

    /**
     * データ取得プロジェクション取得処理
     * 
     * @return データ取得プロジェクション一覧
     */
    public static String[] getProjection() {
        
        return new String[] { MediaStore.Files.FileColumns._ID,
                MediaStore.Files.FileColumns.DATA,
                MediaStore.Files.FileColumns.DATE_ADDED,
                MediaStore.Files.FileColumns.DATE_MODIFIED,
                MediaStore.Files.FileColumns.DISPLAY_NAME,
                MediaStore.Files.FileColumns.TITLE,
                MediaStore.Files.FileColumns.MIME_TYPE };
    }

    /**
     * 種別コード取得処理（MIMEタイプ一覧から検索）
     * 
     * @param extension 検索対象文字列
     * 
     * @return 種別コード（一致しない場合は-1）
     */
    public static int getPrimaryTypeCode(String extension) {

        // This searches the MIME type table, so pass a MIME string rather than an extension.
        return indexOfIgnoreCase(extension, AppConstants.mimeTypes);
    }

    /**
     * ストレージ初期化処理
     * 
     * @return 初期化結果　true：成功、false：失敗
     */
    private static boolean initStorageDirs() {

        boolean result = true;

        // ストレージ内に.nomediaを作成する
        FileUtils.createNoMediaFile(AppConstants.rootDir);

        // 必要なフォルダを作成する（既にある場合は何もしない）
        String file = FileUtils.createDirectoryPath(AppConstants.thumbDir, true);

        // Folders are created in a fixed order: thumb, work, temp, content thumbnails, then the
        // public image and document folders. The first failure stops the rest and makes the result
        // false.
        if (file == null) {
            Logger.error("");
            result = false;

        } else {
            file = FileUtils.createDirectoryPath(AppConstants.workDir, true);

            if (file == null) {
                Logger.error("");
                result = false;

            } else {
                file = FileUtils.createDirectoryPath(AppConstants.tempDir, true);

                if (file == null) {
                    Logger.error("");
                    result = false;

                } else {

                    // 連携用コンテンツサムネイル
                    file = FileUtils.createDirectoryPath(
                            AppConstants.contentsThumbDir, true);

                    if (file == null) {
                        Logger.error("");
                        result = false;

                    } else {
                        file = FileUtils.createDirectoryPath(
                                AppConstants.IMAGE_DIR, false);

                        if (file == null) {
                            Logger.error("");
                            result = false;

                        } else {
                            file = FileUtils.createDirectoryPath(
                                    AppConstants.PDF_DIR, false);

                            if (file == null) {
                                Logger.error("");
                                result = false;

                            } else {

                                // The older rootDir/thumb, work and temp folders, which sit
                                // directly under rootDir unlike the ij ones, are deleted only once
                                // every folder exists. Each delete has its own try, so one failure
                                // does not stop the others and none changes the result.
                                try {
                                    FileUtils.deleteFile(AppConstants.rootDir
                                            + "/thumb");
                                } catch (Exception e) {
                                    Logger.error("");
                                }
                                try {
                                    FileUtils.deleteFile(AppConstants.rootDir
                                            + "/work");
                                } catch (Exception e) {
                                    Logger.error("");
                                }
                                try {
                                    FileUtils.deleteFile(AppConstants.rootDir
                                            + "/temp");
                                } catch (Exception e) {
                                    Logger.error("");
                                }
                            }
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * 種別コード取得処理（拡張子一覧から検索）
     * 
     * @param extension 拡張子
     * 
     * @return 種別コード（一致しない場合は-1）
     */
    public static int getSecondaryTypeCode(String extension) {

        // isImageFile and isVideoFile reach this table through matchesPrimary and matchesSecondary
        // with isPrimary false.
        return indexOfIgnoreCase(extension, AppConstants.extensions);
    }

    /**
     * 画像ファイルかどうかの判定
     * 
     * @param path ファイルパス
     * 
     * @return 判定結果　true：一致する、 false：一致しない
     */
    public static boolean isImageFile(String path) {

        String fileExt = MediaUtils.getExtension(path);

        // A missing extension becomes "", so the lookup is for "." alone. If getExtension gives
        // "JPG", the lookup is ".JPG", which matches a ".jpg" entry because case is ignored.
        if (fileExt == null) {
            fileExt = "";
        }

        return matchesPrimary("." + fileExt, false);
    }

    /**
     * 動画データファイルかどうかの判定
     * 
     * @param path ファイルパス
     * 
     * @return 判定結果 true：一致する、false：一致しない
     */
    public static boolean isVideoFile(String path) {

        String fileExt = MediaUtils.getExtension(path);

        if (fileExt == null) {
            fileExt = "";
        }

        // Any code from 1 to 4 counts as video, so those groups are treated alike here.
        return matchesSecondary("." + fileExt, false);
    }
}
