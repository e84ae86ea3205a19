package com.quaravex.android.app.music.models.view;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents a textual content with its label, locale, mime type, headline
 * and content.
 * 
 */
public class TextualContentViewModel extends AbstractViewModel {
    
    /**
     * Standard class for making a Parcelable type out of a complex object.
     */
    public static final Parcelable.Creator<TextualContentViewModel> CREATOR = new Parcelable.Creator<TextualContentViewModel>() {
        @SuppressWarnings("javadoc")
        public TextualContentViewModel createFromParcel(Parcel aParcel) {
            return new TextualContentViewModel(aParcel);
        }
        
        public TextualContentViewModel[] newArray(int aSize) {
            return new TextualContentViewModel[aSize];
        }
    };
    
    private String contentLabel;
    private String locale;
    private String mimeType;
    private String headline;
    private String content;
    
    /**
     * Gets the contentLabel.
     * 
     * @return the contentLabel
     */
    public String getContentLabel() {
        return contentLabel;
    }
    
    /**
     * Sets the contentLabel.
     * 
     * @param aContentLabel
     *            the contentLabel to set
     */
    public void setContentLabel(String aContentLabel) {
        contentLabel = aContentLabel;
    }
    
    /**
     * Gets the locale.
     * 
     * @return the locale
     */
    public String getLocale() {
        return locale;
    }
    
    /**
     * Sets the locale.
     * 
     * @param aLocale
     *            the locale to set
     */
    public void setLocale(String aLocale) {
        locale = aLocale;
    }
    
    /**
     * Gets the mimeType.
     * 
     * @return the mimeType
     */
    public String getMimeType() {
        return mimeType;
    }
    
    /**
     * Sets the mimeType.
     * 
     * @param aMimeType
     *            the mimeType to set
     */
    public void setMimeType(String aMimeType) {
        mimeType = aMimeType;
    }
    
    /**
     * Gets the headline.
     * 
     * @return the headline
     */
    public String getHeadline() {
        return headline;
    }
    
    /**
     * Sets the headline.
     * 
     * @param aHeadline
     *            the headline to set
     */
    public void setHeadline(String aHeadline) {
        headline = aHeadline;
    }
    
    /**
     * Gets the content.
     * 
     * @return the content
     */
    public String getContent() {
        return content;
    }
    
    /**
     * Sets the content.
     * 
     * @param aContent
     *            the content to set
     */
    public void setContent(String aContent) {
        content = aContent;
    }
    
    /**
     * Constructor for a textual content view model.
     */
    public TextualContentViewModel() {
        super();
    }
    
    /**
     * Constructor for a textual content view model.
     * 
     * @param aParcel
     *            the Parcel in which to store the instance data
     */
    public TextualContentViewModel(Parcel aParcel) {
        readFromParcel(aParcel);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void writeToParcel(Parcel aDestination, int aFlags) {
        
        // readFromParcel reads these five strings in exactly this order, so both methods must
        // change together.
        aDestination.writeString(contentLabel);
        aDestination.writeString(locale);
        aDestination.writeString(mimeType);
        aDestination.writeString(headline);
        aDestination.writeString(content);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void readFromParcel(Parcel aParcel) {
        
        contentLabel = aParcel.readString();
        locale = aParcel.readString();
        mimeType = aParcel.readString();
        headline = aParcel.readString();
        content = aParcel.readString();
    }
    
    /**
     * Parses the JSONObject into a TextualContentViewModel object.
     * 
     * @param aJSONObject
     *            the JSONObject to be parsed
     * @return the parsed TextualContentViewModel
     * @throws JSONException
     *             if parsing fails
     */
    public static TextualContentViewModel parseJSON(JSONObject aJSONObject)
            throws JSONException {
        
        // A null aJSONObject returns this model with all fields null.
        TextualContentViewModel textualContentViewModel = new TextualContentViewModel();
        
        if (aJSONObject != null) {
            // "contentLabel", "mimeType" and "content" are required and throw JSONException when
            // missing. "locale" and "headline" are optional and become "" when absent.
            textualContentViewModel.setContentLabel(aJSONObject
                    .getString("contentLabel"));
            textualContentViewModel.setLocale(aJSONObject.optString("locale"));
            textualContentViewModel.setMimeType(aJSONObject
                    .getString("mimeType"));
            textualContentViewModel.setHeadline(aJSONObject
                    .optString("headline"));
            textualContentViewModel.setContent(aJSONObject.getString("content"));
        }
        
        return textualContentViewModel;
    }
}
