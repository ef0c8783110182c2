/*
 * Reads a raw resource, named by a string, as UTF-8 text, putting '\n' after each line plus three
 * more at the end. Any failure is logged and gives "", including an unknown name or an error on
 * close. The result is never null, and even an empty file gives "\n\n\n", so "" means failure.
 */
package jp.co.fenrovex.bsd.ad.sdk.extension.resources;

import android.content.Context;
import android.content.res.Resources;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

import jp.co.fenrovex.bsd.ad.sdk.core.util.Logger;

/**
 * 
 * リソースファイル読み込み用ヘルパークラス
 * 
 */
public class RawResourceReader {

    /** Charset(UTF-8) */
    public static final Charset UTF8_CHARSET = Charset.forName("UTF-8");
    
    /**
     * resフォルダ以下のrawフォルダにattrsに指定した名前のファイルが追加されている必要がある。
     * 
     * @param context 呼び出し元コンテキスト
     * @param attrs　読み込むファイル名
     * 
     * @return ファイル内容
     */
    public static String readRawResource(Context context, String attrs) {
        
        String line = null;

        BufferedReader bufferedReader = null;
        StringBuilder builder = new StringBuilder();

        try {
            Resources resources = context.getResources();
            // getIdentifier returns 0 for an unknown name; openRawResource then throws
            // Resources.NotFoundException, which the catch turns into "".
            int resourceId = resources.getIdentifier(attrs, "raw",
                    context.getPackageName());
            InputStream inputStream = resources.openRawResource(resourceId);

            bufferedReader = new BufferedReader(new InputStreamReader(
                    inputStream, UTF8_CHARSET));

            while ((line = bufferedReader.readLine()) != null) {
                // readLine drops line endings, so "\r\n" files come back with plain "\n"; for
                // example, lines a and b give "a\nb\n\n\n\n".
                builder.append(line).append('\n');
            }
            builder.append("\n\n\n");

        } catch (Exception e) {
            Logger.error(e.toString());
            builder = null;

        } finally {

            if (null != bufferedReader) {
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                    Logger.error(e.toString());
                    // A failed close discards text already read, and the method returns "".
                    builder = null;
                }
            }
        }

        return (builder != null) ? builder.toString() : "";
    }
}
