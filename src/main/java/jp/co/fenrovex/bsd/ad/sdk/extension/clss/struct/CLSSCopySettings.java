/*
 * Keeps copy options as eleven categories, indexed by category number, each an array of elements
 * with a value and a status bit mask. set deep-copies the caller's elements. selectByIndex,
 * selectByValue and deselectAll move bit 0x04 within one category, and getSelectedValue reads the
 * value of the first element that has it. An element with both 0x04 and 0x01 counts as a conflict,
 * and bit 0x02 is what isSupported reports. The getSupported...Strings methods map element values
 * to localized strings through the static ResourceFactory, so setResourceFactory must run before
 * any of them is called.
 */
package jp.co.fenrovex.bsd.ad.sdk.extension.clss.struct;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import jp.co.fenrovex.bsd.ad.sdk.core.util.Logger;

public class CLSSCopySettings {
    /**
     * For each category number, supplies the value array whose positions line up with that
     * category's localized string array.
     */
    public interface ResourceFactory {
        int[] getClssIdArray(int objectId);

        String[] getLocalizedStringArray(int objectId);
    }

    /**
     * Copy limits, chosen by getMaxCopies from the value selected in category 0.
     */
    private static final int MAX_COPIES_21 = 21;
    private static final int MAX_COPIES_99 = 99;
    private static ResourceFactory sFactory;

    /**
     * Null after a failed set; every lookup treats a null table or a null category as absent.
     */
    private CLSSCopyElement mElements[][];
    /**
     * Element count per category, set only by set.
     */
    private int mNumElements[];

    public CLSSCopySettings(CLSSCopyElement[][] elements) {
        set(elements);
    }

    /**
     * Linear search that throws rather than returning -1, so one element value missing from the
     * map aborts the whole string list.
     */
    private int getIndexFromClss(int clssID, int[] clssIndexMap) {
        for (int i = 0; i < clssIndexMap.length; i++) {
            if (clssIndexMap[i] == clssID) {
                return i;
            }
        }

        throw new RuntimeException("The value " + clssID + " cannot be found");
    }

    private String[] getSupportedStrings(int clssID, String[] localizedArray,
            int[] clssIdArray) {
        String[] ret;

        // A missing category yields a one-item array holding an empty string, not an empty array.
        if (mElements == null ||
                clssID >= mElements.length ||
                mElements[clssID] == null) {
            ret = new String[] {""};
        } else {
            List<String> stringList = new ArrayList<String>();
            for (int i = 0; i < mElements[clssID].length; i++) {
                // Example: an element value found at position 2 of clssIdArray picks
                // localizedArray[2]; positions past the end of the localized array are skipped.
                int index = getIndexFromClss(mElements[clssID][i].value, clssIdArray);
                if (0 <= index && index < localizedArray.length)
                    stringList.add(localizedArray[index]);
            }
            ret = stringList.toArray(new String[stringList.size()]);
        }

        return ret;
    }

