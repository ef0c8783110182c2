/*
 * Assembles a PDF from JPEG files by embedding each file's bytes unchanged as a DCTDecode RGB
 * image, one image per page. A caller first calls open, which names the output after the first
 * image path, reads resolution and pixel size from the scan settings and writes the header. It
 * then calls addPage once per JPEG, which appends five objects for that page and records their
 * byte offsets, and finally close. close(true) appends the page tree, catalog, info object, xref
 * table and trailer, while close(false) deletes the output and the JPEGs added so far. The offsets
 * kept in objectOffsets and in each PageInfo are what the xref table is built from.
 */
package jp.co.fenrovex.bsd.ad.sdk.extension.job.scan;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import jp.co.fenrovex.bsd.ad.sdk.core.util.Logger;
import jp.co.fenrovex.bsd.ad.sdk.extension.command.device.CommandException;
import jp.co.fenrovex.bsd.ad.sdk.extension.command.device.CommandTypes.Axis;
import jp.co.fenrovex.bsd.ad.sdk.extension.command.device.CommandTypes.SourceType;
import jp.co.fenrovex.bsd.ad.sdk.extension.scan.settings.ScanSettings;
import jp.co.fenrovex.bsd.ad.sdk.extension.media.AppConstants;
import jp.co.fenrovex.bsd.ad.sdk.extension.media.MediaUtils;
import jp.co.fenrovex.bsd.ad.sdk.extension.printer.PrintSettings;

/**
 * スキャンデータをPDFファイルに書き込むクラス
 */
public class PdfWriter {
    // ページ情報
    private static class PageInfo {
        int pageNumber;
        /**
         * First of the five consecutive object numbers this page owns: page, image, image length,
         * content stream and content length, in that order.
         */
        int objectNumber;
        int width;
        int height;
        /**
         * Page size in PDF points (1/72 inch), derived from the pixel size and the resolution.
         */
        int pointWidth;
        int pointHeight;
        /**
         * Byte count of the embedded JPEG, written after the image stream as its indirect /Length
         * object.
         */
        long dataLength;
        /**
         * Offsets of the page's five objects, indexed by distance from objectNumber, so index i is
         * object objectNumber + i and the xref loop can emit them in number order.
         */
        long[] objectOffsets = new long[5];
    }

    // 定数
    private static final String IMAGE_COLOR_SPACE = "DeviceRGB";        // 受取画像色空間

    // PDFデータキャッシュ
    private byte[] buffer = new byte[4096];
    // ページデータ
    private ArrayList<PageInfo> pages = new ArrayList<PageInfo>();
    // 保存ファイルリスト
    private ArrayList<String> savedFiles = new ArrayList<String>();
    // PDFファイル名
    private String fileName;
    // PDF作成用出力ストリーム
    RandomAccessFile output = null;
    // PDFファイルへのパス
    File outputFile = null;
    // オブジェクト数
    private int objectCount;
    // ページ数
    private int pageCount;
    // 各種オブジェクトの先頭位置
    private long[] objectOffsets;
    // 解像度
    private int resolution;
    // 下面を回転させるか
    private boolean bothSides;
    // 水平方向のイメージ幅
    private int imageWidth;
    // 垂直方向のイメージ幅
    private int imageHeight;


    /**
     * PDFヘッダ書き込み
     * @param stream 出力先ストリーム
     * @throws IOException ストリーム書き込み失敗
     */
    private void writeHeader(RandomAccessFile stream) throws IOException {

        // PDFヘッダを出力
        stream.writeBytes("%PDF-1.3\n");

    }

