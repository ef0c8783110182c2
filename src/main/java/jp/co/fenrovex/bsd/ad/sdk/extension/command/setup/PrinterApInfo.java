package jp.co.fenrovex.bsd.ad.sdk.extension.command.setup;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Wi-Fi setting class of printer<p>
 */
public class PrinterApInfo implements Parcelable {
    /** DeviceName */
    private String deviceName = null;
    /** ModelName */
    private String modelName = null;
    /** SSID */
    private String ssid = null;
    /** Printer’s Wi-Fi password */
    private String printerPassword = null;
    /** WpaMacAddr */
    private String macAddress = null;
    /** Mode */
    private int mode;

    /** Set null for SSID & Password */
    public PrinterApInfo() {

    }
    
    /**
     * Reads in the order writeToParcel writes, so both must change together.
     */
    public PrinterApInfo(Parcel in) {
        deviceName = in.readString();
        modelName = in.readString();
        ssid = in.readString();
        printerPassword = in.readString();
        macAddress = in.readString();
        mode = in.readInt();
    }
    
    public static final Creator<PrinterApInfo> CREATOR = new Creator<PrinterApInfo>() {
        @Override
        public PrinterApInfo createFromParcel(Parcel source) {
            return new PrinterApInfo(source);
        }

        @Override
        public PrinterApInfo[] newArray(int size) {
            return new PrinterApInfo[size];
        }
    };

    /** @return return DeviceName */
    public String getDeviceName() {
        return deviceName;
    }

    /**
     * @param ssid Wi-Fi SSID of setup apinfo that user input
     * @param password  Password of set up apinfo that user input
     * @param mode Mode value of set up apinfo that user input
     */
    public void setBasic(String ssid, String password, int mode) {

        // Empty rather than null so the string getters passed to native code have a value. mode is
        // stored as given, not converted.
        this.deviceName = "";
        this.modelName = "";
        this.ssid = ssid;
        this.printerPassword = password;
        this.macAddress = "";
        this.mode = mode;

    }

    /**
     * @param deviceName  DeviceName
     * @param modelName ModelName
     * @param printerApSSid SSID
     * @param printerMAC WpaMacAddr
     * @param modeCode Mode
     * @param printerPassword Printer’s Wi-Fi password
     */
    public void setAll(String deviceName, String modelName, String printerApSSid, String printerMAC, int modeCode,
            String printerPassword) {
        this.deviceName = copyString(deviceName);
        this.modelName = copyString(modelName);
        this.ssid = copyString(printerApSSid);
        this.macAddress = copyString(printerMAC);
        this.printerPassword = copyString(printerPassword);
        // Stores the converted mode: 1 becomes 3, 2 becomes 8, and any other value becomes -1.
        // getModeCode and SetupExecutorSNMP read this converted value.
        this.mode = SetupCodes.toDirectMode(modeCode);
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

    /** @return return ModelName */
    public String getModelName() {
        return modelName;
    }

    /** @return return printerDevice SSid */
    public String getSsid() {
        return ssid;
    }

    /** @return return printerDevice MacAddress */
    public String getMacAddress() {
        return macAddress;
    }
    
    /** @return return NCC WPA2 setting code */
    public int getModeCode()
    {
        // Mode 8 is a WPA2 mode and gives 2; 3, -1 and an unset 0 give 1.
        return SetupCodes.wpaVersionCode(mode);
    }

    /**
     * @return return Mode
     */
    public int getMode() {
        return mode;
    }

    /**
     * @return Printer Password
     */
    public String getPassword() {
        return printerPassword;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order must match the Parcel constructor.
        dest.writeString(deviceName);
        dest.writeString(modelName);
        dest.writeString(ssid);
        dest.writeString(printerPassword);
        dest.writeString(macAddress);
        dest.writeInt(mode);
    }
}
