package jp.co.fenrovex.bsd.ad.sdk.extension.media;

import android.os.Environment;
import android.os.StatFs;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.StringTokenizer;

import jp.co.fenrovex.bsd.ad.sdk.core.util.Logger;

public class FileUtils {
    /**
     * create directory path.
     *
     * @param path
     * @param withNoMedia
     * @return Create-path. if Create-path is failed then return null.
     */
    public static String createDirectoryPath(String path, boolean withNoMedia) {
        String retResult = null;

        try {
            ArrayList<String> dirName = new ArrayList<String>();
            dirName.clear();

            StringTokenizer strToken = new StringTokenizer(path, "/");

            // An empty first region keeps the leading "/" of an absolute path.
            if (path.startsWith("/")) {
                dirName.add("");
            }

            while (strToken.hasMoreTokens()) {
                dirName.add(strToken.nextToken());
            }

            retResult = createDirectories(dirName.toArray(new String[] {}),
                    withNoMedia);
        } catch (Exception e) {
            Logger.error(e.toString());
            retResult = null;
        }

        return retResult;
    }

    /**
     * create directories.
     *
     * @param regions
     * @param withNoMedia
     * @return Create-path. if create-path failed then return null.
     */
    public static String createDirectories(String[] regions, boolean withNoMedia) {
        String retResult = null;

        // Return-value.
        boolean bResult = true;
        StringBuilder umPath;
        int i;

        if (regions == null) {
            // Input-parameter not valid.
            Logger.error("");
            return retResult;
        }
        if (regions.length == 0) {
            // Input-parameter not valid.
            Logger.error("");
            return retResult;
        }
        if (regions.length == 1) {
            if (regions[0].equals("")) {
                // Input-parameter not valid.
                Logger.error("");
                return retResult;
            }
        }

        // Check external storage.
        if (!isExternalStorageWritable()) {
            Logger.error("");
            return retResult;
        }

        // Create-full path.
        umPath = new StringBuilder(regions[0].replaceAll("/", ""));

        try {
            // Create-directory.
            for (i = 1; i < regions.length; i++) {
                // Exit-loop, directory don't create successfully.
                if (bResult == false) {
                    break;
                }

                // Create-path.
                umPath.append("/" + regions[i].replaceAll("/", ""));

                // Check exist path.
                File fileDir = new File(umPath.toString());
                if (fileDir.exists()) {
                    bResult = true;
                    continue;
                }

                // Create-file.
                bResult = fileDir.mkdir();
            }
        } catch (RuntimeException rex) {
            Logger.error(rex.toString());
            return retResult;
        }

        // check success
        if (!bResult) {
            // could not create path.
            Logger.error("");
            return retResult;
        } else {
            // set return value.
            retResult = umPath.toString();
        }

        // work for no media file.
        if (withNoMedia == true) {
            if (!createNoMediaFile(retResult)) {
                retResult = null;
            }
        }

        return retResult;
    }

    /**
     * Delete recursively.
     *
     * @param fileOrDirectory
     *            - delete target
     */
    private static void deleteRecursively(File fileOrDirectory) {
        do {
            // check exists.
            if (!fileOrDirectory.exists())
                break;

            if (fileOrDirectory.isFile()) {
                if (!fileOrDirectory.delete()) {
                    Logger.error("");
                }
            }

            if (fileOrDirectory.isDirectory()) {
                // get directory list.
                File[] files = fileOrDirectory.listFiles();

                // directory list not available.
                if (files == null) {
                    break;
                }

                for (int i = 0; i < files.length; i++) {
                    deleteRecursively(files[i]);
                }

                // delete directory.
                if (!fileOrDirectory.delete()) {
                    Logger.error("");
                    break;
                }
            }
        } while (false);
    }

    /**
     * Delete the files in the work directory older than the given interval.
     */
    public static void clearOldFiles(Long interval) {
        deleteOldFiles(AppConstants.WORK_DIR, interval);
    }

