/*
 * Holds one printer's stored profile and turns its print capability data into selectable options
 * for image and document printing, along with scan and copy defaults. buildChoices asks
 * getSelectableValues for the values the capability allows at the current paper size and media
 * type. It then maps each value to a resource label to form a Choice whose selectedIndex points at
 * the matching value. loadFromPreferences runs upgradeFromPreferences after the superclass load,
 * and saveToPreferences stamps version 1000 so the next load skips that upgrade. The static
 * FunctionModule must be set before any instance is built, and category support is delegated to
 * it.
 */
package jp.co.fenrovex.bsd.ad.sdk.extension.printer;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;

import app.device.DeviceInfo;

import jp.co.fenrovex.bsd.ad.sdk.core.annotation.ConfigField;
import jp.co.fenrovex.bsd.ad.sdk.core.annotation.ConfigOption;
import jp.co.fenrovex.bsd.ad.sdk.core.capability.PrintSettings;
import jp.co.fenrovex.bsd.ad.sdk.core.capability.PrinterCapability;
import jp.co.fenrovex.bsd.ad.sdk.core.capability.PrinterProfile;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSSCapabilityResponsePrint;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSSConfigurationResponseDevice;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSSUtility;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSS_Exception;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSMediaInfo;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSPaperSizeInfo;
import jp.co.fenrovex.bsd.ad.sdk.core.util.Logger;
import jp.co.fenrovex.bsd.ad.sdk.core.util.NetUtils;
import jp.co.fenrovex.bsd.ad.sdk.core.util.PrefsSerializer;
import jp.co.fenrovex.bsd.ad.sdk.extension.clss.CLSSGetCopySettings;
import jp.co.fenrovex.bsd.ad.sdk.extension.clss.struct.CLSSCopySettings;
import jp.co.fenrovex.bsd.ad.sdk.extension.resources.ResourceArrays;
import jp.co.fenrovex.bsd.ad.sdk.extension.resources.WifiHelper;

public class PrinterSettings extends PrinterProfile {

    /**
     * Decides which function categories a printer supports; supportsCategory forwards every query
     * to it.
     */
    public interface FunctionModule {
        boolean supports(PrinterSettings printer, int function);
    }

    /**
     * A list of display labels with one selected position; mode is the option type passed to
     * buildChoices as what, and getSelectedValue uses it to map the selected label back to a
     * value.
     */
    public static class Choice {

        public ArrayList<String> labels;
        public int               selectedIndex;
        public int               mode;

        public Choice(int mode) {
            this.mode = mode;
            labels = new ArrayList<>();
            // -1 means nothing is selected: labels.get then throws, so getSelectedLabel returns
            // "error" and getSelectedValue returns 0xFFFF.
            selectedIndex = -1;
        }

        /**
         * return 65535 if the value cannot be looked up
         * @param context context
         * @return int value
         */
        public int getSelectedValue(Context context) {
            // Stays 0xFFFF when context is null or the lookup throws, for example while
            // selectedIndex is still -1.
            int value = 0xFFFF;
            if (context != null) {
                try {
                    String label = labels.get(selectedIndex);
                    value = ResourceArrays.lookupIntValue(context, mode, label);
                } catch (Exception ex) {
                    Logger.error("");
                }
            }
            return (value);
        }

        public String getSelectedLabel() {

            String label;
            try {
                label = labels.get(selectedIndex);
            } catch (Exception ex) {
                label = "error";
                Logger.error(ex.toString());
            }
            return (label);
        }

        @Override
        public boolean equals(Object o) {
            // Equal when selectedIndex and every label match in order; mode is not compared, and a
            // null labels list on either side, even both, makes the choices unequal.
            boolean optEqual = true;
            if (o instanceof Choice) {
                Choice other = (Choice) o;
                if (other.labels == null || labels == null) {
                    optEqual = false;
                } else {
                    if (other.selectedIndex != selectedIndex || other.labels.size() != labels.size()) {
                        optEqual = false;
                    } else {
                        for (int i = 0; i < labels.size() && optEqual; i++) {
                            optEqual = labels.get(i).equals(other.labels.get(i));
                        }
                    }
                }
            } else {
                optEqual = false;
            }
            return optEqual;
        }

