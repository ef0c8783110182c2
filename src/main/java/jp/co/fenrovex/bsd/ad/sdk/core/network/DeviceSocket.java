package jp.co.fenrovex.bsd.ad.sdk.core.network;

/**
 * A byte pipe to a device: the BJNP session (AdSocket) and the native CHMP and port-9100 sockets.
 */
public interface DeviceSocket
{
    /**
     * Opens the connection.
     *
     * @param path Host address (or device path).
     * @return 0 on success, negative on error.
     */
    int open(String path);

    /** Closes the connection. */
    void close();

    /**
     * Reads what the device sent.
     *
     * @return The bytes, or null when nothing came or on error.
     */
    byte[] read();

    /**
     * Writes bytes.
     *
     * @return Bytes accepted, negative on error.
     */
    int write(byte[] buffer, int offset, int size);
}
