/*
 * Downloads a zip archive through HttpURLConnection and unpacks each file entry into a download
 * folder under the app's external files directory, leaving the results in public fields for the
 * caller to read. Entries ending in .jpg are listed in savedPaths, setting.csv is parsed into the
 * four print option fields and then deleted, textarea.xml is kept in textAreaPath, and any other
 * file is tracked only so it can be deleted. cancel may be called from another thread; download
 * polls the volatile flag between entries and while copying. A failure inside the transfer or a
 * cancel runs cleanup, which deletes the unpacked files, nulls the path fields and resets the
 * options.
 */
package jp.co.fenrovex.bsd.ad.pixusatelier.content;

import android.app.Activity;
import android.os.StrictMode;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import jp.co.fenrovex.bsd.ad.sdk.core.util.Logger;
import jp.co.fenrovex.bsd.ad.sdk.extension.media.AppConstants;
import jp.co.fenrovex.bsd.ad.sdk.extension.media.FileUtils;
import jp.co.fenrovex.bsd.ad.sdk.extension.media.MediaUtils;
import lombok.SneakyThrows;

public class ArchiveDownloader {

    /**
     * Paths of unpacked .jpg entries in archive order; replaced by a new list at the start of each
     * download and set to null by cleanup, so readers must check for null.
     */
    public ArrayList<String> savedPaths;
    public String textAreaPath;
    public int paperSize = -1; // 用紙サイズ
    public int mediaType = -1; // 用紙の種類
    public int borderSetting = -1; // 余白設定
    public boolean alignment = false; // 画像間隔
    public volatile boolean cancelled = false;
    /**
     * Unpacked files that are neither images, setting.csv nor textarea.xml; kept only so cleanup
     * can delete them.
     */
    private ArrayList<String> otherPaths;

    /**
     * Restores the unset values used until a setting.csv is read: -1 for the three numeric options
     * and false for alignment.
     */
    private void resetSettings(){
        paperSize = -1; // 用紙サイズ
        mediaType = -1; // 用紙の種類
        borderSetting = -1; // 余白設定
        alignment = false; // 画像間隔
    }

    /**
     * Deletes every file recorded by the last download, clears each path field and resets the
     * print options; a failed image or text area delete is logged and the remaining deletes still
     * run.
     */
    private void cleanup() {
        // delete saved images
        if (savedPaths != null) {
            for (int i = 0; i < savedPaths.size(); ++i) {
                String path = savedPaths.get(i);
                try {
                    MediaUtils.deleteFile(path);
                } catch (Exception e1) {
                    Logger.error(e1.toString());
                }
            }

            savedPaths = null;
        }

        // delete other unpacked files
        if (otherPaths != null) {
            MediaUtils.deleteFiles(otherPaths.toArray(new String[0]));
            otherPaths = null;
        }

        // delete saved textarea
        if (textAreaPath != null) {
            try {
                MediaUtils.deleteFile(textAreaPath);
            } catch (Exception e1) {
                Logger.error(e1.toString());
            }
            textAreaPath = null;
        }

        resetSettings();
    }

