/*
 * Event that opts notifications in or out on sinks implementing NotificationStateListener; the
 * flag is fixed when the event is constructed.
 */
package re

import ue.NotificationStateListener

class SwitchMechanism(enabled: Boolean) :
    Mechanism({
        if (this is NotificationStateListener) {
            if (enabled)
                optInNotifications()
            else
                optOutNotifications()
        }
    })
