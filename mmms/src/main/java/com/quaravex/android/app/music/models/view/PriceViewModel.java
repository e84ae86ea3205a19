package com.quaravex.android.app.music.models.view;

import android.os.Parcel;
import android.os.Parcelable;

import com.quaravex.android.app.music.constants.Constants;
import com.quaravex.android.app.music.utils.Utils;

import org.json.JSONObject;

/**
 * Price view model.
 */
public class PriceViewModel extends AbstractViewModel {

    private PriceType priceType;

    private String price;

    /**
     * Default constructor.
     */
    public PriceViewModel() {
        super();
    }

    private PriceViewModel(Parcel in) {
        readFromParcel(in);
    }

    /**
     * Returns the price type.
     *
     * @return the price type
     */
    public PriceType getPriceType() {
        return priceType;
    }

    /**
     * Set the price type.
     *
     * @param priceType
     *            the price type to set
     */
    public void setPriceType(PriceType priceType) {
        this.priceType = priceType;
    }

    /**
     * Returns the price.
     *
     * @return the price
     */
    public String getPrice() {
        return price;
    }

    /**
     * Set the price.
     *
     * @param price
     *            the price to set
     */
    public void setPrice(String price) {
        this.price = price;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // priceType must be non-null, since toString is called on it. Order must match
        // readFromParcel.
        dest.writeString(priceType.toString());
        dest.writeString(price);
    }

    @Override
    public void readFromParcel(Parcel in) {
        // An unrecognised string gives a null priceType.
        priceType = PriceType.resolveFromValue(in.readString());
        price = in.readString();
    }

    public static final Parcelable.Creator<PriceViewModel> CREATOR = new Parcelable.Creator<PriceViewModel>() {
        @Override
        public PriceViewModel createFromParcel(Parcel source) {
            return new PriceViewModel(source);
        }

        @Override
        public PriceViewModel[] newArray(int size) {
            return new PriceViewModel[size];
        }
    };

    /**
     * Parses a json object and returns the price view model.
     *
     * @param jo
     *            the json object containing the price view model information to
     *            set
     * @return the price view model
     */
    public static PriceViewModel parseJSON(JSONObject jo) {
        // A null object returns a model with both fields null.
        PriceViewModel model = new PriceViewModel();
        if (jo != null) {
            // The null fallback makes a missing key yield a null type instead of an attempt to
            // match "".
            model.setPriceType(PriceType.resolveFromValue(jo.optString("priceType", null)));
            model.setPrice(Utils.toLocaleNumber(jo.optString("price", null), Constants.APP_LOCALE));
        }
        return model;
    }
}
