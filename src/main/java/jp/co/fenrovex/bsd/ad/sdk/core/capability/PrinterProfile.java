/*
 * Holds a printer's identity, protocol choices, raw CLSS capability and configuration strings, and
 * the objects parsed from them, and derives print settings from those. Raw strings come from a
 * PrinterCapability template or from refreshCapabilities, which asks CapabilityQuery only for what
 * computeMissingFlags reports as absent or unparsed. Each parse method stores its string and
 * parses it at most once, guarded by its parsed flag. fillSettings seeds the image or document
 * PrintSettings from the device's print configuration, then checks border, color and duplex
 * against the capability tables through the resolve methods and index lookups. Annotated fields
 * persist through PrefsSerializer, and an sdk_version mark decides whether loading re-parses them.
 */
package jp.co.fenrovex.bsd.ad.sdk.core.capability;

import app.device.DeviceInfo;
import app.device.DeviceSearcher;

import android.content.SharedPreferences;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.co.fenrovex.bsd.ad.sdk.core.annotation.ConfigField;
import jp.co.fenrovex.bsd.ad.sdk.core.annotation.ConfigOption;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSSCapabilityResponseDevice;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSSCapabilityResponsePrint;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSSConfigurationResponseDevice;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSSConfigurationResponsePrint;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSS_Exception;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSPaperSizeInfo;
import jp.co.fenrovex.bsd.ad.sdk.core.search.SNMPSearch;
import jp.co.fenrovex.bsd.ad.sdk.core.search.SearchBuilder;
import jp.co.fenrovex.bsd.ad.sdk.core.search.UdpSearch;
import jp.co.fenrovex.bsd.ad.sdk.core.util.Logger;
import jp.co.fenrovex.bsd.ad.sdk.core.util.NetUtils;
import jp.co.fenrovex.bsd.ad.sdk.core.util.PrefsSerializer;

/**
 * Configuration class for printer.
 */
public class PrinterProfile extends DeviceInfo {
    /**
     * The model name and the PDR value are both read out of this string by NetUtils.extractField,
     * with the keys MDL and PDR.
     */
    @ConfigField(key = "devid")
    private String deviceId;
    @ConfigField(key = "nickname")
    private String nickname;
    /**
     * searchDevice uses SNMP search when this is 1 and UDP search for any other value, including
     * the default -1.
     */
    @ConfigField(key = "protocol_searching", index = 0)
    private int protocolSearching = -1;
    /**
     * Passed to the CapabilityQuery constructor, which accepts only 0 or 2, so refreshCapabilities
     * throws IllegalArgumentException while this is still -1 or any other value.
     */
    @ConfigField(key = "protocol_getting_status", index = 0)
    private int protocolGettingStatus = -1;
    @ConfigField(key = "protocol_printing", index = 0)
    private int protocolPrinting = -1;
    @ConfigField(key = "protocol_scanning", index = 0)
    private int protocolScanning = -1;
    /**
     * Raw response strings, set only through the parse methods, which store them even when parsing
     * fails.
     */
    @ConfigField(key = "cap_print")
    private String capPrintData;
    @ConfigField(key = "conf_print")
    private String confPrintData;
    @ConfigField(key = "cap_device")
    private String capDeviceData;
    @ConfigField(key = "conf_device")
    private String confDeviceData;
    @ConfigField(key = "status_print")
    private String printStatus;
    @ConfigField(key = "duplex_type")
    private int duplexType = -1;
    /**
     * Stays -1 until detectFormat sets 3 or 2.
     */
    @ConfigField(key = "format")
    private int format = -1;

    /**
     * True once the matching raw string has parsed. computeMissingFlags treats false as missing,
     * and parse methods skip parsing while it is true.
     */
    @ConfigField(key = "cap_print_parsed")
    private boolean capPrintParsed;
    @ConfigField(key = "conf_print_parsed")
    private boolean confPrintParsed;
    @ConfigField(key = "cap_device_parsed")
    private boolean capDeviceParsed;
    @ConfigField(key = "conf_device_parsed")
    private boolean confDeviceParsed;

    @ConfigField(key = "cap_print_data")
    private CLSSCapabilityResponsePrint capabilityPrint;
    @ConfigField(key = "conf_print_data")
    private CLSSConfigurationResponsePrint configPrint;
    @ConfigField(key = "cap_device_data")
    private CLSSCapabilityResponseDevice capabilityDevice;
    @ConfigField(key = "conf_device_data")
    private CLSSConfigurationResponseDevice configDevice;

