package jp.co.fenrovex.bsd.ad.sdk.extension.clss.struct;

/**
 * One option value of a copy-setting slot and its status bits: 0x04 selected, 0x02 supported,
 * 0x01 conflict.
 */
public class CLSSCopyElement {

    public int value;
    public int status;

    public CLSSCopyElement(int value, int status) {
        this.value = value;
        this.status = status;
    }
}
