/*
 * Serves one SQLite table, downloadedtracks, through the content provider query, insert, update
 * and delete calls, and answers the search field's suggestion URIs by asking a search service
 * instead of the database. The writable database is opened lazily by ensureDatabase from the
 * shared DatabaseHelper singleton. Single writes notify observers themselves, but applyBatch and
 * bulkInsert run all their rows in one transaction with batchMode set, then notify each touched
 * URI once. The lock field orders the batch methods against each other and against the batchMode
 * checks of the single writes.
 */
package com.quaravex.android.app.music.database.contentprovider;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.provider.BaseColumns;

import com.quaravex.android.app.music.communication.services.AbstractIntentService;
import com.quaravex.android.app.music.communication.services.SearchIntentService;
import com.quaravex.android.app.music.database.DatabaseHelper;
import com.quaravex.android.app.music.models.view.SearchSuggestionType;
import com.quaravex.android.app.music.models.view.SearchType;
import com.quaravex.android.app.music.models.view.SingleType;
import com.quaravex.android.app.music.models.view.TrackViewModel;
import com.quaravex.android.app.music.utils.log.Logger;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Persistent data store of a mobile music app backed by a DB.
 */
public class MmmsContentProvider extends ContentProvider
{

      // ==========================================
      //
      // CONSTANTS (AND REFERENCES TO OTHERS),
      //
      // ==========================================