    /**
     * Delete old file for directory.
     *
     * @param strBaseDir
     * @param interval
     */
    private static void deleteOldFiles(String strBaseDir, Long interval) {
        // default interval is 0.
        if (interval == null) {
            interval = 0L;
        }

        try {
            // get now-time.
            long nowTime = System.currentTimeMillis();

            // get target list.
            File[] files = (new File(strBaseDir)).listFiles();

            if (files != null) {
                for (int i = 0; i < files.length; i++) {
                    // overwrite target.
                    if (nowTime - files[i].lastModified() > interval) {
                        // remove file or directory.
                        if (files[i].isDirectory()) {
                            // remove directory recursively.
                            deleteRecursively(files[i]);
                        } else {
                            // skip delete resource.
                            String strPath = files[i].getPath();
                            if (strPath.contains(".nomedia") == true) {
                                continue;
                            }

                            if (!files[i].delete()) {
                                Logger.error("");
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            Logger.error(e.toString());
        }
    }

    /**
     * Checks if external storage is available to at least read.
     *
     * @return boolean
     */
    public static boolean isExternalStorageReadable() {
        boolean bRetValue;
        String state;

        do {
            bRetValue = false;

            state = Environment.getExternalStorageState();
            if (state == null) {
                Logger.error("");
                break;
            }

            if (state.equals(Environment.MEDIA_MOUNTED)
                    || state.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
                bRetValue = true;
            } else {
                Logger.error("");
            }
        } while (false);

        return bRetValue;
    }

    /**
     * Create Nomedia file.
     *
     * @param strPath
     * @return boolean
     */
    public static boolean createNoMediaFile(String strPath) {
        boolean bRetResult = false;

        // ".nomedia" don't media.
        File file = new File(strPath, ".nomedia");
        try {
            if (!file.exists()) {
                try {
                    file.createNewFile();
                } catch (IOException e) {
                    Logger.error(e.toString());
                    return bRetResult;
                }
            }

            // return value, success.
            bRetResult = true;
        } catch (RuntimeException rex) {
            Logger.error(rex.toString());
        }

        return bRetResult;
    }

    /**
     * Computes the size of files in a folder.
     *
     * @param fileOrDirectory
     * @return double
     */
    private static double calculateSize(File fileOrDirectory) {
        double fSize = 0.0;

        do {
            if (!fileOrDirectory.exists())
                break;

            if (fileOrDirectory.isFile()) {
                fSize = (double) fileOrDirectory.length();
            }
            if (fileOrDirectory.isDirectory()) {
                File[] files = fileOrDirectory.listFiles();

                if (files == null) {
                    break;
                }

                for (int i = 0; i < files.length; i++) {
                    fSize += calculateSize(files[i]);
                }
            }
        } while (false);
        return fSize;
    }

    /**
     * Deletes file at path.
     *
     * @param delFilePath
     * @throws Exception
     */
    public static void deleteFile(String delFilePath) throws Exception {
        if (delFilePath == null) {
            throw new Exception("dont exist work file.");
        }

        if (!isExternalStorageWritable()) {
            throw new Exception("External-storage cant used.");
        }

        deleteRecursively(new File(delFilePath));
    }

    /**
     * Gets whether the attached external storage is in writable state.
     *
     * @return boolean
     */
    public static boolean isExternalStorageWritable() {
        boolean bRetResult = false;
        String state = null;

        state = Environment.getExternalStorageState();
        if (state == null) {
            Logger.error("");
            return bRetResult;
        }

        // Get state.
        if (state.equals(Environment.MEDIA_MOUNTED)) {
            bRetResult = true;
        } else {
            Logger.error("");
            bRetResult = false;
        }

        return bRetResult;
    }

    /**
     * Delete the old tmp files.(more a day)
     */
    public static void clearOldTempFiles() {
        deleteOldFiles(AppConstants.TEMP_DIR, 86400000L);
    }

    /**
     * Get whether there is sufficient free space on the sdcard.
     *
     * @return boolean
     */
    public static boolean hasEnoughStorage() throws Exception {
        try {
            String sdCard, dir;

            sdCard = Environment.getExternalStorageDirectory().getAbsolutePath();

            //available size more 200MB?
            StatFs sf = new StatFs(sdCard);
            long blockSize = sf.getBlockSize();
            long availCount = sf.getAvailableBlocks();

            if (blockSize * availCount < 200 * 1024 * 1024) {
                return false;
            }

            //exceed work directory size limit?
            dir = AppConstants.WORK_DIR;
            if (calculateSize(new File(dir)) > 300 * 1024 * 1024) {
                return false;
            }
        } catch (Exception ex) {
            throw new Exception(ex.toString());
        }

        return true;
    }
}
