package jp.co.fenrovex.bsd.ad.sdk.extension.command.setup;

import jp.co.fenrovex.bsd.ad.sdk.core.util.Logger;

/**
 * NCC Parser processing using the native library
 * <p>Class implemented as Native function
 */
public class NccParserUtil {

    /**
     * Message used when the native library or one of its functions can't be linked; the
     * SetupException then has code -1.
     */
    private String loadLibraryError = "load library Error( nothing code \" System.loadLibrary(\"clsswrapper\");\" or nothing JNI folder)";
    /**
     * Message for any other failure, including a negative native return and a null argument.
     */
    private String stringError = "new String Error";
    
    /** version */
    public static final int MODE_VERSION = 0;
    /** mode start */
    public static final int MODE_MODE_START = 1;
    /** job start */
    public static final int MODE_JOB_START = 2;
    /** AP SSID search start */
    public static final int MODE_AP_SEARCH_START = 3;
    /** AP SSID search result acquisition */
    public static final int MODE_AP_SEARCH_GET_RESULT = 4;
    /** Acquire information */
    public static final int MODE_GET_INFORMATION = 5;
    /** Set information */
    public static final int MODE_SET_INFORMATION = 6;
    /** job end */
    public static final int MODE_JOB_END = 7;
    /** mode end */
    public static final int MODE_MODE_END = 8;
    /** setting complete */
    public static final int MODE_COMPLETE_SETTING = 9;
    
    /** Infrastructure */
    public static final int DEVICEMODE_INFRA = 0;
    /** PrinterAPMode */
    public static final int DEVICEMODE_PRINTERAPMODE = 1;
    
    /** connect station */
    public static final int BOOT_STATION = 1;
    /** connect peer2peer */
    public static final int BOOT_PEER2PEER = 2;
    /** connect Wi-Fi direct */
    public static final int BOOT_WIFIDIRECT = 4;
    
    /** infrastructure only */
    public static final int COMPSET_MODE_INFRAONLY = 1;
    /** set printer AP */
    public static final int COMPSET_MODE_SET_PRINTERAP = 4;
    
    /** nothing to send */
    public static final int SEND_NONEED = 0;
    /** send peer2peer */
    public static final int SEND_PEER2PEER = 2;
    /** send station and peer2peer */
    public static final int SEND_STATION_AND_PEER2PEER = 3;
    
    /** NCC Parser success */
    public static final int NCCPARSER_STAT_OK = 0;
    /** NCC Parser Error */
    public static final int NCCPARSER_STAT_ERROR = 1;
    /** NCC Parser Error of invalid parameter */
    public static final int NCCPARSER_STAT_INVALIDPARAM = 2;
    /** NCC Parser Error of Wep Password */
    public static final int NCCPARSER_STAT_ERROR_WEP_PASSWORD = 3;
    /** NCC Parser Error of Wpa Password */
    public static final int NCCPARSER_STAT_ERROR_WPA_PASSWORD = 4;
    /** No specified data */
    public static final int NCCPARSER_STAT_NO_OBJECT = 5;

    /** NCC Encryption setting NULL */
    public static final int NCC_ENCRYPTTYPE_NOTHING = 0;
    /** NCC Encryption setting WEP */
    public static final int NCC_ENCRYPTTYPE_WEP = 1;
    /** NCC Encryption setting WPA */
    public static final int NCC_ENCRYPTTYPE_WPA = 2;
    /** NCC Encryption setting WPA2 */
    public static final int NCC_ENCRYPTTYPE_WPA2 = 3;
    /** Wpa2 encryption code (disable) */
    public static final int NCC_WPA2ON_NONE = 1;
    /** Wpa2 encryption code (enable)*/
    public static final int NCC_WPA2ON_WPA2_PSK = 2;
    /** Wpa encryption code（TKIP）*/
    public static final int NCC_WPAENCRYPT_TKIP = 0;
    /** Wpa encryption code（CCMP）*/
    public static final int NCC_WPAENCRYPT_CCMP = 1;
    /** Wpa encryption code（WRAP）*/
    public static final int NCC_WPAENCRYPT_WRAP = 2;
    /** connect station and directPeer2Peer  */
    public static final int BOOT_STATION_AND_PEER2PEER = 3;
    /** keep setting */
    public static final int BOOT_KEEP_SETTING = 0x8000;
    /** do nothing */
    public static final int BOOT_NONEED = 0;
    /** exit */
    public static final int BOOT_QUIT = 0;

