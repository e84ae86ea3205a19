/*
 * Holds one help topic: the inherited id, a title, content text and a flag for showing it on its
 * own screen. It is built either from all four values or from a Parcel. Its Parcel constructor is
 * public, unlike those of the other parcelable models here.
 */
package com.quaravex.android.app.music.models.view;

import android.os.Parcel;
import android.os.Parcelable;

public class HelpGroupViewModel extends IdViewModel
{
    public static final Parcelable.Creator<HelpGroupViewModel> CREATOR = new Parcelable.Creator<HelpGroupViewModel>()
    {
        public HelpGroupViewModel createFromParcel(Parcel in)
        {
            return new HelpGroupViewModel(in);
        }

        public HelpGroupViewModel[] newArray(int size)
        {
            return new HelpGroupViewModel[size];
        }
    };

    private String title;
    private String content;
    private boolean displayInSeparateScreen;

    public HelpGroupViewModel(long id, String title, String content, boolean displayInSeparateScreen)
    {
        this.id = id;
        this.title = title;
        this.content = content;
        this.displayInSeparateScreen = displayInSeparateScreen;
    }

    /**
     * Public, so callers can build an instance from a parcel directly as well as through CREATOR.
     */
    public HelpGroupViewModel(Parcel in)
    {
        this.readFromParcel(in);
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
    
    public boolean isDisplayInSeparateScreen()
    {
        return displayInSeparateScreen;
    }

    public void setDisplayInSeparateScreen(boolean displayInSeparateScreen)
    {
        this.displayInSeparateScreen = displayInSeparateScreen;
    }

    /**
     * The order is id, title, content, flag, and readFromParcel matches it.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeLong(id);
        dest.writeString(title);
        dest.writeString(content);
        // The flag is stored as 1 or 0 and read back by comparing with 1, so any other int reads
        // as false.
        dest.writeInt(displayInSeparateScreen ? 1 : 0);
    }

    @Override
    public void readFromParcel(Parcel in)
    {
        id = in.readLong();
        title = in.readString();
        content = in.readString();
        displayInSeparateScreen = (in.readInt() == 1);
    }
}
