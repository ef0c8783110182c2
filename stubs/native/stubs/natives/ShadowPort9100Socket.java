/*
 * Stand-in for the maker's native library libsdk-core: the port-9100 natives of
 * sdk.core.network.Port9100Socket, a plain TCP stream to host:9100 (raw printing; nothing comes
 * back).
 */
package stubs.natives;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import jp.co.fenrovex.bsd.ad.sdk.core.network.Port9100Socket;

@Implements(Port9100Socket.class)
public class ShadowPort9100Socket {

    private static final int PORT = 9100;
    /** Connect timeout, as AdSocket's TCP connect. */
    private static final int CONNECT_TIMEOUT = 3000;

    /** The open stream, null when closed. */
    private Socket socket;

    @Implementation
    protected boolean OpenPort9100(final String name) {
        if (this.socket != null) {
            return false;
        }
        final Socket s = new Socket();
        try {
            s.connect(new InetSocketAddress(name, PORT), CONNECT_TIMEOUT);
            s.setTcpNoDelay(true);
        } catch (final IOException | IllegalArgumentException e) {
            close(s);
            return false;
        }
        this.socket = s;
        return true;
    }

    @Implementation
    protected boolean ClosePort9100() {
        if (this.socket == null) {
            return false;
        }
        final boolean closed = close(this.socket);
        this.socket = null;
        return closed;
    }

    /** Writes value[0..size); returns size, or -1 when closed or on an I/O error. */
    @Implementation
    protected int WritePort9100(final byte[] value, final int size) {
        if (this.socket == null) {
            return -1;
        }
        try {
            this.socket.getOutputStream().write(value, 0, size);
            this.socket.getOutputStream().flush();
            return size;
        } catch (final IOException | RuntimeException e) {
            return -1;
        }
    }

    private static boolean close(final Socket s) {
        try {
            s.close();
            return true;
        } catch (final IOException e) {
            return false;
        }
    }
}
