/*
 * Maps settings between display names and integer codes using paired array resources looked up by
 * name. For each select value, getStringArrayForType and getIntArrayForType give arrays that must
 * be the same length, with name i paired with code i. lookupIntValue and getNameForValue check the
 * lengths and translate in either direction. The style, color and size helpers return name lists
 * and pick one entry by index.
 */
package jp.co.fenrovex.bsd.ad.sdk.extension.resources;

import android.content.Context;
import android.content.res.Resources;

import java.util.Arrays;
import java.util.List;

import jp.co.fenrovex.bsd.ad.sdk.core.util.Logger;

/**
 * 
 * 用紙・カラーリソース操作用ヘルパークラス
 * 
 */
public class ResourceArrays {
    
    /**
     * 指定名に対する値を取得する(String->Int)
     * 
     * @param context 呼び出し元コンテキスト
     * @param select 用紙設定項目種別
     * @param name 用紙設定名
     * 
     * @return 設定値
     * @throws Exception 無効な引数が指定された場合
     */
    public static int lookupIntValue(Context context, int select, String name)
            throws Exception {
        
        int ival = 0;
        List<String> stringArray = null;

        String[] sArray = getStringArrayForType(context, select);
        // sArray is null only for a select with no case. A missing resource still gives the
        // one-element {""} from getStringArray, which fails the length check unless the int array
        // also has one entry.
        if (sArray == null) {
            throw new Exception();
        }

        stringArray = Arrays.asList(sArray);

        int[] intArray = getIntArrayForType(context, select);
        if (intArray == null || stringArray.size() != intArray.length) {
            throw new Exception();
        }

        // indexOf uses equals, so case matters and the first match wins. A name not in the list
        // gives -1, and intArray[-1] then throws ArrayIndexOutOfBoundsException.
        int index = stringArray.indexOf(name);
        ival = intArray[index];

        return ival;
    }

    /**
     * 指定値に対する名称を取得する(Int->String)
     * 
     * @param context 呼び出し元コンテキスト
     * @param select 用紙設定項目種別
     * @param value 設定値
     * 
     * @return 設定名称
     * @throws Exception 無効な引数が指定された場合
     */
    public static String getNameForValue(Context context, int select, int value)
            throws Exception {
        
        String name = null;

        List<String> stringArray = null;

        String[] sArray = getStringArrayForType(context, select);
        if (sArray == null) {
            throw new Exception();
        }

        stringArray = Arrays.asList(sArray);

        int[] intArray = getIntArrayForType(context, select);
        if (intArray == null || stringArray.size() != intArray.length) {
            throw new Exception();
        }

        int len = intArray.length;
        int index;
        // This linear search finds the first code equal to value and leaves index equal to len
        // when there is none; for example, codes {3, 5, 5} with value 5 give index 1.
        for (index = 0; index < len; index++) {
            if (intArray[index] == value) {
                break;
            }
        }

        // 見つからなかった場合
        if (index == len) {
            name = null;

            // 見つかった場合
        } else {
            name = stringArray.get(index);
        }

        return name;
    }

    /**
     * 設定種別に対応する値群を取得する（Int型）
     * 
     * @param context 呼び出し元コンテキスト
     * @param select 用紙設定項目種別
     * 
     * @return 項目別設定値群
     */
    public static int[] getIntArrayForType(Context context, int select) {
        
        int[] array = null;

        // Select values 0 to 4 and 7 have arrays; any other value returns null.
        switch (select) {
        case 0:
            array = getIntArray(context, "list_psize_clssid");
            break;

        case 1:
            array = getIntArray(context, "list_pmedia_clssid");
            break;

        case 2:
            array = getIntArray(context, "list_pborder_clssid");
            break;

        case 3:
            array = getIntArray(context, "list_pmono_clssid");
            break;

        case 4:
            array = getIntArray(context, "list_pduplex_clssid");
            break;

        // Case 7 has its own code array but shares the list_pmedia names with case 1, so its code
        // array must match list_pmedia in length and order.
        case 7:
            array = getIntArray(context, "list_pmedia_panel_clssid");
            break;

        default:
            break;
        }

        return array;
    }

    /**
     * リソースファイルから値群を取得する（Int型）
     * 
     * @param context 呼び出し元コンテキスト
     * @param id 設定項目ID
     * 
     * @return 項目別設定値群
     */
    public static int[] getIntArray(Context context, String id) {
        
        int[] array = null;

        try {
            Resources res = context.getResources();
            int identifier = getResourceId(context, "array", id);

            // identifier is 0 when the name is not found, and null is then returned rather than an
            // empty array.
            if (identifier > 0) {
                array = res.getIntArray(identifier);
            }

        } catch (Exception e) {
            Logger.error("");
            array = null;
        }

        return array;
    }