    /** force quit */
    public static final int COMPSET_MODE_FORCEQUIT = 0;
    /** Connecting destination AP setting */
    public static final int COMPSET_MODE_DIRECT_SETUP_AP = 2;
    /** Wi-Fi direct connection info setting */
    public static final int COMPSET_MODE_DIRECT_SETUP_WFD = 3;

    /** quit */
    public static final int SEND_QUIT = 0;
    /** send station */
    public static final int SEND_STATION = 1;

    /** parsed AP information */
    public ApInfo apInfo[] = null;
    /** Ncc processing result */
    public NccResult result = null;

    /** URI obtained */
    private String uri = null;
    /** Byte array obtained */
    private byte[] command = null;
    /** Permitted AP data of printer */
    private PrinterApInfo printerAp = null;

    /** Native functions that are interfaced between class library */
    private native int WrappercheckPassword4jni(String ssid, int authCategory, int wepEncrypt, int encryptType,
            String password);
    
    /**
     * Results reach Java only through the set methods of this class. Each wrapper clears the
     * matching field, calls native code, and returns whatever the field holds afterwards, so one
     * instance must not run two calls at once. Only a negative return code is a failure.
     */
    private native int WrappermakeData4jni(int mode, int errStatus, int send, int boot);

    private native int WrappermakeNcc4jni(int mode, int errStatus);

    private native int WrappermakeNccAPInfo4jni(int mode, int errStatus, String strSsid, int apAuthType, int apWepEncrypt, int apWPA2Encrypt,
            String password, String deviceName, String modelName, String printMac, String passwd, String macAddress,
            int protocolSupported);

    private native int WrappermakeNccPrinterAP4jni(int mode, int errStatus, String deviceName, String modelName,
            String ssid, String passwd, String macAddress, int protocolSupported);

    private native int WrapperparserAPresult4jni(int mode, byte[] input);

    private native int Wrapperparser4jni(int mode, byte[] input);

    private native int WrapperparserPrinterAPResult4jni(int mode, byte[] input);

    private native int WrappermakeUri4jni(int mode, int errStatus);
    
    /**
     * Acquiring fitness of the ssid & password
     * @param ap Ap information to check
     * @return NCCPARSER_STAT_OK etc
     */
    public int checkPassword(ApInfo ap) {
        // A null password is replaced with an empty string on the ApInfo itself, so the change
        // stays after the check.
        if( ap.getPassword() == null ){
            ap.setPassword("");
        }
        // Link errors are not caught here, unlike in the make and parser methods.
        return WrappercheckPassword4jni(ap.getSsid(),ap.getAuthCategory(),ap.getWpaEncrypt(),ap.getWpa2Encrypt(),ap.getPassword());
    }

    /**
     * Ap information array creation & setting
     * @param maxdata Array size
     */
    public void callocAPInfo(int maxdata) {
        try {
            // maxdata 0 gives an empty array; a negative size throws NegativeArraySizeException,
            // which leaves apInfo null.
            apInfo = new ApInfo[maxdata];
            // Every slot holds an ApInfo, so setAPInfo can fill a slot without a null check.
            for(int i=0;i<maxdata;i++){
                apInfo[i] = new ApInfo();
            }
        } catch (Exception e) {
            apInfo = null;
            Logger.error("");
        }
        return;
    }

    /**
     * Interface acquire command of using printer connection MODE_VERSION etc
     * @param mode MODE_VERSION etc
     * @param errStatus  COMPSET_MODE_FORCEQUIT etc
     * @param connection connection type
     * @return Processing results, data that needs conversion for each command type
     * @throws SetupException
     */
    public byte[] makeData(int mode, int errStatus, int connection) throws SetupException {
        // Connection 1 keeps boot 1 and sends 1. Connection 4 gives boot 0x8000
        // (BOOT_KEEP_SETTING) with send 2; connection 2 gives boot 2 with send 0.
        int send = SEND_NONEED;
        int boot = BOOT_STATION;
        switch (connection) {
        case 1:
            send = SEND_STATION;
            break;
        case 2:
            boot = BOOT_PEER2PEER;
            break;
        case 3:
            boot = BOOT_WIFIDIRECT;
            break;
        case 4:
            boot = BOOT_KEEP_SETTING;
            send = SEND_PEER2PEER;
            break;
         // Any other value, including 0, gives boot 0 (BOOT_QUIT) with send 0.
         default :
            boot = BOOT_QUIT;
            break;
        }
        try {
            int tmpCode;
            // Cleared so a byte array from an earlier call is never returned; only setByte sets it
            // again.
            command = null;
            tmpCode = WrappermakeData4jni(mode, errStatus, send, boot);
            // A code of 0 or more returns command as it stands, even when it is still null.
            if (tmpCode < 0) {
                Logger.error("");
                throw new Exception();

            } else {
                return command;
            }
        } catch (UnsatisfiedLinkError e) {
            throw new SetupException(loadLibraryError);
        } catch (Exception e) {
            // Also catches the Exception thrown above; either way the SetupException has code -1.
            throw new SetupException(stringError);
        }
    }

