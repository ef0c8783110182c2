package jp.co.fenrovex.bsd.ad.sdk.extension.job.scan;

/**
 * Job events callback interface
 */
public interface JobCallback {

    /**
     * Progress
     * @param currentPage Current page count
     */
    void onProgress(int currentPage);

    /**
     * Job finished
     * @param fileName file name
     * @param fileCount number of files
     * @param canceled canceled or not
     */
    void onComplete(String fileName, int fileCount, boolean canceled);
}
