/*
 * Decides from device IDs and CLSS responses which features a printer has and which print settings
 * to use. HasIVEC, HasPLI and the device-ID branch of GetProtocol go through hasCommand.
 * hasCommand requires a CMD field and then looks for one command name in it. Automatic print
 * settings parse the Capability and Status responses and pick one cassette. They then pass its
 * paper to settingsFor, which checks it against the capability and fills in border, color and
 * duplex values.
 */
package jp.co.fenrovex.bsd.ad.sdk.core.clss;

import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSMediaInfo;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSPaperSizeInfo;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSPrintSettingsInfo;
import jp.co.fenrovex.bsd.ad.sdk.core.util.NetUtils;

/**
 * CLSS応答、デバイスID（IEEE 1284形式 "MFG:…;CMD:…;MDL:…;"）から機能の対応状況を判定する。
 * <p>
 * デバイスIDのCMDに並ぶコマンド体系: IVEC（CLSS XML）、PLI、CHMP（プロトコル2）。
 * </p>
 */
public class CLSSUtility {

    /**
     * ネットワークプロトコルを取得する
     *
     * @param data CLSS応答（param_setのprotocol要素）またはデバイスID（CMDにCHMPがあれば2）
     * @return 1または2
     * @throws CLSS_Exception 判定できない場合
     */
    public int GetProtocol(final String data) throws CLSS_Exception {
        // Input whose trimmed text begins with '<' is parsed as CLSS XML. Anything else, null
        // included, is treated as a device ID.
        if (data != null && data.trim().startsWith("<")) {
            final int protocol = CLSSResponseCommon.number(new CLSSResponseCommon(data).params,
                    "protocol", 0);
            // Only 1 and 2 are returned. Any other value throws, including the 0 passed to number
            // as its last argument.
            if (protocol != 1 && protocol != 2) {
                throw new CLSS_Exception("protocol " + protocol);
            }
            return protocol;
        }
        // A missing CMD field throws in hasCommand rather than quietly returning protocol 1.
        return hasCommand(data, "CHMP") ? 2 : 1;
    }

    /**
     * @param deviceId デバイスID
     * @return 2: IVEC対応, 1: 非対応
     * @throws CLSS_Exception デバイスIDにCMDがない場合
     */
    public int HasIVEC(final String deviceId) throws CLSS_Exception {
        return hasCommand(deviceId, "IVEC") ? 2 : 1;
    }

    /**
     * @param deviceId デバイスID
     * @return 1: PLI対応, 0: 非対応
     * @throws CLSS_Exception デバイスIDにCMDがない場合
     */
    public int HasPLI(final String deviceId) throws CLSS_Exception {
        return hasCommand(deviceId, "PLI") ? 1 : 0;
    }

    /**
     * 本アプリで使える機種かを判定する: 機種名があり、機種コードが正の値
     *
     * @param modelName 機種名
     * @param modelCode 機種コード
     * @throws CLSS_Exception 機種名がない場合
     */
    public boolean IsSupportAtelier(final String modelName, final int modelCode)
            throws CLSS_Exception {
        if (modelName == null || modelName.isEmpty()) {
            throw new CLSS_Exception("no model name");
        }
        // A nonempty name is not enough on its own: a model code of 0 or below returns false.
        return modelCode > 0;
    }

    private static boolean hasCommand(final String deviceId, final String command)
            throws CLSS_Exception {
        // An ID without a CMD field throws instead of counting as "command absent", so a malformed
        // ID is kept apart from an unsupported feature.
        if (NetUtils.extractField(deviceId, "CMD") == null) {
            throw new CLSS_Exception("no CMD in device ID");
        }
        return NetUtils.listContains(deviceId, "CMD", command);
    }

    /**
     * 本体のカセットにセットされた用紙から印刷設定を決める（設定の指定なし）
     */
    public CLSSPrintSettingsInfo getAutoPrintSettings(final int mode, final String capability,
            final String status) throws CLSS_Exception {
        final CLSSPrintSettingsInfo unset = new CLSSPrintSettingsInfo();
        // init sets every field to 0xFFFF, so no paper type, size or border preference is imposed
        // in any mode.
        unset.init();
        return getAutoPrintSettings(mode, capability, status, unset);
    }