        @Override
        public int hashCode() {
            // Uses the same inputs as equals, so equal choices hash alike, because a List hash
            // depends only on its elements in order.
            return selectedIndex ^ (labels != null ? labels.hashCode() : -1);
        }
    }

    /**
     * Shared by every instance; both constructors throw IllegalStateException until
     * setFunctionModule has stored a non-null module.
     */
    private static FunctionModule functionModule;

    /**
     * detectFormat resets this to 1.
     */
    @ConfigField(key = "setting_by_APmode")
    private int settingByApMode = -1;

    /**
     * Value 2 is handled specially: upgradeFromPreferences maps an old wifi_direct value of 2 to
     * it, equals and hashCode single it out, and loadConnectedApparatusName skips the SSID read
     * for it.
     */
    @ConfigField(key = "connection_type")
    private int connectionType = -1;

    @ConfigField(key = "apinfo_ssid")
    private String apInfoSsid = null;

    @ConfigField(key = "apinfo_pwd")
    private String apInfoPwd = null;

    @ConfigField(key = "pli_agreement")
    private int pliAgreement = -1;
    @ConfigField(key = "guide_download_certificate_page")
    private boolean guideDownloadCertificatePage = false;
    @ConfigField(key = "cloudreg_navigated")
    private boolean cloudRegNavigated = false;

    @ConfigField(key = "photo_print_navigated")
    private boolean photoPrintNavigated = false;

    @ConfigField(key = "print_executed")
    private boolean printExecuted = false;

    @ConfigField(key = "connected_apparatus_name")
    private String connectedApparatusName = null;

    @ConfigField(key = "wired_mac_address")
    private String wiredMacAddress = null;

    @ConfigField(key = "pli_support")
    private int pliSupport = -1;

    /**
     * Scan options live in their own settings object, separate from the image and document
     * settings; initScanDefaults fills it during validateSettings.
     */
    @ConfigOption(key = "scan_")
    private jp.co.fenrovex.bsd.ad.sdk.extension.printer.PrintSettings scanSettings = new jp.co.fenrovex.bsd.ad.sdk.extension.printer.PrintSettings();

    /**
     * The copier fields keep these initial values until loadCopyDefaults finds defaults for a
     * model that supports copying.
     */
    @ConfigOption(key = "copier_copies")
    private int copierCopies = 1;

    @ConfigOption(key = "copier_paper_size")
    private int copierPaperSize = -1;

    @ConfigOption(key = "copier_paper_type")
    private int copierPaperType = -1;

    @ConfigOption(key = "copier_magnification")
    private int copierMagnification = -1;

    @ConfigOption(key = "copier_fix_magnification")
    private int copierFixMagnification = -1;

    @ConfigOption(key = "copier_manual_magnification")
    private int copierManualMagnification = -1;

    @ConfigOption(key = "copier_density")
    private int copierDensity = -1;

    @ConfigOption(key = "copier_manual_density")
    private int copierManualDensity = -1;

    @ConfigOption(key = "copier_quality")
    private int copierQuality = -1;


    /**
     * Sets category 1 for a new profile; the capability-based constructor below leaves the
     * category to the superclass.
     */
    public PrinterSettings() {
        if (functionModule == null) {
            throw new IllegalStateException("function module is not set");
        }
        setCategory(1);
    }

    public PrinterSettings(PrinterCapability cap) {
        super(cap);
        if (functionModule == null) {
            throw new IllegalStateException("function module is not set");
        }
    }

