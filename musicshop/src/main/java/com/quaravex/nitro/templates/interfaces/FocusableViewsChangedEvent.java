package com.quaravex.nitro.templates.interfaces;

/**
 * EventBus event: the Focusable views inside a container have changed.
 */
public class FocusableViewsChangedEvent {
}
