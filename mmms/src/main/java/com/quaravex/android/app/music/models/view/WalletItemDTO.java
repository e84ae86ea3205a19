/*
 * Builds purchased wallet entries from JSON, moves them between components as Parcelables, and
 * converts them into TrackViewModel instances. parseJSON rejects an object whose walletItemType
 * string does not resolve by returning null, fills the scalar fields, and for album and audiobook
 * entries parses each nested object recursively, tagging children with the parent's articleId in
 * collectionId. writeToParcel and readFromParcel handle the inherited id and price alongside this
 * class's own fields, in one fixed order. collectionArticles is not part of the parcel, so an
 * object rebuilt from a parcel has null there.
 */
package com.quaravex.android.app.music.models.view;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One purchased wallet entry. Album and audiobook entries also hold their contained items in
 * collectionArticles.
 */
public class WalletItemDTO extends ArticleViewModel {

    private long articleId;
    private String articleTitle;
    private long duration;
    private String artistName;
    private int numberOfTracks;
    private String thumbnailUrl;
    private int remainingLicenses;
    private String priceString;
    /**
     * Starts as TRACK for a new instance. parseJSON replaces it with the resolved type, and the
     * parcel stores it through toString, e.g. AUDIO_BOOK becomes "audiobook".
     */
    private WalletItemType walletItemType = WalletItemType.TRACK;
    private int trackNumber;
    private long purchaseDate;
    private String albumArtist;
    private String albumTitle;
    /**
     * Filled only by parseJSON for ALBUM and AUDIO_BOOK entries. Other types keep null.
     */
    private ArrayList<WalletItemDTO> collectionArticles;
    /**
     * For a child parsed inside a collection this holds the parent's articleId. A top-level parsed
     * item keeps the default 0.
     */
    private long collectionId;
    /**
     * Tri-state: null means unknown. The parcel encodes null as -1.
     */
    private Boolean albumPurchasable;

    /**
     * albumPurchasable is left null here. Only parseJSON, the setter or a parcel byte other than
     * -1 gives it a value.
     */
    public WalletItemDTO() {
        super();
    }

    public WalletItemType getWalletItemType() {
        return walletItemType;
    }

    public void setWalletItemType(WalletItemType walletItemType) {
        this.walletItemType = walletItemType;
    }

    public long getArticleId() {
        return articleId;
    }

    public void setArticleId(long articleId) {
        this.articleId = articleId;
    }

    public String getArticleTitle() {
        return articleTitle;
    }

