package com.quaravex.nitro.download;

/**
 * Plain value holder for one article's download progress. Nothing here checks that progress stays
 * within a range or that currentSize does not exceed totalFileSize. The fields hold only what the
 * sender passes.
 */
public class FileDownloadingProgressEvent {

    private int mProgress;
    private String mArticleId;
    private long mTotalFileSize;
    private long mCurrentSize;

    /**
     * Leaves progress and both sizes at zero and the article id null until the setters are called.
     */
    public FileDownloadingProgressEvent(){}

    /**
     * Instantiates a new File downloading progress event.
     *
     * @param progress the progress
     * @param articleId the article id
     * @param totalFileSize the total file size
     * @param currentSize the current size
     */
    public FileDownloadingProgressEvent(int progress, String articleId, long totalFileSize, long currentSize) {
        this.mProgress = progress;
        this.mArticleId = articleId;
        this.mTotalFileSize = totalFileSize;
        this.mCurrentSize = currentSize;
    }

    /**
     * Gets article id.
     *
     * @return the article id
     */
    public String getArticleId() {
        return mArticleId;
    }

    /**
     * Gets current size.
     *
     * @return the current size
     */
    public long getCurrentSize() {
        return mCurrentSize;
    }

    /**
     * Gets progress.
     *
     * @return the progress
     */
    public int getProgress() {
        return mProgress;
    }

    /**
     * Gets total file size.
     *
     * @return the total file size
     */
    public long getTotalFileSize() {
        return mTotalFileSize;
    }

    /**
     * Sets article id.
     *
     * @param articleId the article id
     */
    public void setArticleId(String articleId) {
        mArticleId = articleId;
    }

    /**
     * Sets current size.
     *
     * @param currentSize the current size
     */
    public void setCurrentSize(long currentSize) {
        mCurrentSize = currentSize;
    }

    /**
     * Sets progress.
     *
     * @param progress the progress
     */
    public void setProgress(int progress) {
        mProgress = progress;
    }

    /**
     * Sets total file size.
     *
     * @param totalFileSize the total file size
     */
    public void setTotalFileSize(long totalFileSize) {
        mTotalFileSize = totalFileSize;
    }
}
