/*
 * Sends one log record to a remote HTTPS service in two POSTs: sendLog first asks GetProhVerListSc
 * for an ID and checks the reply's RETURN_CODE and STOP_VERSION, then posts the log ID and this
 * client's timestamp to PutLogFileSc with that ID as the JSESSIONID cookie. Replies are read as
 * lines joined with ';', and each line is taken as a key whose value is the next line. The
 * timestamp is fixed when the client is built, from an ISO date via TimeUtil, and every request
 * passes through one synchronized static sender.
 */
package jp.co.fenrovex.bsd.ad.store;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class PespClient {
    private final static String host;
    static {
        // flavor is the literal 'publishing', so the first host is the one chosen.
        String flavor = "publishing";

        if("publishing".equals(flavor)) {
            host = "log-primary.example";
        } else {
            host = "log-secondary.example";
        }
    }

    static private final String baseUrl = "https://" + host + "/pesp/";

    /**
     * Shared by all instances; SimpleDateFormat isn't thread-safe, hence the lock around format in
     * the constructor.
     */
    static private final SimpleDateFormat dateFormat =
            new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.ENGLISH);

    private final String timestamp;

    public PespClient(String isoDate) {
        if(isoDate == null)
            throw new IllegalArgumentException();

        Date date = TimeUtil.parseIsoDate(isoDate);

        synchronized(dateFormat) {
            this.timestamp = dateFormat.format(date);
        }
    }

    /**
     * Returns null when the request fails, RETURN_CODE is non-zero or not a number, no key
     * contains 'ID', or STOP_VERSION rules this client's version out.
     */
    static private String fetchProhibitionId() {
        String version = null;
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("Accept", "text/plain");
        headers.put("Host", host);
        headers.put("X-Service", "GetProhVerListSc");
        headers.put("Content-Length", "0");
        headers.put("User-Agent", "");

        String response = sendRequest(baseUrl + "GetProhVerListSc", "POST", headers, null);
        if(response != null && isResponseOk(response)) {
            version = extractId(response);
            if(version == null || !isVersionSupported(response))
                version = null;
        }

        return version;
    }

    /**
     * Static and synchronized, so only one request runs at a time across all clients. Returns each
     * response line followed by ';' (lines 'A' and 'B' become 'A;B;'), or null on a bad URL, an
     * I/O error or any status other than 200.
     */
    static synchronized private String sendRequest(final String urlString,
                                                   final String method,
                                                   final Map<String, String> headers,
                                                   final String body) {
        String resp = null;
        URL url;
        HttpURLConnection cn = null;
        InputStream in = null;
        OutputStreamWriter wr = null;

        if(method == null || urlString == null || headers == null)
            throw new IllegalArgumentException();

        try {
            StringBuilder sb = new StringBuilder();

            try {
                url = new URL(urlString);
                cn = (HttpURLConnection) url.openConnection();
            } catch(IOException e) {
                return null;
            }
            cn.setRequestMethod(method);
            cn.setDoOutput(true);
            cn.setDoInput(true);
            for(Map.Entry<String, String> header : headers.entrySet()) {
                cn.setRequestProperty(header.getKey(), header.getValue());
            }

            if(body != null) {
                // Written as UTF-8, the same encoding whose byte count buildPutLogHeaders puts in
                // Content-Length.
                wr = new OutputStreamWriter(cn.getOutputStream(), "UTF-8");
                wr.write(body);
                wr.flush();
                wr.close();
            }

            if(cn.getResponseCode() != 200) {
                in = null;
                return null;
            }

            in = cn.getInputStream();
            BufferedReader r = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            String line;
            while((line = r.readLine()) != null) {
                sb.append(line).append(";");
            }
            resp = sb.toString();
        } catch(IOException e) {
            return null;
        } finally {
            if(wr != null) {
                try {
                    wr.close();
                } catch(IOException ign) {}
            }
            if(in != null) {
                try {
                    in.close();
                } catch(IOException ign) {}
            }
            if(cn != null)
                cn.disconnect();
        }

        return resp;
    }

    /**
     * Content-Length is the UTF-8 byte length, not the character count, so multibyte text is sized
     * correctly.
     */
    static private Map<String, String> buildPutLogHeaders(String body, String id) {
        final int log_data_count = 1;

        String contentLength;
        try {
            contentLength = String.valueOf(body.getBytes("UTF-8").length);
        } catch(UnsupportedEncodingException e) {
            return null;
        }

        Map<String, String> headers = new HashMap<String, String>();
        headers.put("Accept", "text/plain");
        headers.put("Host", host);
        headers.put("Content-Type", "application/x-www-form-urlencoded");
        headers.put("Content-Length", contentLength);
        headers.put("X-File", Integer.toString(log_data_count));
        headers.put("X-Service", "PutLogFileSc");
        headers.put("Cookie", "JSESSIONID=" + id);
        headers.put("User-Agent", "");
        headers.put("Pragma", "no-cache");

        return headers;
    }

    static private boolean uploadLog(String logId, String timestamp, String id) {
        String body = buildLogBody(logId, timestamp);
        if(body == null)
            return false;
        Map<String, String> headers = buildPutLogHeaders(body, id);
        if(headers == null)
            return false;
        String response = sendRequest(baseUrl + "PutLogFileSc", "POST", headers, body);
        if(response == null)
            return false;

        // A non-zero RETURN_CODE fails the upload; a reply without that key counts as success.
        String[] splitted = response.split(";");
        for(int i = 0; i < splitted.length - 1; ++i) {
            String key = splitted[i];
            int value;

            if(key.contains("RETURN_CODE")) {
                value = Integer.parseInt(splitted[i + 1]);
                if(value != 0) {
                    return false;
                }
            }
        }

        return true;
    }

    static private String buildLogBody(String logId, String timestamp) {
        String body;

        try {
            // Both fields are URL-encoded as UTF-8 form values, so a timestamp becomes e.g.
            // 'yyyy%2FMM%2Fdd+HH%3Amm%3Ass'.
            body = "PLI=" + URLEncoder.encode(logId, "UTF-8") +
                   "&TIMESTAMP=" + URLEncoder.encode(timestamp, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            body = null;
        } catch(IllegalArgumentException e) {
            body = null;
        }

        return body;
    }

    static private boolean isResponseOk(String response) {
        try {
            String[] kv = response.split(";");
            // Stopping at length - 1 keeps kv[i + 1] in range; a RETURN_CODE key on the last line
            // is ignored.
            for(int i = 0; i < kv.length - 1; ++i) {
                String key = kv[i];
                if(key.contains("RETURN_CODE")) {
                    if(Integer.parseInt(kv[i + 1]) != 0)
                        return false;
                }
            }
        } catch(NumberFormatException e) {
            return false;
        }

        return true;
    }

    static private String extractId(String response) {
        String[] splitted = response.split(";");
        for(int i = 0; i < splitted.length - 1; ++i) {
            String key = splitted[i];
            // Any key containing 'ID' as a substring matches; the line after the first such key is
            // returned.
            if(key.contains("ID"))
                return splitted[i + 1];
        }

        return null;
    }

    /**
     * Compares the fixed target 3102.2 to STOP_VERSION part by part: the first two digits, then
     * the next two, then the digit after the dot. The target must be strictly newer: stop 3102.1
     * gives true, 3102.2 or 3103.0 false, 3002.9 true. No STOP_VERSION means supported;
     * non-numeric parts mean not.
     */
    static private boolean isVersionSupported(String response) {
        final String targetVersion = "3102.2";
        String stopVersion = null;

        String[] splitted = response.split(";");
        for(int i = 0; i < splitted.length - 1; ++i) {
            String key = splitted[i];
            if(key.contains("STOP_VERSION")) {
                stopVersion = splitted[i + 1];
                break;
            }
        }

        if(stopVersion != null) {
            /* format: XXXX.X */

            String targetHigh = targetVersion.substring(0, 2);
            String stopHigh = stopVersion.substring(0, 2);

            try {
                if(Integer.parseInt(targetHigh) != Integer.parseInt(stopHigh))
                    return Integer.parseInt(targetHigh) > Integer.parseInt(stopHigh);
                else {
                    String targetMiddle = targetVersion.substring(2, 4);
                    String stopMiddle = stopVersion.substring(2, 4);

                    if(Integer.parseInt(targetMiddle) >= Integer.parseInt(stopMiddle)) {
                        if(Integer.parseInt(targetMiddle) != Integer.parseInt(stopMiddle))
                            return true;
                        else {
                            String targetLow = targetVersion.substring(5, 6);
                            String stopLow = stopVersion.substring(5, 6);
                            if(Integer.parseInt(targetLow) > Integer.parseInt(stopLow)) {
                                return true;
                            }
                        }
                    }
                }
            } catch(NumberFormatException e) {
                return false;
            }

            return false;
        }

        return true;
    }

    /**
     * Locks per instance and fetches a fresh ID on every call; false means either step failed.
     */
    public synchronized boolean sendLog(String logId) {
        String id = fetchProhibitionId();
        if(id == null)
            return false;
        return uploadLog(logId, timestamp, id);
    }
}
