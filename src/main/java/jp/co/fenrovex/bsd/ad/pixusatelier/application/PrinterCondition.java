/*
 * Answers whether a printer supports a numbered module. Modules 1 and 2 are always supported,
 * module 3 only when the printer's duplex type is non-zero, and any other module never.
 */
package jp.co.fenrovex.bsd.ad.pixusatelier.application;

import jp.co.fenrovex.bsd.ad.sdk.extension.printer.PrinterSettings;

/**
 * プリンターが持つモジュールごとの対応可否を判定する
 */
public class PrinterCondition implements PrinterSettings.FunctionModule {
    @Override
    public boolean supports(PrinterSettings printer, int module) {
        boolean result = false;

        switch (module) {
            case 1:
                result = true;
                break;
            case 2:
                result = true;
                break;
            case 3:
                result = (printer.getDuplexType() != 0);
                break;
        }

        return result;
    }
}
