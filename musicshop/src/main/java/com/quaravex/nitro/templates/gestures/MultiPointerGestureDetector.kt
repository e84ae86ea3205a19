package com.quaravex.nitro.templates.gestures

import android.view.MotionEvent
import com.quaravex.nitro.Library

/**
 * `MultiPointerGestureDetector` is a class designed to detect and handle multiple pointer gestures on an Android device.
 * It processes touch events to determine various gesture states and provides callbacks for gesture events.
 *
 * This class can be used to track and handle gestures involving multiple fingers (pointers) on the screen.
 *
 * @property mListener A listener for gesture events.
 * @property mClickCallback A callback for handling click events.
 */

class MultiPointerGestureDetector(clickCallback: Library.ClickCallback) {

    /**
     * This is optional. Every callback site null-checks it, so a detector without a listener still
     * tracks positions.
     */
    private var mListener: Listener? = null

    // Variables to track the gesture state and pointer positions
    var count = 0

    /**
     * Slots are indexed by capture order (0 or 1), not by pointer id or by event index. The id for
     * each slot is kept in mId.
     */
    val startX = FloatArray(MAX_POINTERS)
    val startY = FloatArray(MAX_POINTERS)
    val currentX = FloatArray(MAX_POINTERS)
    val currentY = FloatArray(MAX_POINTERS)

    // Pointer IDs, one per slot, kept by each detector for its own fingers
    private val mId = IntArray(MAX_POINTERS)

    /**
     * startGesture sets this and stopGesture clears it. onGestureBegin and onGestureEnd fire only
     * when it changes, so they always alternate.
     */
    var isGestureInProgress = false

    private var mClickCallback: Library.ClickCallback? = null


    /**
     * Interface defining the callbacks for gesture events.
     */
    interface Listener {

        /**
         * Called when a gesture begins.
         *
         * @param detector The `MultiPointerGestureDetector` instance.
         */
        fun onGestureBegin(detector: MultiPointerGestureDetector)

        /**
         * Called when a gesture updates.
         *
         * @param detector The `MultiPointerGestureDetector` instance.
         */
        fun onGestureUpdate(detector: MultiPointerGestureDetector)

        /**
         * Called when a gesture ends.
         *
         * @param detector The `MultiPointerGestureDetector` instance.
         */
        fun onGestureEnd(detector: MultiPointerGestureDetector)
    }

    /**
     * Sets the listener for gesture events.
     */
    fun setListener(mListener: Listener?) {
        this.mListener = mListener
    }

    /**
     * Resets the gesture detector state.
     */
    fun reset() {
        // This also runs from init, so a MOVE that arrives before any DOWN finds only -1 ids and
        // updates nothing.
        isGestureInProgress = false
        count = 0

        // Initialize pointer IDs
        for (i in mId.indices) {
            mId[i] = -1
        }
    }

    /**
     * Determines the index of a pressed pointer in the `MotionEvent`.
     *
     * @param event The `MotionEvent`.
     * @param pointerIndex The index of the pointer to evaluate.
     * @return The index of the pressed pointer, or -1 if not found.
     */
    private fun getPressedPointerIndex(event: MotionEvent, pointerIndex: Int): Int {
        val count = event.pointerCount
        val action = event.actionMasked
        val index = event.actionIndex
        var i = pointerIndex

        // On an up action the lifting pointer is still in the event, so indices at or after
        // actionIndex shift by one to skip it. Example: with 3 pointers and actionIndex 1, slot 0
        // maps to 0, slot 1 to 2, and slot 2 to 3, which is out of range and gives -1.
        when (action) {
            MotionEvent.ACTION_UP, MotionEvent.ACTION_POINTER_UP -> {
                if (i >= index) {
                    i++
                }
            }
        }

        return if (i >= count) -1 else i
    }

