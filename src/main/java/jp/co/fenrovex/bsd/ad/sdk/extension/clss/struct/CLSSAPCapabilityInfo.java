/*
 * Holds an access point's capability values: three integer flags, two integer arrays and an SSID.
 * The constructor calls init, which puts 0xffff in each flag and null in the arrays and the SSID.
 * set replaces every field, copying each array element by element and the SSID through newString,
 * so later changes to the caller's arrays do not reach this object.
 */
package jp.co.fenrovex.bsd.ad.sdk.extension.clss.struct;

public class CLSSAPCapabilityInfo {

    public int wepon;
    public int wpaon;
    public int wpa2on;
    public int wpa_encrypt[];
    public int wpa2_encrypt[];
    public String ssid;

    public CLSSAPCapabilityInfo() {
        init();
    }

    /**
     * Returns null for a null input, otherwise a new String with the same characters.
     */
    private String newString(String str) {
        String ret = null;
        try {
            if (str != null) {
                ret = new String(str);
            }
        } catch (Exception e) {
        }

        return ret;
    }
    //パラメータ初期化設定
    public void init() {
        set(0xffff, 0xffff, 0xffff, null, null, null);
    }
    //パラメータ設定
    public void set(int wepon, int wpaon, int wpa2on,
            int wpa_encrypt_ary[], int wpa2_encrypt_ary[], String ssid) {
        this.wepon = wepon;
        this.wpaon = wpaon;
        this.wpa2on = wpa2on;
        try {
            // A null array is sent into the catch, so the field ends up null rather than an empty
            // array.
            if (wpa_encrypt_ary == null) {
                throw new Exception();
            }
            this.wpa_encrypt = new int[wpa_encrypt_ary.length];
            for (int i = 0; i < wpa_encrypt_ary.length; i++) {
                this.wpa_encrypt[i] = wpa_encrypt_ary[i];
            }
        } catch (Exception e) {
            this.wpa_encrypt = null;
        }
        try {
            if (wpa2_encrypt_ary == null) {
                throw new Exception();
            }
            this.wpa2_encrypt = new int[wpa2_encrypt_ary.length];
            for (int i = 0; i < wpa2_encrypt_ary.length; i++) {
                this.wpa2_encrypt[i] = wpa2_encrypt_ary[i];
            }
        } catch (Exception e) {
            this.wpa2_encrypt = null;
        }
        this.ssid = newString(ssid);
    }
}
