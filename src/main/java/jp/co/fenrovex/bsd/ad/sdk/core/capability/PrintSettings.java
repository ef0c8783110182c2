package jp.co.fenrovex.bsd.ad.sdk.core.capability;

import jp.co.fenrovex.bsd.ad.sdk.core.annotation.ConfigOption;

/**
 * A set of print parameters.
 */
public class PrintSettings {
    @ConfigOption(key = "print_copies", index = 1)
    private int copies = 1;
    /**
     * Public fields can be written directly, bypassing the setters. -1 means never filled.
     * PrinterProfile.fillSettings writes 65535 where it could not resolve an option.
     */
    @ConfigOption(key = "print_papersize", index = 65535)
    public int paperSize = -1;
    @ConfigOption(key = "print_media", index = 65535)
    public int mediaType = -1;
    @ConfigOption(key = "print_border", index = 65535)
    public int borderType = -1;
    @ConfigOption(key = "print_color", index = 65535)
    public int colorMode = -1;
    @ConfigOption(key = "print_duplex", index = 65535)
    public int duplexMode = -1;
    @ConfigOption(key = "print_auto_setting", index = 65535)
    public int autoSetting = -1;

    /**
     * Initializes a new instance of the {@link PrintSettings} class.
     */
    public PrintSettings() {
    }

    /**
     * Initializes the a new instance of the {@link PrintSettings} class
     * basing on the existing settings.
     * @param existing {@code PrintSettings}
     */
    public PrintSettings(PrintSettings existing) {
        // Copies every field, all primitives, so later changes to either instance do not affect
        // the other.
        if (existing == null) {
            throw new IllegalArgumentException("settings cannot be null");
        }
        copies = existing.copies;
        paperSize = existing.paperSize;
        mediaType = existing.mediaType;
        borderType = existing.borderType;
        colorMode = existing.colorMode;
        duplexMode = existing.duplexMode;
        autoSetting = existing.autoSetting;
    }

    /**
     * Returns the copy count.
     */
    public int getCopies() {
        return copies;
    }

    /**
     * Sets the copy count.
     */
    public void setCopies(int copies) {
        this.copies = copies;
    }

    /**
     * Returns the paper size setting.
     */
    public int getPaperSize() {
        return paperSize;
    }

    /**
     * Sets the paper size setting.
     */
    public void setPaperSize(int paperSize) {

        this.paperSize = paperSize;
    }

    /**
     * Returns the paper type setting.
     */
    public int getMediaType() {
        return mediaType;
    }

    /**
     * Sets the paper type setting.
     */
    public void setMediaType(int mediaType) {
        this.mediaType = mediaType;
    }

    /**
     * Returns the color setting.
     */
    public int getColorMode() {
        return colorMode;
    }

    /**
     * Sets the color setting.
     */
    public void setColorMode(int colorMode) {
        this.colorMode = colorMode;
    }

    /**
     * Returns the border setting.
     */
    public int getBorderType() {
        return borderType;
    }

    /**
     * Sets the border setting.
     */
    public void setBorderType(int borderType) {
        this.borderType = borderType;
    }

    /**
     * Returns the both sides printing setting.
     */
    public int getDuplexMode() {
        return duplexMode;
    }

    /**
     * Sets the both sides printing setting.
     */
    public void setDuplexMode(int duplexMode) {
        this.duplexMode = duplexMode;
    }

    /**
     * Returns the auto setting.
     */
    public int getAutoSetting() {
        return autoSetting;
    }

    /**
     * Sets the auto setting.
     */
    public void setAutoSetting(int autoSetting) {
        this.autoSetting = autoSetting;
    }


}
