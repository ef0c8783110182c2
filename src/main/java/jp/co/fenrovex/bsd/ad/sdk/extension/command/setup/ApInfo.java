package jp.co.fenrovex.bsd.ad.sdk.extension.command.setup;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Wi-Fi setting information<p>
 */
public class ApInfo implements Parcelable {

    /** SSID */
    private String ssid = null;
    /** Password */
    private String password = null;
    /** Authentication mode code */
    private int authType = -1;
    /** Encryption code */
    private int encryptionType = -1;

    /** Set null for SSID & Password */
    public ApInfo() {
        // -1 marks the codes as unset; getAuthCode and getEncryptCode then report -1.
        authType = -1;
        encryptionType = -1;
        ssid = null;
        password = null;
    }
    
    /**
     * Reads in the order writeToParcel writes, so both must change together.
     */
    public ApInfo(Parcel in) {
        ssid = in.readString();
        password = in.readString();
        authType = in.readInt();
        encryptionType = in.readInt();
    }

    public static final Creator<ApInfo> CREATOR = new Creator<ApInfo>() {
        @Override
        public ApInfo createFromParcel(Parcel source) {
            return new ApInfo(source);
        }

        @Override
        public ApInfo[] newArray(int size) {
            return new ApInfo[size];
        }
    };

    /**
     * @return  return ssid
     */
    public String getSsid() {
        return ssid;
    }

    /**
     * @param ssid set ssid
     */
    public void setSsid(String ssid) {
        this.ssid = ssid;
    }
    
    /**
     * @param ssid setting information
     * @param password password
     * @param authType authentication mode code
     * @param encryptionType encryption code
     */
    public void setAll(String ssid, String password, int authType, int encryptionType) {
        this.ssid = ssid;
        this.password = password;
        this.authType = authType;
        this.encryptionType = encryptionType;
    }

    /**
     * @param ssid set ssid
     * @param netAuth NCC encryption type
     * @param netAuthSub WPA encryption
     * @param netWep WPA2 encryption
     * @param password setting password
     */
    public void setFromParams(String ssid, int netAuth, int netAuthSub, int netWep, String password) {
        // Stores copies; a null argument stays null.
        this.ssid = copyString(ssid);
        this.password = copyString(password);
        
        // netAuth 2 gives authType 6, and with netAuthSub 1 also encryptionType 6. netAuth 0 or 1
        // gives encryptionType -1, since toAuthCode uses a sub code only for 2 and 3.
        authType = SetupCodes.toAuthModeCode(netAuth);
        encryptionType = SetupCodes.toAuthCode(netAuth, netAuthSub, netWep);
    }
    
    private String copyString(String value) {
        String out = null;
        if (null != value) {
            try {
                out = new String(value);
            } catch (Exception e) {
                
            }
        }
        return out;
    }

    /**
     * @return  return password
     */
    public String getPassword() {
        return password;
    }

    /**
     * @param password set password of Access point
     */
    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * Check whether the password fits the ssid and authentication
     * @return NCCPARSER_STAT_OK etc
     */
    public int verifyPassword() {
        // Uses a new parser on each call. checkPassword may set a null password to "" on this
        // object, and a link error is not caught.
        NccParserUtil nccParser = new NccParserUtil();
        return nccParser.checkPassword(this);
    }
    
    public int getAuthCode()
    {
        // Only 1 to 12 pass; anything else, including unset, becomes -1.
        return SetupCodes.validateMode(authType);
    }
    
    public int getEncryptCode()
    {
        return SetupCodes.validateEncrypt(encryptionType);
    }
    
    public int getAuthCategory() {
        return SetupCodes.authCategory(authType);
    }
    
    public int getWpaEncrypt() {
        // 0 unless authType is a WPA mode (6 or 7). For example, authType 6 with encryptionType 7
        // gives 2.
        return SetupCodes.wpaEncryptCode(authType, encryptionType);
    }
    
    public int getWpa2Encrypt() {
        // Works the same way for the WPA2 modes 8 to 11.
        return SetupCodes.wpa2EncryptCode(authType, encryptionType);
    }

    @Override
    public int describeContents() {
        return 0;
    }
    
    @Override
    public String toString() {
        // The password is left out.
        return "SSID=" + ssid + ", " + String.format("Auth=%d, Encryption=%d", authType, encryptionType);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(ssid);
        dest.writeString(password);
        dest.writeInt(authType);
        dest.writeInt(encryptionType);
    }
}
