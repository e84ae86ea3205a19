@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package coroutines

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.jvm.internal.CoroutineStackFrame
import kotlin.coroutines.jvm.internal.probeCoroutineCreated
import kotlinx.coroutines.COMPLETING_WAITING_CHILDREN
import kotlinx.coroutines.CompletedExceptionally
import kotlinx.coroutines.RECOVER_STACK_TRACES
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.internal.ScopeCoroutine
import kotlinx.coroutines.internal.recoverFromStackFrame
import kotlinx.coroutines.internal.restoreThreadContext
import kotlinx.coroutines.internal.updateThreadContext
import kotlinx.coroutines.unboxState

internal object CoroutineStarters {
    /**
     * Starts the coroutine *undispatched* in the **current** thread until the first time it
     * suspends or completes normally or exceptionally.
     *
     * The thread context of [completion] is set up while [block] runs.
     */
    fun <R, T> startUndispatched(block: suspend (R) -> T, receiver: R, completion: Continuation<T>) {
        // All outcomes are delivered to the probed completion so the coroutine is reported as
        // finished.
        val actualCompletion = probeCoroutineCreated(completion)
        val value = try {
            val context = completion.context
            // The thread context stays in place only while the block runs up to its first
            // suspension; finally restores it even when the block throws.
            val oldState = updateThreadContext(context, null)
            try {
                block.startCoroutineUninterceptedOrReturn(receiver, actualCompletion)
            } finally {
                restoreThreadContext(context, oldState)
            }
        } catch (e: Throwable) {
            // A synchronous throw is delivered as a failure of the completion, not propagated to
            // the caller.
            actualCompletion.resumeWith(Result.failure(e))
            return
        }
        // On suspension the block resumes the completion itself later, so resuming here would
        // complete it twice.
        if (value !== COROUTINE_SUSPENDED) {
            @Suppress("UNCHECKED_CAST")
            actualCompletion.resumeWith(Result.success(value as T))
        }
    }

    /**
     * Runs [block] in place with [coroutine] as its completion and completes [coroutine] with the outcome.
     *
     * @return [COROUTINE_SUSPENDED] if [block] suspended or [coroutine] still waits for its children,
     * otherwise the result of [block]; a failure is thrown
     */
    fun <T, R> undispatchedOrReturn(coroutine: ScopeCoroutine<in T>, receiver: R, block: suspend (R) -> T): Any? {
        val result: Any? = try {
            block.startCoroutineUninterceptedOrReturn(receiver, coroutine)
        } catch (e: Throwable) {
            // A synchronous throw is wrapped so makeCompletingOnce treats it like any other
            // outcome.
            CompletedExceptionally(e)
        }
        if (result === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
        // Only an immediate result reaches here; a suspended block completes the coroutine through
        // its own continuation.
        val state = coroutine.makeCompletingOnce(result)
        return when (state) {
            // Children are still running, so the caller is resumed later once the coroutine
            // completes.
            COMPLETING_WAITING_CHILDREN -> COROUTINE_SUSPENDED
            is CompletedExceptionally -> {
                val baseCause = state.cause
                val completion = coroutine.uCont
                // Stack trace recovery applies only when enabled and uCont is a stack frame;
                // otherwise the cause is thrown as is.
                throw if (RECOVER_STACK_TRACES && completion is CoroutineStackFrame) recoverFromStackFrame(baseCause, completion) else baseCause
            }
            else -> state.unboxState()
        }
    }

    /**
     * Like [undispatchedOrReturn], but a timeout of [coroutine] itself is not thrown.
     *
     * @return [COROUTINE_SUSPENDED] if [block] suspended or [coroutine] still waits for its children,
     * otherwise the result of [block]; any other failure is thrown
     */
    fun <T, R> undispatchedOrReturnIgnoreTimeout(coroutine: ScopeCoroutine<in T>, receiver: R, block: suspend (R) -> T): Any? {
        val result: Any? = try {
            block.startCoroutineUninterceptedOrReturn(receiver, coroutine)
        } catch (e: Throwable) {
            CompletedExceptionally(e)
        }
        return if (result === COROUTINE_SUSPENDED) {
            COROUTINE_SUSPENDED
        } else {
            val state = coroutine.makeCompletingOnce(result)
            // A timeout raised for this coroutine is dropped; the block's own outcome is used instead
            when (state) {
                COMPLETING_WAITING_CHILDREN -> COROUTINE_SUSPENDED
                is CompletedExceptionally -> {
                    val baseCause = state.cause
                    // Any failure other than a timeout of this very coroutine is thrown, including
                    // timeouts from other coroutines.
                    if (baseCause !is TimeoutCancellationException || baseCause.coroutine !== coroutine) {
                        val completion = coroutine.uCont
                        throw if (RECOVER_STACK_TRACES && completion is CoroutineStackFrame) recoverFromStackFrame(baseCause, completion) else baseCause
                    } else {
                        // If the block failed on its own, its cause is thrown instead of the
                        // timeout.
                        if (result is CompletedExceptionally) {
                            val completion = coroutine.uCont
                            throw if (RECOVER_STACK_TRACES && completion is CoroutineStackFrame) recoverFromStackFrame(result.cause, completion) else result.cause
                        }
                        // Otherwise the block's raw result is returned as if no timeout had
                        // happened.
                        result
                    }
                }
                else -> state.unboxState()
            }
        }
    }

}