    /**
     * Handles touch events, detecting and processing gestures.
     *
     * @param event The `MotionEvent` that represents the touch event.
     * @return `true` if the event is handled, `false` otherwise.
     */
    fun onTouchEvent(event: MotionEvent): Boolean {

        determineClickEvent(event)

        val action = event.actionMasked

        when (action) {
            MotionEvent.ACTION_DOWN,
            MotionEvent.ACTION_POINTER_DOWN,
                -> {
                // Any new finger ends the current gesture and recaptures every held pointer as a
                // fresh start point. Begin fires again at once only if a gesture was already
                // running; otherwise it waits for the first MOVE.
                val wasInProgress = isGestureInProgress
                stopGesture()
                reset()

                // At most MAX_POINTERS fingers are tracked; extra pointers are ignored.
                for (i in 0 until MAX_POINTERS) {
                    val pressedIndex = getPressedPointerIndex(event, i)
                    if (pressedIndex == -1) {
                        break
                    }

                    mId[i] = event.getPointerId(pressedIndex)

                    startX[i] = event.getX(pressedIndex)
                    currentX[i] = startX[i]

                    startY[i] = event.getY(pressedIndex)
                    currentY[i] = startY[i]

                    count++
                }

                if (wasInProgress) {
                    if (count > 0) {
                        startGesture()
                    }
                }

                return true
            }

            MotionEvent.ACTION_MOVE -> {
                for (i in 0 until MAX_POINTERS) {
                    // A slot whose id is -1, or is absent from this event, keeps its last
                    // position.
                    val index = event.findPointerIndex(mId[i])

                    if (index == -1) {
                        continue
                    }

                    currentX[i] = event.getX(index)
                    currentY[i] = event.getY(index)
                }

                // The first MOVE after a DOWN starts the gesture, so a tap with no movement never
                // calls onGestureBegin.
                if (!isGestureInProgress) {
                    startGesture()
                }

                if (isGestureInProgress) {
                    if (mListener != null) {
                        mListener?.onGestureUpdate(this)
                    }
                }
                return true
            }

            MotionEvent.ACTION_CANCEL,
                -> {
                stopGesture()
                reset()
                return true
            }

            MotionEvent.ACTION_UP,
            MotionEvent.ACTION_POINTER_UP,
                -> {

                // Lifting one of two fingers restarts the gesture with the remaining one. After
                // the last finger lifts, the skip leaves count at 0, so no new gesture begins.
                val wasInProgress = isGestureInProgress
                stopGesture()
                reset()

                for (i in 0 until MAX_POINTERS) {
                   val pressedIndex = getPressedPointerIndex(event, i)

                   if (pressedIndex == -1) {
                       break
                   }

                   mId[i] = event.getPointerId(pressedIndex)
                   startX[i] = event.getX(pressedIndex)

                   currentX[i] = startX[i]
                   startY[i] = event.getY(pressedIndex)
                   currentY[i] = startY[i]

                   count++
                }

                if (wasInProgress) {
                   if (count > 0) {
                       startGesture()
                   }
                }
                return true

            }

            else -> return true

        }
    }

    /**
     * Restarts the gesture, taking the current pointer positions as the new start positions.
     */
    fun restartGesture() {
        if (!isGestureInProgress) {
            return
        }

        // Ending and then beginning again tells the listener to rebase, so deltas (current minus
        // start) restart from zero.
        stopGesture()

        for (i in 0 until MAX_POINTERS) {
            startX[i] = currentX[i]
            startY[i] = currentY[i]
        }

        startGesture()
    }

    /**
     * Starts the gesture detection if not already in progress.
     */
    private fun startGesture() {
        if (isGestureInProgress) {
            return
        }
        isGestureInProgress = true
        if (mListener != null) {
            mListener?.onGestureBegin(this)
        }
    }

    /**
     * Stops the gesture detection if in progress.
     */
    private fun stopGesture() {
        if (!isGestureInProgress) {
            return
        }
        isGestureInProgress = false
        if (mListener != null) {
            mListener?.onGestureEnd(this)
        }
    }

    /**
     * Determines if a touch event is a click event and triggers the click callback if applicable.
     *
     * @param event The `MotionEvent` to evaluate.
     */
    private fun determineClickEvent(event: MotionEvent) {
        val timeSpent = event.eventTime - event.downTime

        // Only elapsed time is checked: an up within 200 ms of its down counts as a click however
        // far the finger moved. This runs before gesture handling for every event.
        if (event.action == MotionEvent.ACTION_UP && timeSpent < CLICK_ACTION_THRESHOLD) {
            if (mClickCallback != null) {
                mClickCallback?.isFinished()
            }
        }
    }

    companion object {
        // Maximum number of pointers and threshold for click actions
        private const val MAX_POINTERS = 2
        private const val CLICK_ACTION_THRESHOLD = 200

        /**
         * Creates an instance of `MultiPointerGestureDetector` with a specified click callback.
         *
         * @param clickCallback The callback to handle click events.
         * @return An instance of `MultiPointerGestureDetector`.
         */
        @JvmStatic
        fun getInstance(clickCallback: Library.ClickCallback): MultiPointerGestureDetector {
            return MultiPointerGestureDetector(clickCallback)
        }
    }

    /**
     * Constructor for `MultiPointerGestureDetector`.
     *
     * Initializes the detector and sets up the click callback.
     */
    init {
        this.mClickCallback = clickCallback

        reset()
    }
}