    /**
     * Returns the values the capability offers for option types 0 to 4, or null in several cases:
     * no print capability, current media or paper size not found, unknown type, or an empty list.
     * The current media and size entries are looked up for every type, so a failed lookup also
     * yields null for the paper size and media type lists.
     */
    private ArrayList<Integer> getSelectableValues(int type, boolean isImg) {
        ArrayList<Integer> values = null;
        CLSSCapabilityResponsePrint capPrint = getCapPrint();

        if (capPrint != null) {
            values = new ArrayList<>();
            int value;
            PrintSettings settings = isImg ? getImgSettings() : getDocSettings();

            CLSSMediaInfo mediaInfo = null;
            CLSSPaperSizeInfo sizeInfo = null;
            try {
                // findMediaIndex and findPaperSizeIndex map the stored IDs to array positions; a
                // bad position throws and is caught below.
                int mediaIndex = findMediaIndex(settings.getMediaType());
                mediaInfo = capPrint.mediainfo[mediaIndex];

                int sizeIndex = findPaperSizeIndex(settings.getPaperSize());
                sizeInfo = capPrint.sizeinfo[sizeIndex];

                if (mediaInfo == null || sizeInfo == null) {
                    values = null;
                    Logger.error("");
                }
            } catch (Exception ex) {
                values = null;
                Logger.error("");
            }

            if (values != null) {
                switch (type) {
                    case 0: // PAPER_SIZE:
                        for (int i = 0; i < capPrint.sizeinfo.length; i++) {
                            value = capPrint.sizeinfo[i].papersizeID;
                            values.add(value);
                        }

                        break;
                    case 1: // MEDIA_TYPE:
                        for (int i = 0; i < capPrint.mediainfo.length; i++) {
                            value = capPrint.mediainfo[i].papertypeID;
                            values.add(value);
                        }
                        break;
                    case 2: // BORDER_TYPE
                        // Adds 1 only if the media allows border printing and the size has nonzero
                        // border length and width; 2 uses the same test for borderless printing,
                        // so the list holds zero, one or two entries.
                        if (mediaInfo.borderprintAvailable
                                && sizeInfo.borderprintLength != 0
                                && sizeInfo.borderprintWidth != 0) {
                            values.add(1);
                        }

                        if (mediaInfo.borderlessprintAvailable
                                && sizeInfo.borderlessprintLength != 0
                                && sizeInfo.borderlessprintWidth != 0) {
                            values.add(2);
                        }
                        break;
                    case 3: // COLOUR_MODE
                        // 65535 ends the ID list, so any entries after it are ignored.
                        for (int colorMode : mediaInfo.colormodeID) {
                            if (colorMode != 65535) {
                                values.add(colorMode);
                            } else {
                                break;
                            }
                        }
                        break;
                    case 4: // DUPLEX
                        // Duplex value 1 is always kept; any other value needs nonzero duplex
                        // print length and width for the current size. Example: IDs {1, 2, 65535}
                        // with duplexprintWidth 0 give [1].
                        for (int duplex : mediaInfo.duplexID) {
                            if (duplex != 65535) {
                                if (duplex != 1) {
                                    if (sizeInfo.duplexprintLength != 0
                                            && sizeInfo.duplexprintWidth != 0) {
                                        values.add(duplex);
                                    }
                                } else {
                                    values.add(duplex);
                                }
                            } else {
                                break;
                            }

                        }
                        break;
                    default:
                        values = null;
                        break;
                }
                // An empty list is reported as null, so callers need only one check.
                if (values != null) {
                    if (values.size() == 0) {
                        values = null;
                    }
                }
            }
        }

        return values;
    }

    /**
     * Returns null for a null profile or any other DeviceInfo type.
     */
    public static PrinterSettings asPrinter(DeviceInfo profile) {
        return (profile instanceof PrinterSettings ? (PrinterSettings) profile : null);
    }