    /**
     * The two PrintSettings objects are filled in place by fillSettings and returned by their
     * getters without copying.
     */
    @ConfigOption(key = "img_")
    private PrintSettings imgSettings = new PrintSettings();
    @ConfigOption(key = "doc_")
    private PrintSettings docSettings = new PrintSettings();

    /**
     * Determines the image format supported by the printer.
     *
     * @return {@code 0} if successful or {@code -1} if no supported format is available
     */
    public int detectFormat() {
        // With no parsed print capability, format is left unchanged and 0 is returned. When both
        // JPEG flags are set, jpegpage wins.
        if (capabilityPrint != null) {
            if (capabilityPrint.jpegpage) {
                format = 3;
            } else if (capabilityPrint.jpeg) {
                format = 2;
            } else {
                return -1;
            }
        }
        return 0;
    }

    /**
     * Builds the printing settings for images and documents.
     *
     * @return {@code 0} if successful or {@code -1} if failed
     */
    public int validateSettings() {
        // The && short-circuits, so when the image build fails the document settings are not built
        // at all.
        return buildImgSettings() == 0 && buildDocSettings() == 0 ? 0 : -1;
    }


    public int buildImgSettings() {
        return fillSettings(true);
    }

    /**
     * Returns -1 without touching settings when the print configuration or either capability table
     * is missing or empty. Otherwise it always returns 0, because resolver failures are caught
     * below.
     */
    private int fillSettings(boolean imgSettings) {
        CLSSConfigurationResponsePrint config;
        CLSSCapabilityResponsePrint cap;
        if ((config = getConfPrint()) == null) {
            return -1;
        }
        PrintSettings settings;
        if ((cap = getCapPrint()) == null || cap.sizeinfo == null || cap.mediainfo == null ||
                cap.sizeinfo.length == 0 || cap.mediainfo.length == 0) {
            return -1;
        }

        if (imgSettings) {
            settings = this.imgSettings;
        } else {
            settings = docSettings;
        }

        settings.setPaperSize(config.papersize);
        settings.setMediaType(config.mediatype);
        settings.setBorderType(config.borderlessprint);
        settings.setColorMode(config.colormode);
        settings.setDuplexMode(config.duplexprint);
        // Copies and auto setting are always forced to 1, whatever the device configuration says.
        settings.setAutoSetting(1);
        settings.setCopies(1);

        // Documents ignore the device's paper size and media. They use size 1 for the PDR ids
        // isSpecialPdr accepts, otherwise size 4, and always media 1.
        if (!imgSettings) {
            if (isSpecialPdr()) {
                settings.setPaperSize(1);
            } else {
                settings.setPaperSize(4);
            }
            settings.setMediaType(1);
        }

        boolean bNeedChange = false;


        // 65535 in either size or media replaces both. Example: size 65535 with media 2 becomes
        // sizeinfo[0] and mediainfo[0], so media 2 is overwritten too.
        if (settings.getPaperSize() == 65535) {
            bNeedChange = true;
        }


        if (settings.getMediaType() == 65535) {
            bNeedChange = true;
        }

        // fall back to the first size and media the printer reports
        if (bNeedChange) {
            settings.setPaperSize(cap.sizeinfo[0].papersizeID);
            settings.setMediaType(cap.mediainfo[0].papertypeID);
        }


        try {

            // Each field is corrected only when it is not 65535. Images ask for borderless (2)
            // first, documents for bordered (1).
            if (settings.getBorderType() != 65535) {
                int borderType = imgSettings ? 2 : 1;
                settings.setBorderType(resolveBorder(settings.getPaperSize(), settings.getMediaType(), borderType));
            }


            if (settings.getColorMode() != 65535) {
                // Keeps color mode 1 when the media lists it; otherwise it becomes the media's
                // first listed mode.
                settings.setColorMode(resolveColorMode(settings.getMediaType(), 1));
            }

            // resolveDuplex returns 1 at once for a request of 1, so any duplex value other than
            // 65535 ends up as 1, provided the earlier argument checks pass.
            if (settings.getDuplexMode() != 65535) {
                settings.setDuplexMode(resolveDuplex(settings.getPaperSize(), settings.getMediaType(),
                        1));
            }
        } catch (Exception e) {
            // Any failure, such as a size or media id missing from the tables or neither border
            // mode being available, sets all three fields to 65535. This includes ones already
            // resolved, and the method still returns 0.
            Logger.error(e.toString());
            settings.setBorderType(65535);
            settings.setColorMode(65535);
            settings.setDuplexMode(65535);
        }
        return 0;

    }

