package com.quaravex.android.app.music.models.view;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents a subscription.
 * 
 */
public class SubscriptionViewModel extends ArticleViewModel {
    
    /**
     * Standard class for making a Parcelable type out of a complex object.
     */
    public static final Parcelable.Creator<SubscriptionViewModel> CREATOR = new Parcelable.Creator<SubscriptionViewModel>() {
        
        public SubscriptionViewModel createFromParcel(Parcel aSource) {
            return new SubscriptionViewModel(aSource);
        }
        
        public SubscriptionViewModel[] newArray(int aSize) {
            return new SubscriptionViewModel[aSize];
        }
    };
    
    private boolean active;
    
    private String name;
    
    private String description;
    
    private long expiryDate;
    
    private int remainingCredits;
    
    private int duration;
    
    private DurationUnit durationUnit;
    
    private String durationLabel;
    
    private boolean cancellable;
    
    /**
     * Constructor for subscription view model.
     */
    public SubscriptionViewModel() {
        super();
    }
    
    /**
     * Constructor for subscription view model.
     * 
     * @param aParcel
     *            the Parcel in which to store the instance data
     */
    private SubscriptionViewModel(Parcel aParcel) {
        readFromParcel(aParcel);
    }

    @Override
    public void writeToParcel(Parcel aDestination, int aFlags) {
        // Id needs to be written at the beginning because reading from Id will
        // happen at the beginning of readFromParcel too.
        aDestination.writeLong(id);

        // Every field after id is written in the order readFromParcel reads it, so both methods
        // must change together.
        aDestination.writeByte((byte) (active ? 1 : 0));
        aDestination.writeString(name);
        aDestination.writeString(description);
        // price is inherited. It is written with writeParcelable and read back with
        // PriceViewModel's class loader, so it may be null but must otherwise be a PriceViewModel.
        aDestination.writeParcelable(price, aFlags);
        aDestination.writeLong(expiryDate);
        aDestination.writeInt(remainingCredits);
        aDestination.writeInt(duration);
        // A null durationUnit is written as an empty string. On read the string
        // goes back through DurationUnit.resolveFromValue.
        aDestination.writeString(durationUnit != null ? durationUnit.toString() : "");
        aDestination.writeString(durationLabel);
        aDestination.writeByte((byte) (cancellable ? 1 : 0));
    }
    
    @Override
    public void readFromParcel(Parcel aParcel) {
        // id is read first to match writeToParcel.
        id = aParcel.readLong();
        
        active = aParcel.readByte() != 0;
        name = aParcel.readString();
        description = aParcel.readString();
        price = (PriceViewModel) aParcel.readParcelable(PriceViewModel.class.getClassLoader());
        expiryDate = aParcel.readLong();
        remainingCredits = aParcel.readInt();
        duration = aParcel.readInt();

        durationUnit = DurationUnit.resolveFromValue(aParcel.readString());
        durationLabel = aParcel.readString();

        cancellable = aParcel.readByte() != 0;
    }
    
    /**
     * Gets active.
     * 
     * @return the active
     */
    public boolean isActive() {
        return active;
    }
    
    /**
     * Set active.
     * 
     * @param aActive
     *            the active to set
     */
    public void setActive(boolean aActive) {
        active = aActive;
    }
    
    /**
     * Gets name.
     * 
     * @return the name
     */
    public String getName() {
        return name;
    }
    
    /**
     * Set name.
     * 
     * @param aName
     *            the name to set
     */
    public void setName(String aName) {
        name = aName;
    }
    
    /**
     * Gets description.
     * 
     * @return the description
     */
    public String getDescription() {
        return description;
    }
    
    /**
     * Set description.
     * 
     * @param aDescription
     *            the description to set
     */
    public void setDescription(String aDescription) {
        description = aDescription;
    }
    
    /**
     * Gets expiryDate.
     * 
     * @return the expiryDate
     */
    public long getExpiryDate() {
        return expiryDate;
    }
    
    /**
     * Set expiryDate.
     * 
     * @param aExpiryDate
     *            the expiryDate to set
     */
    public void setExpiryDate(long aExpiryDate) {
        expiryDate = aExpiryDate;
    }
    
