/*
 * Carries an artist's string id and name. parseJSON reads them from JSON, and they travel between
 * components as a Parcelable through CREATOR and the private Parcel constructor.
 */
package com.quaravex.android.app.music.models.view;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class ArtistBaseInfoViewModel extends AbstractViewModel
{
    public static final Parcelable.Creator<ArtistBaseInfoViewModel> CREATOR = new Parcelable.Creator<ArtistBaseInfoViewModel>()
    {
        public ArtistBaseInfoViewModel createFromParcel(Parcel in)
        {
            return new ArtistBaseInfoViewModel(in);
        }

        public ArtistBaseInfoViewModel[] newArray(int size)
        {
            return new ArtistBaseInfoViewModel[size];
        }
    };

    /**
     * A string here, whereas the album and genre models write their id as a long.
     */
    private String id;
    private String name;

    public ArtistBaseInfoViewModel()
    {
        // empty constructor
    }

    private ArtistBaseInfoViewModel(Parcel in)
    {
        readFromParcel(in);
    }

    public String getId()
    {
        return id;
    }

    public void setId(String id)
    {
        this.id = id;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    /**
     * The field order must match readFromParcel: id first, then name.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(id);
        dest.writeString(name);
    }

    @Override
    public void readFromParcel(Parcel in)
    {
        id = in.readString();
        name = in.readString();
    }

    /**
     * Passing null as the fallback keeps absent keys null instead of empty strings. A null object
     * gives a model with both fields null rather than a null result.
     */
    public static ArtistBaseInfoViewModel parseJSON(JSONObject jsonArtistInfo)
    {
        ArtistBaseInfoViewModel model = new ArtistBaseInfoViewModel();

        if (jsonArtistInfo != null)
        {
            model.setId(jsonArtistInfo.optString("id", null));
            model.setName(jsonArtistInfo.optString("name", null));
        }

        return model;
    }
}