    public int buildDocSettings() {
        return fillSettings(false);
    }

    public boolean isSpecialPdr() {
        String pdrId = this.getPdrId();
        // Uses getPdrId, so the device capability's pdrID takes precedence over the PDR field of
        // the device id.
        return pdrId != null && (pdrId.equals("3") || pdrId.equals("9") || pdrId.equals("B"));
    }

    @Nullable
    public List<Integer> getSupportedPaperSizes() {
        CLSSCapabilityResponsePrint cap = getCapPrint();
        if (cap != null && cap.sizeinfo != null) {
            List<Integer> temp = new ArrayList<>();
            for (CLSSPaperSizeInfo info : cap.sizeinfo) {
                temp.add(info.papersizeID);
            }
            if (temp.size() != 0) {
                Collections.sort(temp);
                return temp;
            }
        }
        return null;
    }

    /**
     * Encodes the MAC address of this profile.
     *
     * @return encoded data
     */
    public byte[] getMacBytes() {
        String macAddress = getMacAddress();
        return NetUtils.parseMac(macAddress);
    }

    /**
     * Flags are cleared first because each parse method skips parsing while its flag is true. A
     * null stored string leaves the matching parsed object as it was.
     */
    protected void resetParsedFlags() {
        confDeviceParsed = false;
        capDeviceParsed = false;
        confPrintParsed = false;
        capPrintParsed = false;
        parseCapPrintData(capPrintData);
        parseCapDeviceData(capDeviceData);
        parseConfPrintData(confPrintData);
        parseConfDeviceData(confDeviceData);
    }

    /**
     * Throws when the tables are missing, an id is negative, or either id is not found. Example
     * with borderType 2: nonzero borderless length and width plus borderless media gives 2.
     * Otherwise it gives 1 if bordered printing fits, else it throws. Other border types do the
     * reverse, preferring 1 and falling back to 2.
     */
    public int resolveBorder(int paperID, int mediaID, int borderType) throws Exception {
        int resultType = -1;
        CLSSCapabilityResponsePrint cap;

        if ((cap = capabilityPrint) == null ||
                cap.sizeinfo == null ||
                cap.mediainfo == null || paperID < 0 || mediaID < 0) {
            throw new Exception();
        }

        int nTargetSize = findPaperSizeIndex(paperID);
        int nTargetMedia = findMediaIndex(mediaID);

        if (borderType == 2) {
            if (cap.sizeinfo[nTargetSize].borderlessprintLength == 0 ||
                    cap.sizeinfo[nTargetSize].borderlessprintWidth == 0 ||
                    cap.mediainfo[nTargetMedia].borderlessprintAvailable == false) {
                if (cap.sizeinfo[nTargetSize].borderprintLength == 0 || cap.sizeinfo[nTargetSize].borderprintWidth == 0 || cap.mediainfo[nTargetMedia].borderprintAvailable == false) {
                    throw new Exception();
                } else {
                    resultType = 1;
                }
            } else {
                resultType = 2;
            }
        } else {


            if (cap.sizeinfo[nTargetSize].borderprintLength == 0 || cap.sizeinfo[nTargetSize].borderprintWidth == 0 || cap.mediainfo[nTargetMedia].borderprintAvailable == false) {
                if (cap.sizeinfo[nTargetSize].borderlessprintLength == 0 ||
                        cap.sizeinfo[nTargetSize].borderlessprintWidth == 0 ||
                        cap.mediainfo[nTargetMedia].borderlessprintAvailable == false) {
                    throw new Exception();
                } else {
                    resultType = 2;
                }
            } else {
                resultType = 1;
            }
        }

        return resultType;
    }

    /**
     * Returns 65535 when the media lists no color modes. Otherwise it returns the requested mode
     * if listed, or the media's first mode.
     */
    public int resolveColorMode(int mediaID, int colorMode) throws Exception {
        int mediaIndex;
        CLSSCapabilityResponsePrint cap;
        if ((cap = capabilityPrint) == null || cap.mediainfo == null || mediaID < 0) {
            throw new Exception();
        }

        mediaIndex = findMediaIndex(mediaID);

        int ci = 0;

        if (cap.mediainfo[mediaIndex].colormodeID == null ||
                cap.mediainfo[mediaIndex].colormodeID.length == 0) {
            return 65535;
        }

        for (ci = 0; ci < cap.mediainfo[mediaIndex].colormodeID.length; ci++) {
            if (cap.mediainfo[mediaIndex].colormodeID[ci] == colorMode) {
                return colorMode;
            }
        }

        colorMode = cap.mediainfo[mediaIndex].colormodeID[0];


        return colorMode;
    }