    public void setArticleTitle(String articleTitle) {
        this.articleTitle = articleTitle;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public String getArtistName() {
        return artistName;
    }

    public void setArtistName(String artistName) {
        this.artistName = artistName;
    }

    public int getNumberOfTracks() {
        return numberOfTracks;
    }

    public void setNumberOfTracks(int numberOfTracks) {
        this.numberOfTracks = numberOfTracks;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    public int getRemainingLicenses() {
        return remainingLicenses;
    }

    public void setRemainingLicenses(int remainingLicenses) {
        this.remainingLicenses = remainingLicenses;
    }

    public int getTrackNumber() {
        return trackNumber;
    }

    public void setTrackNumber(int trackNumber) {
        this.trackNumber = trackNumber;
    }

    public long getPurchaseDate() {
        return purchaseDate;
    }

    public void setPurchaseDate(long purchaseDate) {
        this.purchaseDate = purchaseDate;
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

    public String getPriceString() {
        return priceString;
    }

    public void setPriceString(String priceString) {
        this.priceString = priceString;
    }

    public Boolean isAlbumPurchasable() {
        return albumPurchasable;
    }

    public void setAlbumPurchasable(Boolean albumPurchasable) {
        this.albumPurchasable = albumPurchasable;
    }

    public long getCollectionId() {
        return collectionId;
    }

    public void setCollectionId(long collectionId) {
        this.collectionId = collectionId;
    }

    /**
     * Returns the stored list itself, so changes made by the caller change this item's children.
     */
    public ArrayList<WalletItemDTO> getCollectionArticles() {
        return collectionArticles;
    }

    public void setCollectionArticles(ArrayList<WalletItemDTO> collectionArticles) {
        this.collectionArticles = collectionArticles;
    }

    // Parcelable implementation

    private WalletItemDTO(Parcel parcel) {
        // The field initialisers run before this call, so walletItemType is TRACK and
        // albumPurchasable is null until the parcel values overwrite them.
        super();
        // Reads this class's layout only. A parcel written by another ArticleViewModel subclass
        // would be misread, because the field order differs.
        readFromParcel(parcel);
    }

    /**
     * Makes a parcel rebuild as WalletItemDTO rather than as the parent type.
     */
    public static final Parcelable.Creator<WalletItemDTO> CREATOR = new Parcelable.Creator<WalletItemDTO>()	{

        public WalletItemDTO createFromParcel(Parcel parcel) {
            return new WalletItemDTO(parcel);
        }

        public WalletItemDTO[] newArray(int size)	{
            return new WalletItemDTO[size];
        }

    };

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Writes the inherited id and price directly. Every write must match readFromParcel in
        // order and type.
        out.writeLong(id);
        // walletItemType must be non-null here. On read, a string it cannot resolve becomes null.
        out.writeString(walletItemType.toString());
        out.writeLong(articleId);
        out.writeString(articleTitle);
        out.writeLong(duration);
        out.writeString(artistName);
        out.writeInt(numberOfTracks);
        out.writeString(thumbnailUrl);
        out.writeInt(remainingLicenses);
        out.writeInt(trackNumber);
        out.writeLong(purchaseDate);
        // The nested price sits between purchaseDate and albumArtist. readFromParcel reads it at
        // the same position, using PriceViewModel's class loader.
        out.writeParcelable(price, flags);
        out.writeString(albumArtist);
        out.writeString(albumTitle);
        out.writeString(priceString);
        out.writeLong(collectionId);

        // Byte encoding is 1 for true, 0 for false and -1 for null.
        if (albumPurchasable != null){
            // For example, Boolean.TRUE is written as 1 and Boolean.FALSE as 0.
            out.writeByte((byte) (albumPurchasable ? 1 : 0));
        } else {
            out.writeByte((byte) (-1));
        }
    }

    @Override
    public void readFromParcel(Parcel in) {
        // Reads mirror writeToParcel exactly. Moving or retyping any single read shifts every
        // later field.
        id = in.readLong();
        walletItemType = WalletItemType.resolveFromValue(in.readString());
        articleId = in.readLong();
        articleTitle = in.readString();
        duration = in.readLong();
        artistName = in.readString();
        numberOfTracks = in.readInt();
        thumbnailUrl = in.readString();
        remainingLicenses = in.readInt();
        trackNumber = in.readInt();
        purchaseDate = in.readLong();
        price = (PriceViewModel) in.readParcelable(PriceViewModel.class.getClassLoader());
        albumArtist = in.readString();
        albumTitle = in.readString();
        priceString = in.readString();
        collectionId = in.readLong();

        byte purchaseByte = in.readByte();
        // On -1 the field is left untouched. An object built by the parcel constructor therefore
        // keeps null.
        if (purchaseByte != -1){
            // Any byte other than 0 and -1 is read as true, not only 1.
            albumPurchasable = (purchaseByte != 0 ? true : false);
        }
    }

    // JSON parsing

    public static WalletItemDTO parseJSON(final JSONObject json) {
        WalletItemDTO walletItemView = new WalletItemDTO();

        // Item type
        if (WalletItemType.resolveFromValue(json.optString("walletItemType")) != null) {
            // Absent numeric keys give 0 through optLong and optInt, so a partial object still
            // yields an item.
            walletItemView.setId(json.optLong("id"));
            // Resolves the same string a second time. It cannot be null here, because the guard
            // above has already accepted it.
            walletItemView.setWalletItemType(WalletItemType.resolveFromValue(json.optString("walletItemType")));
            walletItemView.setArticleId(json.optLong("articleId"));
            // Missing string keys give an empty string, not null. Only the album fields below use
            // isNull to produce null.
            walletItemView.setArticleTitle(json.optString("articleTitle"));
            walletItemView.setDuration(json.optLong("durationInSecs"));
            walletItemView.setArtistName(json.optString("artistName"));
            walletItemView.setNumberOfTracks(json.optInt("nrOfTracks"));
            walletItemView.setThumbnailUrl(json.optString("thumbnailURL"));
            walletItemView.setRemainingLicenses(json.optInt("remainingLicenses"));
            walletItemView.setTrackNumber(json.optInt("trackNr"));
            walletItemView.setPurchaseDate(json.optLong("purchaseDate"));
            walletItemView.setAlbumArtist(json.isNull("albumArtist") ? null : json.optString("albumArtist"));
            // The isNull guard turns a missing or JSON-null value into null instead of optString's
            // text.
            walletItemView.setAlbumTitle(json.isNull("albumTitle") ? null : json.optString("albumTitle", null));
            // optBoolean defaults to false, so a parsed item never has a null albumPurchasable.
            walletItemView.setAlbumPurchasable(json.optBoolean("isPurchasable"));

            // Price
            JSONObject priceJSON = json.optJSONObject("price");
            // priceString is set only alongside price. Without a price object both keep their
            // previous values.
            if (priceJSON != null) {
                // PriceViewModel.parseJSON does the nested parsing. The result is stored before
                // priceString is derived from it.
                walletItemView.setPrice(PriceViewModel.parseJSON(priceJSON));
                // priceString is the price object's toString, so its format depends on
                // PriceViewModel.
                walletItemView.setPriceString(walletItemView.getPrice().toString());
            }

            // Collection articles
            if (WalletItemType.ALBUM.equals(walletItemView.getWalletItemType()) ||
                    WalletItemType.AUDIO_BOOK.equals(walletItemView.getWalletItemType())) {

                // A fresh list is built for every collection entry, so sibling albums never share
                // children.
                ArrayList<WalletItemDTO> collectionArticles = new ArrayList<WalletItemDTO>();
                // A missing collectionArticles array leaves the list empty.
                JSONArray collectionArticlesJsonArray = json.optJSONArray("collectionArticles");
                // The null check sits in the loop condition, so a missing array skips the loop
                // without a separate branch.
                for (int i = 0; collectionArticlesJsonArray != null && i < collectionArticlesJsonArray.length(); i++) {
                    // optJSONObject returns null for an index that holds a non-object, such as a
                    // number or string.
                    JSONObject walletItemJson = collectionArticlesJsonArray.optJSONObject(i);
                    // Array elements that are not JSON objects are skipped.
                    if (walletItemJson != null) {
                        // Recursive parse. Nested objects without a recognised walletItemType are
                        // skipped.
                        WalletItemDTO artistCollectionArticle = WalletItemDTO.parseJSON(walletItemJson);
                        // Needed because the recursive parseJSON returns null for an unresolved
                        // type.
                        if (artistCollectionArticle != null) {
                            // Links each child to its parent through the parent's articleId, not its
                            // wallet id.
                            artistCollectionArticle.setCollectionId(walletItemView.getArticleId());
                            // Children keep the JSON array order.
                            collectionArticles.add(artistCollectionArticle);
                        }
                    }
                }
                // Set even when the list is empty, so collection types always end with a non-null
                // list after parsing.
                walletItemView.setCollectionArticles(collectionArticles);
            }
        } else {
            // The caller gets null instead of a partly filled object for an unknown or absent
            // walletItemType.
            walletItemView = null;
        }

        return walletItemView;
    }

    /**
     * The track's id comes from articleId, and this entry's own id becomes walletId. The type is
     * mapped by matching the wallet type's string against SingleType.resolveFromValue.
     */
    public TrackViewModel toTrackViewModel() {
        // duration, remainingLicenses, purchaseDate, price and collectionArticles are not copied,
        // so the track keeps TrackViewModel's defaults for those.
        TrackViewModel trackViewModel = new TrackViewModel();
        trackViewModel.setId(articleId);
        trackViewModel.setSingleType(SingleType.resolveFromValue(walletItemType.toString()));
        // Keeps the wallet entry's own id, so the track can be traced back to this entry after its
        // id is set to articleId.
        trackViewModel.setWalletId(id);
        trackViewModel.setTitle(articleTitle);
        trackViewModel.setArtistName(artistName);
        trackViewModel.setNumberOfTracks(numberOfTracks);
        trackViewModel.setImageUrl(thumbnailUrl);
        trackViewModel.setTrackNumber(trackNumber);
        trackViewModel.setAlbumArtist(albumArtist);
        trackViewModel.setAlbumTitle(albumTitle);
        trackViewModel.setTrackNumber(trackNumber);
        trackViewModel.setAlbumPurchasable(albumPurchasable);
        return trackViewModel;
    }

}