    /**
     *  Interface acquire command of using printer connection MODE_AP_SEARCH_START etc
     * @param mode MODE_AP_SEARCH_START etc
     * @param errStatus  COMPSET_MODE_FORCEQUIT etc
     * @return Processing results, data that needs conversion for each command type
     * @throws SetupException
     */
    public byte[] makeNcc(int mode, int errStatus) throws SetupException {
        try {
            int tmpCode;
            command = null;
            tmpCode = WrappermakeNcc4jni(mode, errStatus);
            if (tmpCode < 0) {
                Logger.error("");
                throw new Exception();
            } else {
                return command;
            }
        } catch (UnsatisfiedLinkError e) {
            throw new SetupException(loadLibraryError);
        } catch (Exception e) {
            throw new SetupException(stringError);
        }

    }

    /**
     * Interface acquire command of using printer connection MODE_SET_INFORMATION
     * @param mode (MODE_SET_INFORMATION)
     * @param errStatus (COMPSET_MODE_DIRECT_SETUP_AP etc)
     * @param apInfo Access point information
     * @param printerAp Printer AP information
     * @return Processing results, data that needs conversion for each command type
     * @throws SetupException
     */
    public byte[] makeNccAPInfo(int mode, int errStatus, ApInfo apInfo, PrinterApInfo printerAp)
            throws SetupException {
        try {
            int tmpCode;
            command = null;

            // A null apInfo or printerAp throws NullPointerException here, which the catch below
            // turns into a SetupException. getModeCode fills protocolSupported.
            tmpCode = WrappermakeNccAPInfo4jni(mode, errStatus, apInfo.getSsid(),
                    apInfo.getAuthCategory(), apInfo.getWpaEncrypt(), apInfo.getWpa2Encrypt(),
                    apInfo.getPassword(), printerAp.getDeviceName(), printerAp.getModelName(),
                    printerAp.getSsid(), printerAp.getPassword(), printerAp.getMacAddress(),
                    printerAp.getModeCode());
            if (tmpCode < 0) {
                Logger.error("");
                throw new Exception();
            } else {
                return command;

            }
        } catch (UnsatisfiedLinkError e) {
            throw new SetupException(loadLibraryError);
        } catch (Exception e) {
            throw new SetupException(stringError);
        }
    }

    /**
     * Interface acquire command of using printer connection MODE_GET_INFORMATION
     * @param mode (MODE_GET_INFORMATION)
     * @param errStatus   (COMPSET_MODE_DIRECT_SETUP_AP etc)
     * @param printerAp Printer AP information
     * @return Processing results, data that needs conversion for each command type
     * @throws SetupException
     */
    public byte[] makeNccPrinterAP(int mode, int errStatus, PrinterApInfo printerAp) throws SetupException {
        try {
            int tmpCode;
            command = null;
            tmpCode = WrappermakeNccPrinterAP4jni(mode, errStatus, printerAp.getDeviceName(),
                    printerAp.getModelName(), printerAp.getSsid(), printerAp.getPassword(),
                    printerAp.getMacAddress(), printerAp.getModeCode());
            if (tmpCode < 0) {
                Logger.error("");
                throw new Exception();
            } else {
                return command;
            }
        } catch (UnsatisfiedLinkError e) {
            throw new SetupException(loadLibraryError);
        } catch (Exception e) {
            throw new SetupException(stringError);
        }
    }

    /**
     * Interface acquire command of using printer connection Acquire URI
     * @param mode(MODE_VERSION etc)
     * @param errStatus( COMPSET_MODE_FORCEQUIT etc)
     * @return Created URI
     * @throws SetupException
     */
    public String makeUri(int mode, int errStatus) throws SetupException {
        try {
            int tmpCode;
            // Set again only by setUri; null is returned when setUri isn't called during the
            // native call.
            uri = null;
            tmpCode = WrappermakeUri4jni(mode, errStatus);
            if (tmpCode < 0) {
                Logger.error("");
                throw new Exception();
            } else {
                return uri;
            }
        } catch (UnsatisfiedLinkError e) {
            throw new SetupException(loadLibraryError);
        } catch (Exception e) {
            throw new SetupException(stringError);
        }
    }

