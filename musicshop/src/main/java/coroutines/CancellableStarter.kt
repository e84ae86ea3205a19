/*
 * Starts coroutines by resuming them through their interceptor in cancellable mode. If starting
 * throws, the exception fails the given completion continuation and is then rethrown to the
 * caller. The second starter first builds the coroutine from a suspend lambda with a receiver, and
 * can pass an onCancellation handler along with the resume.
 */
@file:OptIn(InternalCoroutinesApi::class)

package coroutines

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.createCoroutineUnintercepted
import kotlin.coroutines.intrinsics.intercepted
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.internal.resumeCancellableWith

internal object CancellableStarter {
    /**
     * Fails this continuation with [exception] and rethrows it.
     */
    private fun Continuation<*>.resumeWithException(exception: Throwable) {
        resumeWith(Result.failure(exception))
        // Rethrowing after the failure is delivered means the start call never returns normally
        // once starting has failed.
        throw exception
    }

    fun startCancellable(block: Continuation<Unit>, receiver: Continuation<*>) {
        try {
            block.intercepted().resumeCancellableWith(Result.success(Unit))
        } catch (e: Throwable) {
            receiver.resumeWithException(e)
        }
    }

    fun <R, T> startCancellableWithHandler(
        block: suspend (R) -> T,
        receiver: R,
        completion: Continuation<T>,
        onCancellation: ((Throwable) -> Unit)? = null
    ) {
        try {
            val coroutine = block.createCoroutineUnintercepted(receiver, completion)
            coroutine.intercepted().resumeCancellableWith(Result.success(Unit), onCancellation)
        } catch (e: Throwable) {
            completion.resumeWithException(e)
        }
    }
}
