/*
 * Exposes Gson factories for java.sql Date, Time and Timestamp. They are set only when
 * java.sql.Date can be loaded at runtime and are left null otherwise, so callers must null-check
 * them before registering.
 */
package app.sqltypes;

import com.google.gson.TypeAdapterFactory;

import java.sql.Date;
import java.sql.Timestamp;

import com.google.gson.internal.bind.DefaultDateTypeAdapter;

public final class SqlTypeAdapters {

    // check if supported
    public static final boolean supported;

    static {
        // This probe is in the first static block, and static initializers run in source order, so
        // supported is set before the second block reads it.
        boolean ex;
        try {
            Class.forName("java.sql.Date");
            ex = true;
        } catch (ClassNotFoundException exception) {
            ex = false;
        }
        supported = ex;
    }

    public static TypeAdapterFactory timeFactory;

    public static TypeAdapterFactory dateFactory;

    public static TypeAdapterFactory timestampFactory;

    static {
        if (supported) {

            new DefaultDateTypeAdapter.DateType<Date>(Date.class) {
                @Override
                protected Date deserialize(java.util.Date date) {
                    return new Date(date.getTime());
                }
            };
            new DefaultDateTypeAdapter.DateType<Timestamp>(Timestamp.class) {
                @Override
                protected Timestamp deserialize(java.util.Date date) {
                    return new Timestamp(date.getTime());
                }
            };

            dateFactory = SqlDateAdapter.FACTORY;
            timeFactory = SqlTimeAdapter.FACTORY;
            timestampFactory = SqlTimestampAdapter.FACTORY;

        } else {
            dateFactory = null;
            timeFactory = null;
            timestampFactory = null;
        }
    }

}
