/*
 * Holds a network device's category, IP address, MAC address and model name, and copies those four
 * values to and from SharedPreferences under fixed keys. Equality and hashing look only at the MAC
 * address, compared without regard to case, so two objects of the same concrete subclass with
 * matching MACs are equal even when their other fields differ.
 */
package app.device;

import android.content.SharedPreferences;

import java.util.Locale;

public abstract class DeviceInfo
{
    /**
     * Category is 0 on a fresh object, and loadFromPreferences also gives 0 when no value was
     * stored.
     */
    private int category;

    private String ipAddress;

    private String macAddress;

    private String modelName;

    /**
     * @return the ipAddress
     */
    public String getIpAddress() {
        return this.ipAddress;
    }

    public void setCategory(int category)
    {
        this.category = category;
    }

    /**
     * Puts all four fields through one editor, so they are written together in a single commit.
     */
    public void saveToPreferences(SharedPreferences mySharePreferences)
    {
        if (mySharePreferences == null) {
            throw new IllegalArgumentException("SharedPreferences instance cannot be null");
        }

        SharedPreferences.Editor preferencesEditor = mySharePreferences.edit();
        preferencesEditor.putInt("key_device_category", this.category);
        preferencesEditor.putString("key_ip_address", this.ipAddress);
        preferencesEditor.putString("key_mac_address", this.macAddress);
        preferencesEditor.putString("key_model_name", this.modelName);
        // commit() writes synchronously before returning; its success flag is not checked.
        preferencesEditor.commit();
    }

    /**
     * @param ipAddress the ipAddress to set
     */
    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    /**
     * @return the macAddress
     */
    public String getMacAddress() {
        return this.macAddress;
    }

    /**
     * Uses the same keys as saveToPreferences; missing keys give category 0 and null strings.
     * Values go straight into the fields, so a loaded MAC skips the upper-casing that
     * setMacAddress applies.
     */
    public void loadFromPreferences(SharedPreferences mySharePreferences)
    {
        if (mySharePreferences == null) {
            throw new IllegalArgumentException("SharedPreferences instance cannot be null");
        }

        this.category = mySharePreferences.getInt("key_device_category", 0);
        this.ipAddress = mySharePreferences.getString("key_ip_address", null);
        this.macAddress = mySharePreferences.getString("key_mac_address", null);
        this.modelName = mySharePreferences.getString("key_model_name", null);
    }

    /**
     * @param macAddress the macAddress to set
     */
    public void setMacAddress(String macAddress) {
        // A non-null MAC is stored upper-cased with the default locale, e.g. "aa:bb:cc:dd:ee:ff"
        // becomes "AA:BB:CC:DD:EE:FF"; null clears the field.
        if (macAddress != null) {
            this.macAddress = macAddress.toUpperCase(Locale.getDefault());
        }
        else {
            this.macAddress = macAddress;
        }
    }

    public boolean supportsCategory(int category) {
        throw new UnsupportedOperationException();
    }

    /**
     * @return the modelName
     */
    public String getModelName() {
        return this.modelName;
    }

    public void setModelName(String modelName)
    {
        this.modelName = modelName;
    }

    @Override
    public boolean equals(Object o)
    {
        // Requires the exact same runtime class, so instances of two different subclasses never
        // compare equal, even with the same MAC.
        if (o == null || !getClass().equals(o.getClass())) {
            return false;
        }

        DeviceInfo deviceInfo = (DeviceInfo)o;
        // Two null MACs count as equal; otherwise case is ignored, which matches hashCode
        // lower-casing the MAC before hashing.
        return macAddress == null ? deviceInfo.getMacAddress() == null : macAddress.equalsIgnoreCase(deviceInfo.getMacAddress());
    }

    @Override
    public int hashCode()
    {
        // Lower-cases with a fixed English locale so MACs that differ only in case hash alike,
        // keeping hashCode consistent with equals; a null MAC hashes to 0.
        return (macAddress != null ? macAddress.toLowerCase(Locale.ENGLISH).hashCode() : 0);
    }
}
