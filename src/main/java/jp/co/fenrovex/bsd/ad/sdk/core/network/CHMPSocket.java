/*
 * Bridges DeviceSocket to native methods. The constructor fixes one of three connection types,
 * open calls the matching native open, and close, read and write go to native calls. open returns
 * 0 on success or -4 on failure. read returns the bytes last stored by setData when ReadCHMP
 * reports success, otherwise null.
 */
package jp.co.fenrovex.bsd.ad.sdk.core.network;

public class CHMPSocket implements DeviceSocket
{
    native public boolean OpenCHMPControl(String name);
    native public boolean OpenCHMPScan(String name);
    native public boolean OpenCHMPMaster(String name);
    native public boolean CloseCHMP();
    native public boolean ReadCHMP();
    native public int WriteCHMP(byte[] value, int size);
    private byte[] mReadBuffer;
    public static final int TYPE_CONTROL = 0;
    public static final int TYPE_SCAN    = 1;
    public static final int TYPE_MASTER  = 2;
    private int mType;
    private long mWorkAddress = 0;

    /**
     * Rejects any type other than TYPE_CONTROL, TYPE_SCAN or TYPE_MASTER with
     * IllegalArgumentException.
     */
    public CHMPSocket(final int type)
    {
        if ((type != TYPE_CONTROL) && (type != TYPE_SCAN) && (type != TYPE_MASTER))
        {
            throw new IllegalArgumentException("Invalid type " + type);
        }
        mType = type;
    }

    /**
     * Copies the first size bytes of buffer into a new array, replacing the one that read returns.
     */
    public void setData(final byte[] buffer, final int size) {
        mReadBuffer = new byte[size];
        System.arraycopy(buffer, 0, mReadBuffer, 0, size);
    }

    @Override
    public void close()
    {
        CloseCHMP();
    }

    @Override
    public int open(String path)
    {
        final int ret;
        if (mType == TYPE_CONTROL)
        {
            ret = OpenCHMPControl(path) ? 0 : -4;
        }
        else if (mType == TYPE_SCAN)
        {
            ret = OpenCHMPScan(path) ? 0 : -4;
        }
        else
        {
            ret = OpenCHMPMaster(path) ? 0 : -4;
        }
        return ret;
    }

    @Override
    public byte[] read()
    {
        return ReadCHMP() ? mReadBuffer : null;
    }

    @Override
    public int write(final byte[] buffer, final int offset, final int size)
    {
        return WriteCHMP(buffer, size);
    }

}
