package jp.co.fenrovex.bsd.ad.sdk.extension.media;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.SecretKeySpec;

import jp.co.fenrovex.bsd.ad.sdk.core.util.Logger;
import jp.co.fenrovex.bsd.ad.sdk.core.util.NetUtils;
import jp.co.fenrovex.bsd.ad.sdk.extension.bitmaps.JpegBaselineChecker;

public class MediaUtils {
    /**
     * Delete files by path.
     *
     * @param paths
     *            path-string(array) or null.
     * @return 0 or higher=success(number of deleted file).
     *         -1 paths is empty(null)
     */
    public static int deleteFiles(String[] paths) {
        int count = -1;

        if (paths != null) {
            // check corner-case.
            if (paths.length == 1) {
                if (paths[0].equals("")) {
                    return 0;
                }
            }

            count = 0;

            // delete.
            for (int i = 0; i < paths.length; i++) {
                if (paths[i].equals("")) {
                    continue;
                }

                File file = new File(paths[i]);
                if (!file.exists()) {
                    continue;
                }

                if (file.delete()) {
                    // count up.
                    count++;
                }
            }
        }

        return count;
    }

    /**
     * Find a file by path, returning the uri associated.
     *
     * @param cr
     * @param filePath
     * @return Uri of the media entry if it exists, otherwise the file Uri;
     *         Uri.EMPTY if unsupported or on error.
     */
    public static Uri getUriForPath(ContentResolver cr, String filePath) {
        String mimeType;

        mimeType = getLowerExtension(filePath);
        if (mimeType == null) {
            // unsupported mime-type.
            return Uri.EMPTY;
        }

        Uri resUri = queryMediaUri(cr, filePath, mimeType);
        if (resUri == Uri.EMPTY) {
            try {
                resUri = Uri.fromFile(new File(filePath));
            } catch (Exception e) {
                Logger.error(e.toString());
                resUri = Uri.EMPTY;
            }
        }

        return resUri;
    }

    /**
     * [not only data-base] get MediaUri.
     *
     * @param cr
     * @param strPath
     * @return
     */
    private static Uri queryMediaUri(ContentResolver cr, String strPath, String mimeType) {
        Cursor cursor = null;
        Uri retResult = Uri.EMPTY;

        do {
            // check param.
            if (cr == null || strPath == null || mimeType == null) {
                break;
            }

            if ((strPath.equals("")) || (mimeType.equals(""))) {
                break;
            }

            // check data-base.
            String id = null;
            Long lId = null;

            do {
                // select from data-base.
                cursor = queryMediaByPath(cr, strPath);
                if (cursor == null) {
                    break;
                }

                // get data-base-result.
                if (cursor.getCount() == 0) {
                    cursor.close();
                    break;
                }

                try {
                    // set result from the entry whose path matches exactly.
                    id = "";
                    do {
                        if (strPath.equals(cursor.getString(1))) {
                            id = cursor.isNull(0) ? "" : cursor.getString(0);
                            break;
                        }
                    } while (cursor.moveToNext());

                    // make id.
                    lId = Long.parseLong(id);
                } catch (NumberFormatException ex) {
                    Logger.error(ex.toString());
                    lId = null;
                }

                // close cursor.
                cursor.close();

                // is exists database.
                if (lId == null) {
                    break;
                }

                // make Uri.(contains database)
                retResult = ContentUris.withAppendedId(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, lId);
                return retResult;
            } while (false);

            // make Uri.(not contains database)
            retResult = Uri.EMPTY;
        } while (false);

        return retResult;
    }

