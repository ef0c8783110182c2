/*
 * Translates between the stored auth-mode and encryption codes of ApInfo and PrinterApInfo and the
 * NCC and device codes, in both directions. Every method is a static mapping with no state, and
 * any input it does not map gives -1 rather than an exception.
 */
package jp.co.fenrovex.bsd.ad.sdk.extension.command.setup;

/**
 * Conversion between NCC codes and authentication / encryption codes
 */
public class SetupCodes {
    
    /**
     * Passes auth-mode codes 1 through 12 unchanged and turns anything else into -1, including the
     * -1 that a failed conversion leaves behind.
     */
    protected static int validateMode(final int mode) {
        switch (mode) {
        case 1:
        case 2:
        case 3:
        case 4:
        case 5:
        case 6:
        case 7:
        case 8:
        case 9:
        case 10:
        case 11:
        case 12:
            return mode;
            
        default:
            return -1;
        }
    }
    
    /**
     * Groups auth-mode codes into categories 0 to 3. Modes 1, 2 and anything outside 3 to 12 have
     * no category and give -1. For example, toAuthModeCode(2) stores 6, which falls in category 2.
     */
    protected static int authCategory(final int mode) {
        switch (mode) {
            case 3:
            return 0;

            case 4:
            case 5:
            case 12:
            return 1;

            case 6:
            case 7:
            return 2;

            case 8:
            case 9:
            case 10:
            case 11:
            return 3;

            default:
            return -1;
        }
    }
    
    /**
     * Takes the cipher from wepEncrypt when auth is 3 and from wpaEncrypt when auth is 2, then
     * maps cipher 0, 1 and 2 to encryption codes 5, 6 and 7. Any other auth value goes through the
     * default branch and gives -1.
     */
    protected static int toAuthCode(final int auth, final int wpaEncrypt, final int wepEncrypt) {
        final int encrypt;
        switch (auth) {
            case 3:
            encrypt = wepEncrypt;
            break;
            
            case 2:
            encrypt = wpaEncrypt;
            break;
            
            default:
            encrypt = -1;
            break;
        }
        
        switch (encrypt) {
            case 0:
            return 5;
            
            case 1:
            return 6;
            
            case 2:
            return 7;
            
            default:
            return -1;
        }
    }
    
    protected static int validateEncrypt(final int code) {
        switch (code) {
        case 1:
        case 2:
        case 3:
        case 4:
        case 5:
        case 6:
        case 7:
        case 8:
            return code;
            
        default:
            return -1;
        }
    }
    
    /**
     * For category-2 modes, turns 5, 6 and 7 back into 0, 1 and 2. Modes in any other category
     * report 0, not -1.
     */
    protected static int wpaEncryptCode(final int authMode, final int authEncrypt) {
        if (authCategory(authMode) == 2) {
            switch (authEncrypt) {
            case 5:
            return 0;
            
            case 6:
            return 1;
            
            case 7:
            return 2;

            default:
            return -1;
            }
        }
        return 0;
    }

    protected static int wpa2EncryptCode(final int authMode, final int authEncrypt) {
        if (authCategory(authMode) == 3) {
            switch (authEncrypt) {
            case 5:
            return 0;
            
            case 6:
            return 1;
            
            case 7:
            return 2;

            default:
            return -1;
            }
        }
        return 0;
    }

    /**
     * Category 3 gives 2, and every other mode gives 1, even an invalid one. After toDirectMode,
     * printer mode 2 becomes 8 and reports 2, while mode 1 becomes 3 and reports 1.
     */
    protected static int wpaVersionCode(final int netAuth) {
        if (authCategory(netAuth) == 3) {
            return 2;
        }
        return 1;
    }
    
    protected static int toDirectMode(final int mode) {
        switch (mode) {
        case 1:
            return 3;
            
        case 2:
            return 8;
            
        default:
            return -1;
        }
    }
    
    protected static int toAuthModeCode(final int auth) {
        switch (auth) {
        case 0:
            return 3;
            
        case 1:
            return 12;
            
        case 2:
            return 6;

        case 3:
            return 8;
            
        default:
            return -1;
        }
    }
}