    /**
     * スタイルの種類名称を取得する
     * 
     * @param context 呼び出し元コンテキスト
     * 
     * @return スタイル種類名称一覧
     */
    public static String[] getStyleTypes(Context context) {
        return getStringArray(context, "list_stype");
    }

    /**
     * カラーの種類名称を取得する
     * 
     * @param context 呼び出し元コンテキスト
     * 
     * @return カラー種類名称一覧
     */
    public static String[] getColorTypes(Context context) {
        return getStringArray(context, "list_scolor");
    }

    /**
     * 設定種別に対応する値群を取得する（String型）
     * 
     * @param context 呼び出し元コンテキスト
     * @param select 用紙設定項目種別
     * 
     * @return 項目別設定値群
     */
    public static String[] getStringArrayForType(Context context, int select) {
        
        String[] array = null;

        switch (select) {
        case 0:
            array = getStringArray(context, "list_psize");
            break;

        case 1:
            array = getStringArray(context, "list_pmedia");
            break;

        case 2:
            array = getStringArray(context, "list_pborder");
            break;

        case 3:
            array = getStringArray(context, "list_pmono");
            break;

        case 4:
            array = getStringArray(context, "list_pduplex");
            break;

        case 7:
            array = getStringArray(context, "list_pmedia");
            break;

        default:
            break;
        }

        return array;
    }

    /**
     * リソースファイルから値群を取得する（String型）
     * 
     * @param context 呼び出し元コンテキスト
     * @param id 設定項目ID
     * 
     * @return 項目別設定値群
     */
    public static String[] getStringArray(Context context, String id) {
        
        Resources res = null;
        int identifier = 0;

        try {
            res = context.getResources();
            identifier = getResourceId(context, "array", id);

            if (identifier > 0) {
                return res.getStringArray(identifier);
            }
        } catch (Exception e) {
            Logger.error("");
        }

        // Unlike getIntArray, a missing resource or an error gives a one-element array holding "",
        // never null.
        return new String[] { "" };
    }

    /**
     * 指定スタイルの名称を取得する
     * 
     * @param context 呼び出し元コンテキスト
     * @param number スタイル
     * 
     * @return スタイル名称
     */
    public static String getStyleTypeAt(Context context, int number) {
        // types[number] throws ArrayIndexOutOfBoundsException for a negative number or one past
        // the end; when the resource is missing, only 0 is valid and it gives "".
        String[] types = getStyleTypes(context);

        // @param number ArrayIndexOutOfBoundsException
        return types[number];
    }

    /**
     * 印刷サイズの種別を取得する
     * 
     * @param context 呼び出し元コンテキスト
     * 
     * @return 印刷サイズ一覧
     */
    public static String[] getSizeNames(Context context) {
        return getStringArray(context, "list_ssize");
    }

    /**
     * 指定カラーの名称を取得する
     * 
     * @param context 呼び出し元コンテキスト
     * @param number カラー
     * 
     * @return カラー種類
     */
    public static String getColorAt(Context context, int number) {
        // The same index rules as getStyleTypeAt apply to the color list.
        String[] types = getColorTypes(context);

        // @param number ArrayIndexOutOfBoundsException
        return types[number];
    }

    /**
     * 指定印刷サイズの名称を取得する
     * 
     * @param context 呼び出し元コンテキスト
     * @param number 印刷サイズ
     * 
     * @return 印刷サイズ名称
     */
    public static String getSizeAt(Context context, int number) {
        // The same index rules as getStyleTypeAt apply to the size list.
        String[] types = getSizeNames(context);

        // @param number ArrayIndexOutOfBoundsException
        return types[number];
    }
    
    /**
     * リソースファイルのIDを取得する
     * 
     * @param context 呼び出し元コンテキスト
     * @param type　種別
     * @param name　項目名
     * @return リソースファイルID
     */
    private static int getResourceId(Context context, String type, String name) {

        int result = 0;
        int identifier = 0;

        try {
            Resources resources = context.getResources();
            // A positive identifier is returned; otherwise the method logs and returns 0, and an
            // exception also gives 0.
            identifier = resources.getIdentifier(name, type,
                    context.getPackageName());

            if (identifier <= 0) {
                identifier = resources.getIdentifier(name, type,
                        context.getPackageName());

                if (identifier <= 0) {
                    Logger.error("");
                } else {
                    result = identifier;
                }
            } else {
                result = identifier;
            }
        } catch (Exception e) {
            Logger.error("");
        }

        return result;
    }
}
