package com.quaravex.android.app.music.models.view;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Aggregated ViewModel for the promotion popup.
 * 
 */
public class PromotionPopupViewModel extends AbstractViewModel {
    /**
     * Standard class for making a Parcelable type out of a complex object.
     */
    public static final Parcelable.Creator<PromotionPopupViewModel> CREATOR = new Parcelable.Creator<PromotionPopupViewModel>() {
        // Parcel order is fixed by writeToParcel; createFromParcel and the parcel constructor rely
        // on readFromParcel mirroring it exactly.
        @SuppressWarnings("javadoc")
        public PromotionPopupViewModel createFromParcel(Parcel aParcel) {
            return new PromotionPopupViewModel(aParcel);
        }
        
        public PromotionPopupViewModel[] newArray(int aSize) {
            return new PromotionPopupViewModel[aSize];
        }
    };
    
    /**
     * Name of the "promotion_id" attribute in the JSONObject.
     */
    public static final String JSON_PROMOTION_ID = "promotion_id";
    
    /**
     * Name of the "promotion_name" attribute in the JSONObject.
     */
    public static final String JSON_PROMOTION_NAME = "promotion_name";
    
    /**
     * Name of the "subscription_id" attribute in the JSONObject.
     */
    public static final String JSON_SUBSCRIPTION_ID = "subscription_id";
    
    /**
     * Name of the "image_url" attribute in the JSONObject.
     */
    public static final String JSON_IMAGE_URL = "image_url";
    
    /**
     * Name of the "valid_from" attribute in the JSONObject.
     */
    public static final String JSON_VALID_FROM = "valid_from";
    
    /**
     * Name of the "valid_to" attribute in the JSONObject.
     */
    public static final String JSON_VALID_TO = "valid_to";
    
    /**
     * Name of the "enabled" attribute in the JSONObject.
     */
    public static final String JSON_ENABLED = "enabled";
    
    /**
     * Name of the "negative_button" attribute in the JSONObject.
     */
    public static final String JSON_NEGATIVE_BUTTON = "negative_button";
    
    /**
     * Name of the "positive_button" attribute in the JSONObject.
     */
    public static final String JSON_POSITIVE_BUTTON = "positive_button";
    
    /**
     * Name of the "screen_change_count" attribute in the JSONObject.
     */
    public static final String JSON_SCREEN_CHANGE_COUNT = "screen_change_count";
    
    /**
     * Name of the "referrer" attribute in the JSONObject.
     */
    public static final String JSON_REFFERER = "referrer";
    
    /**
     * Fields are boxed, so a model built without JSON holds nulls. writeToParcel unboxes
     * subscriptionId, validFrom, validTo, enabled and screenChangeCount, so all five must be set
     * before the model is parceled.
     */
    private String promotionId;
    private String promotionName;
    private Integer subscriptionId;
    private String imageUrl;
    private Long validFrom;
    private Long validTo;
    private Boolean enabled;
    private String negativeButton;
    private String positiveButton;
    private Integer screenChangeCount;
    private String referrer;
    
    /**
     * @return the promotionId
     */
    public String getPromotionId() {
        return promotionId;
    }
    
    /**
     * @param aPromotionId the promotionId to set
     */
    public void setPromotionId(String aPromotionId) {
        promotionId = aPromotionId;
    }
    
    /**
     * @return the promotionName
     */
    public String getPromotionName() {
        return promotionName;
    }
    
    /**
     * @param aPromotionName the promotionName to set
     */
    public void setPromotionName(String aPromotionName) {
        promotionName = aPromotionName;
    }
    
    /**
     * @return the subscriptionId
     */
    public Integer getSubscriptionId() {
        return subscriptionId;
    }
    
    /**
     * @param aSubscriptionId the subscriptionId to set
     */
    public void setSubscriptionId(Integer aSubscriptionId) {
        subscriptionId = aSubscriptionId;
    }
    
    /**
     * @return the imageUrl
     */
    public String getImageUrl() {
        return imageUrl;
    }
    
    /**
     * @param aImageUrl the imageUrl to set
     */
    public void setImageUrl(String aImageUrl) {
        imageUrl = aImageUrl;
    }
    
    /**
     * @return the validFrom
     */
    public Long getValidFrom() {
        return validFrom;
    }
    
    /**
     * @param aValidFrom the validFrom to set
     */
    public void setValidFrom(Long aValidFrom) {
        validFrom = aValidFrom;
    }
    
    /**
     * @return the validTo
     */
    public Long getValidTo() {
        return validTo;
    }
    
    /**
     * @param aValidTo the validTo to set
     */
    public void setValidTo(Long aValidTo) {
        validTo = aValidTo;
    }
    
    /**
     * @return the enabled
     */
    public Boolean getEnabled() {
        return enabled;
    }
    
    /**
     * @param aEnabled the enabled to set
     */
    public void setEnabled(Boolean aEnabled) {
        enabled = aEnabled;
    }
    
    /**
     * @return the negativeButton
     */
    public String getNegativeButton() {
        return negativeButton;
    }
    
    /**
     * @param aNegativeButton the negativeButton to set
     */
    public void setNegativeButton(String aNegativeButton) {
        negativeButton = aNegativeButton;
    }
    
    /**
     * @return the positiveButton
     */
    public String getPositiveButton() {
        return positiveButton;
    }
    
    /**
     * @param aPositiveButton the positiveButton to set
     */
    public void setPositiveButton(String aPositiveButton) {
        positiveButton = aPositiveButton;
    }
    
    /**
     * @return the screenChangeCount
     */
    public Integer getScreenChangeCount() {
        return screenChangeCount;
    }
    
