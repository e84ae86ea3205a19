package com.quaravex.android.app.music.models.view;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Track view model extended with tile attributes. The parcel carries all TrackViewModel fields
 * first, then dataSourceIndex, weight, url, contentType, categoryId, genreId and campaignId.
 */
public class TileViewModel extends TrackViewModel {
	
	public static final String ATTRIBUTE_URL = "appUrl";
	public static final String ATTRIBUTE_CONTENT_TYPE = "contentType";
	public static final String ATTRIBUTE_CAMPAIGN_ID = "campaignId";
	public static final String ATTRIBUTE_CATEGORY_ID = "categoryId";
	public static final String ATTRIBUTE_GENRE_ID = "genreId";
	
	private int dataSourceIndex;
	private int weight;
	private TeaserContentType contentType;
	private String url;
	private long categoryId;
	private String genreId;
	private String campaignId;

	/**
	 * Index of the data source from which this item came.
	 */
	public int getDataSourceIndex() {
		return dataSourceIndex;
	}

	/**
	 * Index of the data source from which this item came.
	 */
	public void setDataSourceIndex(int dataSourceIndex) {
		this.dataSourceIndex = dataSourceIndex;
	}

	/**
	 * The weight of the item.
	 */
	public int getWeight() {
		return weight;
	}

	/**
	 * The weight of the item.
	 */
	public void setWeight(int weight) {
		this.weight = weight;
	}

	/**
	 * The type of the tile.
	 */
	public TeaserContentType getContentType() {
		return contentType;
	}

	/**
	 * The type of the tile.
	 */
	public void setContentType(TeaserContentType contentType) {
		this.contentType = contentType;
	}

	/**
	 * Url string.
     */
	public String getUrl() {
		return url;
	}

	/**
	 * Url string.
	 */
	public void setUrl(String url) {
		this.url = url;
	}

	/**
	 * The category id.
	 */
	public long getCategoryId() {
		return categoryId;
	}

	/**
	 * The category id.
	 */
	public void setCategoryId(long categoryId) {
		this.categoryId = categoryId;
	}

	/**
	 * The genre id.
     */
	public String getGenreId() {
		return genreId;
	}

	/**
	 * The genre id.
     */
	public void setGenreId(String genreId) {
		this.genreId = genreId;
	}

	public String getCampaignId() {
		return campaignId;
	}

	public void setCampaignId(String campaignId) {
		this.campaignId = campaignId;
	}

	// Parcelable implementation
	
	private TileViewModel(Parcel parcel) {
        super();
        // The overridden readFromParcel reads the TrackViewModel fields before the tile fields,
        // matching the order in writeToParcel.
        readFromParcel(parcel);
    }
    
    public TileViewModel() {
        super();
    }

    /**
     * Declared here so that a parcel written by this class is rebuilt as a TileViewModel, not as
     * the parent type.
     */
    public static final Parcelable.Creator<TileViewModel> CREATOR = new Parcelable.Creator<TileViewModel>()	{
    	
        public TileViewModel createFromParcel(Parcel parcel) {
            return new TileViewModel(parcel);
        }
        
        public TileViewModel[] newArray(int size)	{
            return new TileViewModel[size];
        }
        
    };

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The parent's fields must go first, because readFromParcel reads them first.
        super.writeToParcel(out, flags);
        
        // These writes must stay in the same order and types as the reads in
        // readFromParcel.
        out.writeInt(dataSourceIndex);
        out.writeInt(weight);
        out.writeString(url);
        out.writeValue(contentType);
        out.writeLong(categoryId);
        out.writeString(genreId);
        out.writeString(campaignId);
    }
    
    @Override
    public void readFromParcel(Parcel in) {
        super.readFromParcel(in);
        
        dataSourceIndex = in.readInt();
        weight = in.readInt();
        url = in.readString();
        contentType = (TeaserContentType) in.readValue(TileViewModel.class.getClassLoader());
        categoryId = in.readLong();
        genreId = in.readString();
        campaignId = in.readString();
    }
}
