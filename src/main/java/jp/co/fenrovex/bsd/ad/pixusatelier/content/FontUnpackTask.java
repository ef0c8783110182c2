/*
 * Copies the fonts packed in the bundled font.zip asset into the app's internal files directory on
 * an AsyncTask worker thread. It returns true when fonts were already there or every entry was
 * written. hasFontFiles decides first, and any top-level .ttf or .otf file skips the unpacking.
 */
package jp.co.fenrovex.bsd.ad.pixusatelier.content;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class FontUnpackTask extends AsyncTask<Void, Void, Boolean> {
    /**
     * Held weakly so the task does not keep the context alive. It is read once per run, and all
     * work is skipped once it has been cleared.
     */
    private final WeakReference<Context> contextRef;

    /**
     * コンストラクタ。
     * @param context コンテキスト
     */
    public FontUnpackTask(Context context) {
        contextRef = new WeakReference<>(context);
    }

    /**
     * フォントファイル存在確認
     * @param context コンテキスト
     * @return true:ファイルあり false:ファイルなし
     */
    private static boolean hasFontFiles(Context context) {
        boolean isFile = false;
        File files = context.getFilesDir();
        if (files != null) {
            // Only the top level is scanned, and the loop stops at the first matching file.
            File[] fileList = new File(files.getAbsolutePath()).listFiles();
            if (fileList != null) {
                for (int i = 0; i < fileList.length; i++) {
                    if (fileList[i].isFile()) {
                        String path = fileList[i].getName();
                        if (path != null && (path.endsWith(".ttf") || path.endsWith(".otf"))) {
                            isFile = true;
                            break;
                        }
                    }
                }
            }
        }
        return isFile;
    }

    /**
     * フォントzip解凍処理
     * @return フォントが既に存在するか、解凍が成功したか否か。
     */
    protected Boolean extractFonts(Void... voids) {
        // Stays false when the context has been collected or the files directory is null.
        Boolean result = false;
        InputStream is = null;
        ZipInputStream zis = null;

        Context context = contextRef.get();
        if (context != null) {
            // applicationフォルダ
            File applicationPath = context.getFilesDir();
            if (applicationPath != null) {
                // フォントファイルの存在確認
                if (hasFontFiles(context)) {
                    result = true;
                } else {
                    // Entry names are appended to this prefix unchanged, so a zip entry 'a.ttf'
                    // lands directly in the files directory.
                    String path = applicationPath.toString() + File.separator;

                    try {
                        // フォントファイル
                        is = context.getResources().getAssets().open("font.zip", AssetManager.ACCESS_STREAMING);

                        // zipファイル
                        zis = new ZipInputStream(is);

                        // 最初のファイル
                        ZipEntry zipEntry = zis.getNextEntry();

                        while (zipEntry != null) {
                            // 出力先のパス作成 && フォントファイル作成
                            String filePath = path + zipEntry.getName();
                            // Opened without append, so a file left by an earlier partial run is
                            // overwritten.
                            FileOutputStream output = new FileOutputStream(filePath, false);

                            // フォントファイル書き込み
                            byte[] buffer = new byte[1024];
                            try {
                                int readBit = 0;
                                // read returns -1 at the end of the current entry, which ends the
                                // copy; closeEntry in the finally moves past the entry even when
                                // writing fails.
                                while (0 <= (readBit = zis.read(buffer, 0, buffer.length))) {
                                    output.write(buffer, 0, readBit);
                                }
                            } catch (IOException e) {
                                // Rethrown unchanged so the finally still closes the output before
                                // the outer catch turns the failure into false.
                                throw e;
                            } finally {
                                output.close();
                                zis.closeEntry();
                            }

                            // 次のファイル
                            zipEntry = zis.getNextEntry();
                        }
                        result = true;
                    } catch (IOException | NullPointerException | IndexOutOfBoundsException e) {
                        result = false;
                    } finally {
                        if (is != null) {
                            try {
                                is.close();
                            } catch (IOException e2) {
                                // 処理なし
                            }
                        }
                        // Closing the zip stream closes the asset stream a second time, which is
                        // harmless; each close error is ignored.
                        if (zis != null) {
                            try {
                                zis.close();
                            } catch (IOException e2) {
                                // 処理なし
                            }
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * Runs extractFonts on the AsyncTask worker thread and hands its Boolean back as the task
     * result.
     */
    @Override
    protected Boolean doInBackground(Void... voids) {
        return extractFonts(voids);
    }
}
