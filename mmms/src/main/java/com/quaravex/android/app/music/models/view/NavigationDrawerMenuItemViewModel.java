package com.quaravex.android.app.music.models.view;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Navigation drawer menu item view model.
 */
public class NavigationDrawerMenuItemViewModel implements Parcelable {

    /**
     * Key names for these values; they are not part of the parcel format.
     */
    public static final String ATTRIBUTE_SET_NAVIGATION_POSITION = "navigationPosition";

    public static final String ATTRIBUTE_CAMPAIGN_ID = "campaignId";

    public static final String DEFAULT_CAMPAIGN_ID = "defaultCampaignId";

    private String title;

    private long mapiId;

    private int iconResId;

    private String iconUrl;

    private String url;

    private String genreId;

    private long categoryId;

    private String campaignId;

    private String defaultCampaignId;

    private boolean commonItem;

    private DrawerItemContentType contentType;

    /**
     * lastInSection and selected are not parcelled, so an item rebuilt from a Parcel has both
     * false.
     */
    private boolean lastInSection = false;

    private boolean selected = false;

    /**
     * Default constructor of {@link NavigationDrawerMenuItemViewModel}
     */
    public NavigationDrawerMenuItemViewModel() {
    }

    /**
     * Used only by CREATOR; every field comes from the parcel.
     */
    private NavigationDrawerMenuItemViewModel(Parcel in) {
        readFromParcel(in);
    }

    /**
     * Constructor.
     *
     * @param title
     *            the title to set
     * @param iconResId
     *            the icon resource id to set
     * @param itemType
     *            the item type to set
     * @param commonItem
     *            the common item flag to set
     */
    public NavigationDrawerMenuItemViewModel(String title, int iconResId, DrawerItemContentType itemType,
            boolean commonItem) {
        this.title = title;
        this.iconResId = iconResId;
        this.contentType = itemType;
        this.commonItem = commonItem;
    }

    /**
     * The value strings are what writeToParcel stores. Changing one changes what readFromParcel
     * maps back.
     */
    public enum DrawerItemContentType {
        VOUCHER("voucher"), //
        WALLET("wallet"), //
        SETTINGS("settings"), //
        HELP("help"), //
        TRACK("track"), //
        ALBUM("album"), //
        AUDIO_BOOK("audiobook"), //
        ARTIST("artist"), //
        GENRE("genre"), //
        CATEGORY("category"), //
        URL("url");

        private final String value;

        private DrawerItemContentType(final String value) {
            this.value = value;
        }

        /**
         * Exact, case-sensitive match; null never matches.
         */
        public boolean equalsName(String otherName) {
            return (otherName == null) ? false : value.equals(otherName);
        }

        @Override
        public String toString() {
            return this.value;
        }

        /**
         * Linear scan over all constants. Returns null for null or an unknown value.
         */
        public static DrawerItemContentType resolveFromValue(final String value) {
            for (DrawerItemContentType fileLocationType : DrawerItemContentType.values()) {
                if (fileLocationType.equalsName(value)) {
                    return fileLocationType;
                }
            }
            return null;
        }

    }

    /**
     * Returns the title.
     *
     * @return the title
     */
    public String getTitle() {
        return this.title;
    }

    /**
     * Set title.
     *
     * @param title
     *            the title to set
     */
    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Returns the mapi id.
     *
     * @return the mapi id
     */
    public long getMapiId() {
        return this.mapiId;
    }

    /**
     * Set mapi id.
     *
     * @param mapiId
     *            the mapi id to set
     */
    public void setMapiId(long mapiId) {
        this.mapiId = mapiId;
    }

    /**
     * Returns the icon resource id.
     *
     * @return the icon resource id
     */
    public int getIconResId() {
        return this.iconResId;
    }

    /**
     * Set icon resource id.
     *
     * @param iconResId
     *            the icon resource id to set
     */
    public void setIconResId(int iconResId) {
        this.iconResId = iconResId;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    /**
     * Returns the item type.
     *
     * @return the item type
     */
    public DrawerItemContentType getContentType() {
        return this.contentType;
    }

    /**
     * Set the content type.
     *
     * @param itemType
     *            the content type to set
     */
    public void setContentType(DrawerItemContentType itemType) {
        this.contentType = itemType;
    }

    /**
     * Returns true if the drawer item is a common item.
     *
     * @return the common item flag
     */
    public boolean isCommonItem() {
        return this.commonItem;
    }

    /**
     * Set the common item flag.
     *
     * @param commonItem
     *            the commonItem to set item
     */
    public void setCommonItem(boolean commonItem) {
        this.commonItem = commonItem;
    }

    public String getUrl() {
        return this.url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getGenreId() {
        return this.genreId;
    }

    public void setGenreId(String genreId) {
        this.genreId = genreId;
    }

    public long getCategoryId() {
        return this.categoryId;
    }

    public void setCategoryId(long categoryId) {
        this.categoryId = categoryId;
    }

    public String getCampaignId() {
        return this.campaignId;
    }

    public void setCampaignId(String campaignId) {
        this.campaignId = campaignId;
    }

    public String getDefaultCampaignId() {
        return defaultCampaignId;
    }

    public void setDefaultCampaignId(String defaultCampaignId) {
        this.defaultCampaignId = defaultCampaignId;
    }

    public void setLastInSection(boolean lastInSection) {
        this.lastInSection = lastInSection;
    }

    public boolean isLastInSection() {
        return lastInSection;
    }

    /**
     * Sets the flag read by isSelected.
     */
    public void setSection(boolean selected) {
        this.selected = selected;
    }

    public boolean isSelected() {
        return selected;
    }

    /**
     * 0 means the parcel carries no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Order must match readFromParcel field for field. contentType must be non-null, since
     * toString is called on it.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(mapiId);
        dest.writeInt(iconResId);
        dest.writeString(iconUrl);
        // Booleans travel as a byte, 1 or 0, and are read back as "not 0".
        dest.writeByte((byte) (commonItem ? 1 : 0));
        dest.writeString(title);
        dest.writeString(url);
        dest.writeString(genreId);
        dest.writeLong(categoryId);
        dest.writeString(campaignId);
        dest.writeString(defaultCampaignId);
        dest.writeString(contentType.toString());
    }

    public void readFromParcel(Parcel in) {
        mapiId = in.readLong();
        iconResId = in.readInt();
        iconUrl = in.readString();
        commonItem = in.readByte() != 0;
        title = in.readString();
        url = in.readString();
        genreId = in.readString();
        categoryId = in.readLong();
        campaignId = in.readString();
        defaultCampaignId = in.readString();
        // An unrecognised string leaves contentType null.
        contentType = DrawerItemContentType.resolveFromValue(in.readString());
    }

    public static final Creator<NavigationDrawerMenuItemViewModel> CREATOR = new Creator<NavigationDrawerMenuItemViewModel>() {
        @Override
        public NavigationDrawerMenuItemViewModel createFromParcel(Parcel source) {
            return new NavigationDrawerMenuItemViewModel(source);
        }

        @Override
        public NavigationDrawerMenuItemViewModel[] newArray(int size) {
            return new NavigationDrawerMenuItemViewModel[size];
        }
    };
}
