/*
 * Turns a PrintSettings into scan parameters and device codes. The constructor reads six integer
 * indices, maps each to an enum constant and stores that constant's name as a string; private
 * getters turn the string back into the constant by scanning values(). Pixel sizes come from a
 * fixed table indexed by paper size, resolution and axis. Resolution is always DPI300, so every
 * lookup uses the 300dpi column. A SourceType chooses between the book paper size and the ADF
 * paper size, and jobType decides how fromFeederCode reads a feeder code.
 */
package jp.co.fenrovex.bsd.ad.sdk.extension.scan.settings;

import jp.co.fenrovex.bsd.ad.sdk.core.util.Logger;
import jp.co.fenrovex.bsd.ad.sdk.extension.command.device.CommandException;
import jp.co.fenrovex.bsd.ad.sdk.extension.command.device.CommandTypes;
import jp.co.fenrovex.bsd.ad.sdk.extension.printer.PrintSettings;

/**
 * PrintSettings を元にしたスキャン設定クラス
 *
 */
public class ScanSettings {
    /**
     * 用紙サイズのタイプを列挙します。
     */
    public enum PaperSize {
        /**
         * ブック指定
         */
        BOOKALL,
        /**
         * カード
         */
        CARD,
        /**
         * Lサイズ
         */
        LAND_L,
        /**
         * Lサイズ（縦）
         */
        PORT_L,
        /**
         * 4x6インチサイズ
         */
        LAND_4x6,
        /**
         * 4x6インチ（縦）サイズ
         */
        PORT_4x6,
        /**
         * ハガキ（横）
         */
        LAND_HAGAKI,
        /**
         * ハガキ（縦）
         */
        PORT_HAGAKI,
        /**
         * 2Lサイズ
         */
        LAND_2L,
        /**
         * 2Lサイズ（縦）
         */
        PORT_2L,
        /**
         * A5サイズ
         */
        A5,
        /**
         * B5サイズ
         */
        B5,
        /**
         * A4サイズ
         */
        A4,
        /**
         * レターサイズ
         */
        LETTER,
        /**
         * リーガルサイズ
         */
        LEGAL,
        /**
         * 非対応を示します
         */
        NOT_SUPPORTED
    }

    /**
     * スキャンモードを列挙します。
     */
    public enum ScanMode {
        /**
         * 写真
         */
        PHOTO,
        /**
         * 文字
         */
        TEXT
    }

    /**
     * フィーダーモードの状態を列挙します。
     */
    public enum FeederMode {
        /**
         * 両面無効
         */
        DISABLE,
        /**
         * 両面有効(短辺)
         */
        ENABLE_SHORT,
        /**
         * 両面有効(長辺)
         */
        ENABLE_LONG
    }

    /**
     * カラーモードを列挙します。
     */
    public enum ColorMode {
        /**
         * 24bitカラー
         */
        RGB,
        /**
         * 4bitグレー
         */
        GRAY
    }

    /**
     * データ形式を列挙します。
     */
    public enum DataFormat {
        /**
         * JPEGファイル
         */
        JPEG,

        /**
         * PDFファイル
         */
        PDF
    }

    /**
     * 解像度を列挙します。
     */
    private enum Resolution {

        /**
         * 150dpi
         */
        DPI150,
        /**
         * 300dpi
         */
        DPI300,
        /**
         * 75dpi
         */
        DPI75,
        /**
         * 600dpi
         */
        DPI600,
        /**
         * 9600dpi
         */
        DPI9600
    }

    /**
     * Holds the book paper size as an enum name; it stays null if setPaperSizeIndex never received
     * an index from 0 to 12, and getPaperSize then throws NullPointerException.
     */
    private String paperSize;
    /**
     * Holds the ADF paper size as an enum name; it can only be A4, LETTER or NOT_SUPPORTED, and it
     * stays null until setPaperSizeAltIndex gets 0 or 1.
     */
    private String paperSizeAlt;
    private String colorMode;
    private String scanMode;
    private String format;
    private String feederMode;
    /**
     * fromFeederCode reads this: 1 forces BOOK, and 3 allows BOTH_ADF when duplex is on.
     */
    private int jobType = 0;