    /**
     * Parsing process for the responses from each NCC command
     * @param mode (MODE_VERSION etc)
     * @param buff Response before parsing
     * @return Parsing results, responses of NCC
     * @throws SetupException
     */
    public NccResult parser(int mode, byte[] buff) throws SetupException {
        try {
            int tmpCode;

            // result is public; setNccResult rebuilds it, and it stays null if setNccResult isn't
            // called.
            result = null;
            tmpCode = Wrapperparser4jni(mode, buff);
            if (tmpCode < 0) {
                Logger.error("");
                throw new Exception();
            } else {
                return result;
            }

        } catch (UnsatisfiedLinkError e) {
            throw new SetupException(loadLibraryError);
        } catch (Exception e) {
            // Unlike the other methods, the message carries the caught exception's text.
            throw new SetupException(e.toString());
        }
    }

    /**
     *  Parsing process for the AP search result
     * @param mode
     * @param buff
     * @return Parsed AP information
     * @throws SetupException
     */
    public ApInfo[] parserAPresult(int mode, byte[] buff) throws SetupException {
        try {
            int tmpCode;
            apInfo = null;
            tmpCode = WrapperparserAPresult4jni(mode, buff);
            if (tmpCode < 0) {
                Logger.error("");
                throw new Exception();
            } else if (tmpCode == 1) {
                apInfo = new ApInfo[0];
            }
            // For other non-negative codes, the array built during the call is returned, or null
            // if none was built.
            return apInfo;
        } catch (UnsatisfiedLinkError e) {
            throw new SetupException(loadLibraryError);
        } catch (Exception e) {
            throw new SetupException(stringError);
        }

    }

    /**
     * Parsing process for the responses from each NCC command
     * @param mode MODE_GET_INFORMATION
     * @param buff response before parsing
     * @return PrinterAPInfo which is parse result
     * @throws SetupException
     */
    public PrinterApInfo parserPrinterAPResult(int mode, byte[] buff) throws SetupException {
        try {
            int tmpCode;
            // Filled again only by setPrinterAP during the native call.
            printerAp = null;
            tmpCode = WrapperparserPrinterAPResult4jni(mode, buff);
            if (tmpCode < 0) {
                Logger.error("");
                throw new Exception();
            } else {
                return printerAp;
            }

        } catch (UnsatisfiedLinkError e) {
            throw new SetupException(loadLibraryError);
        } catch (Exception e) {
            throw new SetupException(stringError);
        }
    }
    
   /**
     * Set ssid & authtype & password to ApInfo
     * @param no index in the array
     * @param ssid ssid
     * @param wepmode authentication type
     * @param auth WPA encryption
     * @param encode WPA2 encryption
     * @param password password
     */
    public void setAPInfo(int no, String ssid, int wepmode, int auth, int encode, String password) {

        if (apInfo == null) {
            Logger.error("");
            return;
        } else if (apInfo.length <= no) {
            Logger.error("");
            return;
        }

        // Codes are converted by ApInfo.setFromParams; SetupCodes holds the mappings.
        apInfo[no].setFromParams(ssid, wepmode,auth,encode,password);
    }

    /**
     *  Set command
     * @param setData  Copy user data
     */
    public void setByte(byte[] setData) {
        try {
            // Copies the data so later changes to the caller's array don't reach command. A null
            // array ends in the catch, leaving command null.
            command = new byte[setData.length];
            for (int i = 0; i < setData.length; i++){
                command[i] = setData[i];
            }
        } catch (Exception e) {
            Logger.error("");
            command = null;
        }

    }

    /**
     * Set command result
     * @param dateStatus result
     * @param date  return value
     */
    public void setNccResult(int dateStatus, int date) {
        // A new object each time, so a result returned earlier is not changed by later parses.
        result = new NccResult(dateStatus, date);
    }

    /**
     * Set the printer AP information
     * @param deviceName
     * @param modelName
     * @param ssid
     * @param macAddress
     * @param mode
     * @param password
     */
    public void setPrinterAP(String deviceName, String modelName, String ssid, String macAddress, int mode,
            String password) {

        // Replaces the object rather than updating it. setAll converts mode through toDirectMode,
        // so 1 becomes 3 and 2 becomes 8.
        printerAp = new PrinterApInfo();
        printerAp.setAll(deviceName, modelName, ssid, macAddress, mode, password);
    }

    /**
     * Set URI
     * @param debacURI You return as the URI
     */
    public void setUri(String debacURI) {

        try {
            // A null argument throws NullPointerException and leaves uri null.
            uri = new String(debacURI);
        } catch (Exception e) {
            Logger.error("");
            uri = null;
        }

    }
    



}