    /**
     * PDFドキュメント書き込み
     * @param stream 出力先ストリーム
     * @param pages ページ情報リスト
     * @throws IOException ストリーム書き込み失敗
     * @throws CommandException 書き込み位置が上限を超えた、またはオブジェクト数が不整合
     */
    private void writeDocument(RandomAccessFile stream, ArrayList<PageInfo> pages) throws IOException, CommandException {

        // 0番を含む全オブジェクト数
        int maxObjects = objectCount + 1;

        // 2 0 obj
        objectOffsets[2] = currentOffset(stream);

        // <<
        // /Type /Pages
        // /Kids [ x 0 R ... ]
        // /Count n
        // >>
        // endobj
        stream.writeBytes("2 0 obj\n<<\n/Type /Pages\n/Kids [ ");
        // Each page is referenced by its page object number, giving /Kids [ 4 0 R 9 0 R ... ] for
        // a two-page document.
        for (PageInfo pageInfo : pages)
            stream.writeBytes(String.format(Locale.ENGLISH, "%d 0 R ", pageInfo.objectNumber));
        stream.writeBytes(String.format(Locale.ENGLISH, "]\n/Count %d\n>>\nendobj\n", pageCount));

        // 1 0 obj
        objectOffsets[1] = currentOffset(stream);

        // <<
        // /Type /Catalog
        // /Pages 2 0 R
        // >>
        // endobj
        stream.writeBytes("1 0 obj\n<<\n/Type /Catalog\n/Pages 2 0 R\n>>\nendobj\n");

        // 3 0 obj
        objectOffsets[3] = currentOffset(stream);

        // <<
        // /Creator (Acme SC1001)
        // /Producer (Acme EPP)
        // /CreationDate (D:YYYYMMDDHHMMSS+00'00')
        // >>
        // endobj
        stream.writeBytes(String.format(
                "3 0 obj\n" +
                        "<<\n" +
                        "/Creator (Acme SC1001)\n" +
                        "/Producer (Acme EPP)\n" +
                        "/CreationDate %s\n" +
                        ">>\n" +
                        "endobj\n",
                pdfDate()));

        // xref
        objectOffsets[0] = currentOffset(stream);

        // 0 n
        // 0000000000 65535 f
        stream.writeBytes(String.format(Locale.ENGLISH, "xref\n0 %d\n0000000000 65535 f \n", maxObjects));

        // 1 0000000000 00000 n
        // 2 0000000000 00000 n
        // 3 0000000000 00000 n
        stream.writeBytes(String.format(Locale.ENGLISH, "%010d 00000 n \n%010d 00000 n \n%010d 00000 n \n",
                objectOffsets[1], objectOffsets[2], objectOffsets[3]));

        // ページに応じて
        int countPages = 4;
        // Page entries follow the three fixed objects in the xref; since each page's objects are
        // numbered consecutively from 4 + 5(p-1) and stored by relative index, writing five
        // offsets per page in list order lists objects 4, 5, 6 and up in sequence.
        for (PageInfo page : pages) {
            // countPages ends at 4 plus 5 per page, e.g. 14 for two pages, which must equal
            // maxObjects = objectCount + 1 = 3 + 10 + 1; otherwise a fatal CommandException is
            // thrown before the trailer.
            for (int i = 0; i < 5; i++, countPages++) {

                // 0000000000 00000 n
                stream.writeBytes(
                        String.format(Locale.ENGLISH, "%010d 00000 n \n", page.objectOffsets[i]));
            }
        }

        // オブジェクト数を検証
        if (countPages != maxObjects)
            throw new CommandException("fatal");

        // trailer
        stream.writeBytes(String.format(Locale.ENGLISH,
                "trailer\n<<\n/Size %d\n/Root 1 0 R\n/Info 3 0 R\n>>\nstartxref\n%d\n%%%%EOF\n",
                maxObjects,
                objectOffsets[0]
        ));

    }

    /**
     * 画像オブジェクト終了処理
     * @param stream 出力先ストリーム
     * @param pageInfo ページ情報
     * @throws IOException ストリーム書き込み失敗
     * @throws CommandException 書き込み位置が上限を超えた
     */
    private void endImageObject(RandomAccessFile stream, PageInfo pageInfo)
            throws IOException, CommandException {

        // endstream
        // endobj
        stream.writeBytes("endstream\nendobj\n");

        // Length
        pageInfo.objectOffsets[2] = currentOffset(stream);

        // 画像サイズ
        // n 0 obj
        stream.writeBytes(String.format(Locale.ENGLISH, "%d 0 obj\n%d\nendobj\n",
                pageInfo.objectNumber + 2, pageInfo.dataLength));

    }