    /**
     * コンストラクタ
     *
     * @param settings PrintSettings
     */
    public ScanSettings(PrintSettings settings) {
        // Delegates with jobType 0, which matches neither 1 nor 3, so fromFeederCode picks BOOK or
        // ADF from the code bits alone.
        this(settings, 0);
    }

    /**
     * コンストラクタ
     *
     * @param settings PrintSettings
     * @param jobType ジョブタイプ
     */
    public ScanSettings(PrintSettings settings, int jobType) {

        // Rejects null before any getter on settings is called.
        if (settings == null) {
            throw new IllegalArgumentException("settings cannot be null");
        }

        // Each setter writes its own field, so their order does not matter; only the scan mode has
        // a default for an unknown index, and the other fields stay null when the index is out of
        // range.
        setScanModeIndex(settings.getType()); // ScanTypeは文字/写真のみ
        setColorModeIndex(settings.getColor());
        setPaperSizeIndex(settings.getBook());
        setPaperSizeAltIndex(settings.getAdf());
        setFeederModeIndex(settings.getDuplex());
        setFormatIndex(settings.getFormat());

        this.jobType = jobType;

    }

    /**
     * Builds the table on each call and indexes it as [paper][resolution][axis]; for example A4,
     * DPI300, X gives row 12, column 1, element 0, which is 2480, and LEGAL at DPI9600 returns -1.
     */
    private int getTableValue(PaperSize paper, Resolution resolution, CommandTypes.Axis axis) throws CommandException {
        int[][][] pixel_table = {
                /* 列: 150dpi, 300dpi, 75dpi, 600dpi, 9600dpi の {x, y} */
                /* Book  */ {{1276, 1754}, {2552, 3508}, {638, 877}, {5104, 7016}, {81664, 112256}},
                /* Card  */ {{537, 324}, {1074, 649}, {268, 162}, {2149, 1299}, {34394, 20787}},
                /* L   */ 
                {{750, 525}, {1500, 1051}, {375, 262}, {3000, 2102}, {48000, 33638}},
                /* L Port   */ 
                {{525, 750}, {1051, 1500}, {262, 375}, {2102, 3000}, {33638, 48000}},
                /* 4x6  */ 
                {{900, 600}, {1800, 1200}, {450, 300}, {3600, 2400}, {57600, 38400}},
                /* 4x6 Port  */ 
                {{600, 900}, {1200, 1800}, {300, 450}, {2400, 3600}, {38400, 57600}},
                /* HAGAKI   */ 
                {{874, 590}, {1748, 1181}, {437, 295}, {3496, 2362}, {55937, 37795}},
                /* HAGAKI Port   */
                {{590, 874}, {1181, 1748}, {295, 437}, {2362, 3496}, {37795, 55937}},
                /* 2L   */ 
                {{1051, 750}, {2102, 1500}, {525, 375}, {4204, 3000}, {67276, 48000}},
                /* 2L (Port)   */ 
                {{750, 1051}, {1500, 2102}, {375, 525}, {3000, 4204}, {48000, 67276}},
                /* A5 */    {{874, 1240}, {1748, 2480}, {437, 620}, {3496, 4960}, {55937, 79370}},
                /* B5 */    {{1074, 1517}, {2149, 3035}, {537, 758}, {4299, 6070}, {68787, 97134}},
                /* A4 */    {{1240, 1753}, {2480, 3507}, {620, 876}, {4960, 7015}, {79370, 112252}},
                /* LTR */   {{1275, 1650}, {2550, 3300}, {637, 825}, {5100, 6600}, {81600, 105600}},
                /* LEGAL */ {{1275, 2100}, {2550, 4200}, {637, 1050}, {5100, 8400}, {-1, -1}}
        };
        // Row order follows the PaperSize declaration order from BOOKALL to LEGAL; NOT_SUPPORTED
        // and null both reach the else branch and throw CommandException.
        int paperIndex;
        if (paper == PaperSize.BOOKALL) {
            paperIndex = 0;
        } else if (paper == PaperSize.CARD) {
            paperIndex = 1;
        } else if (paper == PaperSize.LAND_L) {
            paperIndex = 2;
        } else if (paper == PaperSize.PORT_L) {
            paperIndex = 3;
        } else if (paper == PaperSize.LAND_4x6) {
            paperIndex = 4;
        } else if (paper == PaperSize.PORT_4x6) {
            paperIndex = 5;
        } else if (paper == PaperSize.LAND_HAGAKI) {
            paperIndex = 6;
        } else if (paper == PaperSize.PORT_HAGAKI) {
            paperIndex = 7;
        } else if (paper == PaperSize.LAND_2L) {
            paperIndex = 8;
        } else if (paper == PaperSize.PORT_2L) {
            paperIndex = 9;
        } else if (paper == PaperSize.A5) {
            paperIndex = 10;
        } else if (paper == PaperSize.B5) {
            paperIndex = 11;
        } else if (paper == PaperSize.A4) {
            paperIndex = 12;
        } else if (paper == PaperSize.LETTER) {
            paperIndex = 13;
        } else if (paper == PaperSize.LEGAL) {
            paperIndex = 14;
        } else {
            throw new CommandException("unsupported");
        }

        // Column order is the Resolution declaration order (150, 300, 75, 600, 9600), not
        // ascending dpi, and it must stay in step with the table columns.
        int ResolutionIndex;
        if (resolution == Resolution.DPI150) {
            ResolutionIndex = 0;
        } else if (resolution == Resolution.DPI300) {
            ResolutionIndex = 1;
        } else if (resolution == Resolution.DPI75) {
            ResolutionIndex = 2;
        } else if (resolution == Resolution.DPI600) {
            ResolutionIndex = 3;
        } else if (resolution == Resolution.DPI9600) {
            ResolutionIndex = 4;
        } else {
            throw new CommandException("unsupported");
        }

        // Element 0 of each pair is the X pixel count and element 1 is Y; a null axis throws
        // CommandException.
        int axisIndex;
        if (axis == CommandTypes.Axis.X) {
            axisIndex = 0;
        } else if (axis == CommandTypes.Axis.Y) {
            axisIndex = 1;
        } else {
            throw new CommandException("unsupported");
        }

        return pixel_table[paperIndex][ResolutionIndex][axisIndex];
    }

