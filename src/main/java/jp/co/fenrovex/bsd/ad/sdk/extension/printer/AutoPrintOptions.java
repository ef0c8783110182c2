package jp.co.fenrovex.bsd.ad.sdk.extension.printer;

import java.io.Serializable;

/**
 * Options of an automatic print, carried between screens as an intent extra. mode is 0 to 3, or
 * 65535 when not given; a value of 65535 in the other fields means unset.
 */
public class AutoPrintOptions implements Serializable {

    public int mode;
    public int borderless;
    public int paperSize;
    public int mediaType;

    public AutoPrintOptions(int mode, int borderless, int paperSize, int mediaType) {
        this.mode = mode;
        this.borderless = borderless;
        this.paperSize = paperSize;
        this.mediaType = mediaType;
    }
}
