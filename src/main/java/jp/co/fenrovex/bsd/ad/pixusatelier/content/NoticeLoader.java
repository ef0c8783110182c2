/*
 * Loads notice markers from a server-supplied XML file kept in the app's private cfg directory.
 * startLoading does all the work on a new thread. When a mobile or Wi-Fi connection is up and
 * loading is enabled, it downloads configure.xml and checks it for a close flag; if the flag is
 * set, it records closing in SharedPreferences and posts onClosed. It then parses the same file
 * for newMark blocks whose show/hide period covers the current time and posts their kinds to the
 * listener. The file path is the only state these steps share, so parsing also works offline from
 * the last downloaded copy.
 */
package jp.co.fenrovex.bsd.ad.pixusatelier.content;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.util.Xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import jp.co.fenrovex.bsd.ad.pixusatelier.application.ActivityPrefs;
import jp.co.fenrovex.bsd.ad.sdk.core.util.Logger;

public class NoticeLoader {
    public enum NoticeKind {
        VARIETY("variety"), GUIDE("guide"), CATEGORY("category"), UNDEFINED("");

        private final String label;
        NoticeKind(String label) {
            this.label = label;
        }

        /**
         * Matches case-insensitively, so 'Guide' gives GUIDE; an unknown or null label gives
         * UNDEFINED.
         */
        public static NoticeKind fromLabel(String label) {
            for(NoticeKind s:values()) {
                if( s.label.equalsIgnoreCase(label)) return s;
            }
            return NoticeKind.UNDEFINED;
        }
    }

    public interface NoticeListener {
        public void onNoticesLoaded(ArrayList<NoticeKind> kinds);
        public void onClosed();
    }

    /**
     * Holds the button, show and hide values of the newMark block being parsed.
     */
    private static class NoticeEntry {
        private String startDate;
        private String endDate;
        private NoticeKind kind;

        public NoticeEntry() {
        }

        public void setStartDate(String date) {
            startDate = date;
        }

        public void setKind(NoticeKind kind) {
            this.kind = kind;
        }

        @SuppressLint("SimpleDateFormat")
        public boolean isInPeriod() {
            try {
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
                long s = simpleDateFormat.parse(startDate).getTime();
                long e = simpleDateFormat.parse(endDate).getTime();
                long now = new Date().getTime();
                return s <= now && now <= e;
            }
            catch (Exception e) {
                return false;
            }
        }

        public void setEndDate(String date) {
            endDate = date;
        }
    }

    private Context context;
    private Handler handler;
    private NoticeListener listener;
    private String configPath;
    /**
     * Gates only the download and close check; a stored file is still parsed when this is false.
     */
    private boolean enabled;

    /**
     * Throws on a null context because the config path is derived from it at once; handler and
     * listener may be null, in which case no callback is posted.
     */
    public NoticeLoader(boolean enabled, Context context, Handler handler, NoticeListener listener) {
        if( context == null ) { throw new RuntimeException("context cannot be null."); }

        this.context = context;
        this.handler = handler;
        this.listener = listener;

        // Context.getDir creates the private cfg directory when needed, so the later
        // FileOutputStream has a folder to write into.
        this.configPath = context.getDir("cfg", Context.MODE_PRIVATE).getAbsolutePath()
                + File.separator + "configure.xml";
        this.enabled = enabled;
    }

    /**
     * Returns TYPE_MOBILE or TYPE_WIFI only for a connected network of that type; no network, a
     * disconnected one or any other type gives -1, which startLoading treats as offline.
     */
    private static int getNetworkType(Context context) {
        ConnectivityManager manager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        int result = -1;
        if( info != null ) {
            if( info.isConnected() ) {
                switch( info.getType() ) {
                    case ConnectivityManager.TYPE_MOBILE:
                        result = ConnectivityManager.TYPE_MOBILE;
                        break;
                    case ConnectivityManager.TYPE_WIFI:
                        result = ConnectivityManager.TYPE_WIFI;
                        break;
                }
            }
        }

        return result;
    }

