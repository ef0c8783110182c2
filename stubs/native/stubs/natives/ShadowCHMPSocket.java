/*
 * Stand-in for the maker's native library libsdk-core: the CHMP socket natives of
 * sdk.core.network.CHMPSocket (protocol-2/3 paths). Each session is a BJNP session through the
 * project's own AdSocket to the given host: control and master on 8611 (AdSocket()), scan on 8612
 * (AdSocket(2)). Data read is handed back through the real object's setData(byte[], int).
 */
package stubs.natives;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import jp.co.fenrovex.bsd.ad.sdk.core.network.AdSocket;
import jp.co.fenrovex.bsd.ad.sdk.core.network.CHMPSocket;

@Implements(CHMPSocket.class)
public class ShadowCHMPSocket {

    private static final int PORT = 8611;
    private static final int SCAN_PORT = 8612;

    @RealObject
    private CHMPSocket real;

    /** The open session, null when closed. */
    private AdSocket session;

    @Implementation
    protected boolean OpenCHMPControl(final String name) {
        return open(new AdSocket(), name, PORT);
    }

    @Implementation
    protected boolean OpenCHMPScan(final String name) {
        return open(new AdSocket(2), name, SCAN_PORT);
    }

    @Implementation
    protected boolean OpenCHMPMaster(final String name) {
        return open(new AdSocket(), name, PORT);
    }

    private boolean open(final AdSocket socket, final String host, final int port) {
        if (this.session != null) {
            return false;
        }
        if (socket.connect(host, port) != 0) {
            return false;
        }
        this.session = socket;
        return true;
    }

    @Implementation
    protected boolean CloseCHMP() {
        if (this.session == null) {
            return false;
        }
        this.session.close();
        this.session = null;
        return true;
    }

    /** One BJNP read; on data, setData is called back before true is returned. */
    @Implementation
    protected boolean ReadCHMP() {
        final byte[] data = this.session == null ? null : this.session.read();
        if (data == null) {
            return false;
        }
        this.real.setData(data, data.length);
        return true;
    }

    /**
     * Writes value[0..size) in as many BJNP write frames as the session takes (at most 4096 bytes
     * each); returns the bytes accepted, -1 when none were.
     */
    @Implementation
    protected int WriteCHMP(final byte[] value, final int size) {
        if (this.session == null) {
            return -1;
        }
        int sent = 0;
        while (sent < size) {
            final int n = this.session.write(value, sent, size - sent);
            if (n <= 0) {
                return sent > 0 ? sent : -1;
            }
            sent += n;
        }
        return sent;
    }
}
