/*
 * Stand-in for a network printer and scanner (a device these machines lack): the BJNP transport as the app's
 * AdSocket, UdpSearch and SearchProbe speak it. Every frame has a 16-byte big-endian header: "BJNP", type (request
 * 0x01 print / 0x02 scanner / 0x00 channel query; reply = request | 0x80), command, result code (0 = OK),
 * sequence, session id, payload length; then the payload.
 *   UDP: 0x01 discovery (MAC at bytes 22-27, IPv4 at 28-31), 0x30 identity (IEEE-1284 ID after a 2-byte length),
 *        0x00 channel list (8-byte entries: BCD port, status 2 = alive), 0x10 session open (reply carries the
 *        request's sequence and a non-zero session id), 0x11 session close.
 *   TCP: 0x14 session timeout (answered 0x82 0x14, the reply the client matches), 0x21 write (reply: count of bytes
 *        taken), 0x20 read (reply: the next queued reply, on a print channel else the status of its job; length 0 =
 *        nothing), 0x31 keep-alive (counted).
 *   TCP 9100: a raw print stream, the bytes of the write frames of a print channel without framing; nothing sent
 *        back.
 */
package stubs.printer;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;

final class Bjnp {
    /** What a TCP port carries. */
    enum Kind { PRINT, SCANNER, RAW }

    private static final byte[] MAGIC = { 'B', 'J', 'N', 'P' };
    private static final byte[] NONE = new byte[0];
    /** Refusal code of a session open while sessions are refused (the client only logs it). */
    private static final int REFUSED = 0x8501;

    private Bjnp() {
    }

    static byte[] frame(int type, int command, int code, int sequence, int session, byte[] payload) {
        byte[] f = new byte[16 + payload.length];
        System.arraycopy(MAGIC, 0, f, 0, 4);
        f[4] = (byte) type;
        f[5] = (byte) command;
        put16(f, 6, code);
        put16(f, 8, sequence);
        put16(f, 10, session);
        put32(f, 12, payload.length);
        System.arraycopy(payload, 0, f, 16, payload.length);
        return f;
    }

    static void put16(byte[] b, int at, int value) {
        b[at] = (byte) (value >>> 8);
        b[at + 1] = (byte) value;
    }

    static void put32(byte[] b, int at, long value) {
        b[at] = (byte) (value >>> 24);
        b[at + 1] = (byte) (value >>> 16);
        b[at + 2] = (byte) (value >>> 8);
        b[at + 3] = (byte) value;
    }

    static int get16(byte[] b, int at) {
        return (b[at] & 0xFF) << 8 | (b[at + 1] & 0xFF);
    }

    static long get32(byte[] b, int at) {
        return (long) (b[at] & 0xFF) << 24 | (b[at + 1] & 0xFF) << 16 | (b[at + 2] & 0xFF) << 8 | (b[at + 3] & 0xFF);
    }

    private static boolean magic(byte[] b) {
        return b.length >= 4 && b[0] == 'B' && b[1] == 'J' && b[2] == 'N' && b[3] == 'P';
    }

    private static int bcd(int value) {
        return (value / 10) << 4 | value % 10;
    }

    /** A listening socket with its thread. */
    abstract static class Endpoint implements Runnable {
        final String name;

        Endpoint(String name) {
            this.name = name;
        }

        void start() {
            Thread t = new Thread(this, "stand-in printer " + name);
            t.setDaemon(true);
            t.start();
        }

        abstract void close();
    }

    /** A UDP socket that answers each datagram it has an answer for, while the printer is reachable. */
    abstract static class DatagramEndpoint extends Endpoint {
        final StandInPrinter printer;
        final DatagramSocket socket;

        DatagramEndpoint(StandInPrinter printer, String name, String bind, int port) throws IOException {
            super(name + " " + port);
            this.printer = printer;
            socket = new DatagramSocket(new InetSocketAddress(bind, port));
        }

        @Override
        public void run() {
            byte[] buffer = new byte[65536];
            while (!socket.isClosed()) {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                try {
                    socket.receive(packet);
                    if (printer.unreachable()) {
                        continue;
                    }
                    byte[] reply = answer(Arrays.copyOf(buffer, packet.getLength()), packet);
                    if (reply != null) {
                        send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
                    }
                } catch (IOException | RuntimeException e) {
                    if (!socket.isClosed()) {
                        printer.log(name + ": " + e);
                    }
                }
            }
        }

        /** The reply to a request, or null for none. */
        abstract byte[] answer(byte[] request, DatagramPacket packet) throws IOException;

