/*
 * Holds a page's label, layout type, campaign id, auto-select flag, title and release id beside
 * the inherited id, and moves them through Android Parcels. CREATOR builds instances with the
 * private Parcel constructor, which fills the fields via readFromParcel, so writing and reading
 * must keep one field order.
 */
package com.quaravex.android.app.music.models.view;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Page view model.
 */
public class PageViewModel extends IdViewModel {

    private String label;

    /**
     * Crosses a parcel as its string value and comes back through PageType.resolveFromValue, so a
     * string that matches no constant gives null.
     */
    private PageType pageType;

    private String campaignId;

    private boolean autoSelectPaymentOption;

    private String title;

    private long releaseId;

    public String getLabel() {
        return this.label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public PageType getPageType() {
        return this.pageType;
    }

    public void setPageType(PageType pageType) {
        this.pageType = pageType;
    }

    public String getCampaignId() {
        return this.campaignId;
    }

    public void setCampaignId(String campaignId) {
        this.campaignId = campaignId;
    }

    public boolean isAutoSelectPaymentOption() {
        return this.autoSelectPaymentOption;
    }

    public void setAutoSelectPaymentOption(boolean autoSelectPaymentOption) {
        this.autoSelectPaymentOption = autoSelectPaymentOption;
    }

    /**
     * Returns the title.
     *
     * @return the title
     */
    public String getTitle() {
        return title;
    }

    /**
     * Set the title.
     *
     * @param title
     *            the title to set
     */
    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Returns the release id.
     *
     * @return the release id
     */
    public long getReleaseId() {
        return releaseId;
    }

    /**
     * Set the release id.
     *
     * @param releaseId
     *            the release id to set
     */
    public void setReleaseId(long releaseId) {
        this.releaseId = releaseId;
    }

    /**
     * Default constructor.
     */
    public PageViewModel() {
        super();
    }

    private PageViewModel(Parcel in) {
        readFromParcel(in);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Parcel values are read back by position, so this order must match readFromParcel
        // exactly; pageType must be non-null here or toString throws.
        dest.writeLong(id);
        dest.writeString(label);
        dest.writeString(pageType.toString());
        dest.writeString(campaignId);
        // The flag travels as a byte, 1 for true and 0 for false; the reader treats any nonzero
        // byte as true.
        dest.writeByte((byte) (autoSelectPaymentOption ? 1 : 0));
        dest.writeString(title);
        dest.writeLong(releaseId);
    }

    @Override
    public void readFromParcel(Parcel in) {
        id = in.readLong();
        label = in.readString();
        // Maps the stored text back to a constant, e.g. "grid" to GRID; unmatched text yields
        // null.
        pageType = PageType.resolveFromValue(in.readString());
        campaignId = in.readString();
        autoSelectPaymentOption = in.readByte() != 0;
        title = in.readString();
        releaseId = in.readLong();
    }

    public static final Parcelable.Creator<PageViewModel> CREATOR = new Parcelable.Creator<PageViewModel>() {
        @Override
        public PageViewModel createFromParcel(Parcel source) {
            return new PageViewModel(source);
        }

        @Override
        public PageViewModel[] newArray(int size) {
            return new PageViewModel[size];
        }
    };
}
