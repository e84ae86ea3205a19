package com.quaravex.android.app.music.models.view;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * This is a view model for teaser popup Items.
 * 
 */
public class TeaserPopupItemViewModel implements Parcelable {

	/**
	 * Attribute campaignId.
	 */
	public static final String ATTRIBUTE_CAMPAIGN_ID = "campaignId";

	/**
	 * Attribute mapiId.
	 */
	public static final String ATTRIBUTE_MAPI_ID = "mapiId";

	/**
	 * Attribute caption.
	 */
	public static final String ATTRIBUTE_CAPTION = "caption";

	/**
	 * Attribute thumbnailURL.
	 */
	public static final String ATTRIBUTE_THUMBNAIL_URL = "thumbnailURL";

	/**
	 * Attribute CategoryId.
	 */
	public static final String ATTRIBUTE_CATEGORY_ID = "categoryId";

	/**
	 * Attribute genreId.
	 */
	public static final String ATTRIBUTE_GENRE_ID = "genreId";

	/**
	 * Attribute contentType.
	 */
	public static final String ATTRIBUTE_CONTENT_TYPE = "contentType";

	/**
	 * Attribute appURL.
	 */
	public static final String ATTRIBUTE_URL = "appUrl";

	/**
	 * Parameterwrapper teaserPopupIntent.
	 */
	public static final String TEASER_POPUP_INTENT = "teaserPopUpIntent";

	public static final String DEFAULT_CAMPAIGN_ID = "defaultCampaignId";

	/**
	 * Teaser mapiId.
	 */
	private long mapiId;

	/**
	 * Teaser caption.
	 */
	private String caption;

	/**
	 * Teaser thumbnailURL.
	 */
	private String thumbnailURL;

	/**
	 * Teaser category id.
	 */
	private long categoryId;

	/**
	 * Teaser genre id.
	 */
	private String genreId;

	/**
	 * Teaser content type.
	 */
	private TeaserContentType contentType;

	/**
	 * Teaser contentURI.
	 */
	private String url;

	/**
	 * Teaser campaign id.
	 */
	private String campaignId;

	private String defaultCampaignId;

	/**
	 * Gets mapiId.
	 * 
	 * @return the mapiId
	 */
	public long getMapiId() {
		return mapiId;
	}

	/**
	 * Teaser mapiId.
	 * 
	 * @param aMapiId
	 *            the mapiId to set
	 */
	public void setMapiId(long aMapiId) {
		mapiId = aMapiId;
	}

	/**
	 * Gets caption.
	 * 
	 * @return the caption
	 */
	public String getCaption() {
		return caption;
	}

	/**
	 * Teaser caption.
	 * 
	 * @param aCaption
	 *            the caption to set
	 */
	public void setCaption(String aCaption) {
		caption = aCaption;
	}

	/**
	 * Gets thumbnailURL.
	 * 
	 * @return the thumbnailURL
	 */
	public String getThumbnailURL() {
		return thumbnailURL;
	}

	/**
	 * Teaser thumbnailURL.
	 * 
	 * @param aThumbnailURL
	 *            the thumbnailURL to set
	 */
	public void setThumbnailURL(String aThumbnailURL) {
		thumbnailURL = aThumbnailURL;
	}

	/**
	 * Gets categoryId.
	 * 
	 * @return the categoryId
	 */
	public long getCategoryId() {
		return categoryId;
	}

	/**
	 * Teaser categoryId.
	 * 
	 * @param aCategoryId
	 *            the categoryId to set
	 */
	public void setCategoryId(long aCategoryId) {
		categoryId = aCategoryId;
	}

	/**
	 * Gets genreId.
	 * 
	 * @return the genreId
	 */
	public String getGenreId() {
		return genreId;
	}

	/**
	 * Teaser genreId.
	 * 
	 * @param aGenreId
	 *            the genreId to set
	 */
	public void setGenreId(String aGenreId) {
		genreId = aGenreId;
	}

	/**
	 * Gets contentType.
	 * 
	 * @return the contentType
	 */
	public TeaserContentType getContentType() {
		return contentType;
	}

	/**
	 * Teaser contentType.
	 * 
	 * @param aContentType
	 *            the contentType to set
	 */
	public void setContentType(TeaserContentType aContentType) {
		contentType = aContentType;
	}

	/**
	 * Gets contentURI.
	 * 
	 * @return the contentURI
	 */
	public String getUrl() {
		return url;
	}

	/**
	 * Teaser contentURI.
	 * 
	 * @param aAppURL
	 *            the contentURI to set
	 */
	public void setUrl(String aAppURL) {
		url = aAppURL;
	}

	/**
	 * Gets campaignId.
	 * 
	 * @return the campaignId
	 */

	public String getCampaignId() {
		return campaignId;
	}

	/**
	 * Teaser campaignId.
	 * 
	 * @param aCampaignId
	 *            the campaignId to set
	 */
	public void setCampaignId(String aCampaignId) {
		campaignId = aCampaignId;
	}

	/**
	 * Gets defaultCampaignId.
	 * 
	 * @return the defaultCampaignId
	 */

	public String getDefaultCampaignId() {
		return defaultCampaignId;
	}

	/**
	 * Teaser defaultCampaignId.
	 * 
	 * @param aDefaultCampaignId
	 *            the defaultCampaignId to set
	 */
	public void setDefaultCampaignId(String aDefaultCampaignId) {
		defaultCampaignId = aDefaultCampaignId;
	}

	@Override
	public int describeContents() {
		// No file descriptors are written, so no content flags are reported.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {

		// Field order here must match readFromParcel exactly. contentType is written last, as its
		// string value.
		dest.writeLong(mapiId);
		dest.writeString(caption);
		dest.writeString(thumbnailURL);
		dest.writeLong(categoryId);
		dest.writeString(genreId);
		dest.writeString(url);
		dest.writeString(campaignId);
		dest.writeString(defaultCampaignId);
		// contentType must be set before parceling because toString is called on it directly. The
		// written string is the enum value, which resolveFromValue matches exactly.
		dest.writeString(contentType.toString());
	}

	/**
	 * Reads in the same order as writeToParcel. A content type string that matches no constant
	 * leaves contentType null.
	 */
	public void readFromParcel(Parcel src) {
		mapiId = src.readLong();
		caption = src.readString();
		thumbnailURL = src.readString();
		categoryId = src.readLong();
		genreId = src.readString();
		url = src.readString();
		campaignId = src.readString();
		defaultCampaignId = src.readString();
		contentType = TeaserContentType.resolveFromValue(src.readString());
	}

	/**
	 * Creator used to rebuild items from a parcel.
	 */
	public static final Parcelable.Creator<TeaserPopupItemViewModel> CREATOR = new Parcelable.Creator<TeaserPopupItemViewModel>() {
		@Override
		public TeaserPopupItemViewModel createFromParcel(Parcel src) {
			TeaserPopupItemViewModel item = new TeaserPopupItemViewModel();
			item.readFromParcel(src);
			return item;
		}

		@Override
		public TeaserPopupItemViewModel[] newArray(int size) {
			return new TeaserPopupItemViewModel[size];
		}
	};

}