    /**
     * Argument checks come before the shortcut, so a request of 1 still throws on missing tables
     * or negative ids, but not on unknown ids. Other requests are kept only if the media lists
     * them and the size has nonzero duplex length and width. Otherwise the result is 1, or 65535
     * when the media lists no duplex ids.
     */
    public int resolveDuplex(int paperID, int mediaID, int duplexType) throws Exception {
        int sizeIndex;
        int mediaIndex;
        CLSSCapabilityResponsePrint cap;

        if ((cap = capabilityPrint) == null ||
                cap.sizeinfo == null ||
                cap.mediainfo == null || paperID < 0 || mediaID < 0 || duplexType == 65535) {
            throw new Exception();
        }

        if (duplexType == 1) {
            return 1;
        }

        int ci = 0;

        sizeIndex = findPaperSizeIndex(paperID);
        mediaIndex = findMediaIndex(mediaID);

        if (cap.mediainfo[mediaIndex].duplexID == null || 0 == cap.mediainfo[mediaIndex].duplexID.length) {
            return 65535;
        }

        for (ci = 0; ci < cap.mediainfo[mediaIndex].duplexID.length; ci++) {
            if ((cap.mediainfo[mediaIndex].duplexID[ci] == duplexType) &&
                    (0 != cap.sizeinfo[sizeIndex].duplexprintLength && 0 != cap.sizeinfo[sizeIndex].duplexprintWidth)) {
                return duplexType;
            }
        }

        duplexType = 1;

        return duplexType;
    }


    /**
     * Saves data in the specified with the {@code SharedPreferences} object.
     *
     * @param prefs Preferences
     */
    @Override
    public void saveToPreferences(SharedPreferences prefs) {
        super.saveToPreferences(prefs);
        // sdk_version 1 is written after the fields, so a later load sees the current mark and
        // skips the upgrade re-parse.
        PrefsSerializer.saveAll(prefs, this);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putInt("sdk_version", 1);
        ed.apply();
    }

    @Override
    public void loadFromPreferences(SharedPreferences prefs) {
        super.loadFromPreferences(prefs);
        PrefsSerializer.loadAll(prefs, this);
        // Must run after loadAll, since the upgrade re-parses the raw strings that loadAll has
        // just restored.
        upgradeFromPreferences(prefs);
    }

    public void removeFromPreferences(SharedPreferences prefs) {
        // Unlike save and load, this does not call the superclass.
        PrefsSerializer.removeAll(prefs, this);
    }

    private void upgradeFromPreferences(SharedPreferences preferences) {
        // A missing key reads as 0, which counts as an older format and triggers the re-parse.
        int version = preferences.getInt("sdk_version", 0);
        if (version == 1) return;
        // stored by another version: parse the raw responses again and save the result
        resetParsedFlags();
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("sdk_version", 1);
        editor.apply();
        PrefsSerializer.saveAll(preferences, this);
    }


    public PrinterProfile() {
        // Category 1 is set by both constructors.
        super.setCategory(1);
    }