    /**
     * These four setters store name() so the matching getters can find the constant again; a null
     * argument throws NullPointerException.
     */
    private void setColorMode(ColorMode colorMode) {
        this.colorMode = colorMode.name();
    }

    private void setPaperSize(PaperSize paperSize) {
        this.paperSize = paperSize.name();
    }

    private void setScanMode(ScanMode scanMode) {
        this.scanMode = scanMode.name();
    }

    private void setFeederMode(FeederMode feederMode) {
        this.feederMode = feederMode.name();
    }

    /**
     * Only A4, LETTER and NOT_SUPPORTED are kept as the ADF size.
     */
    private void setPaperSizeAlt(PaperSize paperSize) {

        if ((paperSize == PaperSize.A4) || (paperSize == PaperSize.LETTER)
                || (paperSize == PaperSize.NOT_SUPPORTED)) {
            this.paperSizeAlt = paperSize.name();
        } else {
            // Any other size logs an empty message and leaves the previous value, which may still
            // be null.
            Logger.error("");
        }
    }

    /**
     * Returns the constant whose name equals the stored string; a null field throws
     * NullPointerException from equals, but the constructor always sets the scan mode.
     */
    private ScanMode getScanMode() {

        for (ScanMode m : ScanMode.values()) {
            if (scanMode.equals(m.name()))
                return m;
        }
        return null;
    }

    /**
     * colorMode is null when setColorModeIndex got anything but 0 or 1, and then this call throws
     * NullPointerException.
     */
    private ColorMode getColorMode() {

        for (ColorMode m : ColorMode.values()) {
            if (colorMode.equals(m.name()))
                return m;
        }
        return null;
    }

