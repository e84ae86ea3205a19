package com.quaravex.musicshop;

import android.os.Bundle;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.quaravex.android.app.music.R;
import com.quaravex.nitro.api.APIManager;
import com.quaravex.nitro.managers.LocalizationManager;

import org.junit.Test;

import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.sqltypes.SqlTypeAdapters;
import re.AppEvent;
import re.AppEventKt;
import re.EventType;
import retrofit2.Call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The rules the framework rests on: the SQL type adapters, the translation lookup, the API config, the events of re. */
public class RulesTest extends AppTest {

    @Test
    public void sqlDatesAndTimesTravelInTheirOwnTextFormsAndNullsStayNull() {
        Gson gson = new GsonBuilder().registerTypeAdapterFactory(SqlTypeAdapters.dateFactory)
                .registerTypeAdapterFactory(SqlTypeAdapters.timeFactory)
                .registerTypeAdapterFactory(SqlTypeAdapters.timestampFactory).create();

        assertEquals("\"Mar 5, 2024\"", gson.toJson(Date.valueOf("2024-03-05"), Date.class));
        assertEquals(Date.valueOf("2024-03-05"), gson.fromJson("\"Mar 5, 2024\"", Date.class));
        assertEquals("\"02:30:15 PM\"", gson.toJson(Time.valueOf("14:30:15"), Time.class));
        assertEquals(Time.valueOf("14:30:15").toString(), gson.fromJson("\"02:30:15 PM\"", Time.class).toString());
        Timestamp stamp = Timestamp.valueOf("2024-03-05 14:30:15");
        assertEquals(stamp, gson.fromJson(gson.toJson(stamp, Timestamp.class), Timestamp.class)); // through Gson's own Date form

        assertEquals("null", gson.toJson(null, Date.class));
        assertNull(gson.fromJson("null", Time.class));
        assertNull(gson.fromJson("null", Timestamp.class));
        try {
            gson.fromJson("{\"d\":\"2024-03-05\"}", DateHolder.class);
            fail("an ISO date is not the SQL date form");
        } catch (JsonSyntaxException e) {
            assertEquals("Failed parsing '2024-03-05' as SQL Date; at path $.d", e.getMessage());
        }
    }

    static class DateHolder {
        Date d;
    }

    @Test
    public void aDottedKeyIsLookedUpInTheServedTranslationThenTheBundledOneThenStandsForItself() {
        LocalizationManager translations = LocalizationManager.getInstance();
        assertEquals("Buy", translations.getTranslatedStringById(R.string.buy)); // the string resource's value is the key
        translations.getTranslation("de"); // as the splash screen asks for the phone's language
        for (long end = System.currentTimeMillis() + 10000; !"Kaufen".equals(translations.getTranslatedStringById(R.string.buy)); device.settle(300)) {
            if (System.currentTimeMillis() > end) fail("the served translation never came: " + translations.getTranslatedStringById(R.string.buy));
        }

        assertEquals("Einstellungen", translations.getTranslatedStringByName("app.userzone.settings")); // nested object by dotted path
        assertEquals("New", translations.getTranslatedStringByName("app.badge.NEW")); // not served: the bundled text
        assertEquals("3 seconds", translations.getTranslatedStringByName("%s seconds", 3));
        assertEquals("app.badge.HOT", translations.getTranslatedStringByName("app.badge.HOT")); // nowhere: the key itself
        assertEquals("app.home", translations.getTranslatedStringByName("app.home")); // an object is no text
    }

    @Test
    public void aServiceCallGoesToItsConfiguredBaseUrlWithItsDefaultParams() {
        List<Integer> failures = new ArrayList<>();
        APIManager.ApiManagerCallback callback = (call, headers, body, error, status) -> failures.add(status);

        // structure has defaultParams in AppConfig: they are appended, which picks the overload taking a query map
        Call<?> structure = APIManager.getInstance().performCall("structure", "structure", callback, "home", true);
        assertEquals("http://127.0.0.1:" + PORT + "/structure/structure/home?includeData=true", structure.request().url().toString());
        assertEquals(new HashMap<>(), APIManager.getDefaultParamsForService("structure"));

        // police has none: the call keeps its own arguments
        Call<?> police = APIManager.getInstance().performCall("police", "checkAppVersion", callback, "musicshop", 7, 35);
        assertEquals("http://127.0.0.1:" + PORT + "/police/appVersionCheck?identifier=musicshop&version=7&osVersion=35", police.request().url().toString());
        assertNull(APIManager.getDefaultParamsForService("police"));
        assertEquals("[\"FULL_TRACK_MUSIC\",\"ALBUM\",\"AUDIO_BOOK\"]",
                APIManager.getRequestConfig("lcm", "subscription").getAsJsonObject("query").get("inclContTypes").toString());

        // a service the config does not name builds no call and reports -2
        assertNull(APIManager.getInstance().performCall("nowhere", "structure", callback, "home", true));
        assertEquals(List.of(-2), failures);
        structure.cancel();
        police.cancel();
    }

    @Test
    public void anEventCarriesItsTypeAndTheTypesOwnKeysOverWhatItsBuilderPut() {
        AppEvent view = AppEventKt.buildEvent(EventType.View, "home", "Shop", "Home", null, bundle -> {
            bundle.putString("Page Title", "from the builder");
            bundle.putString("Screen Size", "small");
            return kotlin.Unit.INSTANCE;
        });
        Bundle properties = view.getProperties();
        assertEquals("home", view.getName());
        assertEquals("View", properties.getString("Event Type"));
        assertEquals("Shop", properties.getString("Page Category"));
        assertEquals("Home", properties.getString("Page Title"));
        assertEquals("small", properties.getString("Screen Size"));
        assertFalse(properties.containsKey("Event Value")); // a null label adds no key

        AppEvent click = AppEventKt.buildEvent(EventType.Event, null, null, "Buy", "2004", null);
        assertEquals("Event", click.getString("Event Type"));
        assertEquals("Buy", click.getString("Event Action"));
        assertEquals("2004", click.getString("Event Value"));
        assertTrue(!click.getProperties().containsKey("Event Category") && !click.getProperties().containsKey("Page Title"));
    }
}
