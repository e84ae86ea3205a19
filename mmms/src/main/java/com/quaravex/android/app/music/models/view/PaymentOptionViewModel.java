/*
 * Models a payment option with credits, expiry, duration, amount, purchase type, package and
 * price, built by parseJSON from a JSON object or by CREATOR from a Parcel. The public constructor
 * runs clearPaymentOptionViewmodel, so string fields start empty rather than null, which lets
 * isSinglePurchase call equals on packageId. The id and price fields are inherited.
 */
package com.quaravex.android.app.music.models.view;

import android.os.Parcel;
import android.os.Parcelable;

import com.quaravex.android.app.music.R;
import com.quaravex.android.app.music.constants.Constants;
import com.quaravex.android.app.music.utils.log.Logger;

import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentOptionViewModel extends ArticleViewModel {

	private String name;

	public String getName() {
		return this.name;
	}

	public void setName(String name) {
		this.name = name;
	}

	private String description;

	public String getDescription() {
		return this.description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	private long expiryDate;

	public long getExpiryDate() {
		return this.expiryDate;
	}

	public void setExpiryDate(long expiryDate) {
		this.expiryDate = expiryDate;
	}

	private int initialCredits;

	public int getInitialCredits() {
		return this.initialCredits;
	}

	public void setInitialCredits(int initialCredits) {
		this.initialCredits = initialCredits;
	}

	private int remainingCredits;

	public int getRemainingCredits() {
		return this.remainingCredits;
	}

	public void setRemainingCredits(int remainingCredits) {
		this.remainingCredits = remainingCredits;
	}

	private String purchaseId;

	public String getPurchaseId() {
		return this.purchaseId;
	}

	public void setPurchaseId(String purchaseId) {
		this.purchaseId = purchaseId;
	}

	private String optionId;

	public String getOptionId() {
		return this.optionId;
	}

	public void setOptionId(String optionId) {
		this.optionId = optionId;
	}

	private String durationUnit;

	public String getDurationUnit() {
		return this.durationUnit;
	}

	public void setDurationUnit(String durationUnit) {
		this.durationUnit = durationUnit;
	}

	private int durationValue;

	public Integer getDurationValue() {
		return this.durationValue;
	}

	/**
	 * The Integer argument is unboxed into an int field, so null throws NullPointerException.
	 */
	public void setDurationValue(Integer durationValue) {
		this.durationValue = durationValue;
	}

	private int amount;

	public int getAmount() {
		return this.amount;
	}

	public void setAmount(int amount) {
		this.amount = amount;
	}

	private PurchaseType purchaseType;

	public PurchaseType getPurchaseType() {
		return this.purchaseType;
	}

	public void setPurchaseType(PurchaseType purchaseType) {
		this.purchaseType = purchaseType;
	}

	private String packetImg;

	public void setPacketImg(String packetImg) {
		this.packetImg = packetImg;
	}

	public String getPacketImg() {
		return this.packetImg;
	}

	private String campaignId;

	public String getCampaignId() {
		return this.campaignId;
	}

	public void setCampaignId(String campaignId) {
		this.campaignId = campaignId;
	}

	private String packageId;

	public String getPackageId() {
		return this.packageId;
	}

	public void setPackageId(String packageId) {
		this.packageId = packageId;
	}

	public PaymentOptionViewModel() {
		super();
		// Id, price and purchaseType are not reset, so purchaseType stays null until a setter,
		// parseJSON or readFromParcel supplies it.
		clearPaymentOptionViewmodel();
	}

	private PaymentOptionViewModel(Parcel in) {
		readFromParcel(in);
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Parcel values are read by position, so this order must match readFromParcel field for
		// field.
		dest.writeLong(id);
		dest.writeString(name);
		dest.writeString(description);
		dest.writeParcelable(price, flags);
		dest.writeLong(expiryDate);
		dest.writeInt(remainingCredits);
		dest.writeString(purchaseId);
		dest.writeString(optionId);
		dest.writeString(durationUnit);
		dest.writeInt(durationValue);
		dest.writeInt(amount);
		// A null purchaseType is written as the text "null" instead of calling toString on null.
		dest.writeString(purchaseType == null ? "null" : purchaseType.toString());
		dest.writeString(packetImg);
		dest.writeString(campaignId);
		dest.writeString(packageId);
	}

	@Override
	public void readFromParcel(Parcel in) {
		id = in.readLong();
		name = in.readString();
		description = in.readString();
		price = in.readParcelable(PriceViewModel.class.getClassLoader());
		expiryDate = in.readLong();
		remainingCredits = in.readInt();
		purchaseId = in.readString();
		optionId = in.readString();
		durationUnit = in.readString();
		durationValue = in.readInt();
		amount = in.readInt();
		purchaseType = PurchaseType.resolveFromValue(in.readString());
		packetImg = in.readString();
		campaignId = in.readString();
		packageId = in.readString();
	}

	public static final Parcelable.Creator<PaymentOptionViewModel> CREATOR = new Parcelable.Creator<PaymentOptionViewModel>() {
		@Override
		public PaymentOptionViewModel createFromParcel(Parcel source) {
			return new PaymentOptionViewModel(source);
		}

		@Override
		public PaymentOptionViewModel[] newArray(int size) {
			return new PaymentOptionViewModel[size];
		}
	};

	public static PaymentOptionViewModel parseJSON(JSONObject jo) throws JSONException {
		PaymentOptionViewModel paymentOption = new PaymentOptionViewModel();
		// A null object returns the freshly cleared model.
		if (jo != null) {
			// getString and getInt throw JSONException when id, purchaseId, name, description or
			// amount is missing, while the opt calls fall back to 0 or an empty string. The option
			// id is set first so the expiry warning can name it.
			paymentOption.setOptionId(jo.getString("id"));
			paymentOption.setPurchaseId(jo.getString("purchaseId"));
			// An absent key and an explicit JSON null both skip parsing, leaving expiryDate at 0.
			String expiryDate = jo.isNull("expiryDate") ? null : jo.optString("expiryDate", null);
			if (expiryDate != null) {
				try {
					paymentOption.setExpiryDate(Constants.ISO_8601_FORMAT.parse(expiryDate).getTime());
				} catch (ParseException e) {
					// A bad date is only logged; parsing goes on with expiryDate still 0.
					Logger.warn(R.string.paymentOptions_parseJSON_parseExpiryDateFailed, e, paymentOption.getOptionId());
				}
			}
			paymentOption.setName(jo.getString("name"));
			paymentOption.setDescription(jo.getString("description"));
			paymentOption.setInitialCredits(jo.optInt("initialCredit"));
			paymentOption.setRemainingCredits(jo.optInt("remainingCredit"));
			paymentOption.setPurchaseType(PurchaseType.resolveFromValue(jo.optString("purchaseType")));
			paymentOption.setAmount(jo.getInt("amount"));
			paymentOption.setPacketImg(jo.optString("packetImg"));
			JSONObject jsonPrice = jo.optJSONObject("price");
			if (jsonPrice != null) {
				paymentOption.setPrice(PriceViewModel.parseJSON(jsonPrice));
			}
			paymentOption.setDurationUnit(jo.optString("durationUnit"));
			paymentOption.setDurationValue(jo.optInt("durationValue"));
			paymentOption.setPackageId(jo.optString("packageId"));
		}
		return paymentOption;
	}

	public PriceType getPurchaseTypeAsPriceType() {
		// PURCHASE maps to MONEY, USAGE to CREDIT, any other type to null; a null purchaseType
		// throws NullPointerException.
		return purchaseType.equals(PurchaseType.PURCHASE) ? PriceType.MONEY : (purchaseType.equals(PurchaseType.USAGE) ? PriceType.CREDIT : null);
	}

	public boolean isSingleTrackPaymentOption() {
		// Credits 1/1 with unit "unknown" qualify, since the unit is compared ignoring case, but
		// 1/0 does not; a null purchaseType throws.
		return purchaseType.equals(PurchaseType.PURCHASE) && remainingCredits == 1 && initialCredits == 1
				&& "UNKNOWN".equalsIgnoreCase(durationUnit);
	}
	
    public boolean isSinglePurchase() {
        // The match is case-sensitive, and a null packageId, e.g. from setPackageId(null), throws
        // NullPointerException.
        return packageId.equals("SINGLE_PURCHASE");
    }

	/**
	 * Resets strings to empty and numbers to 0; id, price and purchaseType keep their values.
	 */
	public void clearPaymentOptionViewmodel() {
		optionId = "";
		name = "";
		description = "";
		expiryDate = 0;
		initialCredits = 0;
		remainingCredits = 0;
		purchaseId = "";
		durationUnit = "";
		durationValue = 0;
		amount = 0;
		packetImg = "";
		campaignId = "";
		packageId = "";
	}
}
