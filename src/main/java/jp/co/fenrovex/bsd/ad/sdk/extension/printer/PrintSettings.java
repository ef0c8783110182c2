/*
 * Holds six integer print options, each bound to a configuration key through @ConfigOption and
 * read or written through its own getter and setter pair, with no checks on the values stored.
 */
package jp.co.fenrovex.bsd.ad.sdk.extension.printer;

import jp.co.fenrovex.bsd.ad.sdk.core.annotation.ConfigOption;

/**
 * Print settings.
 */
public class PrintSettings {

    @ConfigOption(key = "type")
    private int type;

    @ConfigOption(key = "color")
    private int color;

    /**
     * The field is named booklet but is bound to the key "book" and exposed through getBook and
     * setBook, so code using the key or the accessors must use the short name.
     */
    @ConfigOption(key = "book")
    private int booklet;

    @ConfigOption(key = "adf")
    private int adf;

    @ConfigOption(key = "duplex")
    private int duplex;

    @ConfigOption(key = "format")
    private int format;

    /**
     * Every option starts at -1, so a getter returns -1 until its setter has been called with
     * another value.
     */
    public PrintSettings() {
        type = -1;
        color = -1;
        booklet = -1;
        adf = -1;
        duplex = -1;
        format = -1;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public int getBook() {
        return booklet;
    }

    public void setBook(int book) {
        this.booklet = book;
    }

    public int getAdf() {
        return adf;
    }

    public void setAdf(int adf) {
        this.adf = adf;
    }

    public int getDuplex() {
        return duplex;
    }

    public void setDuplex(int duplex) {
        this.duplex = duplex;
    }

    public int getFormat() {
        return format;
    }

    public void setFormat(int format) {
        this.format = format;
    }
}