    /**
     * Must be called before any constructor; a later call replaces the module for all instances,
     * existing ones included, because supportsCategory reads the static field on each call.
     */
    public static void setFunctionModule(FunctionModule functionModule) {

        if (functionModule == null) {
            throw new IllegalArgumentException("functionModule cannot be null");
        }
        PrinterSettings.functionModule = functionModule;
    }

    /**
     * Always returns 0; the book and ADF values depend on isSpecialPdr, giving 12 and 1 when it is
     * true, else 11 and 0.
     */
    private int initScanDefaults() {
        int error = 0;
        setScanType(0);
        setScanColor(0);
        boolean specialPdr = isSpecialPdr();
        setScanBook(specialPdr ? 12 : 11);
        setScanAdf(specialPdr ? 1 : 0);
        setScanDuplex(0);
        setScanFormat(0);
        return error;
    }

    /**
     * Returns 0 in every case; when copy is unsupported or no defaults come back, the copier
     * fields keep their current values. Manual magnification, manual density and copy count are
     * set to fixed values, not read from the defaults.
     */
    private int loadCopyDefaults() {
        int error = 0;
        String name = getModelName();

        if (CLSSGetCopySettings.supportCopy(name)) {
            CLSSGetCopySettings getCopySettings = new CLSSGetCopySettings(name, isSpecialPdr());
            CLSSCopySettings settings = getCopySettings.getDefaultSettings();
            if (settings != null) {
                copierPaperSize = settings.getSelectedValue(1);
                copierPaperType = settings.getSelectedValue(2);
                copierMagnification = settings.getSelectedValue(3);
                copierFixMagnification = settings.getSelectedValue(4);
                copierManualMagnification = 100;
                copierDensity = settings.getSelectedValue(6);
                copierManualDensity = 0;
                copierQuality = settings.getSelectedValue(8);
                copierCopies = 1;
            }
        }

        return (error);
    }

    /**
     * Migrates stored data whose version key differs from 1000, then writes the new version.
     * Example: a stored version of 0 runs all three steps, a stored 215 runs only the last two,
     * and 1000 skips the whole block.
     */
    private void upgradeFromPreferences(SharedPreferences prefs) {
        final int SET_VERSION = 1000;
        int version = prefs.getInt("version", 0);
        if (version != SET_VERSION) {
            SharedPreferences.Editor editor = prefs.edit();

            if (version < 210) {
                // An old wifi_direct value of 2 becomes connection_type 2, and wifi_direct is then
                // set to -1 so this mapping is not repeated.
                if (prefs.getInt("wifi_direct", -1) == 2) {
                    editor.putInt("connection_type", 2);
                    connectionType = 2;
                }
                editor.putInt("wifi_direct", -1);
            }

            if (version < 220) {

                // Re-runs format detection after clearing the parsed flags; detectFormat also
                // resets cloudRegNavigated, wiredMacAddress, settingByApMode and
                // connectedApparatusName.
                resetParsedFlags();
                detectFormat();
            }

            if (version < SET_VERSION) {
                photoPrintNavigated = true;
            }

            // The version key is applied together with the editor's other changes; saveAll then
            // writes this object's fields, including those the migration changed, to the same
            // preferences.
            editor.putInt("version", SET_VERSION);

            editor.apply();
            PrefsSerializer.saveAll(prefs, this);
        }
    }


    public void setScanColor(int colorSettings) {
        scanSettings.setColor(colorSettings);
    }

    public void setScanBook(int book) {
        scanSettings.setBook(book);
    }

    /**
     * Clears the navigation flag and connection details and refreshes the PLI values from the
     * device. pliAgreement keeps its old value when there is no configuration response, and
     * pliSupport keeps its old value if HasPLI throws CLSS_Exception. Returns 0 whatever the
     * superclass returned.
     */
    @Override
    public int detectFormat() {
        super.detectFormat();
        cloudRegNavigated = false;

        CLSSConfigurationResponseDevice confResponse = getConfDevice();
        if (confResponse != null) {
            pliAgreement = confResponse.pli_agreement;
        }
        try {
            CLSSUtility clssUtility = new CLSSUtility();
            pliSupport = clssUtility.HasPLI(getDeviceId());
        } catch (CLSS_Exception ex) {
            ;
        }

        wiredMacAddress = null;
        settingByApMode = 1;
        connectedApparatusName = null;


        return (0);
    }

