package com.quaravex.android.app.music.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.widget.AbsListView;

import com.quaravex.android.app.music.communication.services.AbstractRestApiIntentService;
import com.quaravex.android.app.music.communication.services.ServiceResultReceiver;

/**
 * Base of the content fragments. Service results come back on the main thread through
 * onReceiveResult, and the purchase state broadcasts of AbstractActivity (action: this class name,
 * extras purchaseId and inProgressId) reach onReceiveBroadcast from onCreate to onDestroy.
 */
public abstract class AbstractFragment extends Fragment implements ServiceResultReceiver.Receiver {

    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            handleHandlerMessage(msg);
        }
    };

    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onReceiveBroadcast(context, intent);
        }
    };

    private Context receiverContext;

    /**
     * Offset of the last page requested by onScrollPaging, so each page is requested once.
     */
    private int lastPagingOffset = -1;

    protected abstract void handleHandlerMessage(Object msg);

    public abstract void onReceiveBroadcast(Context context, Intent intent);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application context outlives a retained fragment's activity.
        receiverContext = getActivity().getApplicationContext();
        receiverContext.registerReceiver(broadcastReceiver, new IntentFilter(AbstractFragment.class.getName()));
    }

    @Override
    public void onDestroy() {
        receiverContext.unregisterReceiver(broadcastReceiver);
        super.onDestroy();
    }

    /**
     * Starts the service with a ServiceResultReceiver, so its result arrives in onReceiveResult.
     */
    public void startIntentServiceForResult(Intent intent) {
        if (intent != null) {
            intent.putExtra("RESULT_RECEIVER", new ServiceResultReceiver(handler, this));
            getActivity().startService(intent);
        }
    }

    protected void setPagingParameters(Intent intent, int offset, int limit) {
        intent.putExtra("offset", offset);
        intent.putExtra("limit", limit);
    }

    /**
     * Requests the page after the loaded items once the end of the list comes into view, as long as
     * every page so far came full (a shorter page was the last). Grids count visible items one
     * short, so the last but one visible item already counts as the end.
     */
    protected void onScrollPaging(Intent intent, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (totalItemCount > 0 && totalItemCount % AbstractRestApiIntentService.PAGE_SIZE_MAX == 0
                && firstVisibleItem + visibleItemCount + 1 >= totalItemCount
                && totalItemCount != lastPagingOffset) {
            lastPagingOffset = totalItemCount;
            setPagingParameters(intent, totalItemCount, AbstractRestApiIntentService.PAGE_SIZE_MAX);
            startIntentServiceForResult(intent);
        }
    }

    /**
     * Index in the data source of the item shown at the position; the same unless a subclass
     * groups several items in one row.
     */
    protected int getDataSourceIndexForPosition(AbsListView absListView, int position) {
        return position;
    }
}
