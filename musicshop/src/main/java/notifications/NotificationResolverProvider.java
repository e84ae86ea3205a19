package notifications;

import java.util.ArrayList;

public interface NotificationResolverProvider {

    ArrayList<NotificationResolver> getNotificationResolvers();
}
