/*
 * Event that passes its visitor id, which may be null, only to sinks implementing StringSink.
 */
package re

import ue.StringSink

class StringMechanism(value: String?) :
    Mechanism({
        if (this is StringSink)
            updateVisitorId(value)
    })