    /**
     * Insert a media entry for the file.
     *
     * @param cr
     * @param strPath
     * @param strFile
     * @param bAddNew
     * @return inserted-media-database's uri. if return Uri.EMPTY then insert not done.
     */
    public static Uri insertMediaEntry(ContentResolver cr, String strPath, String strFile, boolean bAddNew) {
        // parameter check.
        if (cr == null || strPath == null || strFile == null) {
            return Uri.EMPTY;
        }

        // get mime-type.
        String mimeType;

        mimeType = getLowerExtension(strFile);
        if (mimeType == null) {
            // unsupported mime-type.
            return Uri.EMPTY;
        }

        // get insert-uri from media-database.
        Uri uriCheck = queryMediaUri(cr, strPath + "/" + strFile, mimeType);
        if (uriCheck != Uri.EMPTY) {
            if (bAddNew == true) {
                // delete entry.
                if (deleteMediaEntry(cr, strPath + "/" + strFile) == false) {
                    return Uri.EMPTY;
                }
            } else {
                // return exists data-base Uri.
                return uriCheck;
            }
        }

        String[] projection = MediaTypeChecker.getProjection();
        int colSize = 6;
        ContentValues tmpContent = new ContentValues(colSize);

        // set values.
        tmpContent.put(projection[5],
                getFileNameWithoutExtension(strFile));
        tmpContent.put(projection[4], strFile);
        tmpContent.put(projection[6], mimeType);
        tmpContent.put(projection[1], strPath + "/" + strFile);
        tmpContent.put(projection[2], System.currentTimeMillis() / 1000);
        tmpContent.put(projection[3], 0);

        try {
            // insert from media-database.
            return cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, tmpContent);
        } catch (Exception e) {
            Logger.error(e.toString());
            return Uri.EMPTY;
        }
    }

    /**
     * Wrapper method.
     *
     * @param cr
     * @param strPath
     * @param bAddNew
     * @return
     */
    public static Uri insertMediaForPath(ContentResolver cr, String strPath, boolean bAddNew) {
        return insertMediaEntry(cr, getParentPath(strPath), getFileName(strPath), bAddNew);
    }

    /**
     * Get a path of the thumbnail image if the thumbnail is fresh.
     *
     * @param path
     *            of the original file.
     * @param isImage
     *            ignored; the full thumbnail path is always used.
     * @return returns the path of the thumbnail if it is not older than the
     *         original file, otherwise returns null.
     */
    public static String getThumbnailIfFresh(String path, boolean isImage) {
        // Initialize thumbnail path.
        String thumbPath = getThumbnailPath(path, true);

        // If the thumbnail exists.
        if (fileExists(thumbPath)) {
            // Get last modification times for the original and thumbnail files.
            File sourceFile = new File(path);
            File thumbFile = new File(thumbPath);

            long sourceLastModifiedTime = sourceFile.lastModified();
            long thumbLastModifiedTime = thumbFile.lastModified();

            // If the original file was modified after the thumbnail was
            // created.
            if (sourceLastModifiedTime > thumbLastModifiedTime) {
                // Return null because the thumbnail is stale.
                return null;
            } else {
                // Otherwise return the path.
                return thumbPath;
            }
        }

        // If the thumbnail doesn't exist, return null.
        return null;
    }

    /**
     * create stream from file.
     *
     * @param in
     * @param strKey
     * @return java.io.InputStream.buffered CipherInputStream.
     */
    public static CipherInputStream openDecryptedStream(InputStream in, String strKey) {
        Cipher decCipher = null;

        // create decrypt-cipher.
        boolean bException = false;
        try {
            decCipher = Cipher.getInstance("ARC4");
            decCipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(NetUtils.toBytes(strKey), "RC4"));
        } catch (Throwable e) {
            bException = true;
        }

        if (bException == true) {
            return null;
        }

        // enough input-buffer.
        InputStream bufferedStream = null;
        if (!(in instanceof BufferedInputStream)) {
            bufferedStream = new BufferedInputStream(in);
        } else {
            bufferedStream = in;
        }

        // create CipherInputStream.
        CipherInputStream cipherIn = null;
        cipherIn = new CipherInputStream(bufferedStream, decCipher);

        // return cipher-input-stream.
        return cipherIn;
    }

    /**
     * Remove all relevant cache files on local device.
     */
    public static void deleteCacheUris(List<Uri> listUri) {
        if (listUri != null) {
            try {
                // init to remove array.
                ArrayList<String> alDelete = new ArrayList<String>();
                alDelete.clear();

                // create a list that contains all relevant cache files under the temp directory.
                for (int i = 0; i < listUri.size(); i++) {
                    if (listUri.get(i).toString().startsWith("file://" + AppConstants.TEMP_DIR)) {
                        alDelete.add(listUri.get(i).getPath().replace("file://", ""));
                    }
                }

                // delete each file in list.
                if (alDelete.size() > 0) {
                    deleteFiles(alDelete.toArray(new String[alDelete.size()]));
                }
            } catch (Exception e) {
                Logger.error(e.toString());
            }
        }
    }

    /**
     * Tests whether the given Uri represents an existing file.
     *
     * @param cr
     * @param src
     * @return boolean
     */
    public static boolean fileExists(ContentResolver cr, Uri src) {
        String strPath = getPathFromUri(cr, src);
        if (strPath.equals("")) {
            return false;
        }

        File file = new File(strPath);
        return file.exists();
    }

    /**
     * Tests whether the given path represents an existing file.
     *
     * @param strPath
     * @return boolean
     */
    public static boolean fileExists(String strPath) {
        if (strPath == null) {
            return false;
        }

        File file = new File(strPath);
        return file.exists();
    }

    /**
     * Lists files in a directory whose names match the given regular expression.
     *
     * @param strDirPath
     * @param matcher
     * @return String[] list of matched files
     */
    public static String[] listFilesMatching(String strDirPath, String matcher) {
        String[] retResult = null;

        ArrayList<String> alListName = new ArrayList<String>(); // matched-name array.
        alListName.clear();

        try {
            // get full-file-list of target dir.
            String[] arrStrName = listFiles(strDirPath);
            if (arrStrName == null) {
                return retResult;
            }

            // collect matched-file.
            for (int i = 0; i < arrStrName.length; i++) {
                if (arrStrName[i].matches(matcher)) {
                    alListName.add(arrStrName[i]);
                }
            }

            // return value processing.
            if (alListName.size() == 0) {
                // return null-file.
                retResult = new String[] { "" };
            } else {
                // return collected file.
                retResult = alListName.toArray(new String[] {});
            }
        } catch (Exception e) {
            Logger.error(e.toString());
            retResult = null;
        }

        return retResult;
    }

    /**
     * Get the real path from uri.
     *
     * @param cr
     * @param uri
     * @return String the path string, or an empty string on error.
     */
    public static String getPathFromUri(ContentResolver cr, Uri uri) {
        String path = "";
        Cursor cursor = null;

        // check params.
        if (cr == null || uri == null) {
            Logger.error("");
            return path;
        }

        // check not empty.
        if (uri == Uri.EMPTY) {
            // return empty-string
            Logger.error("");
            return path;
        }

        if (uri.toString().startsWith("file:///")) {
            // if uri = file:// .
            return uri.getPath().replace("file://", "");
        }

        // real case.
        String[] projection = MediaTypeChecker.getProjection();
        if (projection == null) {
            // cant get projection.
            Logger.error("");
            return path;
        }

        try {
            // query to data-base.
            // get a cursor pointing to the file.
            cursor = cr.query(uri, projection, null, null, null);

            // move to the first row.
            if (cursor != null) {
                // move to first.
                cursor.moveToFirst();

                if (cursor.getCount() > 0) {
                    // get string value.
                    path = cursor.isNull(1) ? "" : cursor.getString(1);
                }
            }
        } catch (Exception e) {
            Logger.error(e.toString());
        } finally {
            if (cursor != null) {
                // free cursor.
                cursor.close();
            }
        }

        // If filePath is not found the value will be empty.
        if ("".equals(path)) {
            return uri.getPath();
        }

        return path;
    }

    /**
     * Get the path of the expected thumbnail image.
     *
     * @param path
     *            of the original file.
     * @param withDirectory
     *            if true, the thumbnail directory is prepended to the name.
     * @return returns the path of the thumbnail, or null if invalid.
     */
    public static String getThumbnailPath(String path, boolean withDirectory) {
        String thumbName = null;
        String thumbPath = null;

        do {
            if (path == null) {
                Logger.error("");
                break;
            }

            //get image thumb name
            String strPrefix = "thumb_";
            String strExten = "jpg"; //always jpg.

            // make thumb-name.
            String strNameBase = path;
            String strThumbName = getFileNameWithoutExtension(strNameBase);

            // append the hash of the path to keep the name unique
            strThumbName += "_" + String.valueOf(new File(strNameBase).getPath().hashCode());

            // thumb-name.
            thumbName = String.format("%s%s.%s", strPrefix, strThumbName, strExten);

            // check path length. 255 characters for Android and most of the
            // mainstream file systems.
            if (path.length() >= 255
                || (AppConstants.THUMBNAIL_DIR + "/" + thumbName).length() >= 255) {
                // mark as invalid.
                break;
            }

            thumbPath = thumbName;
            if (withDirectory) {
                // build up the full thumbnail path
                thumbPath = AppConstants.THUMBNAIL_DIR + "/" + thumbName;
            }
        } while (false);

        return thumbPath;
    }

    /**
     * Delete a file entry from the media database.
     *
     * @param cr
     * @param strPath
     * @return true if the entry was successfully deleted
     */
    public static boolean deleteMediaEntry(ContentResolver cr, String strPath) {
        boolean bDelResult = false;

        do {
            // check params.
            if (strPath == null || cr == null) {
                break;
            }

            // get mime-type.
            String mimeType;
            mimeType = getLowerExtension(strPath);
            if (mimeType == null) {
                // unsupported mime-type.
                break;
            }

            Uri uri = queryMediaUri(cr, strPath, mimeType);
            if (uri == null || uri == Uri.EMPTY) {
                break;
            }

            try {
                if (cr.delete(uri, "", new String[] {}) > 0) {
                    bDelResult = true;
                }
            } catch (Exception e) {
                // delete failed
            }
        } while (false);

        return bDelResult;
    }

    /**
     * Rename file.
     *
     * @param strPath
     * @param strNewPath
     * @return boolean
     */
    public static boolean renameFile(String strPath, String strNewPath) {
        boolean bResult = false;

        try {
            File file = new File(strPath);           // old-path.
            File file_to = new File(strNewPath);     // new-path.
            File file_bak = null;                    // existing new-path kept aside.

            do {
                // move existing new-file aside.
                if (file_to.exists()) {
                    if (file.getCanonicalPath().equals(file_to.getCanonicalPath())) {
                        break;
                    }
                    file_bak = File.createTempFile("rename", null, file_to.getAbsoluteFile().getParentFile());
                    if (!file_to.renameTo(file_bak)) {
                        file_bak.delete();
                        file_bak = null;
                        break;
                    }
                }

                // check file name and parent path.
                String strFileName = getFileName(strNewPath);
                if (strFileName == null) {
                    break;
                }
                String strDirPath = getParentPath(strNewPath);
                if (strDirPath == null) {
                    break;
                }

                // rename.
                bResult = file.renameTo(file_to);
            } while (false);

            // drop or restore the existing new-file.
            if (file_bak != null) {
                if (bResult) {
                    file_bak.delete();
                } else {
                    file_bak.renameTo(file_to);
                }
            }
        } catch (Exception e) {
            Logger.error(e.toString());
        }

        // return.
        return bResult;
    }

    /**
     * Lists file names in a directory, sorted alphabetically.
     *
     * @param strPath
     * @return String[]
     */
    public static String[] listFiles(String strPath) {
        String[] retResult = null;

        try {
            // get full-file-list of target dir.
            String[] arrStrName = new File(strPath).list();

            // return value processing.
            if (arrStrName != null) {
                // sort-array.
                Arrays.sort(arrStrName);

                // return sorted-array.
                retResult = arrStrName;
            }
        } catch (Exception e) {
            Logger.error(e.toString());
            retResult = null;
        }

        return retResult;
    }

    /**
     * Delete one file by path.
     *
     * @param strFilePath
     *            path-string.
     * @return 0 or higher=success(number of deleted file).
     */
    public static int deleteFile(String strFilePath) {
        String[] arr = new String[] { strFilePath };
        return deleteFiles(arr);
    }

    /**
     * Retrieve cursor to files given a path.
     *
     * @param cr
     * @param strPath
     * @return cursor pointing to file entries
     */
    public static Cursor queryMediaByPath(ContentResolver cr, String strPath) {
        Cursor cursorResult = null;

        String preSelect;

        do {
            if (cr == null) {
                break;
            }

            // setup query.
            String[] projection = MediaTypeChecker.getProjection();
            String sortOrder = projection[0];

            String[] fileKeyCols = new String[] { projection[0], projection[1], projection[2],
                    projection[3], projection[4] };
            String where = null;
            String[] inargs = null;

            preSelect = null;
            if (strPath != null) {
                preSelect = projection[1] + " like ?";
                inargs = new String[] { "%" + strPath + "%" };
            }
            where = preSelect;

            // query.
            Cursor resultCursor = null;

            do {
                // check external storage first.
                if (!FileUtils.isExternalStorageReadable()) {
                    break;
                }

                // retrieve the external image data.
                try {
                    resultCursor =
                            cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, fileKeyCols, where, inargs, sortOrder);
                } catch (Exception e) {
                    resultCursor = null;
                    Logger.error(e.toString());
                }

                if (resultCursor != null) {
                    // move to first cursor.
                    resultCursor.moveToFirst();

                    // if there is no data, close the cursor and return.
                    if (resultCursor.getCount() <= 0) {
                        resultCursor.close();
                        break;
                    }
                }

                cursorResult = resultCursor;
            } while (false);
        } while (false);

        return cursorResult;
    }

    /**
     * Check for a valid jpeg.
     *
     * @param cr
     * @param bitmapUri
     * @return true if file stream opened and was a valid jpeg
     */
    public static Boolean checkImageStream(ContentResolver cr, Uri bitmapUri) {
        // Valid jpeg.
        JpegBaselineChecker checkJ = new JpegBaselineChecker();
        InputStream bitmapStream = null;

        Boolean isJpeg = false;
        if (bitmapUri == null) {
            return isJpeg;
        }

        try {
            // open input-receipt data stream.
            bitmapStream = cr.openInputStream(bitmapUri);

            // open bitmap.
            isJpeg = checkJ.isBaselineJpeg(bitmapStream);
        } catch (FileNotFoundException e) {
            Logger.error(e.toString());
        } catch (Exception e) {
            Logger.error(e.toString());
        } catch (OutOfMemoryError e) {
            Logger.error(e.toString());
            System.gc();
        } finally {
            if (bitmapStream != null) {
                try {
                    bitmapStream.close();
                } catch (IOException e) {
                    Logger.error(e.toString());
                }
            }
        }

        return isJpeg;
    }

    /**
     * Convert to only file-uri included with local extended file-path.
     *
     * @param filePath
     * @return
     */
    public static Uri fileToUri(String filePath) {
        try {
            return Uri.fromFile(new File(filePath));
        } catch (Exception e) {
            Logger.error(e.toString());
        }

        return Uri.EMPTY;
    }

    /**
     * Gets the file name, without the full path to the file.
     *
     * @param filePath
     * @return String is if error return null.
     */
    public static String getFileName(String filePath) {
        String fileName = filePath;
        try {
            // check "/".
            int nPos = fileName.lastIndexOf("/");
            if (nPos >= 0) {
                // cut after the last "/".
                fileName = fileName.substring(nPos + 1);
            }
            return fileName;
        } catch (Exception e) {
            Logger.error(e.toString());
            return null;
        }
    }

    /**
     * Get the parent path rooted at either external or internal storage.
     *
     * @param fullPath
     * @return String null if error.
     */
    public static String getParentPath(String fullPath) {
        String parentPath = null;

        try {
            int nPos = fullPath.lastIndexOf("/");
            if (nPos >= 0) {
                parentPath = nPos == 0 ? "" : fullPath.substring(0, nPos);
            }

            return parentPath;
        } catch (Exception e) {
            Logger.error(e.toString());
        }

        return null;
    }

    /**
     * Gets the file name, without the full path and any extension.
     *
     * @param filePath
     * @return String
     */
    public static String getFileNameWithoutExtension(String filePath) {
        String strPath = null;
        String fileName = null;

        try {
            fileName = getFileName(filePath);
            strPath = fileName;

            int nPos = fileName.indexOf(".");
            if (nPos >= 0) {
                if (nPos == 0) {
                    strPath = "";
                } else {
                    strPath = fileName.substring(0, nPos);
                }
            }

        } catch (Exception e) {
            Logger.error(e.toString());
            strPath = null;
        }

        return strPath;
    }

    /**
     * Gets the extension of the given file name, if present.
     *
     * @param fileName
     * @return String
     */
    public static String getExtension(String fileName) {
        String strExt = null;

        try {
            int nPos = fileName.lastIndexOf(".");
            if (nPos >= 0) {
                strExt = fileName.substring(nPos + 1);
            }

            return strExt;

        } catch (Exception e) {
            Logger.error(e.toString());
        }

        return null;
    }

    /**
     * Parse name for get down-load-index.
     *
     * @param fileName
     * @return <ul>
     *     <li>{@code 0 or higher} as index.</li>
     *     <li>{@code -1} as failed<br>
     *     (not known file-format OR parse-fail)</li>
     * </ul>
     */
    public static int parseIndexFromName(String fileName) {
        int nIndex = -1;
        int nS, nE;

        do {
            try {
                String strName = getFileNameWithoutExtension(fileName);

                nS = strName.indexOf("_");
                if (nS >= 0) {
                    nE = strName.lastIndexOf("_");
                    if (nS == nE) {
                        // cut-begin to the-end. (ex. 20120101_00001.jpg)
                        nIndex = Integer.parseInt(strName.substring(nS + 1));
                    } else {
                        // cut between the first and the last "_". (ex. 20120101_00001_20120115_00331.jpg)
                        nIndex = Integer.parseInt(strName.substring(nS + 1, nE));
                    }
                }
            } catch (Exception e) {
                Logger.error(e.toString());
                break;
            }
        } while (false);

        return nIndex;
    }

    /**
     * Generate new filename. new file name is {yyyyMMdd_%05d} or null fail.
     *
     * @param mName
     *            mime-type of file.(target file)
     * @return
     */
    public static String generateFileName(String mName) {
        String retResult = null;
        SimpleDateFormat sdf;
        String strSearchName, strCreateName, strDate, strPath, strExtension;
        int nIndex;

        do {
            // check param.
            if (mName == null) {
                break;
            }

            // work file-name.
            if (mName.matches("image/..*")) {
                strPath = AppConstants.IMAGE_DIR;
                strExtension = ".jpg";
            } else if (mName.equals("application/pdf")) {
                strPath = AppConstants.PDF_DIR;
                strExtension = ".pdf";
            } else {
                // unsupported.
                break;
            }

            sdf = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
            strDate = sdf.format(new Date(System.currentTimeMillis()));

            // get new index.(not use media-scanner)
            strSearchName = String.format("%s_%s",
                    strDate, "..*" + strExtension);
            String[] arrStrName = MediaUtils.listFilesMatching(strPath, strSearchName);

            // file-search error?
            if (arrStrName == null) {
                break;
            }

            // no file? (create first index)
            if (arrStrName[0].equals("")) {
                // decide new-file name.
                strCreateName = String.format(Locale.ENGLISH, "%s_%05d", strDate, 1);

                // return new-file-name.
                retResult = strCreateName;
                break;
            }

            // max search and add 1.
            nIndex = 1;

            try {
                for (int i = 0; i < arrStrName.length; i++) {
                    int nWorkIndex = parseIndexFromName(arrStrName[i]);
                    if (nWorkIndex > nIndex) {
                        nIndex = nWorkIndex;
                    }
                }

                // check limit.
                if (nIndex >= 99999) {
                    // error. unhandled.
                    break;
                }

                // decide new-file name.
                strCreateName = String.format(Locale.ENGLISH, "%s_%05d", strDate, (nIndex + 1));

                // return new-file-name.
                retResult = strCreateName;
            } catch (Exception e) {
                Logger.error(e.toString());
                break;
            }
        } while (false);

        // return.
        return retResult;
    }

    /**
     * Get the mime-type for the lower-case extension of a file.
     *
     * @param fileName
     *            with the extension.
     * @return the mime-type, null otherwise.
     */
    public static String getLowerExtension(String fileName) {
        // check extension.
        String extension = getExtension(fileName);
        if (extension == null) {
            return null;
        }

        // check mime-type.
        extension = ("." + extension).toLowerCase(Locale.ROOT);
        return MediaTypeChecker.getMimeType(extension);
    }
}
