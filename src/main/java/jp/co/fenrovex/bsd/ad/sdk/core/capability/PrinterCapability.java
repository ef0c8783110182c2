/*
 * Reads one cached printer-capability record from a content provider into a PrinterCapability
 * object. load queries record id 1 under CONTENT_URI and walks every column of every returned row.
 * Each value goes to the CapabilityColumn constant whose column name matches, and that constant
 * parses it and stores it in the matching public field. Fields with no matching column, or whose
 * numeric text does not parse, keep -1 or null. The constructor is private, so load is the only
 * way to get an instance.
 */
package jp.co.fenrovex.bsd.ad.sdk.core.capability;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.annotation.NonNull;

/**
 * 端末内にキャッシュされたプリンター能力の情報。
 */
public class PrinterCapability {

    public final static Uri CONTENT_URI = Uri.parse("content://canon.ij.printer.capability.data");

    /**
     * Maps each provider column name to the field it fills, and each constant overrides assign
     * with its own parse and store step. Adding a column means adding one constant here and one
     * field below.
     */
    public enum CapabilityColumn {
        _ID("_id") {
            @Override
            void assign(String v, PrinterCapability pc) {
                pc.recordId = parseInt(v);
            }
        },
        VERSION("version") {
            @Override
            void assign(String v, PrinterCapability pc) {
                pc.version = parseInt(v);
            }
        },
        TIMESTAMP("timestamp") {
            @Override
            void assign(String v, PrinterCapability pc) {
                pc.timestamp = parseLong(v);
            }
        },
        MACADDRESS("mmacaddress") {
            @Override
            void assign(String v, PrinterCapability pc) {
                pc.macAddress = v;
            }
        },
        DEVICEID("mdeviceid") {
            @Override
            void assign(String v, PrinterCapability pc) {
                pc.deviceId = v;
            }
        },
        ISSETTINGBYAPMODE("missettingbyapmode") {
            @Override
            void assign(String v, PrinterCapability pc) {
                pc.settingByApMode = parseInt(v);
            }
        },
        CONNECTIONTYPE("mconnectiontype") {
            @Override
            void assign(String v, PrinterCapability pc) {
                pc.connectionType = parseInt(v);
            }
        },
        NICKNAME("mnickname") {
            @Override
            void assign(String v, PrinterCapability pc) {
                pc.nickname = v;
            }
        },
        PROTOCOLSEARCHING("mprotocolsearching") {
            @Override
            void assign(String v, PrinterCapability pc) {
                pc.protocolSearching = parseInt(v);
            }
        },
        PROTOCOLGETTINGSTATUS("mprotocolgettingstatus") {
            @Override
            void assign(String v, PrinterCapability pc) {
                pc.protocolGettingStatus = parseInt(v);
            }
        },
        PROTOCOLPRINTING("mprotocolprinting") {
            @Override
            void assign(String v, PrinterCapability pc) {
                pc.protocolPrinting = parseInt(v);
            }
        },
        PROTOCOLSCANNING("mprotocolscanning") {
            @Override
            void assign(String v, PrinterCapability pc) {
                pc.protocolScanning = parseInt(v);
            }
        },
        XMLCAPPRINT("mxmlcapprint") {
            @Override
            void assign(String v, PrinterCapability pc) {
                pc.xmlCapPrint = v;
            }
        },
        XMLCONFPRINT("mxmlconfprint") {
            @Override
            void assign(String v, PrinterCapability pc) {
                pc.xmlConfPrint = v;
            }
        },
        XMLCAPDEVICE("mxmlcapdevice") {
            @Override
            void assign(String v, PrinterCapability pc) {
                pc.xmlCapDevice = v;
            }
        },
        XMLCONFDEVICE("mxmlconfdevice") {
            @Override
            void assign(String v, PrinterCapability pc) {
                pc.xmlConfDevice = v;
            }
        },
        SCANNERTYPE("mscannertype") {
            @Override
            void assign(String v, PrinterCapability pc) {
                pc.scannerType = parseInt(v);
            }
        };

        public final String columnName;

        private CapabilityColumn(String columnName) {
            this.columnName = columnName;
        }

        abstract void assign(String v, PrinterCapability pc);

        /**
         * The comparison is exact and case-sensitive, so load ignores a column whose name differs
         * in case or prefix.
         */
        boolean matches(String name) {
            return columnName.equals(name);
        }

        /**
         * Returns -1 for any text that is not a base-10 int, including null, because
         * Integer.parseInt also throws NumberFormatException for null. For example "12" gives 12
         * and "abc" gives -1, so a stored -1 cannot be told apart from an unparsable value.
         */
        private static int parseInt(String v) {
            int r = -1;
            try {
                r = Integer.parseInt(v);
            } catch (NumberFormatException e) {
                // keep -1
            }
            return r;
        }

        /**
         * Follows the same rule as parseInt for long values such as timestamp, so a missing or bad
         * timestamp reads as -1.
         */
        private static long parseLong(String v) {
            long r = -1L;
            try {
                r = Long.parseLong(v);
            } catch (NumberFormatException e) {
                // keep -1
            }
            return r;
        }
    }

    /**
     * -1 and null mean the column was absent or unparsable, because load leaves these defaults
     * untouched in that case.
     */
    public int recordId = -1;
    public int version = -1;
    public long timestamp = -1;
    public String macAddress = null;
    public String deviceId = null;
    public String nickname = null;
    public String xmlCapPrint = null;
    public String xmlCapDevice = null;
    public String xmlConfPrint = null;
    public String xmlConfDevice = null;
    public int scannerType = -1;
    public int protocolSearching = -1;
    public int protocolGettingStatus = -1;
    public int protocolPrinting = -1;
    public int protocolScanning = -1;
    public int settingByApMode = -1;
    public int connectionType = -1;

    private PrinterCapability() {
    }

    /**
     * 端末内にあらかじめキャッシュされたプリンタ能力を読み込みます。
     *
     * @param context 呼び出し元のコンテキスト
     * @return {@link PrinterCapability}のインスタンス。読み込みに失敗した場合は{@code null}
     */
    public static PrinterCapability load(@NonNull Context context) {
        PrinterCapability r = null;
        // Filled in place, and returned only if the cursor has at least one row; otherwise r stays
        // null.
        PrinterCapability entity = new PrinterCapability();
        ContentResolver resolver = context.getContentResolver();
        // Appends the id 1 as the last path segment, so only that single record is requested.
        Uri uri = ContentUris.withAppendedId(CONTENT_URI, 1);
        // query can return null, and in that case load returns null without touching a cursor.
        Cursor data = resolver.query(uri, null, null, null, null);
        if (data != null) {
            // The do-while(false) lets break jump to the end when the cursor is empty, after the
            // cursor has been closed.
            do {
                if (!data.moveToFirst()) {
                    // no records
                    data.close();
                    break;
                }

                int columns = data.getColumnCount();
                // When several rows come back, each later row overwrites the fields set by an
                // earlier one, so the last row wins.
                do {
                    for (int i = 0; i < columns; i++) {
                        String columnName = data.getColumnName(i);
                        String v = data.getString(i);

                        // Scans all constants for each column and stops at the first match; a
                        // column with no constant is skipped.
                        for (CapabilityColumn column: CapabilityColumn.values()) {
                            if (column.matches(columnName)) {
                                column.assign(v, entity);
                                break;
                            }
                        }
                    }

                } while(data.moveToNext());
                data.close();
                r = entity;
            } while (false);
        }
        return r;
    }

}
