package jp.co.fenrovex.bsd.ad.sdk.core.base;

public abstract class StatusBase {
    private int jobId;
    /**
     * Defaults to 0, which PrintJob2.start() accepts and maps to PrintTask when setAssignedProtocol
     * is never called.
     */
    private int protocol;
    private String address;

    protected StatusBase(int jobId) {
        this.jobId = jobId;
    }

    public int getAssignedProtocol() {
        return protocol;
    }

    public void setAssignedProtocol(int protocol) {
        this.protocol = protocol;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getAddress() {
        return address;
    }

}
