package app.sqltypes;

import com.google.gson.TypeAdapterFactory;

import java.sql.Date;
import java.sql.Timestamp;

import ua.d_2;

public final class SqlTypeAdapters {

    // check if supported
    public static final boolean supported;

    static {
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

            new d_2<Date>(Date.class) {
            };
            new d_2<Timestamp>(Timestamp.class) {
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
