/*
 * Holds the local state of one downloaded track: its article, wallet and collection ids, licence
 * count, download state, file location, progress and display details. It is a plain object, not a
 * Parcelable. Each update method sets its field and reports whether the value changed, so a caller
 * can skip refreshing or saving when nothing moved. The plain setters assign without that check.
 */
package com.quaravex.android.app.music.models.view;

import com.quaravex.android.app.music.database.tables.DownloadedState;

public class DownloadedTracksModel
{
    private long             articleId;
    private long             walletId;
    private long collectionId;
    private int              remainingLicenses;
    private DownloadedState  state;
    private String           localfileUri;
    private int              downloadProgress;
    private int alternativeLicense;
    private String title;
    private String artist;
    private String thumb;
    private int duration;


    public DownloadedTracksModel()
    {
    }

    /**
     * In the full constructor, artist comes before title in the parameter list. downloadProgress
     * and alternativeLicense start at 0.
     */
    public DownloadedTracksModel(long articleId, long walletId,long collectionId,
            DownloadedState state, String localfileUri, int remainingLicenses,String artist, String title,
            String thumb, int duration)
    {
        this.articleId = articleId;
        this.walletId = walletId;
        this.collectionId = collectionId;
        this.state = state;
        this.localfileUri = localfileUri;
        this.remainingLicenses = remainingLicenses;
        this.title = title;
        this.artist = artist;
        this.thumb = thumb;
        this.duration = duration;
    }

    /**
     * The short constructor leaves title, artist and thumb null, and progress, alternative licence
     * and duration at 0.
     */
    public DownloadedTracksModel(long articleId, long walletId,long collectionId,
            DownloadedState state, String localfileUri, int remainingLicenses)
    {
        this.articleId = articleId;
        this.walletId = walletId;
        this.collectionId = collectionId;
        this.state = state;
        this.localfileUri = localfileUri;
        this.remainingLicenses = remainingLicenses;
    }

    public long getArticleId()
    {
        return articleId;
    }

    public void setArticleId(long articleId)
    {
        this.articleId = articleId;
    }

    public long getWalletId()
    {
        return walletId;
    }

    public void setWalletId(long walletId)
    {
        this.walletId = walletId;
    }

    public long getCollectionId()
    {
        return collectionId;
    }

    public void setCollectionId(long collectionId)
    {
        this.collectionId = collectionId;
    }

    public DownloadedState getState()
    {
        return state;
    }

    public void setState(DownloadedState state)
    {
        this.state = state;
    }

    /**
     * Compares enum constants by identity. It returns true only when the state differed and was
     * replaced, so passing the same state twice gives true, then false.
     */
    public boolean updateState(DownloadedState state)
    {
        boolean stateChanged = false;
        if (this.state != state)
        {
            this.state = state;
            stateChanged = true;
        }
        return stateChanged;
    }

    public String getLocalfileUri()
    {
        return localfileUri;
    }

    public void setLocalfileUri(String localfileUri)
    {
        this.localfileUri = localfileUri;
    }

    /**
     * Stores the value and returns true when it differs from the held one by reference. Passing
     * null while null is held gives false.
     */
    public boolean updateLocalfileUri(String localfileUri)
    {
        boolean localfileUriChanged = false;
        if (this.localfileUri != localfileUri)
        {
            this.localfileUri = localfileUri;
            localfileUriChanged = true;
        }
        return localfileUriChanged;
    }

    public int getRemainingLicenses()
    {
        return remainingLicenses;
    }

    public void setRemainingLicenses(int remainingLicenses)
    {
        this.remainingLicenses = remainingLicenses;
    }


    /**
     * Returns true only when the count actually changes: going from 3 to 3 gives false, from 3 to
     * 2 gives true.
     */
    public boolean updateRemainingLicenses(int remainingLicenses)
    {
        boolean remainingLicensesChanged = false;
        if (this.remainingLicenses != remainingLicenses)
        {
            this.remainingLicenses = remainingLicenses;
            remainingLicensesChanged = true;
        }
        return remainingLicensesChanged;
    }

    public int getDownloadProgress()
    {
        return downloadProgress;
    }

    public void setDownloadProgress(int downloadProgress)
    {
        this.downloadProgress = downloadProgress;
    }

    /**
     * Follows the same change-reporting rule, so repeating an identical progress value reports
     * false.
     */
    public boolean updateDownloadProgress(int downloadProgress)
    {
        boolean downloadProgressChanged = false;
        if (this.downloadProgress != downloadProgress)
        {
            this.downloadProgress = downloadProgress;
            downloadProgressChanged = true;
        }
        return downloadProgressChanged;
    }

    public void setAlternativeLicense(int alternativeLicense)
    {
        this.alternativeLicense = alternativeLicense;
    }

    public int getAlternativeLicense()
    {
        return alternativeLicense;
    }

    public String getTitle()
    {
        return title;
    }

    public void setTitle(String title)
    {
        this.title = title;
    }

    public String getArtist()
    {
        return artist;
    }

    public void setArtist(String artist)
    {
        this.artist = artist;
    }

    public String getThumb()
    {
        return thumb;
    }

    public void setThumb(String thumb)
    {
        this.thumb = thumb;
    }

    public int getDuration()
    {
        return duration;
    }

    public void setDuration(int duration)
    {
        this.duration = duration;
    }
}
