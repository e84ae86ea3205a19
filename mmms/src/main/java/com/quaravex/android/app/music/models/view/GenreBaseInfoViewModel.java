/*
 * Carries a single genre caption, parsed from JSON and passed between components as a Parcelable.
 */
package com.quaravex.android.app.music.models.view;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class GenreBaseInfoViewModel extends AbstractViewModel
{
    public static final Parcelable.Creator<GenreBaseInfoViewModel> CREATOR = new Parcelable.Creator<GenreBaseInfoViewModel>()
    {
        public GenreBaseInfoViewModel createFromParcel(Parcel in)
        {
            return new GenreBaseInfoViewModel(in);
        }

        public GenreBaseInfoViewModel[] newArray(int size)
        {
            return new GenreBaseInfoViewModel[size];
        }
    };

    private String caption;

    public GenreBaseInfoViewModel()
    {
        // empty constructor
    }

    private GenreBaseInfoViewModel(Parcel in)
    {
        readFromParcel(in);
    }

    public String getCaption()
    {
        return caption;
    }

    public void setCaption(String caption)
    {
        this.caption = caption;
    }

    /**
     * Only the caption travels through the parcel, and readFromParcel reads back that one string.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(caption);
    }

    @Override
    public void readFromParcel(Parcel in)
    {
        caption = in.readString();
    }

    /**
     * An absent caption key stays null because null is the fallback. A null object gives an empty
     * model rather than null.
     */
    public static GenreBaseInfoViewModel parseJSON(JSONObject jsonGenreInfo)
    {
        GenreBaseInfoViewModel model = new GenreBaseInfoViewModel();

        if (jsonGenreInfo != null)
        {
            model.setCaption(jsonGenreInfo.optString("caption", null));
        }

        return model;
    }
}
