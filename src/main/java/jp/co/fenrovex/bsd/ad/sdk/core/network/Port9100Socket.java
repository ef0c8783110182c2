/*
 * Wraps native methods as a write-only DeviceSocket. open returns 0 when OpenPort9100 succeeds and
 * -4 otherwise, and close and write go straight to native calls. read throws
 * UnsupportedOperationException.
 */
package jp.co.fenrovex.bsd.ad.sdk.core.network;

public class Port9100Socket implements DeviceSocket
{
    native public boolean OpenPort9100(String name);
    native public boolean ClosePort9100();
    native public int WritePort9100(byte[] value, int size);

    private long mWorkAddress = 0;

    @Override
    public void close()
    {
        ClosePort9100();
    }

    @Override
    public int open(String path)
    {
        final int ret;
        ret = OpenPort9100(path) ? 0 : -4;

        return ret;
    }

    @Override
    public byte[] read()
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public int write(final byte[] buffer, final int offset, final int size)
    {
        // Passes buffer and size to WritePort9100 and returns its result as is.
        return WritePort9100(buffer, size);
    }

}
