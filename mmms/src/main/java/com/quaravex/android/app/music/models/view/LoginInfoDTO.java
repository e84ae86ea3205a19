/*
 * LoginInfoDTO holds a login token, an expiration date and an msisdn. parseJSON fills a new
 * instance from a JSONObject through the setters. For passing between Android components,
 * writeToParcel flattens the three fields, and CREATOR rebuilds an instance through the private
 * Parcel constructor, which delegates to readFromParcel.
 */
package com.quaravex.android.app.music.models.view;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginInfoDTO extends AbstractViewModel {

	private String token;
	private long expirationDate;
	public String msisdn;

	/**
	 * Only "token" is required; a missing token throws JSONException. A missing expirationDate
	 * becomes 0 and a missing msisdn becomes "".
	 */
	public static LoginInfoDTO parseJSON(JSONObject jo) throws JSONException {
		LoginInfoDTO infos = new LoginInfoDTO();

		infos.setToken(jo.getString("token"));
		// optLong also yields 0 when the value cannot be read as a number, so 0 cannot be told
		// apart from a missing date.
		infos.setExpirationDate(jo.optLong("expirationDate"));
		infos.setMsisdn(jo.optString("msisdn"));

		return infos;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public long getExpirationDate() {
		return expirationDate;
	}

	public void setExpirationDate(long expirationDate) {
		this.expirationDate = expirationDate;
	}

	public String getMsisdn() {
		return msisdn;
	}

	public void setMsisdn(String msisdn) {
		this.msisdn = msisdn;
	}

	public LoginInfoDTO() {
		super();
	}

	/**
	 * Used only by CREATOR; the parcel must hold token, expiration date and msisdn in that order.
	 */
	private LoginInfoDTO(Parcel in) {
		readFromParcel(in);
	}

	public static final Parcelable.Creator<LoginInfoDTO> CREATOR = new Parcelable.Creator<LoginInfoDTO>() {
		@Override
		public LoginInfoDTO createFromParcel(Parcel source) {
			return new LoginInfoDTO(source);
		}

		@Override
		public LoginInfoDTO[] newArray(int size) {
			// The returned array holds only nulls until the caller fills it.
			return new LoginInfoDTO[size];
		}
	};

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Field order here must match readFromParcel exactly.
		dest.writeString(token);
		dest.writeLong(expirationDate);
		dest.writeString(msisdn);
	}

	@Override
	public void readFromParcel(Parcel in) {
		// Reads in the same order writeToParcel writes.
		token = in.readString();
		expirationDate = in.readLong();
		msisdn = in.readString();
	}
}
