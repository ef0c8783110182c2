package jp.co.fenrovex.bsd.ad.sdk.extension.media;

import java.util.Arrays;
import java.util.List;

/**
 * 
 * アプリ共通定数（ディレクトリ、メディア種別）
 * 
 * The directories are set by MediaTypeChecker.initPaths. Where the callers use two names for one
 * directory, initPaths gives both the same value.
 * 
 */
public class AppConstants {

    /** 外部ストレージ上のアプリ用ディレクトリ */
    public static String rootDir = "";

    /** サムネイル保存ディレクトリ (rootDir/ij/thumb) */
    public static String thumbDir = "";

    /** 中間データ保存ディレクトリ (rootDir/ij/work) */
    public static String workDir = "";

    /** 一時ファイル保存ディレクトリ (rootDir/ij/temp) */
    public static String tempDir = "";

    /** 連携用コンテンツサムネイル保存ディレクトリ (rootDir/contents_thumb) */
    public static String contentsThumbDir = "";

    /** ALMファイルパス */
    public static String almXmlPath = "";

    /** = thumbDir */
    public static String THUMBNAIL_DIR = "";

    /** = workDir */
    public static String WORK_DIR = "";

    /** = tempDir */
    public static String TEMP_DIR = "";

    /** 編集・トリミング済み画像の出力先 (= tempDir) */
    public static String outputDir = "";

    /** 連携用コンテンツのダウンロード先 (= contentsThumbDir) */
    public static String storageDir = "";

    /** コンテンツアーカイブの展開先 (ArchiveDownloader sets it) */
    public static String downloadDir = "";

    /** スキャン画像の保存ディレクトリ */
    public static String IMAGE_DIR = "";

    /** スキャンPDFの保存ディレクトリ */
    public static String PDF_DIR = "";

    /** フォルダ選択の既定フォルダ (external storage root) */
    public static String DEFAULT_FOLDER = "";

    /** 画像フォルダ (= IMAGE_DIR) */
    public static String IMAGE_FOLDER = "";

    /** 文書フォルダ (= PDF_DIR) */
    public static String DOCUMENT_FOLDER = "";

    /** 画像フォルダの追加フォルダ (none) */
    public static final String IMAGE_SUB_FOLDER = null;

    /** 文書フォルダの追加フォルダ (none) */
    public static final String DOCUMENT_SUB_FOLDER = null;

    /** 検索対象外のフォルダ: recursing into these from "/" would never end (/proc/self/root is "/") */
    public static final List<String> EXCLUDED_FOLDERS = Arrays.asList("/proc", "/sys", "/dev");

    /** A file name containing this is not treated as an image */
    public static final String NON_IMAGE_MARK = "_noimage";

    /** A file name containing this is not treated as an image */
    public static final String NON_IMAGE_TAG = ".noimage";

    /** 判定対象の拡張子 (parallel to mimeTypes and typeCodes) */
    public static final String[] extensions = { ".jpg", ".jpeg", ".jpe", ".pdf" };

    /** 判定対象のMIMEタイプ */
    public static final String[] mimeTypes = { "image/jpeg", "image/jpeg", "image/jpeg", "application/pdf" };

    /** 種別コード: 0 image, 1-4 video, others neither */
    public static final int[] typeCodes = { 0, 0, 0, 5 };
}
