package jp.co.fenrovex.bsd.ad.sdk.extension.command.setup;

/**
 * Result of NCC processing <p>
 */

public class NccResult {
    /** Parser status */
    public int status;
    /** Acquired value by function etc */
    public int value;
    /** Initialization */
    public NccResult(int status, int value) {
        set(status, value);
    }
    
    /**
     * @return Returns Value if status is NCCPARSER_STAT_OK<br>
     * Returns -1 if not NCCPARSER_STAT_OK
     */
    public int getResult() {
        // A value of -1 with status OK looks the same as a failure here.
        return (status == NccParserUtil.NCCPARSER_STAT_OK) ? value : -1;
    }
    
    /**
     * @param status NCCParser use status
     * @param value value witch execute each api error etc
     */
    public void set(int status, int value) {
        this.status = status;
        this.value = value;
    }
    
    /**
     * Whether the status matches and the value is valid for that status
     */
    public boolean matchesStatus(int status) {
        // OK needs a value of 256 or more; any other status needs 0. For example, status OK with
        // value 255 gives false.
        return (this.status == status && ((status == NccParserUtil.NCCPARSER_STAT_OK && value >= 256)
             || (status != NccParserUtil.NCCPARSER_STAT_OK && value == 0)));
    }
}
