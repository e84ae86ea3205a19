/*
 * Gson adapter for java.sql.Timestamp that leaves all formatting to the adapter the Gson instance
 * uses for java.util.Date. Writing passes the Timestamp straight through, since Timestamp extends
 * java.util.Date. Reading turns the parsed Date's milliseconds into a new Timestamp, and a null
 * from the delegate stays null.
 */
package app.sqltypes;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.sql.Timestamp;
import java.util.Date;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

class SqlTimestampAdapter extends TypeAdapter<Timestamp> {

    static final TypeAdapterFactory FACTORY = new TypeAdapterFactory() {
        @Override
        @SuppressWarnings("unchecked") // we use a runtime check to make sure the 'T's equal
        public <T> TypeAdapter<T> create(final Gson gson, final TypeToken<T> typeToken) {
            if (typeToken.getRawType() == Timestamp.class) {
                // The delegate is looked up from the Gson instance given to create, so a custom
                // Date adapter registered there also governs timestamps.
                final TypeAdapter<Date> dateTypeAdapter = gson.getAdapter(Date.class);
                return (TypeAdapter<T>) new SqlTimestampAdapter(dateTypeAdapter);
            }
            return null;
        }
    };

    private final TypeAdapter<Date> dateTypeAdapter;

    private SqlTimestampAdapter(final TypeAdapter<Date> dateTypeAdapter) {
        this.dateTypeAdapter = dateTypeAdapter;
    }

    @Override
    public Timestamp read(final JsonReader in) throws IOException {
        Date date = dateTypeAdapter.read(in);
        return date != null ? new Timestamp(date.getTime()) : null;
    }

    @Override
    public void write(final JsonWriter out, final Timestamp value) throws IOException {
        dateTypeAdapter.write(out, value);
    }
}
