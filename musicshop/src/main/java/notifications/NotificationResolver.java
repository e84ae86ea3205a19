package notifications;

/**
 * Handles the push notifications of one provider.
 */
public interface NotificationResolver {
}