    /**
     * ページを初期化
     * @param stream 出力先ストリーム
     * @param pageInfo ページ情報
     * @param upsideDown 0: そのまま出力、それ以外: 180度回転して出力
     * @throws IOException ストリーム書き込み失敗
     * @throws CommandException 書き込み位置が上限を超えた
     */
    private void beginPage(RandomAccessFile stream, PageInfo pageInfo, int upsideDown)
            throws IOException, CommandException {

        // ページ数を変更
        objectCount += 5;
        // objectCount has just grown by this page's five objects; the page number gives the first
        // object number, so page 1 starts at object 4 and page 2 at object 9.
        pageCount++;
        pageInfo.pageNumber = pageCount;
        pageInfo.objectNumber = (pageInfo.pageNumber - 1) * 5 + 4;

        // ページの寸法を設定（ポイント）
        pageInfo.width = imageWidth;
        pageInfo.height = imageHeight;
        // Pixels become points at 72 per inch with integer division, e.g. 2480 pixels at 300 dpi
        // give 2480 * 72 / 300 = 595 points.
        pageInfo.pointWidth = pageInfo.width * 72 / resolution;
        pageInfo.pointHeight = pageInfo.height * 72 / resolution;
        pageInfo.dataLength = 0;

        // n 0 obj
        pageInfo.objectOffsets[0] = currentOffset(stream);

        // <<
        // /Type /Page
        // /Parent 2 0 R
        // /Resources
        // <<
        // /XObject << /Im%d %d 0 R >>
        // /ProcSet [ /PDF /ImageC ]
        // >>
        // /MediaBox [ 0 0 %d %d ]
        // /Contents %d 0 R
        // >>
        // endobj
        stream.writeBytes(upsideDown == 0 ?
                String.format(
                        Locale.ENGLISH,
                        "%d 0 obj\n" +
                                "<<\n" +
                                "/Type /Page\n" +
                                "/Parent 2 0 R\n" +
                                "/Resources\n" +
                                "<<\n" +
                                "/XObject << /Im%d %d 0 R >>\n" +
                                "/ProcSet [ /PDF /%s ]\n" +
                                ">>\n" +
                                "/MediaBox [ 0 0 %d %d ]\n" +
                                "/Contents %d 0 R\n" +
                                ">>\n" +
                                "endobj\n",
                        pageInfo.objectNumber + 0,
                        pageInfo.pageNumber, pageInfo.objectNumber + 1,
                        "ImageC",
                        pageInfo.pointWidth, pageInfo.pointHeight,
                        pageInfo.objectNumber + 3) :

                String.format(
                        Locale.ENGLISH,
                        "%d 0 obj\n" +
                                "<<\n" +
                                "/Type /Page\n" +
                                "/Parent 2 0 R\n" +
                                "/Resources\n" +
                                "<<\n" +
                                "/XObject << /Im%d %d 0 R >>\n" +
                                "/ProcSet [ /PDF /%s ]\n" +
                                ">>\n" +
                                "/Rotate 180\n" +
                                "/MediaBox [ 0 0 %d %d ]\n" +
                                "/Contents %d 0 R\n" +
                                ">>\n" +
                                "endobj\n",
                        pageInfo.objectNumber + 0,
                        pageInfo.pageNumber, pageInfo.objectNumber + 1,
                        "ImageC",
                        pageInfo.pointWidth, pageInfo.pointHeight,
                        pageInfo.objectNumber + 3));

        // n 0 obj
        pageInfo.objectOffsets[3] = currentOffset(stream);

        // << /Length %d 0 R >>
        // stream
        stream.writeBytes(String.format(Locale.ENGLISH, "%d 0 obj\n<<" +
                " /Length %d 0 R >>\n" +
                "stream\n", pageInfo.objectNumber + 3, pageInfo.objectNumber + 4));

        // q
        // %d 0 0 %d 0 0 cm
        // /Im%d Do
        // Q
        // endstream
        String contents = String.format(Locale.ENGLISH,
                "q\n%d 0 0 %d 0 0 cm\n/Im%d Do\nQ\n", pageInfo.pointWidth, pageInfo.pointHeight, pageInfo.pageNumber);
        // The content stream is plain ASCII, so its character count equals the bytes writeBytes
        // emits and can serve as the stream length.
        int contentLength = contents.length();
        stream.writeBytes(contents);
        // beginPage ends by opening the image object's stream without closing it, so the bytes
        // copyImageData writes next become its body.
        stream.writeBytes("endstream\nendobj\n");

        // n 0 obj
        pageInfo.objectOffsets[4] = currentOffset(stream);

        // /Length
        stream.writeBytes(String.format(Locale.ENGLISH, "%d 0 obj\n%d\nendobj\n",
                pageInfo.objectNumber + 4, contentLength));

        // n 0 obj
        pageInfo.objectOffsets[1] = currentOffset(stream);

        // <<
        // /Length %d 0 R
        // /Type /XObject
        // /Subtype /Image
        // /Width %d /Height %d
        // /ColorSpace /DeviceRGB
        // /BitsPerComponent %d
        // /Filter /DCTDecode
        // >>
        // stream
        stream.writeBytes(String.format(
                Locale.ENGLISH,
                "%d 0 obj\n" +
                        "<<\n" +
                        "/Length %d 0 R\n" +
                        "/Type /XObject\n" +
                        "/Subtype /Image\n" +
                        "/Width %d /Height %d\n" +
                        "/ColorSpace /%s\n" +
                        "/BitsPerComponent %d\n" +
                        "/Filter /DCTDecode\n" +
                        ">>\n" +
                        "stream\n",
                pageInfo.objectNumber + 1,
                pageInfo.objectNumber + 2,
                pageInfo.width, pageInfo.height,
                IMAGE_COLOR_SPACE, 8));

    }

