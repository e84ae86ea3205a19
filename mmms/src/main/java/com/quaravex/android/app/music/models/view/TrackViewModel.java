/*
 * Holds one track's display data. It is filled either from a JSON object by parseJSON or from a
 * Parcel through CREATOR, and flattened again by writeToParcel. writeToParcel and readFromParcel
 * share one fixed field sequence, starting with the inherited id and price. TileViewModel appends
 * its own fields after calling both super methods, so the two methods here must always change
 * together. Defaults set at declaration (TRACK type, album purchasable) survive wherever parseJSON
 * does not overwrite them.
 */
package com.quaravex.android.app.music.models.view;

import android.os.Parcel;
import android.os.Parcelable;

import com.quaravex.android.app.music.constants.Constants;

import java.util.Date;

import org.json.JSONObject;

public class TrackViewModel extends ArticleViewModel {

    private String title;
    private int trackNumber;
    private long artistId;
    private String artistName;
    private long length; // in seconds
    private int numberOfTracks;
    private String imageUrl;
    /**
     * Defaults to TRACK, which parseJSON also uses when collectionItemType is missing or JSON
     * null.
     */
    private SingleType singleType = SingleType.TRACK;
    private long albumId;
    private String albumArtist;
    private String albumTitle;
    private long releaseDate;
    /**
     * Neither this nor walletId is set by parseJSON; only the setters or a parcel read fill them.
     */
    private String remotefileUrl;
    private long walletId;
    private boolean bundleOnly;
    private Boolean albumPurchasable;

    {
    	// Starts true, and parseJSON never sets it, so every parsed track reports its album as
    	// purchasable until the setter or a parcel read changes it.
    	albumPurchasable = true;
    }
    