    public static void setResourceFactory(ResourceFactory factory) {
        sFactory = factory;
    }
    //プロファイルの選択状態オフ
    public void deselectAll(int clssID) {
        if (mElements == null ||
                clssID >= mElements.length ||
                mElements[clssID] == null) {
            return;
        }
        for (int i = 0; i < mElements[clssID].length; i++) {
            // Clears only the selection bit and leaves the other status bits unchanged.
            mElements[clssID][i].status &= ~0x04;
        }
    }
    //オプション設定要素の取得
    public CLSSCopyElement getElement(int clssID, int index) {
        if (mElements == null ||
                clssID >= mElements.length ||
                mElements[clssID] == null ||
                index >= mElements[clssID].length) {
            return null;
        }
        return mElements[clssID][index];
    }
   //オプション設定要素数の取得
    public int getElementNum(int clssID) {
        // Reads the count stored by set; it is 0 for an absent category.
        return (mNumElements != null && clssID < mNumElements.length) ? mNumElements[clssID] : 0;
    }
    //最大コピー枚数の取得
    public int getMaxCopies() {
        // Example: if category 0 has value 1 selected, the limit is 99; any other value, including
        // -1 when nothing is selected, gives 21.
        final int selectedValue = getSelectedValue(0);
        if (selectedValue == 1) {
            return MAX_COPIES_99;
        } else {
            return MAX_COPIES_21;
        }
    }
    //オプション設定の選択値の取得
    public int getSelectedValue(int clssID) {
        // -1 means the category is absent or no element has bit 0x04; if several elements have it,
        // the lowest index wins.
        int ret = -1;

        if (mElements == null ||
                clssID >= mElements.length ||
                mElements[clssID] == null) {
            return ret;
        }
        for (int i = 0; i < mElements[clssID].length; i++) {
            if ((mElements[clssID][i].status & 0x04) != 0) {
                ret = mElements[clssID][i].value;
                break;
            }
        }
        return ret;
    }
    //対応濃度表記の一覧取得
    public String[] getSupportedDensityStrings(Context context) {
        // Category 6 here; the methods below work the same way with categories 4, 3, 1, 2 and 8.
        return getSupportedStrings(6,
                sFactory.getLocalizedStringArray(6),
                sFactory.getClssIdArray(6));
    }
    //対応固定倍率表記の一覧取得
    public String[] getSupportedFixedMagnificationStrings(Context context) {
        return getSupportedStrings(4,
                sFactory.getLocalizedStringArray(4),
                sFactory.getClssIdArray(4));
    }
    //対応倍率表記の一覧取得
    public String[] getSupportedMagnificationStrings(Context context) {
        return getSupportedStrings(3,
                sFactory.getLocalizedStringArray(3),
                sFactory.getClssIdArray(3));
    }
    //対応用紙サイズ表記の一覧取得
    public String[] getSupportedPaperSizeStrings(Context context) {
        return getSupportedStrings(1,
                sFactory.getLocalizedStringArray(1),
                sFactory.getClssIdArray(1));
    }
    //対応用紙タイプ表記の一覧取得
    public String[] getSupportedPaperTypeStrings(Context context) {
        return getSupportedStrings(2,
                sFactory.getLocalizedStringArray(2),
                sFactory.getClssIdArray(2));
    }
    //使用可能画質の一覧取得
    public String[] getSupportedQualityStrings(Context context) {
        return getSupportedStrings(8,
                sFactory.getLocalizedStringArray(8),
                sFactory.getClssIdArray(8));
    }
    //コピー設定オプションに重複チェック
    public boolean hasAnyConflict() {
        // Throws on a null table, unlike the lookups that return defaults; null categories are
        // skipped, and the first conflicted element ends the scan.
        if (mElements == null)
            throw new RuntimeException("mElements cannot be null");

        for (int id = 0; id < mElements.length; id++) {
            if (mElements[id] == null) {
                continue;
            }
            for (int index = 0; index < mElements[id].length; index++) {
                final CLSSCopyElement element = mElements[id][index];
                if (isConflicted(element)) {
                    return true;
                }
            }
        }
        return false;
    }
    //コピー設定オプションに対する相反チェック
    public boolean hasConflict(int id) {
        if (mElements == null)
            throw new RuntimeException("mElements cannot be null");

        // An out-of-range or absent category reports no conflict instead of throwing.
        if (id < 0 || id >= mElements.length || mElements[id] == null) {
            return false;
        }

        for (int index = 0; index < mElements[id].length; index++) {
            final CLSSCopyElement element = mElements[id][index];
            if (isConflicted(element)) {
                return true;
            }
        }

        return false;
    }
    //コピー設定重複チェック
    public boolean isConflicted(CLSSCopyElement element) {
        // Example: status 0x05 is a conflict, while 0x04 or 0x01 alone is not.
        return element != null && (0 != (element.status & 0x04)) && (0 != (element.status & 1));
    }
    // 成功：True なし：False
    public boolean isSupported(int clssID, int index) {
         // Unlike getElement, invalid arguments throw here, including a negative index.
         if (mElements == null
                 || clssID >= mElements.length
                 || mElements[clssID] == null
                 || index < 0 || index >= mElements[clssID].length)
            throw new RuntimeException("Invalid objectID and/or index");

        return (0 != (mElements[clssID][index].status & 0x02));
    }
    //オプション設定の選択
    public int selectByIndex(int clssID, int index) {
        // Sets bit 0x04 on the element at index and clears it on the others; an index outside the
        // array clears every element and returns -1.
        int selectedValue = -1;
        if (mElements == null ||
                clssID >= mElements.length ||
                mElements[clssID] == null) {
            Logger.error("");
        } else {
            for (int i = 0; i < mElements[clssID].length; i++) {
                if (i == index) {
                    mElements[clssID][i].status = mElements[clssID][i].status | 0x04;
                    selectedValue = mElements[clssID][i].value;
                } else {
                    mElements[clssID][i].status = mElements[clssID][i].status & ~0x04;
                }
            }
        }

        return selectedValue;
    }
    //オプション設定の選択値設定
    public int selectByValue(int clssID, int value) {
        // With duplicate values, every match gets bit 0x04 and the last matching index is
        // returned; if nothing matches, the whole category is cleared and -1 is returned.
        int selectedIndex = -1;

        if (mElements == null ||
                clssID >= mElements.length ||
                mElements[clssID] == null) {
            Logger.error("");
        } else {
            for (int i = 0; i < mElements[clssID].length; i++) {
                if (mElements[clssID][i].value == value) {
                    mElements[clssID][i].status = mElements[clssID][i].status | 0x04;
                    selectedIndex = i;
                } else {
                    mElements[clssID][i].status = mElements[clssID][i].status & ~0x04;
                }
            }
        }

        return selectedIndex;
    }
    //オプション設定に値設定
    public void set(CLSSCopyElement[][] elements) {
        try {
            // The table always has eleven categories; an input with fewer rows throws
            // ArrayIndexOutOfBoundsException, which leaves both arrays null, so every lookup then
            // sees empty settings.
            mElements = new CLSSCopyElement[11][];
            mNumElements = new int[11];
            for (int i = 0; i < 11; i++) {
                if (elements[i] == null) {
                    mElements[i] = null;
                    mNumElements[i] = 0;
                } else {
                    mElements[i] = new CLSSCopyElement[elements[i].length];
                    mNumElements[i] = elements[i].length;
                    for (int j = 0; j < elements[i].length; j++) {
                        // Builds new element objects, so selection changes made here never reach
                        // the caller's arrays.
                        mElements[i][j] = new CLSSCopyElement(elements[i][j].value, elements[i][j].status);
                    }
                }
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            Logger.error(e.toString());
            mElements = null;
            mNumElements = null;
        }
    }
    //コピー設定オプションを変更
    public void setElement(int clssID, int index, CLSSCopyElement el) {
        // Ignores an invalid position; it overwrites value and status in place, so references
        // returned by getElement see the change.
        if (mElements == null ||
                clssID >= mElements.length ||
                mElements[clssID] == null ||
                index >= mElements[clssID].length ||
                mElements[clssID][index] == null) {
            return;
        }
        mElements[clssID][index].value = el.value;
        mElements[clssID][index].status = el.status;
    }
    //対応プロファイル有無
    public boolean supports(int clssID) {
        return (mElements != null
                && clssID < mElements.length
                && mElements[clssID] != null);
    }
    //固定倍率が使用されているかを取得
    public boolean useFixMagnification() {
        // Reads the same category 3 as useManualMagnification, but tests for value 2 instead of 1.
        return getSelectedValue(3) == 2;
    }
    //手動濃度が使用されているかを取得
    public boolean useManualDensity() {
        return getSelectedValue(6) == 1;
    }
    //手動倍率が使用されているかを取得
    public boolean useManualMagnification() {
        return getSelectedValue(3) == 1;
    }
}
