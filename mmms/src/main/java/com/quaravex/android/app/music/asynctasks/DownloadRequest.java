/*
 * Carries the details of one track download as a Parcelable: wallet, artist, album and track ids
 * and names, the local file URI, the delivery URL and a force flag. A Parcel stores values without
 * names, so writeToParcel and readFromParcel must handle the fields in the same order and with the
 * same types. The CREATOR rebuilds an instance through the private constructor, which calls
 * readFromParcel.
 */
package com.quaravex.android.app.music.asynctasks;

import android.os.Parcel;
import android.os.Parcelable;

public class DownloadRequest implements Parcelable {

	private long walletId;
	private String artistName;
	private long artistId;
	private String albumArtist;
	private String albumTitle;
	private long albumId;
	private int trackNumber;
	private String trackTitle;
	private long trackId;
	private String localFileUri;
	private String deliveryUrl;
	/**
	 * Boxed Boolean starting at false; writeToParcel unboxes it, so it must hold a value whenever
	 * the request is written.
	 */
	private Boolean forceReDownload = false;

	/**
	 * Leaves ids and numbers at 0 and strings null until the setters run.
	 */
	public DownloadRequest() {

	}

	private DownloadRequest(Parcel in) {
		readFromParcel(in);
	}

	public long getWalletId() {
		return walletId;
	}

	public void setWalletId(long walletId) {
		this.walletId = walletId;
	}

	public String getArtistName() {
		return artistName;
	}

	public void setArtistName(String artistName) {
		this.artistName = artistName;
	}

	public long getArtistId() {
		return artistId;
	}

	public void setArtistId(long artistId) {
		this.artistId = artistId;
	}

	public String getAlbumArtist() {
		return albumArtist;
	}

	public void setAlbumArtist(String albumArtist) {
		this.albumArtist = albumArtist;
	}

	public String getAlbumTitle() {
		return albumTitle;
	}

	public void setAlbumTitle(String albumTitle) {
		this.albumTitle = albumTitle;
	}

	public long getAlbumId() {
		return albumId;
	}

	public void setAlbumId(long albumId) {
		this.albumId = albumId;
	}

	public int getTrackNumber() {
		return trackNumber;
	}

	public void setTrackNumber(int trackNumber) {
		this.trackNumber = trackNumber;
	}

	public String getTrackTitle() {
		return trackTitle;
	}

	public long getTrackId() {
		return trackId;
	}

	public void setTrackId(long trackId) {
		this.trackId = trackId;
	}

	public void setTrackTitle(String trackTitle) {
		this.trackTitle = trackTitle;
	}

	public String getLocalFileUri() {
		return localFileUri;
	}

	public void setLocalFileUri(String localFileUri) {
		this.localFileUri = localFileUri;
	}

	public String getDeliveryUrl() {
		return deliveryUrl;
	}

	public void setDeliveryUrl(String deliveryUrl) {
		this.deliveryUrl = deliveryUrl;
	}

	public Boolean getForceReDownload() {
		return forceReDownload;
	}

	public void setForceReDownload(Boolean forceReDownload) {
		this.forceReDownload = forceReDownload;
	}

	@Override
	public int describeContents() {
		// 0 declares that the parcelled contents hold no file descriptors.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The order of these twelve writes is the format: adding a field means adding it at the
		// same position in readFromParcel, or every later value is read from the wrong slot.
		dest.writeLong(walletId);
		dest.writeString(artistName);
		dest.writeLong(artistId);
		dest.writeString(albumArtist);
		dest.writeString(albumTitle);
		dest.writeLong(albumId);
		dest.writeInt(trackNumber);
		dest.writeString(trackTitle);
		dest.writeLong(trackId);
		dest.writeString(localFileUri);
		dest.writeString(deliveryUrl);
		dest.writeInt(forceReDownload ? 1 : 0);
	}

	public void readFromParcel(Parcel in) {
		walletId = in.readLong();
		artistName = in.readString();
		artistId = in.readLong();
		albumArtist = in.readString();
		albumTitle = in.readString();
		albumId = in.readLong();
		trackNumber = in.readInt();
		trackTitle = in.readString();
		trackId = in.readLong();
		localFileUri = in.readString();
		deliveryUrl = in.readString();
		// The flag travels as 1 or 0; only 1 reads back as true, so any other int gives false.
		forceReDownload = in.readInt() == 1 ? true : false;
	}

	/**
	 * newArray returns an array of nulls of the requested size, which the Parcel code then fills
	 * through createFromParcel.
	 */
	public static final Parcelable.Creator<DownloadRequest> CREATOR = new Parcelable.Creator<DownloadRequest>() {
		public DownloadRequest createFromParcel(Parcel in) {
			return new DownloadRequest(in);
		}

		public DownloadRequest[] newArray(int size) {
			return new DownloadRequest[size];
		}
	};
}