    /**
     * feederMode is set only for indices 0 to 2; with any other index this call throws
     * NullPointerException.
     */
    private FeederMode getFeederMode() {

        for (FeederMode m : FeederMode.values()) {
            if (feederMode.equals(m.name()))
                return m;
        }
        return null;
    }

    private PaperSize getPaperSize() {

        for (PaperSize m : PaperSize.values()) {
            if (paperSize.equals(m.name()))
                return m;
        }
        return null;
    }

    /**
     * getScanBytes, getImageBytes and getImageWidth call this for non-book sources, so an ADF
     * index of 0 or 1 must have been set first.
     */
    private PaperSize getPaperSizeAlt() {

        for (PaperSize m : PaperSize.values()) {
            if (paperSizeAlt.equals(m.name()))
                return m;
        }
        return null;
    }

    /**
     * Both branches choose DPI300, so the result is DPI300 for every scan mode: table lookups use
     * column 1, getDpi returns 300 and getResolutionCode returns 0x812C.
     */
    private Resolution getResolution() {
        ScanMode scanMode = getScanMode();
        Resolution resolution = Resolution.DPI300;

        if (scanMode == ScanMode.PHOTO) {
            resolution = Resolution.DPI300;
        } else if (scanMode == ScanMode.TEXT) {
            resolution = Resolution.DPI300;
        }

        return resolution;
    }

    /**
     * 指定された {@link jp.co.fenrovex.bsd.ad.sdk.extension.command.device.CommandTypes.SourceType} に
     * 対応するADFコードを取得します。
     *
     * @param sourceType {@link jp.co.fenrovex.bsd.ad.sdk.extension.command.device.CommandTypes.SourceType}
     * @return ADFコード
     */
    public byte toAdfCode(CommandTypes.SourceType sourceType) {
        
        // ADF and BOTH_ADF give 2; BOOK, null and any other value give 1.
        if(sourceType == CommandTypes.SourceType.ADF || sourceType == CommandTypes.SourceType.BOTH_ADF) {
            return 2;
        }
        return 1;
    }

    /**
     * 読み取りモードに対応する設定状態を取得します。
     *
     * @return 設定状態
     */
    public int getFeederState() {
        // Reads the stored feeder mode and converts it with feederCode, so DISABLE gives 0,
        // ENABLE_SHORT 1 and ENABLE_LONG 2.
        FeederMode mode = getFeederMode();
        return feederCode(mode);
    }

    /**
     * 指定された {@link jp.co.fenrovex.bsd.ad.sdk.extension.scan.settings.ScanSettings.FeederMode} に対応する
     * フィーダー設定コードを取得します。
     *
     * @param mode {@link jp.co.fenrovex.bsd.ad.sdk.extension.scan.settings.ScanSettings.FeederMode}
     * @return コード
     */
    public int feederCode(FeederMode mode) {
        // A null mode logs an empty message and returns 0, the same value as DISABLE.
        int code = 0;
        if (mode == FeederMode.DISABLE) {
            code = 0;
        } else if (mode == FeederMode.ENABLE_SHORT) {
            code = 1;
        } else if (mode == FeederMode.ENABLE_LONG) {
            code = 2;
        } else {
            Logger.error("");
        }

        return code;
    }

    /**
     * 指定された {@link jp.co.fenrovex.bsd.ad.sdk.extension.command.device.CommandTypes.SourceType} に応じた
     * 画像余白のピクセル数を取得します。
     *
     * @param sourceType ソースタイプ
     * @param axis 方向
     * @return 画像余白のピクセル数
     * @throws CommandException 不正な指定があった場合
     */
    public long getScanBytes(CommandTypes.SourceType sourceType, CommandTypes.Axis axis) throws CommandException {
        // Non-zero only when the source is not BOOK (null counts as not BOOK) and the axis is not
        // Y.
        long bytes = 0;
        if (CommandTypes.SourceType.BOOK != sourceType && axis != CommandTypes.Axis.Y) {
            // Half the gap between the book width and the ADF paper width at the same resolution;
            // for example A4 at 300dpi gives (2552 - 2480) / 2 = 36, and LETTER gives (2552 -
            // 2550) / 2 = 1.
            bytes = getTableValue(PaperSize.BOOKALL, getResolution(), axis) - getTableValue(getPaperSizeAlt(), getResolution(), axis);
            bytes /= 2;
        }

        return bytes;
    }