    /**
     * On success, configure.xml holds exactly the newly downloaded body.
     */
    private void downloadConfig() {
        // download
        HttpURLConnection conn = null;
        FileOutputStream outputStream = null;
        InputStream instream = null;
        try {
            // The URL comes from WebHelper.getMenuUrl with the argument 6; an IOException anywhere
            // in the transfer is ignored and leaves configure.xml as it was.
            conn = (HttpURLConnection) new URL(WebHelper.getMenuUrl(6)).openConnection();
            conn.setRequestMethod("GET");

            conn.connect();
            instream = conn.getInputStream();

            File configFile = new File(configPath);
            File tempFile = new File(configPath + ".tmp");
            // If connecting or the request fails above, this is never reached and the previous
            // configure.xml stays in place for parsing. The body is written to a temporary file
            // first, and configure.xml is replaced only after the whole body has been read.
            outputStream = new FileOutputStream(tempFile);

            byte[] b = new byte[1024];
            int len;
            while( (len=instream.read(b)) != -1 ) {
                outputStream.write(b, 0, len);
            }
            // Closed before the rename so all bytes are flushed to the temp file; the second close
            // in the finally has no effect.
            outputStream.close();

            if (configFile.exists()) {
                if( !configFile.delete() ) {
                    // continue even if the old file cannot be deleted
                }
            }
            tempFile.renameTo(configFile);
        } catch (IOException e) {
            // download failure is ignored
        } finally {
            if( conn != null ) {
                conn.disconnect();
            }
            if( outputStream != null ) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    Logger.error(e.toString());
                }
            }
            if( instream != null ) {
                try {
                    instream.close();
                } catch (IOException e) {
                    Logger.error(e.toString());
                }
            }
        }
    }

    /**
     * Decides from the stored configure.xml, read after downloadConfig, whether the server has
     * announced closing.
     */
    private boolean isServerClosed() {
        // A closing state already recorded returns true without reading the file.
        if( ActivityPrefs.isServerClosing(context) ) {
            return true;
        }

        InputStreamReader rd = null;
        XmlPullParser parser;
        try {
            File configFile = new File(configPath);
            rd = new InputStreamReader(new FileInputStream(configFile),"UTF-8");

            parser = Xml.newPullParser();
            parser.setInput(rd);
            String element = "";
            int eventType = parser.getEventType();
            while( eventType != XmlPullParser.END_DOCUMENT ) {
                switch(eventType) {
                    case XmlPullParser.START_TAG:
                        element = parser.getName();
                        break;
                    case XmlPullParser.TEXT:
                        String text = parser.getText();

                        if( text == null || text.trim().length() == 0 ) {
                            break;
                        }

                        // The tag name is compared ignoring case, but the text must be exactly
                        // 'true'; element keeps the last start tag, so text inside or directly
                        // after a close element is tested.
                        if( "close".equalsIgnoreCase(element) && text.equals("true")) {
                            return true;
                        }

                        break;
                }

                eventType = parser.next();
            } //while
        } catch (XmlPullParserException | IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (rd != null) {
                    rd.close();
                }
            } catch (Exception e) {
                Logger.error(e.toString());
            }
        }

        return false;
    }

    /**
     * Returns the kinds in document order; the list is empty when the file is missing.
     */
    private ArrayList<NoticeKind> parseNotices() {
        ArrayList<NoticeKind> kinds = new ArrayList<>();
        InputStreamReader rd = null;
        XmlPullParser parser;
        try {
            File configFile = new File(configPath);
            rd = new InputStreamReader(new FileInputStream(configFile),"UTF-8");

            parser = Xml.newPullParser();
            parser.setInput(rd);
            String element = "";
            int eventType = parser.getEventType();

            // One entry object serves the whole document, so a newMark block without a button,
            // show or hide value reuses the value from the block before it.
            NoticeEntry entry = new NoticeEntry();
            while( eventType != XmlPullParser.END_DOCUMENT ) {
                switch(eventType) {
                case XmlPullParser.START_DOCUMENT:
                    break;

                case XmlPullParser.START_TAG:
                    element = parser.getName();
                    break;
                case XmlPullParser.END_TAG:
                    String endTag = parser.getName();
                    // Each closing newMark tag settles one notice: its kind is added only if now
                    // lies between its show and hide dates, and the same kind may be added more
                    // than once.
                    if( "newMark".equalsIgnoreCase(endTag) ) {
                        if( entry.isInPeriod() ) {
                            kinds.add(entry.kind);
                        }
                    }
                    break;
                case XmlPullParser.TEXT:
                    String text = parser.getText();

                    if( text == null || text.trim().length() == 0 ) {
                        break;
                    }

                    // Values come from the text of the most recent start tag, so button, show and
                    // hide may appear in any order within a block.
                    if( "button".equalsIgnoreCase(element) ) {
                        entry.setKind(NoticeKind.fromLabel(text));
                    } else if( "show".equalsIgnoreCase(element) ) {
                        entry.setStartDate(text);
                    } else if( "hide".equalsIgnoreCase(element) ) {
                        entry.setEndDate(text);
                    }
                    break;
                } //switch

                eventType = parser.next();
            } //while
        } catch (XmlPullParserException | IOException e) {
            // keep the entries parsed so far
        } finally {
            try {
                if( rd != null ) {
                    rd.close();
                }
            } catch (Exception e) {
                Logger.error(e.toString());
            }
        }

        return kinds;
    }

    public void startLoading() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Download and close check run only with a usable connection and loading enabled;
                // SharedPreferences.apply writes the closing flag asynchronously.
                if (-1 != getNetworkType(context) && enabled) {
                    downloadConfig();
                    if (isServerClosed()) {
                        SharedPreferences prefs = context.getSharedPreferences("serverClosingInfo", Context.MODE_PRIVATE);
                        SharedPreferences.Editor e = prefs.edit();
                        e.putBoolean("isClosing", true);
                        e.apply();

                        if (handler != null && listener != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onClosed();
                                }
                            });
                        }
                    }
                }
                // Notices are parsed on this worker thread and delivered on the handler's thread;
                // parsing is skipped while ActivityPrefs.isServerClosing reports true.
                if (handler != null && listener != null && !ActivityPrefs.isServerClosing(context)) {
                    final ArrayList<NoticeKind> kinds = parseNotices();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // An empty result posts no callback, so the listener hears nothing
                            // when no notice is in period.
                            if (kinds.size() > 0) {
                                listener.onNoticesLoaded(kinds);
                            }
                        }
                    });
                }
            }
        }).start();
    }
}
