/*
 * Holds one typed value, optionally loaded from and saved to SettingsManager under a key, and
 * tells keyed observers about each write. setValue stores the value, persists it when persistent,
 * then runs notifyObservers. That method checks each observer's ChangeFlag set against the old and
 * new value, calls the matching callbacks, and finally posts the payload, if any, to the default
 * EventBus. getValue lazily reads the stored value while the in-memory one is null.
 */
package com.quaravex.nitro.tools;

import com.quaravex.nitro.interfaces.Observing;
import com.quaravex.nitro.managers.SettingsManager;

import org.greenrobot.eventbus.EventBus;

import java.util.EnumSet;
import java.util.Iterator;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

/*
    Generic typed property, can store a value and an arbitrary number of {Observing}s.
    Allows to persist property values via {SettingsManager}.

    Additionally the {Property} posts its payload via EventBus on every value change (if a payload is given).
 */
public class Property<T> {

    private static EventBus eventBus = EventBus.getDefault();

    private T value;
    private String key;
    private boolean persistent;
    private Object payload;
    private boolean encrypted;

    interface NotificationEvent {
        void setNewValue(Object object);
        void setOldValue(Object object);
    }

    /**
     * Maps each observer key to a small map holding its callback under "callback" and its flag set
     * under "flags"; putting an existing key replaces that observer.
     */
    private ConcurrentHashMap<Object, WeakHashMap> observers = new ConcurrentHashMap<>();

    public enum ChangeFlag {
        NULLED,         // --> New value is null
        CHANGED,        // --> Any value change
        INITIALIZED,    // --> Value changed null(old)/non-null(new)
        UPDATED,        // --> New value is non-null
    }

    public Property(String key, T def, boolean persistent, Object payload, boolean encrypted) {
        init(key, def, persistent, payload, encrypted);
    }

    public Property(String key, T def, boolean persistent) {
        init(key, def, persistent, null, false);
    }

    /** @noinspection unchecked*/
    private void init(final String key, final T def, final boolean persistent, Object payload, final boolean encrypted) {
        this.key = key;
        this.persistent = persistent;
        this.payload = payload;
        this.encrypted = encrypted;
        // A persistent property reads its stored value first, so the default only replaces a
        // missing or null stored value; that fallback goes through setValue, which persists it and
        // posts any payload even though no observer exists yet.
        T v = getValue();
        if (v == null) {
            setValue(def);
        }
    }

    private synchronized void notifyObservers(T oldValue, T newValue) {
        final Iterator<WeakHashMap> iterator = observers.values().iterator();
        while (iterator.hasNext()) {
            WeakHashMap map = iterator.next();
            boolean notify = false;
            EnumSet<ChangeFlag> flags = (EnumSet<ChangeFlag>) map.get("flags");
            // Observers without flags are always notified
            if (flags == null) {
                notify = true;
            } else {
                if (flags.contains(ChangeFlag.CHANGED)
                    && ((newValue != null && !newValue.equals(oldValue)) || (newValue == null && oldValue != null))) {
                        notify = true;
                }
                if (flags.contains(ChangeFlag.UPDATED)
                    && (newValue != null) ) {
                        notify = true;
                }
                if (flags.contains(ChangeFlag.NULLED)
                    && (newValue == null) ) {
                        notify = true;
                }
                if (flags.contains(ChangeFlag.INITIALIZED)
                    && (oldValue == null && newValue != null) ) {
                        notify = true;
                }
            }
            if (notify) {
                Observing<T> o = (Observing<T>)map.get("callback");
                //noinspection ConstantConditions
                o.onUpdate(newValue);
            }
        }
        // The payload is posted after every write, whether or not the value changed or any
        // observer was called.
        if (payload != null) {
            eventBus.post(payload);
        }
    }

    public boolean hasObserver(Object key) {
        return observers.containsKey(key);
    }

    synchronized public void putObserver(final Object key, final EnumSet<ChangeFlag> flags, final Observing<T> callback) {
        observers.put(key, new WeakHashMap<String, Object>() {{
            put("callback", callback);
            put("flags", flags);
        }});
    }

    public void addObserver(final Object key, final Observing<T> callback) {
        // With all four flags the callback fires on every setValue, since UPDATED covers non-null
        // and NULLED covers null new values.
        putObserver(key, EnumSet.of(ChangeFlag.INITIALIZED, ChangeFlag.CHANGED, ChangeFlag.NULLED, ChangeFlag.UPDATED), callback);
    }

    public void addChangeObserver(final Object key, final Observing<T> callback) {
        putObserver(key, EnumSet.of(ChangeFlag.CHANGED), callback);
    }

    synchronized public void removeObserver(Object tag) {
        observers.remove(tag);
    }

    /** @noinspection unchecked*/
    synchronized public void setValue(T newValue) {
        T oldValue = value;
        value = newValue;
        if (persistent) {
            SettingsManager.storeValue(key, value, encrypted);
        }
        // Observers are called while this method holds the property's lock, so callbacks run on
        // the writing thread before setValue returns.
        notifyObservers(oldValue, value);
    }

    synchronized public T getValue() {
        // A null in-memory value on a persistent property triggers a fetch on each read, so after
        // setValue(null) the next read reloads whatever SettingsManager returns for the key.
        if (value == null && persistent) {
            value = (T) SettingsManager.fetchValue(key, encrypted);
        }
        return value;
    }

    public T get() {
        return getValue();
    }

    public void set(T newValue) {
        setValue(newValue);
    }

}