    @SneakyThrows
    public int download(String firebaseDownloadId, Activity activityContext) {

        if (firebaseDownloadId == null || activityContext == null) {
            throw new Exception("param error");
        }

        cancelled = false;
        savedPaths = new ArrayList<>();
        otherPaths = new ArrayList<>();
        textAreaPath = null;

        // network policy
        StrictMode.ThreadPolicy p = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        // Permits everything in the current thread's StrictMode policy, so the blocking network
        // I/O below is not flagged even on the main thread.
        StrictMode.setThreadPolicy(p);

        HttpURLConnection conn = null;
        InputStream in = null;
        try {

            conn = (HttpURLConnection) new URL(firebaseDownloadId).openConnection();
            conn.setRequestMethod("GET");
            conn.connect();

            in = conn.getInputStream();
            ZipInputStream zin = new ZipInputStream(in);

            File fileDir = activityContext.getExternalFilesDir(null);
            if (fileDir != null) {

                ZipEntry entry;
                while ((entry = zin.getNextEntry()) != null) {

                    AppConstants.downloadDir = fileDir.getPath() + "/download";
                    if (entry.isDirectory()) {
                        if (cancelled) {
                            break;
                        }
                        continue;
                    }

                    // filepath from zip file
                    String filePath = entry.getName();

                    // ignore directory path
                    int pos = filePath.indexOf("/");
                    // Drops everything up to the first slash, so 'pack/img/01.jpg' becomes
                    // 'img/01.jpg' while a top-level 'setting.csv' stays as is; the name checks
                    // below use this stripped form.
                    if (pos != -1) {
                        filePath = filePath.substring(pos + 1);
                    }

                    // create dir
                    String path = AppConstants.downloadDir;
                    if (FileUtils.createDirectoryPath(path, true) == null) {
                        throw new Exception();
                    }
                    path += "/" + filePath;

                    // create file
                    File file = new File(path);
                    // Compares canonical paths, so an entry such as 'a/../../x', stripped to
                    // '../../x', resolves outside the download folder and aborts the whole archive
                    // through the outer catch.
                    if (!isInsideDirectory(new File(AppConstants.downloadDir), file)) {
                        throw new IOException("invalid entry: " + entry.getName());
                    }
                    OutputStream out = new FileOutputStream(file);

                    // unpack
                    int readBytes;
                    byte[] buf = new byte[4096];
                    try {
                        // A cancel stops the copy mid-file; the partial file is still recorded
                        // below, so cleanup can remove it.
                        while ((readBytes = zin.read(buf)) != -1) {
                            out.write(buf, 0, readBytes);
                            if (cancelled) {
                                break;
                            }
                        }
                    } catch (IOException e) {
                        // Removes the partly written file before rethrowing, because it has not
                        // yet been added to any path list.
                        file.delete();
                        throw e;
                    } finally {
                        out.close();
                    }

                    // if jpg file
                    if (filePath.endsWith(".jpg")) {
                        savedPaths.add(path);
                    } else if ("setting.csv".equals(filePath)) {

                        BufferedInputStream stream = null;
                        try {
                            stream = new BufferedInputStream (new FileInputStream(path));
                            byte[] readBuffer = new byte[4096];
                            // Parses only what a single read returns, at most 4096 bytes;
                            // String.trim then strips the zero bytes left in the unused part of
                            // the buffer along with whitespace.
                            stream.read(readBuffer);
                            String setting = new String(readBuffer, "UTF-8");
                            setting = setting.trim();
                            parseSettings(setting);
                        } catch (Exception e) {
                            Logger.error(e.toString());
                        } finally {
                            if (stream != null) {
                                stream.close();
                            }
                            // The settings file is deleted whether or not parsing succeeded, so it
                            // never appears in any path list.
                            MediaUtils.deleteFile(path);
                        }

                    } else if ("textarea.xml".equals(filePath)) {
                        textAreaPath = path;
                    } else {
                        otherPaths.add(path);
                    }

                    if (cancelled) {
                        break;
                    }
                }
            }

        } catch (Exception e) {

            // The error itself is not passed on; after the call the caller sees it only as
            // savedPaths being null.
            cleanup();

        } finally {
            try {
                if (conn != null) {
                    conn.disconnect();
                }
                if (in != null) {
                    in.close();
                }
            } catch (Exception e1) {
                cleanup();
            }
        }

        // A cancel seen at any point, including after the last entry, deletes all unpacked files
        // once the connection has been released.
        if (cancelled) {
            cleanup();
        }

        return 0;
    }

    public void cancel() {
        cancelled = true;
    }

    /**
     * The appended separator stops a sibling folder such as 'download2' from passing the prefix
     * test for 'download'.
     */
    private static boolean isInsideDirectory(File dir, File file) throws IOException {
        String base = dir.getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(base);
    }

    // parse comma separated settings
    public void parseSettings(String settings) {
        String[] settingsList;
        int i;
        if (settings != null) {
            // Expects alternating key,value tokens such as 'PaperSize,X,MediaType,Y'; unknown
            // tokens are skipped one at a time, and each value is converted by
            // PrintOptionTables.lookup with table index 0 to 3.
            settingsList = settings.split(",", 0);
            try {
                for (i = 0; i < settingsList.length; i++) {
                    if (settingsList[i].equals("PaperSize")) {
                        // If a key is the last token, reading i + 1 throws and the catch resets
                        // all four options, including any already set from this string; any
                        // exception from lookup or the cast has the same effect.
                        paperSize = (int) PrintOptionTables.lookup(0, settingsList[i + 1]);
                        i++;
                    } else if (settingsList[i].equals("MediaType")) {
                        mediaType = (int) PrintOptionTables.lookup(1, settingsList[i + 1]);
                        i++;
                    } else if (settingsList[i].equals("BorderSetting")) {
                        borderSetting = (int) PrintOptionTables.lookup(2, settingsList[i + 1]);
                        i++;
                    } else if (settingsList[i].equals("Alignment")) {
                        alignment = (Boolean) PrintOptionTables.lookup(3, settingsList[i + 1]);
                        i++;
                    }
                }
            } catch (Exception e) {
                // malformed settings: restore the defaults
                resetSettings();
            }
        } else {
            resetSettings();
        }
    }

}
