package ue;

public interface NotificationStateListener extends EventSink {

    void optInNotifications();

    void optOutNotifications();

    interface NotificationStateProvider {
        boolean isOptedInNotifications();
    }
}