    public void setScanAdf(int adfSettings) {
        scanSettings.setAdf(adfSettings);
    }

    /**
     * Short-circuits: if the superclass check fails, scan and copy defaults are not applied, and
     * any nonzero step gives -1.
     */
    @Override
    public int validateSettings() {
        return (super.validateSettings() == 0 && initScanDefaults() == 0 && loadCopyDefaults() == 0 ? 0 : -1);
    }

    public void setScanDuplex(int duplex) {
        scanSettings.setDuplex(duplex);
    }

    public void setScanFormat(int format) {
        scanSettings.setFormat(format);
    }

    /**
     * Parses the superclass's MAC address string into bytes through NetUtils.
     */
    @Override
    public byte[] getMacBytes() {
        return NetUtils.parseMac(getMacAddress());
    }

    public int getSettingByApMode() {
        return this.settingByApMode;
    }

    public int getConnectionType() {
        return connectionType;
    }

    public String getApInfoSsid() {
        return apInfoSsid;
    }

    public String getApInfoPwd() {
        return apInfoPwd;
    }

    public boolean isGuideDownloadCertificatePage() {
        return guideDownloadCertificatePage;
    }

    public boolean isCloudRegNavigated() {
        return cloudRegNavigated;
    }

    /**
     * @return the photoPrintNavigated
     */
    public boolean isPhotoPrintNavigated() {
        return photoPrintNavigated;
    }

    public boolean isPrintExecuted() {
        return printExecuted;
    }


    public String getConnectedApparatusName() {
        return connectedApparatusName;
    }

    public int getPliAgreement() {
        return pliAgreement;
    }

    public int getImgCopies() {
        return getImgSettings().getCopies();
    }

    public int getImgPaperSize() {
        return getImgSettings().getPaperSize();
    }

    public int getImgMediaType() {
        return getImgSettings().getMediaType();
    }

    public int getImgBorderType() {
        return getImgSettings().getBorderType();
    }

    public int getImgColorMode() {
        return getImgSettings().getColorMode();
    }

    public int getImgDuplexMode() {
        return getImgSettings().getDuplexMode();
    }

    public int getImgAutoSetting() {
        return getImgSettings().getAutoSetting();
    }

    public int getDocPaperSize() {
        return getDocSettings().getPaperSize();
    }

    public int getDocMediaType() {
        return getDocSettings().getMediaType();
    }

    public int getDocBorderType() {
        return getDocSettings().getBorderType();
    }

    public int getDocColorMode() {
        return getDocSettings().getColorMode();
    }

    public int getDocDuplexMode() {
        return getDocSettings().getDuplexMode();
    }

    /**
     * Returns the field itself, so changes made through it change this profile.
     */
    public jp.co.fenrovex.bsd.ad.sdk.extension.printer.PrintSettings getScanSettings() {
        return scanSettings;
    }

    public int getScanType() {
        return scanSettings.getType();
    }

    public int getScanColor() {
        return scanSettings.getColor();
    }

    public int getScanBook() {
        return scanSettings.getBook();
    }

    public int getScanFormat() {
        return (scanSettings.getFormat());
    }

    /**
     * Probes the printer only while the duplex type is still -1. A probe result of -1 leaves it
     * unknown and returns -1; any other result is stored and 0 is returned. When a type is already
     * set, no probe runs and 0 is returned.
     */
    public int resolveDuplexType() {
        int error = 0;

        if (getDuplexType() == -1) {
            PrinterProbe probe = new PrinterProbe(getProtocolGettingStatus());
            int rc = probe.probePrinter(getIpAddress(), getModelName());
            if (rc != -1) {
                setDuplexType(rc);
            } else {
                error = -1;
            }
        }

        return error;
    }

