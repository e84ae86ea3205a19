package com.quaravex.android.app.music.database.tables;

/**
 * The downloadedtracks table: one row per wallet item, keyed by the wallet item id.
 */
public final class DownloadedTracks
{

   private DownloadedTracks()
   {
   }

   public static String getTableCreateString()
   {
      return "CREATE TABLE downloadedtracks ("
            + "_id INTEGER PRIMARY KEY, "
            + "articleId INTEGER, "
            + "artist TEXT, "
            + "state TEXT, "
            + "title TEXT, "
            + "duration INTEGER, "
            + "numberOfTracks INTEGER, "
            + "thumbnailUrl TEXT, "
            + "type TEXT, "
            + "remainingLicenses INTEGER, "
            + "purchaseDate INTEGER, "
            + "trackNumber INTEGER, "
            + "albumArtist TEXT, "
            + "albumTitle TEXT, "
            + "priceString TEXT, "
            + "collectionId INTEGER, "
            + "albumPurchasable INTEGER, "
            + "localfileUri TEXT, "
            + "remotefileUri TEXT, "
            + "downloadStartDate INTEGER)";
   }
}
