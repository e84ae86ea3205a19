/*
 * Holds an album or other collection item for display. It is built from a JSON object by
 * parseJSON, passed between Android components as a Parcelable, and converted to or from a
 * TrackViewModel. The inherited id and price are written into the parcel alongside the album's own
 * fields. The static helpers turn raw counts and timestamps into display strings: audio books get
 * chapter wording, and a release date shows only its year.
 */
package com.quaravex.android.app.music.models.view;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.quaravex.android.app.music.R;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

public class AlbumViewModel extends ArticleViewModel
{
    /**
     * Lets Android rebuild an instance from a parcel through the private Parcel constructor.
     */
    public static final Parcelable.Creator<AlbumViewModel> CREATOR = new Parcelable.Creator<AlbumViewModel>()
    {
        public AlbumViewModel createFromParcel(Parcel in)
        {
            return new AlbumViewModel(in);
        }

        public AlbumViewModel[] newArray(int size)
        {
            return new AlbumViewModel[size];
        }
    };

    private SingleType type;
    private String title;
    private long artistId;
    private String artistName;
    private long releaseDate;
    private String imageUrl;
    private int numberOfTracks;
    private String description;
    /**
     * Starts as an empty list rather than null, so parseJSON can append tracks and readFromParcel
     * can fill it in place.
     */
    private ArrayList<TrackViewModel> tracks = new ArrayList<TrackViewModel>();

    public SingleType getType()
    {
        return type;
    }

    public void setType(SingleType type)
    {
        this.type = type;
    }

    public String getTitle()
    {
        return title;
    }

    public void setTitle(String title)
    {
        this.title = title;
    }

    public long getArtistId()
    {
        return artistId;
    }

    public void setArtistId(long artistId)
    {
        this.artistId = artistId;
    }

    public String getArtistName()
    {
        return artistName;
    }

    public void setArtistName(String artistName)
    {
        this.artistName = artistName;
    }

    public long getReleaseDate()
    {
        return releaseDate;
    }

    public void setReleaseDate(long releaseDate)
    {
        this.releaseDate = releaseDate;
    }

    public String getImageUrl()
    {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl)
    {
        this.imageUrl = imageUrl;
    }

    public int getNumberOfTracks()
    {
        return numberOfTracks;
    }