    /**
     * 本体のカセットにセットされた用紙から印刷設定を決める。
     * <p>
     * ステータス応答のbininfoのうち、Capabilityにあるサイズ・種類の用紙で、モード0では指定の用紙種類、
     * モード1では指定の用紙サイズ（65535なら指定なし）のものを選ぶ。
     * </p>
     *
     * @param mode       0: 用紙種類指定, 1: 用紙サイズ指定, 2: 写真, 3: 文書
     * @param capability Capability応答（印刷）
     * @param status     ステータス応答（印刷）
     * @param input      指定値（用紙種類、用紙サイズ、フチなし）
     * @throws CLSS_Exception rtn -7: 合う用紙がない, -17: 異なる用紙のカセットが複数ある、または表裏の確認が必要
     */
    public CLSSPrintSettingsInfo getAutoPrintSettings(final int mode, final String capability,
            final String status, final CLSSPrintSettingsInfo input) throws CLSS_Exception {
        final CLSSCapabilityResponsePrint cap = new CLSSCapabilityResponsePrint(capability);
        final CLSSStatusResponsePrint bins = new CLSSStatusResponsePrint(status);
        // Only mode 0 filters on paper type and only mode 1 on size. 0xFFFF means any value, so
        // modes 2 and 3 filter on neither.
        final int wantedType = mode == 0 ? input.mediatype : 0xFFFF;
        final int wantedSize = mode == 1 ? input.papersize : 0xFFFF;
        // Holds the index of the matching cassette kept so far; -1 means none has matched.
        int chosen = -1;
        for (int i = 0; i < bins.bininfo_papersizeID.length; i++) {
            final int size = bins.bininfo_papersizeID[i];
            final int type = bins.bininfo_papertypeID[i];
            // 65535 ends the list, as in the cassette dialog
            if (size == 0xFFFF || type == 0xFFFF) {
                break;
            }
            // A cassette is skipped when it fails the mode's filter, or when its size or type is
            // absent from the Capability.
            if ((wantedType != 0xFFFF && type != wantedType) || (wantedSize != 0xFFFF && size != wantedSize)
                    || findSize(cap, size) == null || findMedia(cap, type) == null) {
                continue;
            }
            // Example: cassettes 0 and 1 both match with size 5 and type 2. chosen moves from 0 to
            // 1 without error. If cassette 1 held type 3 instead, or any match needs front/back
            // confirmation, -17 is thrown.
            if (bins.confirm_media[i] == 1 || (chosen >= 0 && (size != bins.bininfo_papersizeID[chosen]
                    || type != bins.bininfo_papertypeID[chosen]))) {
                throw new CLSS_Exception("a cassette has to be chosen", -17);
            }
            chosen = i;
        }
        if (chosen < 0) {
            throw new CLSS_Exception("no cassette holds usable paper", -7);
        }
        // Mode 3 maps to document printing (printMode 1). Modes 0, 1 and 2 all map to photo
        // printing, which prefers borderless when no border choice is given.
        return settingsFor(mode == 3 ? 1 : 0, bins.bininfo_papertypeID[chosen],
                bins.bininfo_papersizeID[chosen], input.borderlessprint, cap);
    }

    /**
     * 指定の用紙種類・サイズでの印刷設定を決める
     *
     * @param printMode  0: 写真, 1: 文書（フチなし未指定時、写真はフチなし、文書はフチありを優先）
     * @param mediaType  用紙種類
     * @param paperSize  用紙サイズ
     * @param borderless フチなし（65535: 指定なし）
     * @param capability Capability応答（印刷）
     * @throws CLSS_Exception rtn -7: Capabilityにない用紙、または印刷できない組み合わせ
     */
    public CLSSPrintSettingsInfo getAutoPrintSettings(final int printMode, final int mediaType,
            final int paperSize, final int borderless, final String capability) throws CLSS_Exception {
        return settingsFor(printMode, mediaType, paperSize, borderless,
                new CLSSCapabilityResponsePrint(capability));
    }

    private static CLSSPrintSettingsInfo settingsFor(final int printMode, final int mediaType,
            final int paperSize, final int borderless, final CLSSCapabilityResponsePrint cap)
            throws CLSS_Exception {
        final CLSSPaperSizeInfo size = findSize(cap, paperSize);
        final CLSSMediaInfo media = findMedia(cap, mediaType);
        if (size == null || media == null) {
            throw new CLSS_Exception("paper not in the capability", -7);
        }
        // A border mode counts as usable only when the media type allows it and the paper size has
        // a nonzero print area for it in both dimensions.
        final boolean withBorder = media.borderprintAvailable && size.borderprintLength != 0
                && size.borderprintWidth != 0;
        final boolean withoutBorder = media.borderlessprintAvailable
                && size.borderlessprintLength != 0 && size.borderlessprintWidth != 0;
        if (!withBorder && !withoutBorder) {
            throw new CLSS_Exception("paper cannot be printed", -7);
        }
        // An explicit border choice wins. Otherwise photo asks for 2 (borderless) and document
        // asks for 1 (with border).
        final int wanted = borderless != 0xFFFF ? borderless : (printMode == 0 ? 2 : 1);

        final CLSSPrintSettingsInfo info = new CLSSPrintSettingsInfo();
        info.papersize = paperSize;
        info.mediatype = mediaType;
        // Falls back to whichever mode is usable. Example: a photo wanting 2 on media that allows
        // only border printing gives 1. A document wanting 1 on a size with zero border area gives
        // 2.
        info.borderlessprint = (wanted == 2 ? withoutBorder : !withBorder) ? 2 : 1;
        // The first listed color mode is taken. An empty list leaves 0xFFFF, the unset value.
        info.colormode = media.colormodeID.length == 0 ? 0xFFFF : media.colormodeID[0];
        // Duplex is always set to 1, whatever duplex values the media lists.
        info.duplexprint = 1;
        return info;
    }

    /**
     * Linear search that returns the first entry with the id, or null. getAutoPrintSettings uses
     * null to skip a cassette, and settingsFor uses it to throw -7.
     */
    private static CLSSPaperSizeInfo findSize(final CLSSCapabilityResponsePrint cap, final int id) {
        for (final CLSSPaperSizeInfo info : cap.sizeinfo) {
            if (info.papersizeID == id) {
                return info;
            }
        }
        return null;
    }

    private static CLSSMediaInfo findMedia(final CLSSCapabilityResponsePrint cap, final int id) {
        for (final CLSSMediaInfo info : cap.mediainfo) {
            if (info.papertypeID == id) {
                return info;
            }
        }
        return null;
    }
}