    /**
     * @param aScreenChangeCount the screenChangeCount to set
     */
    public void setScreenChangeCount(Integer aScreenChangeCount) {
        screenChangeCount = aScreenChangeCount;
    }
    
    /**
     * @return the referrer
     */
    public String getReferrer() {
        return referrer;
    }
    
    /**
     * @param aReferrer the referrer to set
     */
    public void setReferrer(String aReferrer) {
        referrer = aReferrer;
    }
    
    /**
     * Default constructor.
     */
    public PromotionPopupViewModel() {
        super();
    }
    
    /**
     * Constructor meant for de-serialization with parcelables.
     * 
     * @param aParcel The parcel containing the necessary information
     */
    public PromotionPopupViewModel(Parcel aParcel) {
        readFromParcel(aParcel);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void writeToParcel(Parcel aDestination, int aFlags) {
        // Fields are written in a fixed order that readFromParcel must mirror exactly. Adding,
        // removing or reordering a field here needs the same change there, or every later value is
        // read from the wrong position.
        aDestination.writeString(promotionId);
        aDestination.writeString(promotionName);
        aDestination.writeInt(subscriptionId);
        aDestination.writeString(imageUrl);
        aDestination.writeLong(validFrom);
        aDestination.writeLong(validTo);
        // The Boolean is stored as one byte, 1 for true and 0 for false. readFromParcel treats any
        // non-zero byte as true.
        aDestination.writeByte((byte) (enabled ? 1 : 0));
        aDestination.writeString(negativeButton);
        aDestination.writeString(positiveButton);
        aDestination.writeInt(screenChangeCount);
        aDestination.writeString(referrer);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void readFromParcel(Parcel aParcel) {
        // Reads in the same order as writeToParcel writes. After a round trip the boxed numeric
        // and boolean fields are never null, because readInt, readLong and readByte always yield a
        // primitive.
        promotionId = aParcel.readString();
        promotionName = aParcel.readString();
        subscriptionId = aParcel.readInt();
        imageUrl = aParcel.readString();
        validFrom = aParcel.readLong();
        validTo = aParcel.readLong();
        enabled = aParcel.readByte() != 0;
        negativeButton = aParcel.readString();
        positiveButton = aParcel.readString();
        screenChangeCount = aParcel.readInt();
        referrer = aParcel.readString();
    }
    
    /**
     * Parses the date in aDate to milliseconds.
     * 
     * @param aDate the date to parse
     * @return the time in milliseconds, zero in case of a parsing error
     */
    private long parseDateToMillis(String aDate) {
        long millis = 0; // default used in case the parsing failed
        // The pattern requires milliseconds and a numeric offset such as "+0100". Input without
        // the ".SSS" part fails to parse and yields 0. A new formatter is made on each call, so
        // this SimpleDateFormat is never shared between threads.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.GERMANY);
        
        Date date;
        try {
            // replaces a trailing zulu "Z" with "+0000" so the pattern matches
            date = simpleDateFormat.parse(aDate.replaceAll("Z$", "+0000"));
            // Passing through Calendar gives the same instant as the parsed Date. The result is
            // epoch milliseconds, independent of the device time zone.
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            millis = calendar.getTimeInMillis();
        } catch (ParseException e) {
            // Nothing
        }
        
        // Zero doubles as the failure marker, so a caller cannot tell a failed parse from the
        // epoch itself. A null aDate is not caught and throws NullPointerException at replaceAll.
        return millis;
    }
    
    /**
     * Parses the aJSONObject into a PromotionPopupViewModel object.
     * 
     * @param aJSONObject the JSONObject to be parsed
     * @return the parsed PromotionPopupViewModel
     * @throws JSONException
     *             if parsing fails
     */
    public static PromotionPopupViewModel parseJSON(JSONObject aJSONObject)
            throws JSONException {
        
        // A null aJSONObject yields this empty model with every field null.
        PromotionPopupViewModel promotionPopupViewModel = new PromotionPopupViewModel();
        
        if (aJSONObject != null) {
            // Every key is read with a get method, so a missing or mistyped key throws
            // JSONException and aborts the whole parse. No field here is optional.
            promotionPopupViewModel.setPromotionId(aJSONObject.getString(JSON_PROMOTION_ID));
            promotionPopupViewModel.setPromotionName(aJSONObject.getString(JSON_PROMOTION_NAME));
            promotionPopupViewModel.setSubscriptionId(aJSONObject.getInt(JSON_SUBSCRIPTION_ID));
            promotionPopupViewModel.setImageUrl(aJSONObject.getString(JSON_IMAGE_URL));
            // parseDateToMillis uses no instance state; it is called on the new model only because
            // it is an instance method. Unparseable dates become 0 instead of failing the parse.
            promotionPopupViewModel.setValidFrom(promotionPopupViewModel.parseDateToMillis(aJSONObject.getString(JSON_VALID_FROM)));
            promotionPopupViewModel.setValidTo(promotionPopupViewModel.parseDateToMillis(aJSONObject.getString(JSON_VALID_TO)));
            promotionPopupViewModel.setEnabled(aJSONObject.getBoolean(JSON_ENABLED));
            promotionPopupViewModel.setNegativeButton(aJSONObject.getString(JSON_NEGATIVE_BUTTON));
            promotionPopupViewModel.setPositiveButton(aJSONObject.getString(JSON_POSITIVE_BUTTON));
            promotionPopupViewModel.setScreenChangeCount(aJSONObject.getInt(JSON_SCREEN_CHANGE_COUNT));
            promotionPopupViewModel.setReferrer(aJSONObject.getString(JSON_REFFERER));
        }
        
        return promotionPopupViewModel;
    }
    
}