     /**
     * 指定された フィーダー設定コードに対応する
     * {@link jp.co.fenrovex.bsd.ad.sdk.extension.command.device.CommandTypes.SourceType} を取得します。
     *
     * @param code フィーダー設定コード
     * @return SourceType
     */
    public CommandTypes.SourceType fromFeederCode(byte code) {

        // Job type 1 returns BOOK whatever the code holds.
        if(getJobType() == 1) {
            return CommandTypes.SourceType.BOOK;
        }

        // Only the lowest bit is tested: code 3 gives BOOK, and code 2 goes on to the feeder-mode
        // check.
        if ((code & 1) == 1) {
            return CommandTypes.SourceType.BOOK;
        }

        FeederMode mode = getFeederMode();
        // Either duplex mode with job type 3 gives BOTH_ADF; every other case, including job type
        // 0, gives ADF.
        if ((mode == FeederMode.ENABLE_LONG || mode == FeederMode.ENABLE_SHORT) && (getJobType() == 3)) {
            return CommandTypes.SourceType.BOTH_ADF;
        } else {
            return CommandTypes.SourceType.ADF;
        }

    }

     /**
     * スキャンモード設定のIndexを設定します。{@link ScanSettings#setScanMode(ScanMode)} も参照してください。
     * @param scanModeIndex Index
     */
    public void setScanModeIndex(int scanModeIndex) {
        // Index 0 and any unknown index both give TEXT, and only 1 gives PHOTO, so the scan mode
        // is never left null.
        switch (scanModeIndex) {
            case 0:
                setScanMode(ScanMode.TEXT);
                break;
            case 1:
                setScanMode(ScanMode.PHOTO);
                break;
            default:
                setScanMode(ScanMode.TEXT);
                break;
        }
    }

    /**
     * 出力データフォーマットを設定します。
     * @param format 出力データフォーマット
     */
    public void setFormat(DataFormat format) {
        // Stores the name only; no method here reads the format back, and a null argument throws
        // NullPointerException.
        this.format = format.name();
    }

    /**
     * 指定されたソースタイプに対応するイメージコードを取得します。
     * @param sourceType ソースタイプ
     * @return イメージコード
     */
    public byte toImageCode(CommandTypes.SourceType sourceType) {

        // BOTH_ADF gives 3; every other source type, including null, gives 1.
        if(sourceType == CommandTypes.SourceType.BOTH_ADF) {
            return (byte) 3;
        }

        return 1;
    }

    /**
     * 現在のジョブタイプを取得します。
     * @return ジョブタイプ
     */
    public int getJobType() {
        return jobType;
    }

    /**
     * 指定されたSourceType に応じた画像のサイズを取得します。
     *
     * @param sourceType SourceType 画像タイプ
     * @param axis 方向
     * @return 画像サイズ
     * @throws CommandException 値の取得に失敗した場合
     */
    public long getImageBytes(CommandTypes.SourceType sourceType, CommandTypes.Axis axis) throws CommandException {

        PaperSize tempPaperSize;

        // Only BOOK uses the book size, and null or any other source uses the ADF size;
        // getImageWidth differs here, because there a null source uses the book size.
        if(sourceType == CommandTypes.SourceType.BOOK) {
            tempPaperSize = getPaperSize();
        } else {
            tempPaperSize = getPaperSizeAlt();
        }
        // Returns the table's pixel count for that axis; for example LETTER on Y at 300dpi gives
        // 3300.
        return getTableValue(tempPaperSize, getResolution(), axis);
    }