        void send(DatagramPacket reply) throws IOException {
            socket.send(reply);
        }

        @Override
        void close() {
            socket.close();
        }
    }

    /** UDP on 8611 / 8612: searches and session open/close. */
    static final class UdpEndpoint extends DatagramEndpoint {
        UdpEndpoint(StandInPrinter printer, String bind, int port) throws IOException {
            super(printer, "udp", bind, port);
        }

        @Override
        byte[] answer(byte[] b, DatagramPacket packet) {
            if (b.length < 16 || !magic(b)) {
                return null;
            }
            int type = b[4] & 0xFF;
            int command = b[5] & 0xFF;
            int sequence = get16(b, 8);
            int session = get16(b, 10);
            int replyType = type | 0x80;
            switch (command) {
                case 0x00: {
                    if (type != 0) {
                        return null;
                    }
                    int[] ports = { printer.settings.number("port.bjnp"), printer.settings.number("port.scanner") };
                    byte[] entries = new byte[8 * ports.length];
                    for (int i = 0; i < ports.length; i++) {
                        entries[8 * i] = (byte) bcd(ports[i] / 100 % 100);
                        entries[8 * i + 1] = (byte) bcd(ports[i] % 100);
                        entries[8 * i + 2] = 2;
                    }
                    printer.log("channel list asked by " + packet.getSocketAddress());
                    return frame(replyType, command, 0, sequence, 0, entries);
                }
                case 0x01: {
                    // hardware type 1 (Ethernet), protocol 0x0800 (IPv4), lengths 6 and 4, MAC, IPv4 address
                    byte[] payload = new byte[16];
                    payload[1] = 1;
                    payload[2] = 0x08;
                    payload[4] = 6;
                    payload[5] = 4;
                    System.arraycopy(printer.mac(), 0, payload, 6, 6);
                    System.arraycopy(printer.reportedAddress(), 0, payload, 12, 4);
                    printer.log("discovery from " + packet.getSocketAddress());
                    return frame(replyType, command, 0, sequence, 0, payload);
                }
                case 0x30: {
                    byte[] id = printer.identity().getBytes(StandardCharsets.US_ASCII);
                    byte[] payload = new byte[2 + id.length];
                    put16(payload, 0, payload.length);
                    System.arraycopy(id, 0, payload, 2, id.length);
                    printer.log("identity asked by " + packet.getSocketAddress());
                    return frame(replyType, command, 0, sequence, 0, payload);
                }
                case 0x10: {
                    if (printer.sessionsRefused()) {
                        printer.log("session refused to " + packet.getSocketAddress());
                        return frame(replyType, command, REFUSED, sequence, 0, new byte[4]);
                    }
                    int opened = printer.newSession();
                    printer.log("session " + opened + " opened by " + packet.getSocketAddress());
                    return frame(replyType, command, 0, sequence, opened, NONE);
                }
                case 0x11:
                    printer.log("session " + session + " closed");
                    return frame(replyType, command, 0, sequence, session, NONE);
                default:
                    return null;
            }
        }
    }

    /** TCP on 8611 (print), 8612 (scanner) or 9100 (raw print stream). */
    static final class TcpEndpoint extends Endpoint {
        private final StandInPrinter printer;
        private final ServerSocket server;
        private final Kind kind;

        TcpEndpoint(StandInPrinter printer, String bind, int port, Kind kind) throws IOException {
            super("tcp " + port);
            this.printer = printer;
            this.kind = kind;
            server = new ServerSocket();
            server.setReuseAddress(true);
            server.bind(new InetSocketAddress(bind, port), 50);
        }