    /**
     * 画像データとしてファイル内容を挿入
     * @param stream 出力先ストリーム
     * @param pageInfo ページ情報
     * @param fileName 画像ファイル名
     * @throws CommandException 画像ファイル読み込み失敗
     */
    private void copyImageData(RandomAccessFile stream, PageInfo pageInfo, String fileName)
            throws CommandException {

        // ファイルを転送
        FileInputStream input = null;
        // The JPEG is copied as-is through the shared 4096-byte buffer; the /DCTDecode filter
        // declared in beginPage lets a reader decode it.
        try {
            File file = new File(fileName);
            input = new FileInputStream(file);
            while (true) {
                int s = input.read(buffer);
                if (s < 0)
                    break;
                stream.write(buffer, 0, s);
            }
            // The stream length is taken from the file's size rather than by summing the read
            // counts.
            pageInfo.dataLength = file.length();
        }
        catch (IOException e) {
            // Any read or write failure becomes a storage CommandException, which addPage turns
            // into false.
            throw new CommandException("storage");
        }
        finally {
            if (input != null) {
                try {
                    input.close();
                }
                catch (IOException e) {
                    Logger.error(e.toString());
                }
            }
        }

    }


    //
    // --- Utility functions ---
    //
    /**
     * 現在の書き込み位置を取得
     * @param stream ファイル出力ストリーム
     * @return 現在の書き込み位置
     */
    private long currentOffset(RandomAccessFile stream)
            throws IOException, CommandException {

        // 位置を取得（xrefの10桁に収まらない場合はエラー）
        long pos = stream.getFilePointer();
        // The xref table writes each offset as ten digits, so 9999999999 is the largest offset it
        // can hold; past that, writing stops with a fatal CommandException.
        if (pos > 9999999999L) {
            throw new CommandException("fatal");
        }
        return pos;
    }

    /**
     * PDF標準に適合した文字列を作成
     * @return 年月日を表す文字列
     */
    private String pdfDate() {

        // 現在の日付を取得
        Date date = new Date();

        // 固定長のフィールドを作成
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
        // Fourteen digits from year down to second, in local time.
        String szDate = formatter.format(date);

        // UTC 0 からの差分を取得
        formatter = new SimpleDateFormat("Z", Locale.getDefault());
        // The zone offset from the Z pattern, such as +0900, is reshaped to the PDF form +09'00'
        // by inserting an apostrophe after the hour digits and appending another.
        StringBuffer typeZ = new StringBuffer(formatter.format(date));
        typeZ.insert(3, "'");
        typeZ.append("'");

        // 作成
        return "(D:" + szDate + typeZ + ")";

    }


    //
    // --- JPEG to PDF interface ---
    //
    /**
     * 保存されたPDFファイルのパスを取得
     * @return PDFファイルのパス
     */
    public String getOutputPath() {
        // Joins the temp directory and the name chosen in open, the same place the file is
        // created; close does not clear fileName, so the path stays available afterwards.
        return AppConstants.tempDir + "/" + fileName;
    }

    /**
     * イメージデータを追加
     * @param imagePath JPEGファイルパス
     * @return true:成功 false:失敗
     */
    public boolean addPage(String imagePath) {

        // With bothSides set, pages whose count of earlier pages is odd (the second, fourth and so
        // on) get /Rotate 180, and the rest stay upright.
        try {
            // 出力したページ数を取得
            int count = savedFiles.size();
            // beginPage opens the image stream, copyImageData fills it and endImageObject closes
            // it and writes its length, so these three calls must run in this order on the same
            // stream.
            PageInfo pageInfo = new PageInfo();

            // 上面/下面で回転を逆にする
            if (bothSides)
                beginPage(output, pageInfo, count % 2);
            else
                beginPage(output, pageInfo, 0);

            // 中身を貼り付け
            copyImageData(output, pageInfo, imagePath);

            // ページを閉じる。
            endImageObject(output, pageInfo);

            // ページ情報を登録
            pages.add(pageInfo);

            // 保存するファイルを蓄積
            savedFiles.add(imagePath);
            // Only after every write succeeded is the page kept in pages and its JPEG in
            // savedFiles, the list close(false) deletes from.
            return true;
        }
        catch (IOException | CommandException e) {
        }
        return false;

    }