    /**
     * Throws IllegalArgumentException for a null template. All parsed flags start false, so each
     * non-null string is parsed here. One that fails keeps its raw string but leaves its flag
     * false, so refreshCapabilities fetches it again.
     */
    public PrinterProfile(PrinterCapability template) {

        if (template == null) {
            throw new IllegalArgumentException("invalid parameter");
        }
        super.setCategory(1);


        setMacAddress(template.macAddress);
        setDeviceId(template.deviceId);
        setModelName(NetUtils.extractField(template.deviceId, "MDL"));
        setProtocolSearching(template.protocolSearching);
        setNickname(template.nickname);
        setProtocolGettingStatus(template.protocolGettingStatus);
        setProtocolPrinting(template.protocolPrinting);
        setProtocolScanning(template.protocolScanning);
        parseCapPrintData(template.xmlCapPrint);
        parseCapDeviceData(template.xmlCapDevice);
        parseConfPrintData(template.xmlConfPrint);
        parseConfDeviceData(template.xmlConfDevice);
        setDuplexType(template.scannerType);


    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public int getProtocolSearching() {
        return protocolSearching;
    }

    public void setProtocolSearching(int protocolSearching) {
        this.protocolSearching = protocolSearching;
    }

    public int getProtocolGettingStatus() {
        return protocolGettingStatus;
    }

    public void setProtocolGettingStatus(int protocolGettingStatus) {
        this.protocolGettingStatus = protocolGettingStatus;
    }

    public int getProtocolPrinting() {
        return protocolPrinting;
    }

    public int getDuplexType() {
        return duplexType;
    }

    public void setDuplexType(int duplexType) {
        this.duplexType = duplexType;
    }

    public void setProtocolPrinting(int protocolPrinting) {
        this.protocolPrinting = protocolPrinting;
    }

    public int getProtocolScanning() {
        return protocolScanning;
    }

    public void setProtocolScanning(int protocolScanning) {
        this.protocolScanning = protocolScanning;
    }

    public String getCapPrintData() {
        return capPrintData;
    }

    /**
     * Returns -1 for null input or a parse error, and 0 otherwise. When already parsed, a new
     * string is stored but not parsed, so the parsed object can describe an older string.
     */
    private int parseCapPrintData(String capPrintData) {
        if (capPrintData != null) {
            this.capPrintData = capPrintData;
            if (!capPrintParsed) {
                try {
                    capabilityPrint = new CLSSCapabilityResponsePrint(this.capPrintData);
                    capPrintParsed = true;
                } catch (CLSS_Exception e) {
                    return -1;
                }
            }
            return 0;
        }

        return -1;
    }

    /**
     * Same store-then-parse-once rule as parseCapPrintData, for the print configuration.
     */
    private int parseConfPrintData(String confPrintData) {
        if (confPrintData != null) {
            this.confPrintData = confPrintData;
            if (!confPrintParsed) {
                try {
                    configPrint = new CLSSConfigurationResponsePrint(this.confPrintData);
                    confPrintParsed = true;
                } catch (CLSS_Exception e) {
                    return -1;
                }
            }
            return 0;
        }
        return -1;
    }

    /**
     * Same rule, for the device capability.
     */
    private int parseCapDeviceData(String capDeviceData) {
        if (capDeviceData != null) {
            this.capDeviceData = capDeviceData;
            if (!capDeviceParsed) {
                try {
                    capabilityDevice = new CLSSCapabilityResponseDevice(this.capDeviceData);
                    capDeviceParsed = true;
                } catch (CLSS_Exception e) {
                    return -1;
                }
            }
            return 0;
        }
        return -1;
    }

    /**
     * Same rule, for the device configuration.
     */
    private int parseConfDeviceData(String confDeviceData) {
        if (confDeviceData != null) {
            this.confDeviceData = confDeviceData;
            if (!confDeviceParsed) {
                try {
                    configDevice = new CLSSConfigurationResponseDevice(this.confDeviceData);
                    confDeviceParsed = true;
                } catch (CLSS_Exception e) {
                    return -1;
                }
            }
            return 0;
        }
        return -1;
    }

    public String getPrintStatus() {
        return printStatus;
    }

    public void setPrintStatus(String printStatus) {
        this.printStatus = printStatus;
    }

    protected CLSSCapabilityResponsePrint getCapPrint() {
        return capabilityPrint;
    }

    protected CLSSConfigurationResponsePrint getConfPrint() {
        return configPrint;
    }

    protected CLSSCapabilityResponseDevice getCapDevice() {
        return capabilityDevice;
    }

    protected CLSSConfigurationResponseDevice getConfDevice() {
        return configDevice;
    }

    public String getPdrId() {
        // An empty or null pdrID falls through to the PDR field of deviceId, and null comes back
        // only when deviceId is null too.
        if (capabilityDevice != null && capabilityDevice.pdrID != null &&
                !"".equals(capabilityDevice.pdrID)) {
            return capabilityDevice.pdrID;
        }
        if (deviceId != null) {
            return NetUtils.extractField(deviceId, "PDR");
        }
        return null;
    }

    public String getHriId() {
        // Needs the device capability parsed first; it is dereferenced without a check, as are the
        // print capability getters below.
        return capabilityDevice.hriID;
    }

    public int getHostEnvironment() {
        return capabilityPrint.host_environment;
    }

    public int getFormat() {
        return format;
    }

    public int getBinInfoMode() {
        // 2 when the device reports the bin info flag as settable, otherwise 1.
        return capabilityDevice.flg_bininfo_settable ? 2 : 1;
    }

    /**
     * Returns 0 when nothing was missing or everything is now parsed, and 1 at the first fetched
     * reply that fails to parse. Returns -3 when something is still missing after the fetch.
     * Example: only the device configuration is unparsed, so flags are 0x10 and a single request
     * is sent.
     */
    public int refreshCapabilities() {
        CapabilityQuery caps = new CapabilityQuery(protocolGettingStatus);
        int missingFlags = computeMissingFlags();
        if (missingFlags != 0) {
            caps.queryResponses(getIpAddress(), missingFlags);
            if (caps.getCapPrintResponse() != null &&
                    parseCapPrintData(caps.getCapPrintResponse()) < 0) {
                return 1;
            }
            if (caps.getCapDeviceResponse() != null &&
                    parseCapDeviceData(caps.getCapDeviceResponse()) < 0) {
                return 1;
            }
            if (caps.getConfPrintResponse() != null &&
                    parseConfPrintData(caps.getConfPrintResponse()) < 0) {
                return 1;
            }
            if (caps.getConfDeviceResponse() != null &&
                    parseConfDeviceData(caps.getConfDeviceResponse()) < 0) {
                return 1;
            }

            // Recomputed because unanswered requests return null and are skipped above, leaving
            // their bits set.
            if (computeMissingFlags() != 0) {
                return -3;
            }
        }
        return 0;
    }

    public int getSupportDatetime() {
        return capabilityPrint.support_datetime;
    }

    public int getNextPage() {
        return capabilityPrint.nextpage;
    }

    public int getDeviceSideGuide() {
        return capabilityPrint.device_side_guide;
    }

    public int getDvdPrintPreparation() {
        return capabilityPrint.dvd_print_preparation;
    }

    // bit flags of the responses that still have to be fetched
    private int computeMissingFlags() {
        // Example: the print capability string is stored but failed to parse, and the rest are
        // fine, which gives 0x2.
        int flags = 0;
        if (capPrintData == null || !capPrintParsed) {
            flags |= 0x2;
        }
        if (capDeviceData == null || !capDeviceParsed) {
            flags |= 0x4;
        }
        if (confPrintData == null || !confPrintParsed) {
            flags |= 0x8;
        }
        if (confDeviceData == null || !confDeviceParsed) {
            flags |= 0x10;
        }
        return flags;
    }

    public int searchDevice(String ipAddress) {
        DeviceSearcher searcher = null;
        if (protocolSearching == 1) {
            // A null address searches the broadcast address 255.255.255.255. Results are filtered
            // by this profile's MAC, and the IP is updated only when a match with an address comes
            // back.
            searcher = new SNMPSearch(ipAddress == null ? "255.255.255.255" : ipAddress);
        } else {
            searcher = new UdpSearch(ipAddress == null ? "255.255.255.255" : ipAddress);
        }
        SearchBuilder builder = new SearchBuilder();
        DeviceInfo newInfo = builder
                .addFilter(getMacAddress())
                .addSearcher(searcher)
                .build();
        if (newInfo != null && newInfo.getIpAddress() != null) {
            setIpAddress(newInfo.getIpAddress());
            return 0;
        }
        return -1;
    }

    public PrintSettings getImgSettings() {
        return imgSettings;
    }

    public PrintSettings getDocSettings() {
        return docSettings;
    }

    /**
     * Returns the first matching index and throws when none matches. It reads
     * capabilityPrint.sizeinfo unchecked, so callers check those for null first.
     */
    protected int findPaperSizeIndex(int pageID) throws Exception {
        int index;
        for (index = 0; index < capabilityPrint.sizeinfo.length; index++) {
            if (capabilityPrint.sizeinfo[index].papersizeID == pageID) {
                break;
            }
        }

        if (index == capabilityPrint.sizeinfo.length) {
            throw new Exception();
        } else {
            return index;
        }
    }

    /**
     * Same lookup over the media table, keyed by papertypeID.
     */
    protected int findMediaIndex(int mediaID) throws Exception {
        int index;
        for (index = 0; index < capabilityPrint.mediainfo.length; index++) {
            if (capabilityPrint.mediainfo[index].papertypeID == mediaID) {
                break;
            }
        }


        if (index == capabilityPrint.mediainfo.length) {
            throw new Exception();
        } else {
            return index;
        }

    }
}
