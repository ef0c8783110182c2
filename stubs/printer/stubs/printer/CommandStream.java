/*
 * Stand-in for a network printer and scanner (a device these machines lack): splits the byte stream of a print
 * channel (the payloads of BJNP write frames, or the raw stream on port 9100) into commands and image data.
 * A CLSS command ends with "</cmd>", a BJL control frame (ESC [ K ... BJLSTART ... BJLEND) with "BJLEND\n"; after
 * a SendData command the announced number of bytes is image data, whatever it holds.
 */
package stubs.printer;

import java.nio.charset.StandardCharsets;

final class CommandStream {
    interface Sink {
        /** A complete command; returns how many bytes of data follow it (SendData), else 0. */
        long command(String text);

        void data(byte[] bytes, int offset, int length);

        /** The announced data has all arrived. */
        void dataEnd();

        /** Bytes that belong to no command (for example more image data than announced). */
        void stray(int count);
    }

    private static final String XML_END = "</cmd>";
    private static final String BJL_END = "BJLEND\n";
    /** Text longer than this without the end of a command is dropped. */
    private static final int LIMIT = 1 << 20;

    private final Sink sink;
    private byte[] pending = new byte[0];
    private long dataRemaining;

    CommandStream(Sink sink) {
        this.sink = sink;
    }

    /** True when bytes of an unfinished command are waiting. */
    boolean hasPendingText() {
        return pending.length > 0 && dataRemaining == 0;
    }

    void feed(byte[] bytes, int offset, int length) {
        if (pending.length == 0 && dataRemaining > 0) {
            int n = (int) Math.min(dataRemaining, length);
            passData(bytes, offset, n);
            offset += n;
            length -= n;
        }
        if (length > 0) {
            byte[] joined = new byte[pending.length + length];
            System.arraycopy(pending, 0, joined, 0, pending.length);
            System.arraycopy(bytes, offset, joined, pending.length, length);
            pending = joined;
            process();
        }
    }

    private void passData(byte[] bytes, int offset, int n) {
        sink.data(bytes, offset, n);
        dataRemaining -= n;
        if (dataRemaining == 0) {
            sink.dataEnd();
        }
    }

    private void process() {
        while (pending.length > 0) {
            if (dataRemaining > 0) {
                int n = (int) Math.min(dataRemaining, pending.length);
                passData(pending, 0, n);
                drop(n);
                continue;
            }
            // ISO-8859-1 keeps one char per byte, so indexes in the text are byte offsets
            String text = new String(pending, StandardCharsets.ISO_8859_1);
            int xmlEnd = text.indexOf(XML_END);
            int bjlEnd = text.indexOf(BJL_END);
            int end;
            int start;
            if (xmlEnd >= 0 && (bjlEnd < 0 || xmlEnd < bjlEnd)) {
                end = xmlEnd + XML_END.length();
                start = lastStart(text, xmlEnd, "<?xml", "<cmd");
            } else if (bjlEnd >= 0) {
                end = bjlEnd + BJL_END.length();
                start = lastStart(text, bjlEnd, "\u001b[K", "BJLSTART");
            } else {
                if (pending.length > LIMIT) {
                    sink.stray(pending.length);
                    pending = new byte[0];
                }
                return;
            }
            if (start > 0) {
                sink.stray(start);
            }
            String command = new String(pending, start, end - start, StandardCharsets.UTF_8);
            drop(end);
            dataRemaining = Math.max(0, sink.command(command));
        }
    }

    /** Where the command that ends at end begins: the last opening marker before it, else 0. */
    private static int lastStart(String text, int end, String marker, String altMarker) {
        int start = text.lastIndexOf(marker, end);
        if (start < 0) {
            start = text.lastIndexOf(altMarker, end);
        }
        return Math.max(start, 0);
    }

    private void drop(int n) {
        byte[] rest = new byte[pending.length - n];
        System.arraycopy(pending, n, rest, 0, rest.length);
        pending = rest;
    }
}
