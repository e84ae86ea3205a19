package com.quaravex.android.app.music.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.quaravex.android.app.music.R;
import com.quaravex.android.app.music.utils.log.Logger;
import com.quaravex.android.app.music.utils.string.StringUtil;

import java.io.File;
import java.util.Locale;

/**
 * Database upgrade for version 9. Resets all done downloads whose local file has been removed.
 */
public final class V009Upgrade extends BaseUpgrade
{

   /**
    * Runs inside the transaction opened by upgradeVersion, so all state resets commit or roll back
    * together.
    */
   @Override
   public void execute(SQLiteDatabase database)
   {
      // query all tracks

      Cursor cursor = queryDownloadedTracks(database);

      // log count
      Logger.debug(R.string.databaseUpgrade_v009_migratingTracks,
            cursor.getCount());

      // check all
      String newState = null;
      while (cursor.moveToNext())
      {
         // get track id
         long trackId = cursor.getLong(cursor
               .getColumnIndex("_id"));

         // get the localFileUri ...
         String localFileUri = cursor
               .getString(cursor
                     .getColumnIndex("localfileUri"));
         
         // check if it exists
         newState = getMigratedState(localFileUri);

         if (newState == null)
         {
            // nothing to update
            Logger.debug(R.string.databaseUpgrade_v009_trackNoStateUpdate,
                  trackId, "done");
         }
         else
         {
            // do the update
            updateTrackState(database, trackId, newState);
         }
      }
   }

   /**
    * Queries the downloaded tracks.
    * @param database Database to use.
    * @return Cursor over all tracks in state "done".
    */
   private Cursor queryDownloadedTracks(SQLiteDatabase database)
   {
      // Selects only rows with state "done"; WHERE_EQ_ONE_ARG yields "state = ?" with "done" bound
      // as its argument.
      return database.query("DownloadedTracks",
            new String[]
                  { "_id", "state", "localfileUri" },
            String.format(Locale.US, WHERE_EQ_ONE_ARG,
                  "state"),
                  new String[]
                        { "done" },
                        null, null, null);
   }

   /**
    * Gets the new upgrade state for a downloaded track.
    * @param localFileUri Local file path of the downloaded track.
    * @return The new upgrade state (or <code>null</code> for no upgrade).
    */
   private String getMigratedState(String localFileUri)
   {
      String newState;
      if (StringUtil.isNullOrEmpty(localFileUri))
      {
         // URI NULL or empty String -> reset state to NEW
         newState = "new";
      }
      else if (!new File(localFileUri).exists())
      {
         // URI not pointing to existing file -> reset state to NEW 
         newState = "new";
      }
      else
      {
         // URI is okay -> no update
         newState = null;
      }

      return newState;
   }

   /**
    * Executes an upgrade on a track.
    * @param database Downloaded tracks table.
    * @param trackId Id of the track.
    * @param newState New state.
    */
   private void updateTrackState(SQLiteDatabase database, long trackId, String newState)
   {
      // update the existing record
      ContentValues values = new ContentValues();
      values.put("state",
            newState);
      // getMigratedState yields only "new" or null, so every update reaching here also clears the
      // local file URI.
      if (newState.equals("new"))
      {
         // also clear the local file URI
         values.put("localfileUri",
               (String) null); // NULLable column
      }

      // update database
      int updateCount = database.update(
            "DownloadedTracks", values,
            String.format(Locale.US, WHERE_EQ_ONE_ARG,
                  "_id"),
            new String[]
                  { Long.toString(trackId) });

      // log result
      if (updateCount > 0)
      {
         Logger.debug(R.string.databaseUpgrade_v009_trackUpdated,
               trackId, newState);
      }
      else
      {
         // A row that matches nothing is only logged; it keeps its state and the loop goes on.
         Logger.debug(R.string.databaseUpgrade_v009_trackUpdateFailed,
               trackId, newState);
      }
   }
}
