/*
 * Holds a title and content text read from the JSON keys "headline" and "text", and carries them
 * between components as a Parcelable.
 */
package com.quaravex.android.app.music.models.view;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class ImpressumViewModel extends AbstractViewModel
{
    public static final Parcelable.Creator<ImpressumViewModel> CREATOR = new Parcelable.Creator<ImpressumViewModel>()
    {
        public ImpressumViewModel createFromParcel(Parcel in)
        {
            return new ImpressumViewModel(in);
        }

        public ImpressumViewModel[] newArray(int size)
        {
            return new ImpressumViewModel[size];
        }
    };

    private String title;
    private String content;

    public ImpressumViewModel()
    {
        // empty constructor
    }

    /**
     * Reached only through CREATOR.
     */
    private ImpressumViewModel(Parcel in)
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

    public String getContent()
    {
        return content;
    }

    public void setContent(String content)
    {
        this.content = content;
    }

    /**
     * Writes the title, then the content; readFromParcel reads them in the same order.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(title);
        dest.writeString(content);
    }

    @Override
    public void readFromParcel(Parcel in)
    {
        title = in.readString();
        content = in.readString();
    }

    /**
     * Maps "headline" to title and "text" to content, using null when a key is absent. A null
     * object yields a model with both fields null.
     */
    public static ImpressumViewModel parseJSON(JSONObject jsonImpressum)
    {
        ImpressumViewModel model = new ImpressumViewModel();

        if(jsonImpressum != null)
        {
            model.setTitle(jsonImpressum.optString("headline", null));
            model.setContent(jsonImpressum.optString("text", null));
        }
        return model;
    }
}
