package com.quaravex.android.app.music.models.view;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents the terms of usage.
 * 
 */
public class TermsOfUseViewModel extends AbstractViewModel {
	
	/**
	 * Standard class for making a Parcelable type out of a complex object.
	 */
	public static final Parcelable.Creator<TermsOfUseViewModel> CREATOR = new Parcelable.Creator<TermsOfUseViewModel>() {
		
		/**
		 * @param aSource the source to create the terms of use
		 * @return the terms of usage
		 */
		public TermsOfUseViewModel createFromParcel(final Parcel aSource) {
			return new TermsOfUseViewModel(aSource);
		}
		
		/**
		 * @param aSize
		 *        the size of the array to be created
		 * @return the created array
		 */
		public TermsOfUseViewModel[] newArray(final int aSize) {
			return new TermsOfUseViewModel[aSize];
		}
	};
	
	private String headline;
	
	private String text;

	/**
	 * @return the headline
	 */
	public String getHeadline() {
		return headline;
	}

	/**
	 * @param aHeadline the headline to set
	 */
	public void setHeadline(final String aHeadline) {
		headline = aHeadline;
	}

	/**
	 * @return the text
	 */
	public String getText() {
		return text;
	}

	/**
	 * @param aText the text to set
	 */
	public void setText(final String aText) {
		text = aText;
	}

	/**
	 * Constructor for the terms of usage.
	 */
	public TermsOfUseViewModel() {
		super();
	}
	
	/**
	 * Constructor for the terms of usage.
	 * @param aParcel the Parcel in which to store the instance data
	 */
	private TermsOfUseViewModel(final Parcel aParcel) {
		readFromParcel(aParcel);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void writeToParcel(final Parcel aDestination, final int aFlags) {

		// readFromParcel must read headline and text in this same order.
		aDestination.writeString(headline);
		aDestination.writeString(text);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void readFromParcel(final Parcel aParcel) {

		headline = aParcel.readString();
		text = aParcel.readString();
	}
	
    /**
     * Parses the JSONObject into a TermsOfUseViewModel object.
     * 
     * @param aJSONObject
     *            the JSONObject to be parsed
     * @return the parsed Terms of Use
     * @throws JSONException
     *             if parsing fails
     */	
    public static TermsOfUseViewModel parseJSON(final JSONObject aJSONObject) throws JSONException {
    	// There is no null check here. A null aJSONObject throws NullPointerException, and a
    	// missing "headline" or "text" throws JSONException.
    	TermsOfUseViewModel termsOfUse = new TermsOfUseViewModel();
		termsOfUse.setHeadline(aJSONObject.getString("headline"));
		termsOfUse.setText(aJSONObject.getString("text"));
    	return termsOfUse;
    }
}