        @Override
        public void run() {
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    if (printer.unreachable()) {
                        socket.close();
                        continue;
                    }
                    Channel channel = new Channel(printer, socket, kind);
                    printer.channels.add(channel);
                    Thread t = new Thread(channel, "stand-in printer " + kind + " " + socket.getRemoteSocketAddress());
                    t.setDaemon(true);
                    t.start();
                } catch (IOException e) {
                    if (!server.isClosed()) {
                        printer.log("accept: " + e);
                    }
                }
            }
        }

        @Override
        void close() {
            try {
                server.close();
            } catch (IOException e) {
                // closing anyway
            }
        }
    }

    /** One TCP connection. */
    static final class Channel implements Runnable, CommandStream.Sink {
        private final StandInPrinter printer;
        private final Socket socket;
        private final Kind kind;
        private final Deque<byte[]> replies = new ArrayDeque<>();
        private final CommandStream stream = new CommandStream(this);
        private final ScannerUnit scanner;
        /** The job started on this connection and not yet ended. */
        Job job;
        /** The job whose SendData data is arriving. */
        Job dataJob;

        Channel(StandInPrinter printer, Socket socket, Kind kind) {
            this.printer = printer;
            this.socket = socket;
            this.kind = kind;
            this.scanner = kind == Kind.SCANNER ? new ScannerUnit(printer, this) : null;
        }

        @Override
        public void run() {
            printer.log(kind + " connection from " + socket.getRemoteSocketAddress());
            try {
                socket.setTcpNoDelay(true);
                InputStream in = socket.getInputStream();
                if (kind == Kind.RAW) {
                    byte[] buffer = new byte[65536];
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        stream.feed(buffer, 0, n);
                    }
                } else {
                    DataInputStream data = new DataInputStream(in);
                    OutputStream out = socket.getOutputStream();
                    byte[] header = new byte[16];
                    while (true) {
                        data.readFully(header);
                        long length = get32(header, 12);
                        if (!magic(header) || length > (64 << 20)) {
                            printer.log("bad frame, connection closed");
                            break;
                        }
                        byte[] payload = new byte[(int) length];
                        data.readFully(payload);
                        out.write(answer(header, payload));
                        out.flush();
                    }
                }
            } catch (IOException e) {
                // the client closed the connection, or the printer stopped
            } finally {
                close();
                printer.closed(this);
                printer.channels.remove(this);
                printer.log(kind + " connection closed");
            }
        }

        private byte[] answer(byte[] h, byte[] payload) {
            int type = h[4] & 0xFF;
            int command = h[5] & 0xFF;
            int sequence = get16(h, 8);
            int session = get16(h, 10);
            switch (command) {
                case 0x14:
                    // the client matches BJNP 82 14 00 00 whatever its request type
                    return frame(0x82, command, 0, sequence, session, NONE);
                case 0x21: {
                    write(payload);
                    byte[] taken = new byte[4];
                    put32(taken, 0, payload.length);
                    return frame(type | 0x80, command, 0, sequence, session, taken);
                }
                case 0x20:
                    return frame(type | 0x80, command, 0, sequence, session, nextReply());
                case 0x31:
                    printer.keepAlive();
                    return frame(type | 0x80, command, 0, sequence, session, NONE);
                default:
                    // anything else: an empty reply
                    return frame(type | 0x80, command, 0, sequence, session, NONE);
            }
        }

        private void write(byte[] payload) {
            if (payload.length == 0) {
                return;
            }
            if (scanner != null && payload[0] != '<' && !stream.hasPendingText()) {
                byte[] reply = scanner.handle(payload);
                if (reply != null) {
                    synchronized (replies) {
                        replies.add(reply);
                    }
                }
            } else {
                stream.feed(payload, 0, payload.length);
            }
        }

        private byte[] nextReply() {
            synchronized (replies) {
                if (!replies.isEmpty()) {
                    return replies.poll();
                }
            }
            if (kind == Kind.PRINT) {
                return printer.statusNotification(this).getBytes(StandardCharsets.UTF_8);
            }
            return NONE;
        }

        ScannerUnit scanner() {
            return scanner;
        }

        @Override
        public long command(String text) {
            if (!text.startsWith("<")) {
                printer.log("<- control frame");
                printer.control(this, text);
                return 0;
            }
            Clss.Command c = Clss.parse(text);
            if (c == null) {
                printer.log("<- unreadable command");
                printer.control(this, text);
                return 0;
            }
            String reply = printer.answer(this, c);
            printer.log("<- " + c.operation + " (" + c.service + ")"
                    + (reply == null || kind == Kind.RAW ? "" : ", reply queued"));
            if (reply != null && kind != Kind.RAW) {
                synchronized (replies) {
                    replies.add(reply.getBytes(StandardCharsets.UTF_8));
                }
            }
            if (!c.operation.equals("SendData")) {
                return 0;
            }
            long size = Math.max(0, c.number("datasize", 0));
            if (size == 0) {
                printer.pageEnd(this);
            }
            return size;
        }

        @Override
        public void data(byte[] bytes, int offset, int length) {
            printer.pageData(this, bytes, offset, length);
        }

        @Override
        public void dataEnd() {
            printer.pageEnd(this);
        }

        @Override
        public void stray(int count) {
            printer.stray(count);
        }

        void close() {
            try {
                socket.close();
            } catch (IOException e) {
                // closing anyway
            }
        }
    }
}
