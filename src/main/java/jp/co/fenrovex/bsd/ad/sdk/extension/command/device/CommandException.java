/*
 * Checked exception that carries only a text message for command failures.
 */
package jp.co.fenrovex.bsd.ad.sdk.extension.command.device;

public class CommandException extends Exception {
    public CommandException(String errMsg) {
        super(errMsg);
    }
}
