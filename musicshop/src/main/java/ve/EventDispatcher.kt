package ve

import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import re.EventWrapper

/**
 * Broadcasts event wrappers to every collector. Recent events are replayed, so clients whose
 * collection starts late still receive what was dispatched before.
 */
class EventDispatcher {

    private val events = MutableSharedFlow<Any>(replay = 64, onBufferOverflow = BufferOverflow.DROP_OLDEST)

    // Events are dropped while this returns false
    private var enabledCheck: () -> Boolean = { true }

    fun setEnabledCheck(check: () -> Boolean) {
        enabledCheck = check
    }

    fun dispatch(wrapper: EventWrapper) {
        if (enabledCheck()) {
            events.tryEmit(wrapper)
        }
    }

    fun events(): Flow<Any> = events
}

fun create(block: EventDispatcher.() -> Unit): EventDispatcher = EventDispatcher().apply(block)

/**
 * Tells the clients whether they may start publishing.
 */
interface InitializerStream {
    fun initializerValues(): Flow<Boolean>
}

/**
 * Emits false until [start] is called, then true.
 */
class SubscriptionStateListener : InitializerStream {

    private val started = MutableStateFlow(false)

    fun start() {
        started.value = true
    }

    override fun initializerValues(): Flow<Boolean> = started
}
