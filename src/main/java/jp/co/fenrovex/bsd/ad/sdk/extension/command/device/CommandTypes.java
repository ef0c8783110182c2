/*
 * Holds two enums for device commands: axis X or Y, and source type BOOK, ADF or BOTH_ADF.
 */
package jp.co.fenrovex.bsd.ad.sdk.extension.command.device;

public interface CommandTypes {
    enum Axis {
        X, Y
    }

    enum SourceType {
        BOOK, ADF, BOTH_ADF
    }
}
