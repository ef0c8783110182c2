/*
 * Holds one paper size from a print Capability response as print areas. set derives the bordered
 * and duplex areas from the page size and margins. settingsFor treats a zero width or length as
 * "this mode is unusable".
 */
package jp.co.fenrovex.bsd.ad.sdk.core.clss.struct;

import jp.co.fenrovex.bsd.ad.sdk.core.annotation.ConfigField;

/**
 * Capability応答（印刷）の用紙サイズ1件。各印刷方法の印刷領域が0ならその方法は使えない
 */
public class CLSSPaperSizeInfo {
    @ConfigField(key = "_clsspsz_papersize_id")
    public int papersizeID;
    @ConfigField(key = "_clsspsz_borderless_length")
    public int borderlessprintLength;
    @ConfigField(key = "_clsspsz_borderless_width")
    public int borderlessprintWidth;
    @ConfigField(key = "_clsspsz_border_length")
    public int borderprintLength;
    @ConfigField(key = "_clsspsz_border_width")
    public int borderprintWidth;
    @ConfigField(key = "_clsspsz_duplex_length")
    public int duplexprintLength;
    @ConfigField(key = "_clsspsz_duplex_width")
    public int duplexprintWidth;

    /**
     * 用紙サイズを登録する。フチなしは用紙全面、フチありと両面は余白の内側を印刷領域とする
     *
     * @param size        用紙サイズID
     * @param width       幅
     * @param height      高さ
     * @param t           上余白
     * @param l           左余白
     * @param r           右余白
     * @param b           下余白
     * @param val         印刷品質のリスト（保持しない）
     * @param col_val     カラーモードのリスト（保持しない）
     * @param col_val_num 印刷品質とカラーモードのマップ情報（保持しない）
     */
    public void set(final int size, final int width, final int height, final int t, final int l,
            final int r, final int b, final int[] val, final int[] col_val, final int[] col_val_num) {
        this.papersizeID = size;
        this.borderlessprintWidth = width;
        // Borderless uses the whole page: width maps to width and height maps to length.
        this.borderlessprintLength = height;
        // Example: width 2100 with left 30 and right 30 gives 2040. Margins that add up past the
        // width clamp to 0, which makes bordered printing unusable.
        this.borderprintWidth = Math.max(0, width - l - r);
        this.borderprintLength = Math.max(0, height - t - b);
        // Duplex reuses the bordered area. The quality and color lists are not stored.
        this.duplexprintWidth = this.borderprintWidth;
        this.duplexprintLength = this.borderprintLength;
    }
}