    /**
     * Re-resolves border, color mode and duplex for the image group and then the document group,
     * each against that group's current paper size and media type, skipping fields already at
     * 65535. If any resolve call throws, all three fields of that group become 65535, even ones
     * already updated; the other group is unaffected.
     */
    public void normalizeCopySettings() {
        int paperA = this.getImgPaperSize();
        int mediaA = this.getImgMediaType();
        try {
            if (this.getImgBorderType() != 65535) {
                this.setImgBorderType(resolveBorder(paperA, mediaA, this.getImgBorderType()));
            }
            if (this.getImgColorMode() != 65535) {
                this.setImgColorMode(resolveColorMode(mediaA, this.getImgColorMode()));
            }
            if (this.getImgDuplexMode() != 65535) {
                this.setImgDuplexMode(resolveDuplex(paperA, mediaA, this.getImgDuplexMode()));
            }
        } catch (Exception ex) {
            this.setImgBorderType(65535);
            this.setImgColorMode(65535);
            this.setImgDuplexMode(65535);
        }

        int paperB = this.getDocPaperSize();
        int mediaB = this.getDocMediaType();
        try {
            if (this.getDocBorderType() != 65535) {
                this.setDocBorderType(resolveBorder(paperB, mediaB, this.getDocBorderType()));
            }
            if (this.getDocColorMode() != 65535) {
                this.setDocColorMode(resolveColorMode(mediaB, this.getDocColorMode()));
            }
            if (this.getDocDuplexMode() != 65535) {
                this.setDocDuplexMode(resolveDuplex(paperB, mediaB, this.getDocDuplexMode()));
            }
        } catch (Exception ex) {
            this.setDocBorderType(65535);
            this.setDocColorMode(65535);
            this.setDocDuplexMode(65535);
        }
    }

    /**
     * 0xFFFF tells buildChoices to select whatever value is currently stored.
     */
    public Choice getChoices(Context context, int what, boolean isImg) {
        return (buildChoices(context, what, isImg, 0xFFFF));
    }

    /**
     * Returns null when there is no print capability, no selectable values, an unresolvable
     * selected value, no labelled value, or no labelled entry for the selected value. Values
     * without a label are skipped, so selectedIndex counts labels, not values. Example: values [4,
     * 2, 7] where 4 has no name and the selected value is 7 give labels for 2 and 7 and
     * selectedIndex 1.
     */
    public Choice buildChoices(Context context, int what, boolean isImg, int selectedValue) {
        Choice choice = null;
        if (getCapPrint() != null) {
            choice = new Choice(what);
            ArrayList<Integer> values = getSelectableValues(what, isImg);
            if (values != null) {
                boolean foundValue = false;
                PrintSettings settings = isImg ? getImgSettings() : getDocSettings();
                String label = null;

                // 0xFFFF selects the value currently stored in the settings
                try {
                    switch (what) {
                        case 0: // PAPER_SIZE:
                            selectedValue = (selectedValue == 0xFFFF ? settings.getPaperSize() : selectedValue);
                            break;
                        case 1: // MEDIA_TYPE:
                            selectedValue = (selectedValue == 0xFFFF ? settings.getMediaType() : selectedValue);
                            break;
                        case 2: // BORDER_TYPE
                            // An explicit border, color or duplex value first goes through the
                            // matching resolve call with the current paper and media, so the
                            // comparison below uses the resolved value.
                            selectedValue = (selectedValue == 0xFFFF ? settings.getBorderType() : resolveBorder(settings.getPaperSize(), settings.getMediaType(), selectedValue));
                            break;
                        case 3: // COLOUR_MODE
                            selectedValue = (selectedValue == 0xFFFF ? settings.getColorMode() : resolveColorMode(settings.getMediaType(), selectedValue));
                            break;
                        case 4: // DUPLEX:
                            selectedValue = (selectedValue == 0xFFFF ? settings.getDuplexMode() : resolveDuplex(settings.getPaperSize(), settings.getMediaType(), selectedValue));
                            break;
                        default:
                            selectedValue = -1;
                            break;
                    }
                } catch (Exception ex) {
                    Logger.error(ex.toString());
                    return null;
                }

                choice.labels = new ArrayList<>();
                for (int i = 0; i < values.size(); i++) {
                    label = null;
                    try {
                        label = ResourceArrays.getNameForValue(context, what, values.get(i));
                    } catch (Exception ex) {
                        Logger.error("");
                    }

                    if (label != null) {
                        choice.labels.add(label);
                        // If several values equal the selected one, each match overwrites
                        // selectedIndex, so the last one wins.
                        if (values.get(i) == selectedValue) {
                            choice.selectedIndex = choice.labels.size() - 1;
                            foundValue = true;
                        }
                    }
                }
                if (choice.labels.size() == 0 || !foundValue) {
                    choice = null;
                    Logger.error("");
                }
            } else {
                choice = null;
            }
        }
        return choice;
    }

