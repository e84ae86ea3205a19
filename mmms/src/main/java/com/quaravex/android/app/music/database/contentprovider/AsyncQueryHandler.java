package com.quaravex.android.app.music.database.contentprovider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;

/**
 * Runs content resolver operations, bulk inserts included, on one shared worker thread and
 * reports each result through the matching on...Complete method on the thread that created the
 * handler. A query's cursor is filled on the worker thread.
 */
public abstract class AsyncQueryHandler {

    private static Handler workerHandler;

    private final ContentResolver contentResolver;
    private final Handler callbackHandler = new Handler();

    public AsyncQueryHandler(ContentResolver contentResolver) {
        this.contentResolver = contentResolver;
    }

    private static synchronized Handler getWorkerHandler() {
        if (workerHandler == null) {
            HandlerThread thread = new HandlerThread("AsyncQueryWorker");
            thread.start();
            workerHandler = new Handler(thread.getLooper());
        }
        return workerHandler;
    }

    public void startQuery(final int token, final Object cookie, final Uri uri, final String[] projection,
                           final String selection, final String[] selectionArgs, final String orderBy) {
        getWorkerHandler().post(new Runnable() {
            @Override
            public void run() {
                final Cursor cursor = contentResolver.query(uri, projection, selection, selectionArgs, orderBy);
                if (cursor != null) {
                    cursor.getCount();
                }
                callbackHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onQueryComplete(token, cookie, cursor);
                    }
                });
            }
        });
    }

    public void startInsert(final int token, final Object cookie, final Uri uri, final ContentValues values) {
        getWorkerHandler().post(new Runnable() {
            @Override
            public void run() {
                final Uri result = contentResolver.insert(uri, values);
                callbackHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onInsertComplete(token, cookie, result);
                    }
                });
            }
        });
    }

    public void startBulkInsert(final int token, final Object cookie, final Uri uri, final ContentValues[] values) {
        getWorkerHandler().post(new Runnable() {
            @Override
            public void run() {
                final int result = contentResolver.bulkInsert(uri, values);
                callbackHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onBulkInsertComplete(token, cookie, result);
                    }
                });
            }
        });
    }

    public void startUpdate(final int token, final Object cookie, final Uri uri, final ContentValues values,
                            final String selection, final String[] selectionArgs) {
        getWorkerHandler().post(new Runnable() {
            @Override
            public void run() {
                final int result = contentResolver.update(uri, values, selection, selectionArgs);
                callbackHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onUpdateComplete(token, cookie, result);
                    }
                });
            }
        });
    }

    protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
    }

    protected void onInsertComplete(int token, Object cookie, Uri uri) {
    }

    protected void onBulkInsertComplete(int token, Object cookie, int result) {
    }

    protected void onUpdateComplete(int token, Object cookie, int result) {
    }
}
