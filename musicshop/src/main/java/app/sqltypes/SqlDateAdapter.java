/*
 * Gson type adapter that reads and writes java.sql.Date as a formatted date string, reached only
 * through FACTORY. JSON null maps to Java null in both directions. The single SimpleDateFormat is
 * guarded by the adapter's lock, because the formatter keeps mutable state between calls.
 */
package app.sqltypes;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.sql.Date;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

final class SqlDateAdapter extends TypeAdapter<Date> {

    /**
     * The pattern is an abbreviated month name, the day and a four-digit year, in the default
     * locale and time zone.
     */
    private final DateFormat format = new SimpleDateFormat("MMM d, yyyy");

    final static TypeAdapterFactory FACTORY = new TypeAdapterFactory() {
        @Override
        @SuppressWarnings("unchecked") // we use a runtime check to make sure the 'T's equal
        public <T> TypeAdapter<T> create(final Gson e, final TypeToken<T> typeToken) {
            // Matches only the exact raw type java.sql.Date, not subclasses; returning null lets
            // Gson try its other factories.
            return typeToken.getRawType() == Date.class ? (TypeAdapter<T>) new SqlDateAdapter() : null;
        }
    };

    private SqlDateAdapter() {
    }

    @Override
    public Date read(final JsonReader in) throws IOException {
        if (in.peek() == JsonToken.NULL) {
            in.nextNull();
            return null;
        }
        String input = in.nextString();
        try {
            synchronized (this) {
                final java.util.Date date = format.parse(input);
                // The pattern has no time fields, so the parsed instant is midnight in the default
                // time zone, and those milliseconds are kept.
                return new Date(date.getTime());
            }
        } catch (ParseException e) {
            // The ParseException is wrapped with the rejected text and the JSON path, so callers
            // see a single Gson error type.
            throw new JsonSyntaxException("Failed parsing '" + input + "' as SQL Date; at path " + in.getPreviousPath(), e);
        }
    }

    @Override
    public void write(final JsonWriter out, final Date value) throws IOException {
        if (value == null) {
            out.nullValue();
        } else {
            String dateFormatAsString;
            synchronized (this) {
                dateFormatAsString = format.format(value);
            }
            out.value(dateFormatAsString);
        }
    }
}
