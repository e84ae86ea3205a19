package stubs.device;

import android.widget.Filter;

import org.robolectric.annotation.Implements;

/**
 * Part of the device stand-in: a list's filter (the suggestions of a search field, say) works on its own thread and
 * hands its results to the main thread, as on the phone. Robolectric's own shadow, which this one takes the place of,
 * filters on the calling thread, where a filter waiting for an answer that the main thread brings waits for ever.
 */
@Implements(Filter.class)
public class FilterOnItsThread {
}