    /**
     * カラーモードの設定を行います。
     * @param colorModeIndex 設定するIndex
     */
    public void setColorModeIndex(int colorModeIndex) {
        // An index other than 0 or 1 changes nothing, so after the constructor the field can still
        // be null.
        switch (colorModeIndex) {
            case 0:
                setColorMode(ColorMode.RGB);
                break;
            case 1:
                setColorMode(ColorMode.GRAY);
                break;
            default:
                break;
        }
    }

    /**
     * SDKで指定された設定を元にコンポーネントあたりのビット数を取得します。
     * @return SDKのビット数
     */
    public byte getBitsPerComponent() {

        // RGB gives 8 and GRAY gives 4, and the initial 8 is only returned when getColorMode
        // returns null.
        byte bit = 8;
        ColorMode mode = getColorMode();

        if (mode == ColorMode.RGB) {
            bit = 8;
        } else if (mode == ColorMode.GRAY) {
            bit = 4;
        }

        return bit;
    }

    /**
     * 画像の幅を取得します。
     * @param sourceType ソースタイプ
     * @param axis 方向
     * @return 画像幅
     * @throws CommandException 値の取得に失敗した場合
     */
    public int getImageWidth(CommandTypes.SourceType sourceType, CommandTypes.Axis axis) throws CommandException {

        PaperSize tempPaperSize;

        // ADF and BOTH_ADF use the ADF size; BOOK and null use the book size.
        if (sourceType == CommandTypes.SourceType.ADF || sourceType == CommandTypes.SourceType.BOTH_ADF) {
            tempPaperSize = getPaperSizeAlt();
        } else {
            tempPaperSize = getPaperSize();
        }

        return getTableValue(tempPaperSize, getResolution(), axis);
    }

    /**
     * 両面/片面の設定を行います。
     * @param feederModeIndex 設定するIndex
     */
    public void setFeederModeIndex(int feederModeIndex) {
        // The index order is the reverse of feederCode: index 1 stores ENABLE_LONG, so
        // getFeederState returns 2, and index 2 stores ENABLE_SHORT and returns 1.
        switch (feederModeIndex) {
            case 0:
                setFeederMode(FeederMode.DISABLE);
                break;
            case 1:
                setFeederMode(FeederMode.ENABLE_LONG);
                break;
            case 2:
                setFeederMode(FeederMode.ENABLE_SHORT);
                break;
            default:
                break;
        }

    }

    /**
     * ピクセル当たりのビット数を取得します。
     * @return ビット数
     */
    public byte getBitsPerPixel() {

        // RGB gives 24 and GRAY gives 8; these differ from getBitsPerComponent, which gives 8 and
        // 4 for the same modes.
        byte bit = 24;
        ColorMode mode = getColorMode();
        if (mode == ColorMode.RGB) {
            bit = 24;
        } else if (mode == ColorMode.GRAY) {
            bit = 8;
        }
        return bit;
    }

    /**
     * 用紙サイズの設定を行います。
     * @param sizeIndex サイズのIndex
     */
    public void setPaperSizeIndex(int sizeIndex) {
        // Index n maps to table row n + 1 (for example 11 gives A4, row 12), so BOOKALL and LEGAL
        // cannot be chosen here, and indices below 0 or above 12 leave the field unchanged.
        switch (sizeIndex) {
            case 0:
                setPaperSize(PaperSize.CARD);
                break;
            case 1:
                setPaperSize(PaperSize.LAND_L);
                break;
            case 2:
                setPaperSize(PaperSize.PORT_L);
                break;
            case 3:
                setPaperSize(PaperSize.LAND_4x6);
                break;
            case 4:
                setPaperSize(PaperSize.PORT_4x6);
                break;
            case 5:
                setPaperSize(PaperSize.LAND_HAGAKI);
                break;
            case 6:
                setPaperSize(PaperSize.PORT_HAGAKI);
                break;
            case 7:
                setPaperSize(PaperSize.LAND_2L);
                break;
            case 8:
                setPaperSize(PaperSize.PORT_2L);
                break;
            case 9:
                setPaperSize(PaperSize.A5);
                break;
            case 10:
                setPaperSize(PaperSize.B5);
                break;
            case 11:
                setPaperSize(PaperSize.A4);
                break;
            case 12:
                setPaperSize(PaperSize.LETTER);
                break;
            default:
                break;
        }
    }