    /**
     * Gets RemainingCredits.
     * 
     * @return the remaining credit
     */
    public int getRemainingCredits() {
        return remainingCredits;
    }
    
    /**
     * Set RemainingCredits.
     * 
     * @param aRemainingCredits
     *            the remaining credit to set
     */
    public void setRemainingCredits(int aRemainingCredits) {
        remainingCredits = aRemainingCredits;
    }
    
    /**
     * Gets duration.
     * 
     * @return the duration
     */
    public int getDuration() {
        return duration;
    }
    
    /**
     * Sets duration.
     * 
     * @param aDuration
     *            the duration to set
     */
    public void setDuration(int aDuration) {
        duration = aDuration;
    }
    
    /**
     * Gets durationUnit.
     * 
     * @return the durationUnit
     */
    public DurationUnit getDurationUnit() {
        return durationUnit;
    }
    
    /**
     * Sets durationUnit.
     * 
     * @param aDurationUnit
     *            the durationUnit to set
     */
    public void setDurationUnit(DurationUnit aDurationUnit) {
        durationUnit = aDurationUnit;
    }
    
    /**
     * Gets duration label.
     * 
     * @return the durationLabel
     */
    public String getDurationLabel() {
        return durationLabel;
    }
    
    /**
     * Sets duration label.
     * 
     * @param aDurationLabel the durationLabel to set
     */
    public void setDurationLabel(String aDurationLabel) {
        durationLabel = aDurationLabel;
    }
    
    /**
     * Gets cancellable.
     * 
     * @return the cancellable
     */
    public boolean isCancellable() {
        return cancellable;
    }
    
    /**
     * Sets cancellable.
     * 
     * @param aCancellable
     *            the cancellable to set
     */
    public void setCancellable(boolean aCancellable) {
        cancellable = aCancellable;
    }
    
    /**
     * Parses the JSONObject into a SubscriptionViewModel object.
     * 
     * @param aJSONObject
     *            the JSONObject to be parsed
     * @return the parsed SubscriptionViewModel
     * @throws JSONException
     *             if parsing fails
     */
    public static SubscriptionViewModel parseJSON(JSONObject aJSONObject)
            throws JSONException {
        
        SubscriptionViewModel subscription = new SubscriptionViewModel();
        
        if (aJSONObject != null) {
            // optLong gives 0 when "id" is missing or not numeric.
            subscription.setId(aJSONObject.optLong("id"));
            // A missing or JSON null "active" counts as active. Any other value goes through
            // getBoolean, which throws JSONException when the value is not a boolean.
            subscription.setActive(aJSONObject.isNull("active")
                    || aJSONObject.getBoolean("active"));
            
            // price is set only when "price" holds an object; otherwise it is left as it was.
            JSONObject priceJSONObject = aJSONObject.optJSONObject("price");
            if (priceJSONObject != null) {
                PriceViewModel price = PriceViewModel
                        .parseJSON(priceJSONObject);
                subscription.setPrice(price);
            }
            
            // The JSON key is singular, "remainingCredit". Missing numbers default to 0, missing
            // strings to "".
            subscription.setRemainingCredits(aJSONObject
                    .optInt("remainingCredit"));
            subscription.setDuration(aJSONObject.optInt("duration"));
            subscription.setDurationUnit(DurationUnit.resolveFromValue(aJSONObject
                    .optString("durationUnit")));
            subscription.setDurationLabel(aJSONObject.optString("durationLabel"));
            subscription.setDescription(aJSONObject.optString("description"));
            subscription.setExpiryDate(aJSONObject.optLong("expiryDate"));
            // The name is taken from the "packageName" key.
            subscription.setName(aJSONObject.optString("packageName"));
            subscription.setCancellable(aJSONObject.optBoolean("cancellable", false));
        }
        
        return subscription;
    }
    
    /**
     * Converts the current viewmodel to a duration text.
     * 
     * @param aContext
     *            the context used for the localized strings
     * @return the localized duration text
     */
    public String toDurationText(Context aContext) {
        // duration both selects the plural form and fills the format argument. Returns null when
        // no unit is set.
        return (durationUnit != null) ? aContext.getResources()
                .getQuantityString(durationUnit.getLocalizedNameResId(),
                        duration, duration) : null;
    }
}