    public void setNumberOfTracks(int numberOfTracks)
    {
        this.numberOfTracks = numberOfTracks;
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public AlbumViewModel()
    {
        // empty constructor
    }

    /**
     * Used only by CREATOR; every field value comes from readFromParcel.
     */
    private AlbumViewModel(Parcel in)
    {
        readFromParcel(in);
    }

    public ArrayList<TrackViewModel> getTracks()
    {
        return tracks;
    }

    /**
     * Replaces the list reference. readFromParcel later fills whichever list is held here, so it
     * must not be null at that point.
     */
    public void setTracks(ArrayList<TrackViewModel> tracks)
    {
        this.tracks = tracks;
    }

    /**
     * The write order here must match readFromParcel field by field. Adding or reordering a field
     * in one method without the other misreads every field that follows it.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeLong(id);
        // The enum is written as a Serializable and read back with a cast.
        dest.writeSerializable(type);
        dest.writeString(title);
        dest.writeLong(artistId);
        dest.writeString(artistName);
        dest.writeLong(releaseDate);
        // Price may be null; writeParcelable records the null and readParcelable gives null back.
        dest.writeParcelable(price, flags);
        dest.writeString(imageUrl);
        dest.writeInt(numberOfTracks);
        dest.writeString(description);
        dest.writeTypedList(tracks);
    }

    @Override
    public void readFromParcel(Parcel in)
    {
        id = in.readLong();
        type = (SingleType) in.readSerializable();
        title = in.readString();
        artistId = in.readLong();
        artistName = in.readString();
        releaseDate = in.readLong();
        // PriceViewModel's class loader is passed so the unmarshalling can find that class.
        price = in.readParcelable(PriceViewModel.class.getClassLoader());
        imageUrl = in.readString();
        numberOfTracks = in.readInt();
        description = in.readString();
        // Fills the existing tracks list using TrackViewModel's creator instead of assigning a new
        // list.
        in.readTypedList(tracks, TrackViewModel.CREATOR);
    }

    /**
     * A null JSON object yields a model with default field values. Absent keys fall back to the
     * org.json opt defaults: 0 for numbers and an empty string for text.
     */
    public static AlbumViewModel parseJSON(JSONObject jsonAlbum)
    {
        AlbumViewModel model = new AlbumViewModel();

        if (jsonAlbum != null)
        {
            model.setId(jsonAlbum.optLong("id"));
            model.setTitle(jsonAlbum.optString("title"));

            // a missing item type means an album
            model.setType((jsonAlbum.isNull("collectionItemType") ? SingleType.ALBUM : SingleType.resolveFromValue(jsonAlbum.optString("collectionItemType"))));

            // Without an artist object, artistId stays 0 and artistName stays null.
            JSONObject jsonArtist = jsonAlbum.optJSONObject("artist");
            if (jsonArtist != null)
            {
                model.setArtistId(jsonArtist.optLong("id"));
                model.setArtistName(jsonArtist.optString("name"));
            }

            model.setReleaseDate(jsonAlbum.optLong("releaseDate"));

            // Without a price object the inherited price stays null, which hasPrice treats as no
            // price.
            JSONObject jsonPrice = jsonAlbum.optJSONObject("price");
            if (jsonPrice != null)
            {
                model.setPrice(PriceViewModel.parseJSON(jsonPrice));
            }

            model.setImageUrl(jsonAlbum.optString("thumbnailURL"));
            model.setNumberOfTracks(jsonAlbum.optInt("nrOfTracks"));
            model.setDescription(jsonAlbum.optString("description"));

            // Entries are parsed and appended in array order. An entry that is not an object
            // reaches TrackViewModel.parseJSON as null, because optJSONObject returns null for it.
            JSONArray jsonTracks = jsonAlbum.optJSONArray("tracks");
            if (jsonTracks != null)
            {
                for (int i = 0; i < jsonTracks.length(); ++i)
                {
                    model.getTracks().add(TrackViewModel.parseJSON(jsonTracks.optJSONObject(i)));
                }
            }
        }

        return model;
    }

    /**
     * Wraps the album as a track-like item marked ALBUM. The description and the track list are
     * not passed on.
     */
    public TrackViewModel toTrackViewModel()
    {
        TrackViewModel model = new TrackViewModel();
        model.setSingleType(SingleType.ALBUM);
        model.setId(id);
        model.setTitle(title);
        model.setArtistId(artistId);
        model.setArtistName(artistName);
        model.setReleaseDate(releaseDate);
        model.setPrice(price);
        model.setImageUrl(imageUrl);
        model.setNumberOfTracks(numberOfTracks);

        return model;
    }

    /**
     * Builds a one-track album from a track that has no album of its own, taking title, artist,
     * release date and image from the track. The id, price and track count stay at their defaults.
     */
    public static AlbumViewModel fromAlbumlessTrack(TrackViewModel track, boolean considerAlbumFree)
    {
        AlbumViewModel album = new AlbumViewModel();
        album.setTitle(track.getTitle());
        album.setArtistId(track.getArtistId());
        album.setArtistName(track.getArtistName());
        album.setReleaseDate(track.getReleaseDate());
        album.setImageUrl(track.getImageUrl());

        ArrayList<TrackViewModel> trackList = new ArrayList<TrackViewModel>();
        trackList.add(track);
        album.setTracks(trackList);

        return album;
    }

    /**
     * Works like fromAlbumlessTrack, but titles the album with the track's album title instead of
     * the track title.
     */
    public static AlbumViewModel fromMissingAlbumInfoTrack(TrackViewModel track, boolean considerAlbumFree)
    {
        AlbumViewModel albumModel = fromAlbumlessTrack(track, considerAlbumFree);
        albumModel.setTitle(track.getAlbumTitle());

        return albumModel;
    }

    /**
     * Picks the plurals resource by type: audio books count chapters, while every other type and a
     * null type count tracks. The count serves as both the plural selector and the format
     * argument, so 1 gives the singular form with "1" inserted.
     */
    public static String toNumberOfTracksDisplay(Context context, int numberOfTracks, SingleType singleType)
    {
        String result;

        if (singleType != null)
        {
            switch (singleType)
            {
                case AUDIO_BOOK:
                    result = context.getResources().getQuantityString(R.plurals.numberOfChapters, numberOfTracks, numberOfTracks);
                    break;
                default:
                    result = context.getResources().getQuantityString(R.plurals.numberOfTracks, numberOfTracks, numberOfTracks);
                    break;
            }
        }
        else
        {
            result = context.getResources().getQuantityString(R.plurals.numberOfTracks, numberOfTracks, numberOfTracks);
        }
        return result;
    }

    /**
     * Reads the millisecond timestamp in the default time zone and keeps only the year. For
     * example, 0 gives "1970" in UTC but "1969" in zones west of it.
     */
    public static String toReleaseDateDisplay(long releaseDate)
    {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(releaseDate);
        return String.valueOf(calendar.get(Calendar.YEAR));
    }


}
