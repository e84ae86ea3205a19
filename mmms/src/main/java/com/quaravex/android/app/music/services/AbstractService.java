package com.quaravex.android.app.music.services;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.quaravex.android.app.music.R;
import com.quaravex.android.app.music.communication.services.ServiceResultReceiver;
import com.quaravex.android.app.music.utils.log.Logger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * All services needing communication with activities should extend this class
 */
public abstract class AbstractService extends Service implements ServiceResultReceiver.Receiver
{

    public static final int MSG_BYE = 0;
    public static final int MSG_ECHO = 1;
    public static final String ERROR_MSG_ID = "errorMsgId";

    /**
     * The runtime subclass name, used in log output.
     */
    private final String logTag = getClass().getSimpleName();

    protected final ArrayList<Messenger> clientMessengers = new ArrayList<>();
    /**
     * Holds only a weak reference, so queued messages do not keep a destroyed service reachable.
     */
    protected WeakServiceHandler handler = new WeakServiceHandler(this);
    /**
     * Clients bound through onBind send their messages to this handler.
     */
    protected final Messenger serverMessenger = new Messenger(handler);


    public AbstractService()
    {
        super();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return serverMessenger.getBinder();
    }

    public void addMessenger(Messenger messenger)
    {
        clientMessengers.add(messenger);
        Logger.info("Bind messenger: " + messenger.toString());
    }

    public void removeMessenger(Messenger messenger)
    {
        clientMessengers.remove(messenger);
        Logger.info("Unbind messenger: " + messenger.toString());
    }

    /**
     * Start the given Intent Service, passing it a {@link ServiceResultReceiver} that reports back to this service.
     */
    public void startIntentServiceForResult(Intent intent)
    {
        if (intent != null)
        {
            // Results come back through this service's handler and are delivered to this service
            // as receiver.
            intent.putExtra("RESULT_RECEIVER", new ServiceResultReceiver(this.handler ,this));
            startService(intent);
        }
    }



    /**
     * Notify the application, Activities or any bounded element, through the bounded messengers.
     * @param msgId the message ID
     * @param bundle a {@link Bundle} containing needed information for the message processing.
     */
    public void sendMessage(int msgId, Bundle bundle)
    {

        //Send message to binded Messengers
        for (Iterator<Messenger> iterator = clientMessengers.iterator(); iterator.hasNext(); ) {
            Messenger messenger = iterator.next();
            try{
                // Each client gets its own Message, but all of them share the same bundle.
                Message msg = Message.obtain();
                msg.what = msgId;
                // Lets clients reply to this service's handler.
                msg.replyTo = serverMessenger;
                if (bundle != null){
                    msg.setData(bundle);
                }

                messenger.send(msg);
                Logger.info(R.string.abstractService_sendMessage, logTag, msg.what);
            }
            catch (RemoteException e){
                // Removal goes through the iterator so the loop can continue. Removing from the
                // list directly would throw ConcurrentModificationException.
                iterator.remove();
                Logger.error("AbstractService.sendMessage", e);
            }
        }
    }


    /**
     * Called on the handler's thread for every message that reaches the service while it is still
     * reachable.
     */
    public abstract void handleHandlerMessage(Message msg);


    private static class WeakServiceHandler extends Handler
    {

        private final WeakReference<AbstractService> serviceRef;

        public WeakServiceHandler(AbstractService service)
        {
            serviceRef = new WeakReference<>(service);
        }

        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            AbstractService service = serviceRef.get();
            // If the service has been collected, the message is dropped.
            if (service != null){
                service.handleHandlerMessage(msg);
            }
        }
    }
};
