package clevertap;

import analytics.CleverTapTracker;
import notifications.NotificationResolver;

/**
 * Resolves the push notifications of the CleverTap account the configurator names.
 */
public class CleverTapNotificationResolver implements NotificationResolver {

    private final CleverTapTracker.CleverTapConfigurator configurator;

    public CleverTapNotificationResolver(CleverTapTracker.CleverTapConfigurator configurator) {
        this.configurator = configurator;
    }
}
