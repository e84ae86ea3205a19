package com.quaravex.android.app.music.database.contentprovider;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import java.lang.ref.WeakReference;

/**
 * Provides an interface to database queries to get a async query handler.
 */
public class MmmsAsyncQueryHandler extends AsyncQueryHandler {

    /**
     * Interface to listen for completed query operations
     * of the {@link MmmsAsyncQueryHandler}.
     */
    public interface AsyncQueryListener {

        /**
         * Called when the {@link MmmsAsyncQueryHandler#onQueryComplete(int, Object, Cursor)}
         * is completed.
         * @param token Token for the {@link AsyncQueryHandler}.
         * @param cookie Cookie passed with the operation.
         * @param cursor Resulting cursor.
         */
        void onQueryComplete(int token, Object cookie, Cursor cursor);

        /**
         * Called when the {@link MmmsAsyncQueryHandler#onUpdateComplete(int, Object, int)}
         * is completed.
         * @param token Token for the {@link AsyncQueryHandler}.
         * @param cookie Cookie passed with the operation.
         * @param result Number of updated rows.
         */
        void onUpdateComplete(int token, Object cookie, int result);

        /**
         * Called when the {@link MmmsAsyncQueryHandler#onInsertComplete(int, Object, android.net.Uri)}
         * is completed.
         * @param token Token for the {@link AsyncQueryHandler}.
         * @param cookie Cookie passed with the operation.
         * @param uri Uri of the inserted row.
         */
        void onInsertComplete(int token, Object cookie, Uri uri);

        /**
         * Called when the {@link MmmsAsyncQueryHandler#onBulkInsertComplete(int, Object, int)}
         * is completed.
         * @param token Token for the {@link AsyncQueryHandler}.
         * @param cookie Cookie passed with the operation.
         * @param result Result of the bulk insert.
         */
        void onBulkInsertComplete(int token, Object cookie, int result);
    };

    /**
     * Held weakly so the handler does not keep the listener alive; the caller must keep its own
     * strong reference, or callbacks stop once it is collected.
     */
    private WeakReference<AsyncQueryListener> listener;

    /**
     * Constructor.
     * @param cr ContentResolver to be used for the queries.
     */
    public MmmsAsyncQueryHandler(ContentResolver cr) {
        super(cr);
    }

    /**
     * Sets the assigned {@link MmmsAsyncQueryHandler.AsyncQueryListener}.
     * @param listener Listener to be set.
     */
    public void setQueryListener(AsyncQueryListener listener) {
        // Each call replaces the previous listener; passing null turns off all callbacks and makes
        // query results get closed here.
        this.listener = new WeakReference<AsyncQueryListener>(listener);
    }

    /**
     * @see AsyncQueryHandler#onQueryComplete(int, Object, android.database.Cursor)
     */
    @Override
    protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
        super.onQueryComplete(token, cookie, cursor);

        // Before setQueryListener is first called, the cursor is neither passed on nor closed
        // here.
        if (listener != null) {
            AsyncQueryListener queryListener = listener.get();
            if (queryListener != null) {
                // The listener now owns the cursor and is responsible for closing it.
                queryListener.onQueryComplete(token, cookie, cursor);
            } else if (cursor != null) {
                // no listener anymore - close cursor
                cursor.close();
            }
        }
    }

    /**
     * @see AsyncQueryHandler#onUpdateComplete(int, Object, int)
     */
    @Override
    protected void onUpdateComplete(int token, Object cookie, int result) {
        super.onUpdateComplete(token, cookie, result);
        // Update, insert and bulk-insert results hold no resources, so they are simply dropped
        // when the listener is gone.
        if (listener != null) {
            AsyncQueryListener queryListener = listener.get();
            if (queryListener != null) {
                queryListener.onUpdateComplete(token, cookie, result);
            }
        }
    };

    /**
     * @see AsyncQueryHandler#onInsertComplete(int, Object, android.net.Uri)
     */
    @Override
    protected void onInsertComplete(int token, Object cookie, Uri uri) {
        super.onInsertComplete(token, cookie, uri);
        if (listener != null) {
            AsyncQueryListener queryListener = listener.get();
            if (queryListener != null) {
                queryListener.onInsertComplete(token, cookie, uri);
            }
        }
    }

    /**
     * @see AsyncQueryHandler#onBulkInsertComplete(int, Object, int)
     */
    @Override
    protected void onBulkInsertComplete(int token, Object cookie, int result) {
        super.onBulkInsertComplete(token, cookie, result);
        if (listener != null) {
            AsyncQueryListener queryListener = listener.get();
            if (queryListener != null) {
                queryListener.onBulkInsertComplete(token, cookie, result);
            }
        }
    }

}