    /**
     * Stores the five values as given without resolving them against each other;
     * normalizeCopySettings can reconcile them afterward.
     */
    public void setImgSettings(int paperSize, int mediaType, int borderType, int colorMode, int duplexMode) {
        setImgPaperSize(paperSize);
        setImgMediaType(mediaType);
        setImgBorderType(borderType);
        setImgColorMode(colorMode);
        setImgDuplexMode(duplexMode);
    }

    /**
     * Stamps version 1000 after the superclass save so the next loadFromPreferences sees the
     * current version and skips the upgrade.
     */
    @Override
    public void saveToPreferences(SharedPreferences preferences) {
        super.saveToPreferences(preferences);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("version", 1000);
        editor.apply();
    }

    public void setGuideDownloadCertificatePage(boolean guideDownloadCertificatePage) {
        this.guideDownloadCertificatePage = guideDownloadCertificatePage;
    }

    /**
     * True only when the current Wi-Fi BSSID matches the printer MAC address, ignoring case; a
     * null BSSID gives false.
     */
    public boolean isSelectedPrinter(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context cannot be null");
        }
        String bssid = WifiHelper.getBssid(context);
        return bssid != null && bssid.equalsIgnoreCase(getMacAddress());

    }

    public void setDocSettings(int paperSize, int mediaType, int borderType, int colorMode, int duplexMode) {
        setDocPaperSize(paperSize);
        setDocMediaType(mediaType);
        setDocBorderType(borderType);
        setDocColorMode(colorMode);
        setDocDuplexMode(duplexMode);
    }

    /**
     * The upgrade step runs after the superclass has loaded the stored data and decides what to
     * migrate from the stored version key.
     */
    @Override
    public void loadFromPreferences(SharedPreferences prefs) {
        super.loadFromPreferences(prefs);
        upgradeFromPreferences(prefs);
    }

    public void setCloudRegNavigated(boolean cloudRegNavigated) {
        this.cloudRegNavigated = cloudRegNavigated;
    }

    @Override
    public boolean supportsCategory(int category) {
        return functionModule.supports(this, category);
    }

    /**
     * Returns true for connection type 2 without reading the SSID, or when an SSID can be read and
     * stored. A null context or an unavailable SSID returns false and leaves the name unchanged.
     */
    public boolean loadConnectedApparatusName(Context context) {
        boolean connectedAPSettingLoaded = false;
        if (context != null) {
            if (getConnectionType() == 2) {
                connectedAPSettingLoaded = true;
            } else {
                String ssid = WifiHelper.getSsid(context);
                if (ssid != null) {
                    setConnectedApparatusName(ssid);
                    connectedAPSettingLoaded = true;
                }
            }
        }
        return connectedAPSettingLoaded;
    }

    /**
     * Writes the annotated fields through PrefsSerializer but not the version key, unlike
     * saveToPreferences. A later loadFromPreferences on these preferences therefore runs the
     * upgrade unless the key was written some other way.
     */
    public void savePreferences(SharedPreferences preferences) {
        PrefsSerializer.saveAnnotated(preferences, this);
    }

    public void setPhotoPrintNavigated(boolean photoPrintNavigated) {
        this.photoPrintNavigated = photoPrintNavigated;
    }

    public void setPrintExecuted(boolean printExecuted) {
        this.printExecuted = printExecuted;
    }

    /**
     * Adds a connection-type rule to the superclass match: a difference counts only when one side
     * is type 2. Example: 0 and 1 compare equal, 2 and 2 equal, 2 and 0 unequal.
     */
    @Override
    public boolean equals(Object other) {
        boolean higherEqual = super.equals(other);
        if (higherEqual) {
            int otherConnType = ((PrinterSettings) other).connectionType;
            if (!((connectionType == otherConnType) ||
                    (connectionType != 2 &&
                            otherConnType != 2))) {
                higherEqual = false;
            }
        }
        return higherEqual;
    }

    /**
     * Adds 1 only for connection type 2, matching equals: profiles equal under it either both have
     * type 2 or both lack it, so they get the same addition.
     */
    @Override
    public int hashCode() {
        int connTypeUni = 0;
        if (connectionType == 2) {
            connTypeUni = 1;
        }
        return super.hashCode() + connTypeUni;
    }

    public void setApInfoSsid(String ssid) {
        this.apInfoSsid = ssid;
    }

    public void setApInfoPwd(String password) {
        this.apInfoPwd = password;
    }

    public void setSettingByApMode(int settingByApMode) {
        this.settingByApMode = settingByApMode;
    }

    public void setConnectedApparatusName(String name) {
        this.connectedApparatusName = name;
    }

    public void setConnectionType(int connectionType) {
        this.connectionType = connectionType;
    }

    public void setWiredMacAddress(String macAddress) {
        this.wiredMacAddress = macAddress;
    }

    public void setPliAgreement(int pliAgreement) {
        this.pliAgreement = pliAgreement;
    }

    public void setImgCopies(int setting) {
        this.getImgSettings().setCopies(setting);
    }

    public void setImgPaperSize(int setting) {
        this.getImgSettings().setPaperSize(setting);
    }

    public void setImgMediaType(int setting) {
        this.getImgSettings().setMediaType(setting);
    }

    public void setImgBorderType(int setting) {
        this.getImgSettings().setBorderType(setting);
    }

    public void setImgColorMode(int setting) {
        this.getImgSettings().setColorMode(setting);
    }

    public void setImgDuplexMode(int setting) {
        this.getImgSettings().setDuplexMode(setting);
    }

    public void setImgAutoSetting(int setting) {
        this.getImgSettings().setAutoSetting(setting);
    }

    public void setDocPaperSize(int setting) {
        this.getDocSettings().setPaperSize(setting);
    }

    /**
     * Returns 2 when the device capability marks bin info as settable, otherwise 1.
     */
    @Override
    public int getBinInfoMode() {
        return getCapDevice().flg_bininfo_settable ? 2 : 1;
    }

    public void setDocMediaType(int setting) {
        this.getDocSettings().setMediaType(setting);
    }

    public void setDocBorderType(int setting) {
        this.getDocSettings().setBorderType(setting);
    }

    public void setDocColorMode(int setting) {
        this.getDocSettings().setColorMode(setting);
    }

    public void setDocDuplexMode(int setting) {
        this.getDocSettings().setDuplexMode(setting);
    }

    public void setDocAutoSetting(int setting) {
        this.getDocSettings().setAutoSetting(setting);
    }

    public void setScanType(int settingIndex) {
        scanSettings.setType(settingIndex);
    }
}