      // uri
      public static final String AUTHORITY = "com.vodafone.android.app.music.database.contentprovider";
      /**
       * withAppendedPath adds "downloadedtracks" to this base, giving the table URI that
       * URI_MATCHER maps to DOWNLOADED_TRACKS.
       */
      public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY
            + "/");

      public static final Uri CONTENT_URI_DOWNLOADED_TRACKS = Uri.withAppendedPath(CONTENT_URI,
            "downloadedtracks");

      /**
       * With NO_MATCH as the root code, any unregistered URI matches -1, which getTableName
       * rejects.
       */
      private static final UriMatcher URI_MATCHER = new UriMatcher(
            UriMatcher.NO_MATCH);

      /**
       * Match codes must differ from each other and from NO_MATCH (-1).
       */
      private static final int DOWNLOADED_TRACKS = 1;

      private static final int SEARCH_SUGGESTIONS = 2;

      /**
       * How many items of each kind the search field suggests.
       */
      private static final int SUGGESTIONS_PER_TYPE = 3;

      // init UriMatcher
      static
      {
         URI_MATCHER.addURI(AUTHORITY, "downloadedtracks",
               DOWNLOADED_TRACKS);
         // The search field asks for suggestions at ".../search_suggest_query/<typed text>", or at
         // ".../search_suggest_query" while no text is typed.
         URI_MATCHER.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_QUERY + "/*",
               SEARCH_SUGGESTIONS);
         // Because of this path-less form, query checks the segment count before taking the last
         // segment as the keyword.
         URI_MATCHER.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_QUERY,
               SEARCH_SUGGESTIONS);
      }

      // ============================================
      //
      // FIELDS,
      //
      // ============================================

      private SQLiteDatabase database;

      /**
       * This is only TRUE, if multiple insert/update/delete actions are done at
       * once (for example inside a <code>ContentProviderOperation</code> bulk operation). In this
       * case, the single operations do not notify any change listeners; the
       * batch operation sends the notifications itself afterwards.
       */
      private Boolean batchMode = false;

      /**
       * Instance of our SQLite helper class.
       */
      private DatabaseHelper databaseHelper;

      /**
       * Java monitors are reentrant, so the single writes that applyBatch runs on its own thread
       * can take this lock again without blocking. delete, insert and update do their database
       * write before taking it and only read batchMode inside it.
       */
      private final Object lock = new Object();

      // ==========================================
      //
      // METHODS,
      //
      // ==========================================

      @Override
      public boolean onCreate()
      {
         // Only the helper is fetched here; the database itself is opened on first use by
         // ensureDatabase.
         databaseHelper = DatabaseHelper.getInstance(getContext());

         return false;
      }

      @Override
      public int delete(Uri uri, String selection, String[] selectionArgs)
      {
         // Resolving the table first means an unknown URI throws IllegalArgumentException before
         // the database is opened.
         String tableName = getTableName(uri);
         int count = 0;

         ensureDatabase();
         // count is the number of rows removed; observers hear of it only when it is above zero
         // and no batch is running. The third notifyChange argument asks for a sync to the
         // network.
         count = database.delete(tableName, selection, selectionArgs);

         synchronized (lock)
         {
            if (batchMode == false)
            {
               if (count > 0)
               {
                  if (getContext() != null)
                  {
                     getContext().getContentResolver().notifyChange(uri, null,
                           true);
                  }
               }
            }
         }

         return count;
      }

      @Override
      public String getType(Uri uri)
      {
         return null;
      }

      @Override
      public Uri insert(Uri uri, ContentValues values)
      {
         String tableName = getTableName(uri);
         long id = 0;

         Uri result = null;
         ensureDatabase();
         // On a constraint conflict the row is skipped and -1 is returned; then no URI is returned
         // and no change is notified.
         id = database.insertWithOnConflict(
               tableName, null, values, SQLiteDatabase.CONFLICT_IGNORE);
         if (id == -1)
         {
            return null;
         }
         // For example, row id 42 inserted at the table URI yields ".../downloadedtracks/42";
         // observers are told about this row URI, not the table URI.
         result = ContentUris.withAppendedId(uri, id);

         synchronized (lock)
         {
            if (batchMode == false)
            {
               if (getContext() != null)
               {
                  getContext().getContentResolver().notifyChange(result,
                        null, true);
               }
            }
         }

         Logger.debug("ContentProvider: insert " + id);

         return result;
      }

      /*
       * (non-Javadoc)
       * @see android.content.ContentProvider#query(android.net.Uri,
       * java.lang.String[], java.lang.String, java.lang.String[],
       * java.lang.String)
       */
      @Override
      public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder)
      {
         // Suggestion URIs must be caught before getTableName, which would throw for them.
         // ".../search_suggest_query/beat" has two path segments, so the keyword is "beat";
         // ".../search_suggest_query" has one, so it is "".
         if (URI_MATCHER.match(uri) == SEARCH_SUGGESTIONS)
         {
            return querySuggestions(uri.getPathSegments().size() > 1 ? uri.getLastPathSegment() : "");
         }

         String tableName = getTableName(uri);
         Cursor result = null;

         ensureDatabase();
         // The caller owns the returned cursor and must close it.
         result = database.query(tableName, projection, selection,
               selectionArgs, null, null, sortOrder);

         return result;
      }

      /**
       * The search field's suggestions for the typed text: the tracks, albums, audio books and
       * artists the app's own search finds on the server, each row carrying the JSON that
       * SearchResultsActivity opens. Runs on the search field's filter thread, which waits for
       * each answer.
       */
      private Cursor querySuggestions(String keyword)
      {
         // Columns are the row id, the upper and lower text lines, and the string passed to the
         // opened activity as intent extra data.
         MatrixCursor cursor = new MatrixCursor(new String[] {BaseColumns._ID,
               SearchManager.SUGGEST_COLUMN_TEXT_1, SearchManager.SUGGEST_COLUMN_TEXT_2,
               SearchManager.SUGGEST_COLUMN_INTENT_EXTRA_DATA});

         // Nothing typed yet: nothing to suggest.
         if (keyword.length() == 0)
         {
            return cursor;
         }

         // The four kinds are asked one after another, each waiting up to ten seconds, so a slow
         // service can hold the caller for about forty seconds.
         for (SearchType type : new SearchType[] {SearchType.TRACKS, SearchType.ALBUMS,
               SearchType.AUDIO_BOOKS, SearchType.ARTISTS})
         {
            // The capacity-one queue hands the service's bundle from the receiver to this waiting
            // thread. Built with a null Handler, the receiver runs onReceiveResult on whichever
            // thread sends the result, so no Looper is needed here; offer never blocks, and a
            // second answer is dropped.
            final ArrayBlockingQueue<Bundle> answer = new ArrayBlockingQueue<Bundle>(1);
            Intent intent = SearchIntentService.newIntent(getContext(), type, keyword);
            // The service is asked for at most SUGGESTIONS_PER_TYPE items of this kind.
            intent.putExtra(SearchIntentService.PARAM_LIMIT, SUGGESTIONS_PER_TYPE);
            intent.putExtra(AbstractIntentService.RESULT_RECEIVER, new ResultReceiver(null)
            {
               @Override
               protected void onReceiveResult(int resultCode, Bundle resultData)
               {
                  answer.offer(resultData);
               }
            });
            getContext().startService(intent);

            ArrayList<TrackViewModel> items;
            try
            {
               // A timeout gives a null bundle, and a bundle without the list gives null items;
               // either way this kind is skipped.
               Bundle result = answer.poll(10, TimeUnit.SECONDS);
               items = result == null ? null
                     : result.<TrackViewModel>getParcelableArrayList(SearchIntentService.RESULT_LIST);
            }
            catch (InterruptedException e)
            {
               // On interrupt the remaining kinds are not asked, and the rows gathered so far are
               // returned.
               break;
            }
            if (items == null)
            {
               continue;
            }

            for (TrackViewModel item : items)
            {
               // An artist has a name only; the other kinds show their title over their artist.
               boolean artist = item.getSingleType() == SingleType.ARTIST;
               String label = artist ? item.getArtistName() : item.getTitle();
               JSONObject data = new JSONObject();
               try
               {
                  data.put("searchSuggestionType",
                        SearchSuggestionType.resolveFromValue(item.getSingleType().toString()));
                  data.put("mapiId", item.getId());
                  data.put("albumId", item.getAlbumId());
                  data.put("label", label);
               }
               catch (JSONException e)
               {
                  Logger.error("MmmsContentProvider.querySuggestions", e);
               }
               // The _ID is the row count before adding, so ids run 0, 1, 2 and so on across all
               // kinds. If filling the JSON failed, the row is still added with whatever keys were
               // put.
               cursor.addRow(new Object[] {cursor.getCount(), label,
                     artist ? null : item.getArtistName(), data.toString()});
            }
         }

         return cursor;
      }

      @Override
      public int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs)
      {
         String tableName = getTableName(uri);
         int result = 0;

         ensureDatabase();
         // With CONFLICT_REPLACE, an update that breaks a uniqueness constraint deletes the
         // conflicting existing rows and then applies, instead of failing.
         result = database.updateWithOnConflict(tableName, values, selection,
               selectionArgs, SQLiteDatabase.CONFLICT_REPLACE);

         synchronized (lock)
         {
            if (batchMode == false)
            {
               if (result > 0)
               {
                  if (getContext() != null)
                  {
                     getContext().getContentResolver().notifyChange(uri, null,
                           true);
                  }
               }
            }
         }

         return result;
      }

      @Override
      public ContentProviderResult[] applyBatch(
            ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException
      {

         // Each operation receives this array and its own index, so it can refer back to results
         // of earlier operations.
         ContentProviderResult[] results = new ContentProviderResult[operations
               .size()];
         HashSet<Uri> batchUris = null;

         synchronized (lock)
         {
            // Set before any operation runs, so the insert, update and delete calls made by
            // op.apply skip their own notifications.
            batchMode = true;

            // all at once
            ensureDatabase();
            database.beginTransaction();

            // one bulk post-processing
            batchUris = new HashSet<Uri>();

            try
            {
               int idx = 0;
               for (ContentProviderOperation op : operations)
               {
                  results[idx] = op.apply(this, results, idx);
                  idx++;

                  // save the uri for bulk post-processing
                  batchUris.add(op.getUri());
               }

               database.setTransactionSuccessful();

               // after all operations, run post processing
               if (getContext() != null)
               {
                  for (Uri uri : batchUris)
                  {
                     getContext().getContentResolver().notifyChange(uri, null,
                           true);
                  }
               }
            }
            finally
            {
               // If any operation throws, the transaction ends without being marked successful, so
               // every operation of the batch is rolled back and nothing is notified.
               batchMode = false;
               database.endTransaction();
            }
         }

         return results;
      }

      @Override
      public int bulkInsert(Uri uri, ContentValues[] values)
      {
         // Counts only rows actually written; rows skipped by CONFLICT_IGNORE return -1 and are
         // not counted.
         int numInserted = 0;
         String table = getTableName(uri);

         synchronized (lock)
         {
            batchMode = true;

            ensureDatabase();

            database.beginTransaction();

            try
            {
               for (ContentValues cv : values)
               {
                  long newID = database.insertWithOnConflict(table, null, cv,
                        SQLiteDatabase.CONFLICT_IGNORE);
                  if (newID != -1)
                  {
                     // successful
                     ++numInserted;
                  }
               }
               database.setTransactionSuccessful();

               // One notification for the table URI covers the whole bulk insert, sent only if at
               // least one row was written.
               if (numInserted > 0)
               {
                  if (getContext() != null)
                  {
                     getContext().getContentResolver().notifyChange(uri, null,
                           true);
                  }
               }
            }
            finally
            {
               batchMode = false;
               database.endTransaction();
            }

            // return the number of rows actually inserted
            return numInserted;
         }
      }

      /**
       * Only the exact table path is registered, so a row URI such as ".../downloadedtracks/42"
       * also throws IllegalArgumentException.
       */
      private String getTableName(Uri uri)
      {
         String value = null;

         switch (URI_MATCHER.match(uri))
         {
            case DOWNLOADED_TRACKS:
               value = "downloadedtracks";
               break;

            default:
               throw new IllegalArgumentException("Unknown URI " + uri);
         }

         return value;
      }

      private void ensureDatabase()
      {
         if (databaseHelper != null)
         {
            // Opens again when the previous handle was closed; the first getWritableDatabase call
            // may run DatabaseHelper's onCreate or onUpgrade. Without a helper, database stays
            // null.
            if (database == null || (database != null && !database.isOpen()))
            {
               database = databaseHelper.getWritableDatabase();
            }
         }
      }

}
