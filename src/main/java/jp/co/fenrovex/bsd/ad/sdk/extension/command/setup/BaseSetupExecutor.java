/*
 * Base class for printer setup executors: it holds the protocol version and declares the setup
 * operations, which throw UnsupportedOperationException here so that subclasses supply them.
 * getVersion builds a version query with NccParserUtil, posts it through sendHttps and returns the
 * parsed result only when the reply status matches, otherwise -1. sendHttps is the shared
 * transport for all executors: it posts a byte array to a URL, collects the whole reply through
 * concat, and maps failures to SetupException codes (-1 for bad arguments, -3 for HTTP 400, -2 for
 * the rest).
 */
package jp.co.fenrovex.bsd.ad.sdk.extension.command.setup;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URLConnection;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import jp.co.fenrovex.bsd.ad.sdk.core.util.Logger;
import jp.co.fenrovex.bsd.ad.sdk.core.util.NetUtils;

public class BaseSetupExecutor {
    /**
     * Used for both the connect timeout and the read timeout, in milliseconds, so each phase may
     * take up to 20 seconds.
     */
    private static final int TIMEOUT_CONNECT_READ = 20000;
    protected final int mVersion;

    protected BaseSetupExecutor(int version) {
        mVersion = version;
    }

    /**
     * Sends one query with every NccParserUtil argument set to 0 and returns -1 whenever the URL
     * or payload is null, the reply is missing, or the status does not match operation 0;
     * SetupManager.detectVersion polls this until it sees 0x100 or more.
     */
    protected int getVersion() {
        NccParserUtil nccparser = null;
        byte[] sendbuf;
        byte[] result = null;
        int version = -1;

        try {
            nccparser = new NccParserUtil();
            String url = nccparser.makeUri(0, 0);
            sendbuf = nccparser.makeData(0, 0, 0);

            if (null != url && null != sendbuf) {
                result = sendHttps(url, sendbuf);
                if (null != result) {
                    NccResult res = nccparser.parser(0, result);
                    if ((null != res) && (res.matchesStatus(0)))
                        version = res.getResult();
                }
            }
        } catch (SetupException e) {
            // SetupException from sendHttps or the parser is logged and swallowed, so the caller
            // only ever sees -1 for these failures.
            Logger.error(e.toString());
        }
        return version;
    }

    protected PrinterApInfo executeDirectSetup(boolean commitSkipped) throws SetupException {
        // Each operation here throws UnsupportedOperationException, so an executor created with
        // the base class can only be used for getVersion.
        throw new UnsupportedOperationException();
    }

    protected void sendPrinterApInfo(PrinterApInfo printerApInfo) throws SetupException {
        throw new UnsupportedOperationException();
    }

    protected ApInfo[] fetchApInfoList() throws SetupException {
        throw new UnsupportedOperationException();
    }

    protected void sendApInfo(ApInfo apInfo) throws SetupException {
        throw new UnsupportedOperationException();
    }

    protected PrinterApInfo fetchPrinterApInfo() throws SetupException {
        throw new UnsupportedOperationException();
    }

    protected void cancel(boolean doImmediately) throws SetupException {
        throw new UnsupportedOperationException();
    }

