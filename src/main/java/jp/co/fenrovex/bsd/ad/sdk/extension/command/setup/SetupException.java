/*
 * Signals a setup failure and carries a status code along with an optional message.
 */
package jp.co.fenrovex.bsd.ad.sdk.extension.command.setup;

public class SetupException extends Exception {
    
    private final int code;
    
    public SetupException() {
        this.code = -1;
    }

    public SetupException(int code) {
        this.code = normalizeCode(code);
    }
    
    public SetupException(String detailMessage) {
        super(detailMessage);
        this.code = -1;
    }
    
    /**
     * Keeps codes -4 through 2 and maps any other value to -1, so new SetupException(5).getCode()
     * returns -1.
     */
    private int normalizeCode(int code) {
        switch (code) {
        case -4:
        case -3:
        case -2:
        case -1:
        case 0:
        case 1:
        case 2:
            return code;
        default:
            return -1;
        }
    }
    
    public int getCode() {
        return code;
    }
}
