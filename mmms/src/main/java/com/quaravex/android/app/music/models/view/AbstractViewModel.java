package com.quaravex.android.app.music.models.view;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Base of the parcelable view models. Subclasses write their fields in writeToParcel and read
 * them back in the same order in readFromParcel.
 */
public abstract class AbstractViewModel implements Parcelable
{
    @Override
    public int describeContents()
    {
        return 0;
    }

    public abstract void readFromParcel(Parcel in);
}
