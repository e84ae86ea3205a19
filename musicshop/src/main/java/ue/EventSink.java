package ue;

/**
 * A receiver of the analytics streams; mechanisms act on the listener interfaces it implements.
 */
public interface EventSink {
}