    /**
     * PDFファイルを開く
     * @param imagePaths スキャンされたファイルのパス
     * @param source 取得された原稿の種類
     * @param printer 印刷パラメータ
     * @return true:成功 false:失敗
     */
    public boolean open(List<String> imagePaths, SourceType source,
                        PrintSettings printer) {

        // キャパビリティ操作オブジェクトを作成
        boolean result = false;
        ScanSettings setting = new ScanSettings(printer);
        // The output name is the first image's name without extension plus .wkp; an empty list
        // throws here, is caught below and makes open return false.
        try {
            // ヘッダのみの状態のPDFを作成
            fileName = MediaUtils.getFileNameWithoutExtension(imagePaths.get(0)) + ".wkp";
            // Resolution and pixel size are fixed for the whole document, and beginPage uses them
            // for every page.
            resolution = setting.getDpi();
            imageWidth = setting.getImageWidth(source, Axis.X);
            imageHeight = setting.getImageWidth(source, Axis.Y);

            // 下面を回転させる設定か
            bothSides = false;
            // Alternate pages are rotated only for double-sided feeder scans whose feeder state
            // equals the ENABLE_LONG code.
            if (source == SourceType.BOTH_ADF)
                if (setting.getFeederState() == setting.feederCode(ScanSettings.FeederMode.ENABLE_LONG))
                    bothSides = true;

            // 内部オブジェクト初期化
            objectCount       = 3;                          // カタログ、ページ、メタデータ
            pageCount         = 0;                          // ページなし
            // Index 0 holds the xref position and indexes 1 to 3 the catalog, page tree and info
            // objects.
            objectOffsets     = new long[4];                // カタログなど四種類
            pages.clear();
            savedFiles.clear();

            // 出力ストリームを作成
            outputFile = new File(AppConstants.tempDir , fileName);
            // createNewFile returns false when the file already exists, so a leftover file of that
            // name makes open fail; outputFile is nulled first so the cleanup in close leaves that
            // existing file alone.
            if (outputFile.createNewFile() == false) {
                outputFile = null;
                Logger.error("");
                throw new IOException();
            }

            // PDFを作成
            output = new RandomAccessFile(outputFile, "rw");

            // ヘッダの書き込み
            writeHeader(output);
            result = true;

        }
        catch (IOException | CommandException e) {
        }
        catch (Exception e) {
        }
        // On failure close(false) closes any stream and deletes a newly created output; savedFiles
        // was just cleared, so no JPEG is removed.
        if (result == false)
            close(false);
        return result;

    }

    /**
     * PDFファイルを保存または削除
     * @param save true:保存 false:削除
     * @return true:成功 false:失敗
     */
    public boolean close(boolean save) {

        boolean result = true;
        if (save) {

            // PDFドキュメント部分を構築
            try {
                // The document part is appended after the last page's objects, and its offsets go
                // into objectOffsets.
                writeDocument(output, pages);
            }
            catch (IOException | CommandException e) {
                result = false;
            }
        }
        // output is null when open failed before creating the stream, so there is nothing to
        // close.
        if (output != null) {
            try {
                output.close();
            }
            catch (IOException e) {
                result = false;
            }
        }
        if (save == false) {

            // ファイルを削除
            if (outputFile != null && outputFile.exists()) {
                // Discarding removes the PDF and each JPEG that addPage accepted; a failed delete
                // is only logged.
                if (outputFile.delete() == false)
                    Logger.error("");
            }

            // 元ファイルを削除
            for (int i = 0; i < savedFiles.size(); i++) {
                try {

                    // ファイルが存在する場合に削除
                    File file = new File(savedFiles.get(i));
                    if (file.exists()) {
                        if (file.delete() == false)
                            Logger.error("");
                    }
                }
                catch (Exception e) {
                    // An exception while deleting one JPEG marks the result false, but the loop
                    // goes on with the rest.
                    result = false;
                }
            }
        }

        // クリア
        outputFile = null;
        output     = null;
        savedFiles.clear();
        pages.clear();
        return result;

    }
}
