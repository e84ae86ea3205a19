package ue;

public interface SubscriptionStateListener extends EventSink {

    void onSubscriptionStateChanged(boolean isSubscribed);

    interface SubscriptionStateProvider {
        boolean isSubscribed();
    }
}
