/*
 * Holds a genre entry: the inherited numeric id, a title, an image URL and a search keyword,
 * carried through a Parcel. It has no JSON parsing of its own, so its fields are set through the
 * setters.
 */
package com.quaravex.android.app.music.models.view;

import android.os.Parcel;
import android.os.Parcelable;

public class GenreViewModel extends IdViewModel
{
    public static final Parcelable.Creator<GenreViewModel> CREATOR = new Parcelable.Creator<GenreViewModel>()
    {
        public GenreViewModel createFromParcel(Parcel in)
        {
            return new GenreViewModel(in);
        }

        public GenreViewModel[] newArray(int size)
        {
            return new GenreViewModel[size];
        }
    };

    private String title;
    private String imageUrl;
    private String searchKeyword;

    public GenreViewModel() {
        //empty constructor
    }

    /**
     * Used only by CREATOR to rebuild the model from a parcel.
     */
    private GenreViewModel(Parcel in)
    {
        readFromParcel(in);
    }

    public String getTitle()
    {
        return title;
    }

    public void setTitle(String title)
    {
        this.title = title;
    }

    public String getImageUrl()
    {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl)
    {
        this.imageUrl = imageUrl;
    }

    public String getSearchKeyword()
    {
        return searchKeyword;
    }

    public void setSearchKeyword(String searchKeyword)
    {
        this.searchKeyword = searchKeyword;
    }

    /**
     * Writes the id first, then the three strings. readFromParcel must read them in this exact
     * order, or the strings land in the wrong fields.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeLong(id);
        dest.writeString(title);
        dest.writeString(imageUrl);
        dest.writeString(searchKeyword);
    }

    @Override
    public void readFromParcel(Parcel in)
    {
        id = in.readLong();
        title = in.readString();
        imageUrl = in.readString();
        searchKeyword = in.readString();
    }
}