    public TrackViewModel()	{
    	
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getTrackNumber() {
        return trackNumber;
    }

    public void setTrackNumber(int trackNumber) {
        this.trackNumber = trackNumber;
    }

    public long getArtistId() {
        return artistId;
    }

    public void setArtistId(long artistId) {
        this.artistId = artistId;
    }

    public String getArtistName() {
        return artistName;
    }

    public void setArtistName(String artistName) {
        this.artistName = artistName;
    }

    public long getLength() {
        return length;
    }

    public void setLength(long length) {
        this.length = length;
    }

    public int getNumberOfTracks() {
        return numberOfTracks;
    }

    public void setNumberOfTracks(int numberOfTracks) {
        this.numberOfTracks = numberOfTracks;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }
    
    public SingleType getSingleType() {
		return singleType;
	}

	public void setSingleType(SingleType singleType) {
		this.singleType = singleType;
	}

	public long getAlbumId() {
		return albumId;
	}

	public void setAlbumId(long albumId) {
		this.albumId = albumId;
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

	public long getReleaseDate() {
		return releaseDate;
	}

	public void setReleaseDate(long releaseDate) {
		this.releaseDate = releaseDate;
	}

	public String getRemotefileUrl() {
		return remotefileUrl;
	}

	public void setRemotefileUrl(String remotefileUrl) {
		this.remotefileUrl = remotefileUrl;
	}

	public long getWalletId() {
		return walletId;
	}

	public void setWalletId(long walletId) {
		this.walletId = walletId;
	}

	public boolean isBundleOnly() {
		return bundleOnly;
	}

	public void setBundleOnly(boolean bundleOnly) {
		this.bundleOnly = bundleOnly;
	}

	public Boolean isAlbumPurchasable() {
		return albumPurchasable;
	}

	public void setAlbumPurchasable(Boolean albumPurchasable) {
		this.albumPurchasable = albumPurchasable;
	}

	// Parcelable implementation
    
    private TrackViewModel(Parcel parcel) {
        super();
        // Fills the new instance in the same order writeToParcel produced; CREATOR is the shown
        // caller.
        readFromParcel(parcel);
    }

    public static final Parcelable.Creator<TrackViewModel> CREATOR = new Parcelable.Creator<TrackViewModel>()	{
    	
        public TrackViewModel createFromParcel(Parcel parcel) {
            return new TrackViewModel(parcel);
        }
        
        public TrackViewModel[] newArray(int size)	{
            return new TrackViewModel[size];
        }
        
    };

    @Override
	public void writeToParcel(Parcel out, int flags) {
    	// This sequence is the wire format: id, track fields, price, then album and wallet data.
    	// readFromParcel must read the same types in the same order, and TileViewModel's fields
    	// follow directly after the last write.
    	out.writeLong(id);
    	out.writeString(title);
    	out.writeInt(trackNumber);
    	out.writeLong(artistId);
    	out.writeString(artistName);
    	out.writeLong(length);
    	out.writeInt(numberOfTracks);
        out.writeParcelable(price, flags);
        out.writeString(imageUrl);
        // A null type is written as an empty string, which readFromParcel passes to
        // SingleType.resolveFromValue like any other value.
        out.writeString(singleType == null ? "" : singleType.toString());
        out.writeLong(albumId);
        out.writeString(albumArtist);
        out.writeString(albumTitle);
        out.writeLong(releaseDate);
        out.writeString(remotefileUrl);
        out.writeLong(walletId);
        // Booleans travel as ints, 1 for true and 0 for false, and are decoded by comparing with
        // 1.
        out.writeInt(bundleOnly ? 1 : 0);
        out.writeInt(albumPurchasable ? 1 : 0);
    }

    @Override
    public void readFromParcel(Parcel in) {
    	id = in.readLong();
    	title = in.readString();
    	trackNumber = in.readInt();
    	artistId = in.readLong();
    	artistName = in.readString();
        length = in.readLong();
        numberOfTracks = in.readInt();
        // The PriceViewModel class loader lets the parcel rebuild the nested price written by
        // writeParcelable.
        price = (PriceViewModel) in.readParcelable(PriceViewModel.class.getClassLoader());
        imageUrl = in.readString();
        singleType = SingleType.resolveFromValue(in.readString());
        albumId = in.readLong();
        albumArtist = in.readString();
        albumTitle = in.readString();
        releaseDate = in.readLong();
        remotefileUrl = in.readString();
        walletId = in.readLong();
        bundleOnly = in.readInt() == 1;
        albumPurchasable = in.readInt() == 1;
    }
  
    // JSON parsing
    
    public static TrackViewModel parseJSON(final JSONObject json) {    	
    	TrackViewModel trackView = new TrackViewModel();
    	
    	// A null argument yields a model holding only defaults: numeric fields 0, strings null,
    	// type TRACK, album purchasable true.
    	if (json != null) {
    		// optLong and optInt return 0 for missing keys, so absent data cannot be told apart
    		// from a real zero.
    		trackView.setId(json.optLong("id"));
    		
    		// Artist
    		JSONObject artistJSON = json.optJSONObject("artist");
    		if (artistJSON != null) {
    			trackView.setArtistId(artistJSON.optLong("id"));
    			// Without an artist object both artist fields keep their defaults; a missing name
    			// inside it becomes an empty string.
    			trackView.setArtistName(artistJSON.optString("name"));
    		}
    		
    		// Duration
    		trackView.setLength(json.optLong("durationInSecs"));
    		
    		// Number of tracks
    		trackView.setNumberOfTracks(json.optInt("nrOfTracks"));
    		
    		// Track title
    		trackView.setTitle(json.optString("title"));
    		
    		// Track number
    		trackView.setTrackNumber(json.optInt("trackNr"));
    		
    		// Price
		    JSONObject priceJSON = json.optJSONObject("price");
		    // Price is replaced only when a price object is present; otherwise the inherited value
		    // is left as it was.
		    if (priceJSON != null) {
			    trackView.price = PriceViewModel.parseJSON(priceJSON);
		    }

    		// Thumbnail URL
    		trackView.setImageUrl(json.optString("thumbnailURL", null));
    		
    		// Single type
    		trackView.setSingleType(
        			json.isNull("collectionItemType") 
        			? SingleType.TRACK 
        			: SingleType.resolveFromValue(
    					json.optString("collectionItemType", null)));
    		
    		// Album information
    		trackView.setAlbumId(json.optLong("albumId"));
    		// isNull is true for an absent key or an explicit JSON null, and both cases store
    		// null.
    		trackView.setAlbumArtist(json.isNull("albumArtist") ? null : json.optString("albumArtist"));
    		trackView.setAlbumTitle(json.isNull("albumTitle") ? null : json.optString("albumTitle"));
    		trackView.setReleaseDate(json.optLong("releaseDate"));

			//Bundle only
			trackView.setBundleOnly(json.optBoolean("bundleOnly"));
    	}
    	
    	return trackView;
    }
    
    /**
     * Example: 185 seconds becomes a Date 185000 ms after the epoch, which the shared format from
     * Constants renders; the text depends on that format's pattern and time zone.
     */
    public static String toMinuteSecondDisplay(long seconds)	{
    	// Formats the number of seconds as minutes and seconds
    	return Constants.TRACK_DURATION_MINUTE_SECOND_FORMAT.format(new Date(1000L * seconds));
    }
}
