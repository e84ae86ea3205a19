package app.sqltypes;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.s_2;

import java.io.IOException;
import java.sql.Date;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;

import ya.a_2;
import ya.b_2;
import ya.c_2;

final class SqlDateAdapter extends TypeAdapter<Date> {

    private final DateFormat format = new SimpleDateFormat("MMM d, yyyy");

    final static TypeAdapterFactory FACTORY = new TypeAdapterFactory() {
        @Override
        @SuppressWarnings("unchecked") // we use a runtime check to make sure the 'T's equal
        public <T> TypeAdapter<T> create(final Gson e, final TypeToken<T> typeToken) {
            return typeToken.getRawType() == Date.class ? (TypeAdapter<T>) new SqlDateAdapter() : null;
        }
    };

    private SqlDateAdapter() {
    }

    @Override
    public Date read(final a_2 in) throws IOException {
        if (in.v0() == b_2.NULL) {
            in.r0();
            return null;
        }
        String input = in.t0();
        try {
            synchronized (this) {
                final java.util.Date date = format.parse(input);
                return new Date(date.getTime());
            }
        } catch (ParseException e) {
            throw new s_2("Failed parsing '" + input + "' as SQL Date; at path " + in.B(), e);
        }
    }

    @Override
    public void write(final c_2 out, final Date value) throws IOException {
        if (value == null) {
            out.L();
        } else {
            String dateFormatAsString;
            synchronized (this) {
                dateFormatAsString = format.format(value);
            }
            out.w0(dateFormatAsString);
        }
    }
}
