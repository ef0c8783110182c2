package jp.co.fenrovex.bsd.ad.sdk.core.base;

public abstract class StatusBase {
    private int protocol;
    /**
     * Defaults to 0, which PrintJob2.start() accepts and maps to PrintTask when setStatus is never
     * called.
     */
    private int status;
    private String address;

    protected StatusBase(int protocol) {
        this.protocol = protocol;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getAddress() {
        return address;
    }

}
