/*
 * Holds a registration id and an msisdn string as a Parcelable so they can be passed between
 * Android components. writeToParcel and readFromParcel move the two strings in the same order.
 */
package com.quaravex.android.app.music.models.view;

import android.os.Parcel;
import android.os.Parcelable;

public class GCMRegistrationInfo extends AbstractViewModel
{
    /**
     * Creates instances from a parcel through the private constructor, which fills the fields via
     * readFromParcel.
     */
    public static final Parcelable.Creator<GCMRegistrationInfo> CREATOR = new Parcelable.Creator<GCMRegistrationInfo>()
    {
        public GCMRegistrationInfo createFromParcel(Parcel in)
        {
            return new GCMRegistrationInfo(in);
        }

        public GCMRegistrationInfo[] newArray(int size)
        {
            return new GCMRegistrationInfo[size];
        }
    };

    private String registrationId;
    private String msisdn;

    public GCMRegistrationInfo()
    {
    }

    private GCMRegistrationInfo(Parcel in)
    {
        readFromParcel(in);
    }

    public String getRegistrationId()
    {
        return registrationId;
    }

    public void setRegistrationId(String registrationId)
    {
        this.registrationId = registrationId;
    }

    public String getMsisdn()
    {
        return msisdn;
    }

    public void setMsisdn(String msisdn)
    {
        this.msisdn = msisdn;
    }

    /**
     * The order matters: registrationId, then msisdn, mirrored in readFromParcel. Either string
     * may be null.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(registrationId);
        dest.writeString(msisdn);
    }

    @Override
    public void readFromParcel(Parcel in)
    {
        registrationId = in.readString();
        msisdn = in.readString();
    }
}
