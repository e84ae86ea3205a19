/*
 * Holds an article id and the URI string of a local music file, set through the constructor and
 * changeable afterwards through plain setters.
 */
package com.quaravex.android.app.music.asynctasks;

public class MigrateMusicFileRequest {
    private long articleId;

    public long getArticleId() {
        return articleId;
    }

    public void setArticleId(long articleId) {
        this.articleId = articleId;
    }

    private String localFileUri;

    public String getLocalFileUri() {
        return localFileUri;
    }

    public void setLocalFileUri(String localFileUri) {
        this.localFileUri = localFileUri;
    }

    public MigrateMusicFileRequest(long articleId, String localFileUri) {
        this.articleId = articleId;
        this.localFileUri = localFileUri;
    }
}