    /**
     * Returns the full reply body, or null when the server sends an empty body, because ret stays
     * null if the first read already returns -1.
     */
    protected static byte[] sendHttps(String url, byte[] data) throws SetupException {
        if (null == url || null == data)
            throw new SetupException(-1);

        InputStream is = null;
        OutputStream os = null;
        byte[] ret = null;
        URLConnection con = null;

        try {
            // A malformed url string throws URISyntaxException, which is not an IOException and
            // lands in the generic catch as code -2.
            con = new URI(url).toURL().openConnection();
            con.setConnectTimeout(TIMEOUT_CONNECT_READ);
            con.setReadTimeout(TIMEOUT_CONNECT_READ);

            if (con instanceof HttpsURLConnection) {
                HttpsURLConnection httpsCon = (HttpsURLConnection) con;

                X509TrustManager trustManager = new X509TrustManager() {
                    /**
                     * @see javax.net.ssl.X509TrustManager#checkClientTrusted(java.security.cert.X509Certificate[], java.lang.String)
                     */
                    public void checkClientTrusted(X509Certificate[] cert, String s) {
                    }

                    /**
                     * @see javax.net.ssl.X509TrustManager#checkServerTrusted(java.security.cert.X509Certificate[], java.lang.String)
                     */
                    public void checkServerTrusted(X509Certificate[] cert, String s) {
                    }

                    /**
                     * @see javax.net.ssl.X509TrustManager#getAcceptedIssuers()
                     */
                    public X509Certificate[] getAcceptedIssuers() {
                        return null;
                    }
                };

                SSLContext sslcontext = SSLContext.getInstance("TLS");
                sslcontext.init(null, new TrustManager[]{trustManager}, null);
                javax.net.ssl.SSLSocketFactory factory = sslcontext.getSocketFactory();

                httpsCon.setSSLSocketFactory(factory);
                httpsCon.setHostnameVerifier(new HostnameVerifier() {
                    public boolean verify(String hostname, SSLSession session) {
                        return true;
                    }
                });
            }

            // Output must be enabled before getOutputStream, and caching is off so each POST
            // reaches the device.
            con.setDoOutput(true);
            con.setDoInput(true);
            con.setUseCaches(false);

            os = con.getOutputStream();
            os.write(data);
            os.flush();

            NetUtils.sleepShort();

            is = con.getInputStream();
            // Reads in 2 KB chunks and regrows ret on every read: three reads of 2048, 2048 and
            // 904 bytes give arrays of 2048, 4096 and then 5000 bytes.
            byte[] buf = new byte[2 * 1024];

            while (true) {
                int read = is.read(buf);
                if (read == -1)
                    break;
                ret = concat(ret, buf, read);
            }
            return ret;
        } catch (IOException e) {
            Logger.error(e.toString());

            // Only HTTPS connections turn an IOException into an exception; for any other
            // connection the error is logged and the method falls through to return whatever ret
            // holds, possibly null.
            if ((null != con) && (con instanceof HttpsURLConnection)) {
                HttpsURLConnection httpsCon = (HttpsURLConnection) con;

                int code;
                try {
                    // getResponseCode can itself fail once the connection is broken; the code then
                    // becomes -1, which maps to -2 below.
                    code = httpsCon.getResponseCode();
                } catch (Exception exception) {
                    Logger.error(exception.toString());
                    code = -1;
                }
                if (400 == code)
                    throw new SetupException(-3);
                throw new SetupException(-2);
            }
        } catch (Exception e) {
            // Covers failures that are not IOException, such as URI parsing or TLS context setup,
            // all reported as -2.
            throw new SetupException(-2);
        } finally {
            // Both streams are closed quietly so that a close error cannot replace the result or
            // the SetupException already on its way out.
            if (null != os)
                try {
                    os.close();
                } catch (IOException e) {
                }
            if (null != is) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
        }
        return ret;
    }

    /**
     * Returns a new array of all.length + size bytes with buf's first size bytes after all: all of
     * 2048 bytes and size 100 give 2148; a null all yields just the first size bytes of buf.
     */
    private static byte[] concat(byte[] all, byte[] buf, int size) {
        byte[] joined = new byte[size + (null != all ? all.length : 0)];

        if (null == all) {
            System.arraycopy(buf, 0, joined, 0, size);
        } else if (null == buf) {
            System.arraycopy(all, 0, joined, 0, all.length);
        } else if ((null != all) && (null != buf)) {
            System.arraycopy(all, 0, joined, 0, all.length);
            System.arraycopy(buf, 0, joined, all.length, size);
        }

        return joined;
    }
}