    /**
     * スキャンモードコードを取得します。
     * @return スキャンモードコード
     */
    public byte getScanModeCode() {

        // PHOTO and TEXT both give 0, and 1 would need getScanMode to return null; the stored scan
        // mode is always TEXT or PHOTO, so the result is 0.
        byte code = 0;
        ScanMode mode = getScanMode();

        if (mode == ScanMode.PHOTO) {
            code = 0;
        } else if (mode == ScanMode.TEXT) {
            code = 0;
        } else {
            code = 1;
        }

        return code;
    }

    /**
     * ADF用の紙サイズ設定を行います。
     * @param altSizeIndex サイズのIndex
     */
    public void setPaperSizeAltIndex(int altSizeIndex) {
        // 0 gives A4 and 1 gives LETTER; NOT_SUPPORTED cannot be chosen from an index, and any
        // other index leaves the field unchanged.
        switch (altSizeIndex) {
            case 0:
                setPaperSizeAlt(PaperSize.A4);
                break;
            case 1:
                setPaperSizeAlt(PaperSize.LETTER);
                break;
            default:
                break;
        }
    }

    /**
     * スキャンモード設定のコードを取得します。
     * {@link #setScanModeIndex(int)}も参照してください。
     * @return モードコード
     */
    public byte getScanTypeCode() {

        // PHOTO gives 2 and TEXT gives 1, which is the reverse of the setScanModeIndex indices (0
        // is TEXT, 1 is PHOTO).
        byte code = 1;
        ScanMode mode = getScanMode();
        if (mode == ScanMode.PHOTO) {
            code = 2;
        } else if (mode == ScanMode.TEXT) {
            code = 1;
        }
        return code;
    }

    /**
     * データフォーマット設定のIndexを設定します。{@link ScanSettings#setFormat(DataFormat)}も参照してください。
     * @param format フォーマットのIndex
     */
    public void setFormatIndex(int format) {
        // 0 gives JPEG and 1 gives PDF; any other index leaves the format unchanged, null after
        // the constructor.
        switch (format) {
            case 0:
                setFormat(DataFormat.JPEG);
                break;
            case 1:
                setFormat(DataFormat.PDF);
                break;
            default:
                break;
        }
    }

    /**
     * デバイス設定コードを取得します。
     * @return コード
     */
    public int getDeviceCode() {
        // A fixed value that does not depend on any setting.
        return 0x8400;
    }

    /**
     * 画像の解像度コードを取得します。
     * @return 解像度コード
     */
    public int getResolutionCode() {
        // DPI9600 has no branch and keeps the 0x8096 default; since getResolution always returns
        // DPI300, the result is 0x812C.
        int code = 0x8096;
        Resolution resolution = getResolution();
        if (resolution == Resolution.DPI150) {
            code = 0x8096;
        } else if (resolution == Resolution.DPI300) {
            code = 0x812C;
        } else if (resolution == Resolution.DPI75) {
            code = 0x804B;
        } else if (resolution == Resolution.DPI600) {
            code = 0x8258;
        }
        return code;
    }

    /**
     * 解像度を取得します。
     * @return 解像度
     */
    public int getDpi() {

        // DPI9600 has no branch and keeps the default 300; with the resolution fixed at DPI300 the
        // result is always 300.
        int dpi = 300;

        Resolution resolution = getResolution();
        if (resolution == Resolution.DPI150) {
            dpi = 150;
        } else if (resolution == Resolution.DPI300) {
            dpi = 300;
        } else if (resolution == Resolution.DPI75) {
            dpi = 75;
        } else if (resolution == Resolution.DPI600) {
            dpi = 600;
        }

        return dpi;
    }
}
