/*
 * Static helpers shared across the app: they convert Gson trees to and from plain maps and lists,
 * walk dotted paths such as "substructure.0.data" through JSON and maps, and push the values found
 * onto objects through reflected setters. Other groups resolve resources by name, size views with
 * dp converted to pixels, show snackbars and toasts on the current activity, format and parse
 * dates, prices, durations and file sizes, and build image and structure URLs. Shared state is one
 * Gson instance, a main-thread Handler, a key-to-SimpleDateFormat cache and a tag-to-subscriber
 * map for the default EventBus. Most resource helpers use the result of getAppContext() without a
 * null check, so the application instance must exist first.
 */
package com.quaravex.nitro.tools;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.URLSpan;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.text.HtmlCompat;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSyntaxException;
import com.quaravex.nitro.ArticleState;
import com.quaravex.nitro.Library;
import com.quaravex.nitro.NitroApplication;
import com.quaravex.nitro.R;
import com.quaravex.nitro.event.DialogListButtonClickedEvent;
import com.quaravex.nitro.interfaces.Renderable;
import com.quaravex.nitro.managers.LocalizationManager;
import com.quaravex.nitro.managers.SettingsManager;
import com.quaravex.nitro.templates.DynamicImageView;
import com.quaravex.nitro.templates.RenderableActivity;
import com.quaravex.nitro.templates.top_snackbar.TopSnackBar;


import app.io.StreamUtils;

import io.github.inflationx.calligraphy3.CalligraphyUtils;

import org.greenrobot.eventbus.EventBus;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Currency;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Static set of useful utility methods that can be used from anywhere
 */
public class Utils {
    /**
     * Single Gson instance reused by toJsonString, toJsonObject, loadAssetOrParse and getGson, so
     * every serialization here uses the same default configuration.
     */
    private static Gson gson = new Gson();
    /**
     * Bound to the main looper, so anything passed to postDelayed or postOnMainThread runs on the
     * UI thread whatever thread posted it.
     */
    private static Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Keyed by a caller-chosen key, not by the pattern: the first pattern and locale stored under
     * a key are kept, and later calls with that key get the same formatter back.
     */
    private static HashMap<String, SimpleDateFormat> dateFormatCache = new HashMap<>();
    /**
     * Maps a tag to the subscriber that postReplacingEvent last registered for it, so that the
     * next registration under the same tag can unregister the previous one first.
     */
    private static final HashMap<String, Object> stickyEvents = new HashMap<>();

    public static void postDismissEvent(String identifier) {
        EventBus.getDefault().post(new DialogListButtonClickedEvent(DialogListButtonClickedEvent.Action.DISMISS, identifier));
    }

    /**
     * Same DISMISS action as postDismissEvent, but the event also carries which button closed the
     * dialog.
     */
    public static void postDismissEventWithButton(String identifier, DialogListButtonClickedEvent.ButtonType buttonType) {
        EventBus.getDefault().post(new DialogListButtonClickedEvent(DialogListButtonClickedEvent.Action.DISMISS, identifier, buttonType));
    }

    /**
     * Booleans come back as Boolean, but numbers come back as their string form, so a JSON 5
     * becomes "5" and 2.50 stays "2.50"; callers receive no numeric types from this method.
     */
    private static Object unwrapPrimitive(Object value) {
        JsonPrimitive primitive = (JsonPrimitive) value;
        if (primitive.isBoolean()) {
            value = primitive.getAsBoolean();
        } else if (primitive.isNumber()) {
            value = primitive.getAsString();
        } else if (primitive.isString()) {
            value = primitive.getAsString();
        }
        return value;
    }

    /**
     * Parses the string form of any object, so "12" and Integer 12 pass, while "1.0", "abc" and
     * values beyond the int range such as "3000000000" fail and return false.
     */
    public static boolean isInteger(Object value) {
        if (value == null) {
            return false;
        }
        try {
            Integer.valueOf(String.valueOf(value));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static void setTopMarginDp(View view, int valueDp) {
        setTopMargin(view, valueDp, true);
    }

    /**
     * Rounds dp times the display density, so 16 dp at density 2.75 gives 44 px. Zero or negative
     * values, or a missing application context, are returned unchanged.
     */
    public static int dpToPx(int dp) {
        return getAppContext() != null && dp > 0 ? Math.round(dp * getAppContext().getResources().getDisplayMetrics().density) : dp;
    }

    /**
     * From Lollipop on, the argument is read as a BCP 47 tag, so "pt-BR" names both language and
     * region; older releases treat the whole string as a language code. The name is rendered in
     * the default locale.
     */
    public static String getLanguageDisplayName(String language) {
        Locale locale;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            locale = Locale.forLanguageTag(language);
        } else {
            locale = new Locale(language);
        }

        return locale.getDisplayName();
    }

    public static boolean isEmptyCollection(Collection collection) {
        return collection == null || collection.isEmpty();
    }

    /**
     * Views whose layout params carry no margins are left untouched; requestLayout is needed for
     * the new margin to take effect on the next layout pass.
     */
    public static void setTopMargin(View mainContent, int value, boolean dpToPx) {
        if (mainContent.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ((ViewGroup.MarginLayoutParams) mainContent.getLayoutParams()).topMargin = dpToPx ? dpToPx(value) : value;
            mainContent.requestLayout();
        }
    }

    public static String ensureHttpScheme(String url) {
        return url.replaceAll("^((http(s?))?:?\\/\\/)?(.*)", "http$3://$4");
    }

    public static int getLayoutResourceId(String name) {
        return getResourceId(name, "layout");
    }

    public static boolean isEmptyMap(Map values) {
        return values == null || values.isEmpty();
    }

    /**
     * Walks the dotted path from json, treating numeric tokens as array indexes, and writes value
     * at the last token. It never creates missing parents: an absent intermediate key ends the
     * walk without writing anything.
     */
    public static void putJsonValueByPath(JsonObject json, JsonElement value, String jsonPath) {
        JsonElement currentParent = json;
        String[] jsonPathTokens = jsonPath.split("\\.");

        for (int i = 0; i < jsonPathTokens.length; i++) {

            if (i == jsonPathTokens.length - 1) {
                // On an array the last token must be a numeric index inside the current size, and
                // the existing element is replaced; on an object the key is added or overwritten.
                if (currentParent.isJsonArray() && isNumeric(jsonPathTokens[i])) {
                    currentParent.getAsJsonArray().set(Integer.valueOf(jsonPathTokens[i]), value);
                } else if (currentParent.isJsonObject()) {
                    currentParent.getAsJsonObject().add(jsonPathTokens[i], value);
                }
                // found it or not...
                break;
            }

            // Keep digging
            if (currentParent.isJsonObject() && !currentParent.getAsJsonObject().has(jsonPathTokens[i])) {
                // Stops silently here, so a path through a key that does not exist yet leaves json
                // unchanged.
                break;
            }
            if (currentParent.isJsonObject()) {
                currentParent = currentParent.getAsJsonObject().get(jsonPathTokens[i]);
            } else if (isNumeric(jsonPathTokens[i])) {
                currentParent = currentParent.getAsJsonArray().get(Integer.valueOf(jsonPathTokens[i]));
            }
        }
    }

    /**
     * Depth-first pre-order walk: the visitor sees each parent before its children, and children
     * in index order.
     */
    public static void traverseViews(ViewVisitor<View,Void> visitor, View view) {
        visitor.accept(view);
        if (view instanceof ViewGroup) {
            ViewGroup root = (ViewGroup) view;
            for (int i = 0; i < root.getChildCount(); i++) {
                traverseViews(visitor, root.getChildAt(i));
            }
        }
    }

    /**
     * Reads the public static int field of RelativeLayout.LayoutParams named ruleName, for example
     * "ALIGN_PARENT_TOP", so layout rules can be chosen by string. Returns null when no such field
     * exists.
     */
    public static Integer getRelativeLayoutRuleId(String ruleName) {
        try {
            return RelativeLayout.LayoutParams.class.getField(ruleName).getInt(RelativeLayout.LayoutParams.class);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Accepts an optional minus sign, digits and an optional fractional part, so "12", "-3" and
     * "1.5" pass while null, "" and "abc" fail.
     */
    public static boolean isNumeric(String text) {
        return text != null && text.matches("-?\\d+(.\\d+)?");
    }

    public static void setPaddingBottom(View v, int dp) {
        // Only the bottom padding is replaced, with dp converted to pixels; start, top and end
        // keep their current relative values. The sibling setters below follow the same pattern
        // for their own side.
        v.setPaddingRelative(v.getPaddingStart(), v.getPaddingTop(), v.getPaddingEnd(), Utils.dpToPx(dp));
    }

    /**
     * Returns the first element, in the collection's iteration order, that the predicate accepts,
     * or null when none does; list must not be null.
     */
    public static <T> T findFirst(Collection<T> list, Predicate<T> predicate) {
        for (T item : list) {
            if (predicate.test(item)) {
                return item;
            }
        }
        return null;
    }

    public static LoadingIndicator createLoadingIndicator(ViewGroup parent) {
        // The loading_indicator layout's root must be a LoadingIndicator, otherwise the cast
        // throws ClassCastException. The view is inflated with parent for layout params but not
        // attached.
        return (LoadingIndicator) inflateLayout(parent, R.layout.loading_indicator);
    }

    /**
     * True only when a network is connected and its type is mobile or mobile DUN, as reported by
     * CountryCodeHelper; Wi-Fi and other types return false.
     */
    public static boolean isNetworkMobile() {
        return isNetworkConnected() &&
                (CountryCodeHelper.getActiveNetworkInfo2().getType() == ConnectivityManager.TYPE_MOBILE || CountryCodeHelper.getActiveNetworkInfo2().getType() == ConnectivityManager.TYPE_MOBILE_DUN);
    }

    public static void setPaddingEnd(View v, int dp) {
        v.setPaddingRelative(v.getPaddingStart(), v .getPaddingTop(), Utils.dpToPx(dp), v.getPaddingBottom());
    }

    public static Date parseMilliSecondDate(String date) {
        // Tries the millisecond pattern first and falls back to the plain date-time pattern; both
        // patterns come from string resources, and null is returned when neither parses.
        Date result = parseDateWithFormat(date, Utils.getAppContext().getString(R.string.milli_second_date_time_format), "milliSecondDateTimeFormat");
        return result != null ? result : parseSimpleDateTime(date);
    }

    public static String getLocalizedString(Object value) {
        // Strings go through localize, HashMaps are resolved by language through
        // getLocalizedMapValue, other objects use toString, and null gives an empty string. An
        // empty map yields null, not "".
        return value == null ? "" : value instanceof String ? localize(value.toString()) : value instanceof HashMap ? getLocalizedMapValue((HashMap) value) : value.toString();
    }

    @SuppressLint("MissingPermission")
    public static boolean isNetworkConnected() {
        return CountryCodeHelper.getActiveNetworkInfo2() != null && CountryCodeHelper.getActiveNetworkInfo2().isConnected();
    }

    public static void setPaddingStart(View v, int dp) {
        v.setPaddingRelative(Utils.dpToPx(dp), v.getPaddingTop(), v.getPaddingEnd(), v.getPaddingBottom());
    }

    /**
     * Formatters are looked up by dateTimeFormatKey, so dateTimeFormat only matters the first time
     * a key is used. A parse failure is logged and turned into null instead of propagating.
     */
    private static Date parseDateWithFormat(String date, String dateTimeFormat, String dateTimeFormatKey) {
        try {
            SimpleDateFormat format = getDateFormat(dateTimeFormatKey, dateTimeFormat);
            return format.parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
            NitroLogger.logErrorThrowable(e, e.getMessage());
            return null;
        }
    }

    /**
     * Three cases in order: text containing "app." anywhere is looked up as a translation name;
     * text starting with "{" is read as a JSON map of language to text; anything else is returned
     * as is.
     */
    public static String localize(String text) {
        if (text == null) {
            return "";
        } else if (text.contains("app.")) {
            return LocalizationManager.getInstance().getTranslatedStringByName(text);
        }
        if (text.startsWith("{")) {
            // For example '{"en":"Hello","de":"Hallo"}' gives "Hallo" when the settings locale is
            // German. Malformed JSON gives an empty string.
            JsonObject json = parseJsonObject(text);
            return json != null ? getLocalizedString(toMap(json)) : "";
        }
        NitroLogger.logInfo(text + " is not a localized json");
        return text;
    }

    public static boolean isTablet() {
        // Compares the screen size bucket from the configuration, so large and xlarge screens
        // count as tablets while normal and small do not.
        return (getAppContext().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static void setPaddingTop(View v, int dp) {
        v.setPaddingRelative(v.getPaddingStart(), Utils.dpToPx(dp), v.getPaddingEnd(), v.getPaddingBottom());
    }

    /**
     * duration is in seconds. Hours appear only when non-zero: 3725 gives "01:02:05", while 125
     * gives "02:05". Minutes and seconds wrap at 60, hours do not.
     */
    public static String formatDuration(long duration) {
        long hours = TimeUnit.SECONDS.toHours(duration);
        long minutes = TimeUnit.SECONDS.toMinutes(duration) % 60;
        long seconds = TimeUnit.SECONDS.toSeconds(duration) % 60;
        if (hours > 0) {
            return String.format("%02d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format("%02d:%02d", minutes, seconds);
    }

    /**
     * Language lookup falls back in order: current settings language, then the default settings
     * language, then the value of whichever entry the map yields first. An empty map returns null.
     */
    private static String getLocalizedMapValue(HashMap map) {
        final String currentLocale = NitroApplication.getInstance().getSettingsManager().getLocale().getLanguage();
        if (map.containsKey(currentLocale)) {
            return String.valueOf(map.get(currentLocale));
        }
        final String defaultLocale = NitroApplication.getInstance().getSettingsManager().getDefaultLocale().getLanguage();
        if (map.containsKey(defaultLocale)) {
            return String.valueOf(map.get(defaultLocale));
        }
        return map.isEmpty() ? null : getFirstValue(map);
    }

    public static boolean toBoolean(Object value) {
        // Only a value whose string form is "true", in any letter case, yields true; null, "yes"
        // and "1" all give false.
        return value != null && Boolean.parseBoolean(String.valueOf(value));
    }

    /**
     * Applies all matching properties from a JsonObject to a bean object.
     * Does nothing if properties are not found.
     * <p>
     * Please, be aware that for Json primitives boolean, double and String will be used unless it is an Integer
     * this rule is valid when you intend to set an Integer.
     *
     * @param bean The destination bean object.
     * @param source A JsonObject with source properties
     */
    public static void applyJsonProperties(Object bean, JsonObject source) {
        if (bean == null || source == null) {
            return;
        }
        for(String name: source.keySet()) {
            JsonPrimitive attr = getJsonPrimitive(source, name);
            if (attr == null) {
                continue;
            }

            Object value;
            Class<?> type;

            // Each JSON type is mapped to a primitive or String parameter type; setters taking
            // wrapper types such as Integer are not found by invokeSetter's exact match.
            if(attr.isBoolean()) {
                value = attr.getAsBoolean();
                type = Boolean.TYPE;
            } else if (attr.isNumber()) {
                Double doubleValue = attr.getAsDouble();
                if(doubleValue % 1 == 0) {
                    value = attr.getAsInt();
                    type = Integer.TYPE;
                } else {
                    value = doubleValue;
                    type = Double.TYPE;
                }
            } else if (attr.isString()) {
                value = attr.getAsString();
                type = String.class;
            } else {
                // Only JSON nulls reach here, since getJsonPrimitive has already turned arrays and
                // objects into string primitives of their JSON text.
                continue;
            }
            invokeSetter(bean, name, value, type);
        }
    }

    /**
     * Uses its own cache key, separate from the millisecond and UTC formatters, even though it
     * shares the resource pattern with getCurrentDateTime's locale keys.
     */
    private static Date parseSimpleDateTime(String date) {
        return parseDateWithFormat(date, Utils.getAppContext().getString(R.string.simple_date_time_format), "simpleDateTimeFormat");
    }

    /**
     * Finds only methods declared on clazz itself, not inherited ones. Parameter types come from
     * the arguments' runtime classes, so an Integer argument looks for an Integer parameter, not
     * int.
     */
    private static Method findDeclaredMethod(Class<?> clazz, String methodName, Object... args) throws NoSuchMethodException {
        return clazz.getDeclaredMethod(methodName, args != null ? getParameterTypes(args.length, args) : null);
    }

    public static boolean hasAccessToken() {
        // True only for a non-null token that does not start with "C"; reads the token property
        // twice rather than caching it.
        return NitroApplication.getInstance().getSettingsManager().accessToken.getValue() != null && !NitroApplication.getInstance().getSettingsManager().accessToken.getValue().startsWith("C");
    }

    /**
     * Same type mapping as applyJsonProperties but for plain map values: Booleans, Numbers and
     * Strings are applied, any other value type is skipped.
     */
    public static void applyMapProperties(Object bean, HashMap<String, Object> prefs) {
        if (prefs == null) {
            return;
        }
        for (String name: prefs.keySet()) {
            Object value = prefs.get(name);

            Class<?> type;
            if (value instanceof Boolean) {
                type = Boolean.TYPE;
            } else if (value instanceof Number) {
                // Every Number goes through double first, so Long 4 and Float 4.0 both call an int
                // setter with 4, while 2.5 calls a double setter.
                value = ((Number) value).doubleValue();
                type = Double.TYPE;
                Double doubleValue = (Double) value;
                if (doubleValue % 1 == 0) {
                    type = Integer.TYPE;
                    value = doubleValue.intValue();
                }
            } else if (value instanceof String) {
                type = String.class;
            } else {
                continue;
            }
            invokeSetter(bean, name, value, type);
        }
    }

    /**
     * Shares the millisecond pattern with parseMilliSecondDate but reads the text as UTC.
     */
    public static Date parseUtcMilliSecondDate(String date) {
        try {
            // A separate cache key keeps the UTC time zone set below from leaking into the
            // default-zone formatter that parseMilliSecondDate uses.
            SimpleDateFormat format = getDateFormat("utcMilliSecondDateTimeFormat", Utils.getAppContext().getString(R.string.milli_second_date_time_format));
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            return format.parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
            NitroLogger.logErrorThrowable(e, e.getMessage());
            return null;
        }
    }

    /**
     * Walks the dotted path from parent; numeric tokens index into arrays. Null comes back for a
     * null path or parent and for a key missing on the way, so "substructure.0.name" fails soft
     * when any step is absent.
     */
    public static JsonElement getJsonElementByPath(JsonObject parent, String jsonPath) {
        String [] jsonPathTokens;
        if (jsonPath == null || parent == null) {
            return null;
        }
        JsonElement currentParent = parent;
        jsonPathTokens = jsonPath.split("\\.");

        for(int i = 0; i< jsonPathTokens.length; i++) {
            if(i == jsonPathTokens.length -1) {
                // At the last token an out-of-range array index throws, while a missing object key
                // returns null from get.
                if (currentParent.isJsonArray() && isNumeric(jsonPathTokens[i])) {
                    return currentParent.getAsJsonArray().get(Integer.valueOf(jsonPathTokens[i]));
                } else if(currentParent.isJsonObject()) {

                    return currentParent.getAsJsonObject().get(jsonPathTokens[i]);
                }
            }
            // An intermediate key that is absent ends the walk with null instead of throwing.
            if (currentParent.isJsonObject() && !currentParent.getAsJsonObject().has(jsonPathTokens[i])) {
                return null;
            }

            if(currentParent.isJsonObject()) {
                currentParent = currentParent.getAsJsonObject().get(jsonPathTokens[i]);
            } else if(isNumeric(jsonPathTokens[i])) {
                currentParent = currentParent.getAsJsonArray().get(Integer.valueOf(jsonPathTokens[i]));
            }
        }
        // Reached after the last token only when that token did not match either final branch, so
        // the current element itself is returned.
        return currentParent;
    }

    /**
     * Relies on Color.parseColor, which accepts "#RRGGBB", "#AARRGGBB" and a few color names;
     * anything it rejects, including null, returns false.
     */
    public static boolean isValidColor(String color) {
        try {
            Color.parseColor(color);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Invokes a setter method for a bean property by name.
     *
     * @param clazz The object
     * @param name The bean property,without the set prefix. e.g. {@code withMac } will call {@code setWithMac}
     * @param value The value to set.
     * @param type the type of the value to set.
     */
    public static void invokeSetter(Object clazz, String name, Object value, Class<?> type) {
        if(clazz == null) {
            NitroLogger.logDebug("Error clazz is null");
            return;
        }
        if(name == null) {
            NitroLogger.logDebugFormat("Error method name is null in the class %s", clazz.getClass().getName());
            return;
        }
        final String className = clazz.getClass().getName();
        // Upper-cases only the first character, so name must be non-empty; "withMac" becomes
        // "setWithMac".
        final String setterName = "set" + name.substring(0, 1).toUpperCase() + name.substring(1);
        try {
            // getMethod looks for a public method, inherited ones included, whose single parameter
            // is exactly type.
            Method method = clazz.getClass().getMethod(setterName, type);
            method.invoke(clazz, value);
        } catch(Exception e){
            NitroLogger.logDebugFormat("Error method %s not found in the class %s", setterName, className);
        }
    }

    public static Spanned fromHtml(String html) {
        // Compact mode separates block elements with single line breaks rather than blank lines.
        return HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_COMPACT);
    }

    /**
     * Map counterpart of getJsonElementByPath: each token is a key, except that a numeric token
     * right after a List indexes into it. For example "items.0.title" reads items, takes element 0
     * and returns its title.
     */
    public static Object getValueByPath(Map map, String path) {

        String [] jsonPathTokens;
        if(path == null || map == null) {
            return null;
        }
        jsonPathTokens = path.split("\\.");

        for(int i = 0; i< jsonPathTokens.length; i++) {
            final Object value = map.get(jsonPathTokens[i]);
            // A missing key or a null value anywhere on the path ends the walk with null.
            if(value == null) {
                return null;
            }
            if(i == jsonPathTokens.length -1) {
                return value;
            } else if(!(value instanceof Map)) {
                // A list is followed only when the next token is numeric; the index must be in
                // range, or get throws. The element found is returned when it is the last step, or
                // walked into when it is a Map.
                if(value instanceof List && i != jsonPathTokens.length -1) {
                    int nextIndex = i + 1;
                    if (isNumeric(jsonPathTokens[nextIndex])) {
                        Object obj = ((List) value).get(Integer.valueOf(jsonPathTokens[nextIndex]));
                        if (nextIndex == jsonPathTokens.length - 1) {
                            return obj;
                        } else if (obj instanceof Map) {
                            i = nextIndex;
                            map = (Map) obj;
                            continue;
                        }
                        return null;
                    }
                }
                if(i == jsonPathTokens.length -1){
                    return value;
                }
                return null;
            }
            // Nested maps become the new lookup target for the next token.
            map = (Map) value;
        }
        return null;
    }

    /**
     * Returns the key, not the index, of the first entry whose value equals value, or -1 when none
     * does; stored values must not be null, since equals is called on them.
     */
    public static <V> int indexOfValue(SparseArray<V> map, V value) {
        for (int i = 0; i < map.size(); i++) {
            if (map.valueAt(i).equals(value)) {
                return map.keyAt(i);
            }
        }
        return -1;
    }

    public static void showSnackbar(View view, String message, Integer toolbarTextColor) {
        // The top snackbar is used only when the resource flag is on and a color is given; the
        // color becomes its background. Otherwise a long bottom snackbar is shown.
        if(view.getResources().getBoolean(R.bool.top_snackbar_enabled) && toolbarTextColor != null) {
            showTopSnackBar(view, message, toolbarTextColor);
        } else {
            makeSnackbar(view, message, Snackbar.LENGTH_LONG).show();
        }
    }

    public static String getDefaultSizeImageUrl(String url) {
        // Uses the same pixel size for width and height, so the URL's {width} and {height}
        // placeholders get equal values.
        int defaultIconSize = getAppContext().getResources().getDimensionPixelSize(R.dimen.default_icon_size);
        return getImageUrl(url, defaultIconSize, defaultIconSize);
    }

    /**
     * Maps the display rotation to an ActivityInfo orientation constant, accounting for whether
     * the device's natural orientation is portrait or landscape.
     */
    @SuppressWarnings("SuspiciousNameCombination")
    public static int getScreenRotation() {
        Display display = ((WindowManager) getAppContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);
        int rotation = display.getRotation();
        int width = displayMetrics.widthPixels;
        int height = displayMetrics.heightPixels;
        // Height greater than width at rotation 0 or 180, or width greater than height at 90 or
        // 270, means the natural orientation is portrait, which is the usual phone case.
        if ((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) && height > width ||
                (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) && width > height) {
            switch (rotation) {
                case Surface.ROTATION_0:
                    return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                case Surface.ROTATION_90:
                    return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                case Surface.ROTATION_180:
                    return ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                case Surface.ROTATION_270:
                    return ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                default:
                    return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            }
        } else {
            // Natural landscape devices, typically tablets, report rotation 0 while landscape, so
            // the mapping is shifted by a quarter turn.
            switch (rotation) {
                case Surface.ROTATION_0:
                    return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                case Surface.ROTATION_90:
                    return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                case Surface.ROTATION_180:
                    return ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                case Surface.ROTATION_270:
                    return ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                default:
                    return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            }
        }
    }

    /**
     * Matches list entries shaped like {"key": k, "value": v} by their "key" entry.
     */
    private static boolean isKeyValueMatch(String key, HashMap i) {
        return key.equals(i.get("key"));
    }

    public static void showSnackbarOnCurrentActivity(String message) {
        // Does nothing when there is no current activity or no content view; otherwise always
        // shows the bottom snackbar, since no color is passed.
        final Activity activity = NitroApplication.getCurrentActivity();
        if (activity != null) {
            final View currentContentView = activity.findViewById(android.R.id.content);
            if (currentContentView != null) {
                showSnackbar(currentContentView, message, null);
            }
        }
    }

    public static String getImageUrl(String url, int width, int height) {
        // The image format comes from client config key "imageFileFormat", defaulting to "jpeg",
        // and fills the URL's {suffix} placeholder.
        final String imageSuffix = NitroApplication.getInstance().getSettingsManager().getValueFromClientConfig("imageFileFormat", "jpeg");
        return buildImageUrl(url, width, height, imageSuffix);
    }

    /**
     * Case-insensitive: "Vertical" and "HORIZONTAL" both match; anything else, including null,
     * returns defaultValue.
     */
    public static int parseOrientation(String orientation, int defaultValue) {
        if ("vertical".equalsIgnoreCase(orientation)) {
            return LinearLayoutCompat.VERTICAL;
        } else if ("horizontal".equalsIgnoreCase(orientation)) {
            return LinearLayoutCompat.HORIZONTAL;
        } else {
            return defaultValue;
        }
    }

    /**
     * Removes the error view before running onRefresh, so a failed refresh can add a fresh one
     * without two stacking up in the same parent.
     */
    private static void retryAndRemoveFailedView(ViewGroup parent, Runnable onRefresh, View v) {
        View errorMessageView = parent.findViewById(R.id.refresh_failed_view);
        if (errorMessageView != null) {
            parent.removeView(errorMessageView);
        }
        onRefresh.run();
    }

    public static void showCloseableSnackbar(View view, String message, Integer toolbarTextColor) {
        // Same choice as showSnackbar, but the bottom variant gets a close action.
        if(view.getResources().getBoolean(R.bool.top_snackbar_enabled) && toolbarTextColor != null) {
            showTopSnackBar(view, message, toolbarTextColor);
        } else {
            makeCloseableSnackbar(view, message, true).show();
        }
    }

    /**
     * Fills the {width}, {height} and {suffix} placeholders; a base not starting with "http" is
     * prefixed with the default scheme and a colon, so one starting with "//" becomes a full URL.
     * Empty or null input is returned unchanged.
     */
    public static String buildImageUrl(String baseUrl, int width, int height, String format) {
        if (TextUtils.isEmpty(baseUrl)) {
            return baseUrl;
        }
        final String protocolPrefix = baseUrl.startsWith("http") ? "" : NitroApplication.getInstance().getSettingsManager().getDefaultHttpScheme()+":";
        return (protocolPrefix + baseUrl)
                .replace("{width}", String.valueOf(width))
                .replace("{height}", String.valueOf(height))
                .replace("{suffix}", format);
    }

    /**
     * In portrait orientations this is the shorter screen side, otherwise the longer one, as
     * chosen by getScreenRotation.
     */
    public static int getScreenMinSize(){
        int screenWidth = getAppContext().getResources().getDisplayMetrics().widthPixels;
        int screenHeight = getAppContext().getResources().getDisplayMetrics().heightPixels;

        if(getScreenRotation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT || getScreenRotation() == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT) {
            return Math.min(screenWidth, screenHeight);
        } else {
            return Math.max(screenWidth, screenHeight);
        }

    }

    private static void dismissSnackbar(Snackbar snackbar, View v) {
        snackbar.dismiss();
    }

    /**
     * Passes no color, so the bottom snackbar with a close action is always used.
     */
    public static void showSimpleCloseableSnackbar(String message) {
        showCloseableSnackbarOnCurrentActivity(message, null);
    }

    /**
     * Returns the default actionbar height from the current theme
     */
    public static int getActionBarHeight(Context context) {
        int actionBarHeight = 0;
        TypedValue value = new TypedValue();
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Stays 0 when the theme does not resolve actionBarSize.
        if (context.getTheme().resolveAttribute(R.attr.actionBarSize, value, true))
            actionBarHeight = TypedValue.complexToDimensionPixelSize(value.data, metrics);
        return actionBarHeight;
    }

    /**
     * Make pagination more efficient in Grid structures.
     */
    public static int getPaginationSize(int columnCount) {
        // For grids, the grid page size is scaled by half the column count and rounded down to a
        // full row. With a page size of 20 and 3 columns: 20 × 1 = 20, minus 20 % 3 = 2, gives 18;
        // with 4 columns 20 × 2 = 40 stays 40.
        if (columnCount > 1) {
            int result = NitroApplication.getInstance().getSettingsManager().getPaginationGridPageSize() * (columnCount / 2);
            return result - (result % columnCount);
        }
        // A single column, or a zero or negative count, uses the plain list page size.
        return NitroApplication.getInstance().getSettingsManager().getPaginationPageSize();
    }

    /**
     * Launches an app, just with the package name.
     *
     * @param context the activityContext to start the activity
     * @param packageName the package of the activity to launch
     * @return true if the app was launched
     */
    public static boolean launchApp(Context context, String packageName) {
        if (context == null || TextUtils.isEmpty(packageName)) {
            return false;
        }
        // The package manager returns null when the package is not installed or has no launcher
        // activity, which leads to the false result below.
        Intent intentToLaunch = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intentToLaunch != null) {
            context.startActivity(intentToLaunch);
            return true;
        } else {
            NitroLogger.logInfoFormat("PackageManager failed to return an intent to launch app %1$s.", packageName);
        }
        return false;
    }

    /**
     * Same lookup of the current activity's content view as showSnackbarOnCurrentActivity, but
     * with a close action and optional top snackbar.
     */
    public static void showCloseableSnackbarOnCurrentActivity(String message, Integer toolbarTextColor) {
        final Activity activity = NitroApplication.getCurrentActivity();
        if (activity != null) {
            final View currentContentView = activity.findViewById(android.R.id.content);
            if (currentContentView != null) {
                showCloseableSnackbar(currentContentView, message, toolbarTextColor);
            }
        }
    }

    /**
     * Falls back to the application's current activity when context is not itself an Activity, for
     * example an application context; the result can still be null.
     */
    public static Activity toActivity(Context context) {
        if (context instanceof Activity) {
            return (Activity) context;
        }

        return NitroApplication.getCurrentActivity();
    }

    /**
     * Returns null for dim of zero or less, which getDeclaredMethod treats as no parameters.
     * Otherwise types come from runtime classes, so args must be non-null and dim must not be
     * smaller than their count.
     */
    public static Class[] getParameterTypes(int dim, Object... argsClass) {
        Class[] result = null;
        if (dim > 0) {
            result = new Class[dim];
        }
        if (result == null) {
            return null;
        }
        int index = 0;
        for (Object argument : argsClass) {
            result[index++] = argument.getClass();
        }
        return result;
    }

    public static View inflateView(Context context, ViewGroup parent, int layoutId) {
        // attachToRoot is false: parent only supplies layout params and the caller must add the
        // view.
        return LayoutInflater.from(context).inflate(layoutId, parent, false);
    }

    public static void showToast(String message, int duration) {
        // Uses the current activity as the toast context; duration is Toast.LENGTH_SHORT or
        // LENGTH_LONG.
        Toast.makeText(NitroApplication.getCurrentActivity(), message, duration).show();
    }

    public static Context getAppContext() {
        // The application instance doubles as the context for resource lookups throughout this
        // class.
        return NitroApplication.getInstance();
    }

    /**
     * Find the value of a base property
     */
    public static Property<?> getPropertyField(Object instance, String name) throws NoSuchFieldException, IllegalAccessException {
        final Class<?> clazz = instance.getClass();
        Field field;
        try {
            // Public fields, inherited ones included, are tried first.
            field = clazz.getField(name);
        } catch (NoSuchFieldException e) {
            // Falls back to any field declared directly on the instance's class, private ones
            // included, made accessible for reading; fields of superclasses are not searched here.
            field = clazz.getDeclaredField(name);
            field.setAccessible(true);
        }
        // The field's value must be a Property or null, otherwise the cast throws.
        return (Property<?>) field.get(instance);
    }

    public static View inflateLayout(ViewGroup viewGroup, int layoutId) {
        // Inflating with the application context applies the application theme, not an activity
        // theme.
        return inflateView(getAppContext(), viewGroup, layoutId);
    }

    private static void showTopSnackBar(View view, String message, int toolbarTextColor) {
        // Anchors to the current activity's toolbar when it has one, else to view; a current
        // activity must exist.
        View anchorView = NitroApplication.getCurrentActivity().findViewById(R.id.toolbar);
        TopSnackBar.make(anchorView != null ? anchorView : view)
                .setText(message)
                .setBackgroundColor(toolbarTextColor)
                .setDuration(0)
                .setActionDrawable(R.drawable.ic_close)
                .show();
    }

    /**
     * Looks up the "value" of the first entry whose "key" equals key in a list of key/value maps;
     * null for a null or empty list or no match.
     */
    public static String findValueForKey(List<HashMap<String, String>> list, String key) {
        String value = null;
        if (list != null && !list.isEmpty()) {
            HashMap<String, String> item = Utils.findFirst(list, i -> isKeyValueMatch(key, i));
            if (item != null) {
                value = item.get("value");
            }
        }
        return value;
    }

    public static Object getPropertyValueOrDefault(Property property, Object defaultValue) {
        // A null property value gives defaultValue; the property itself must not be null.
        return property.getValue() == null ? defaultValue : property.getValue();
    }

    public static String decapitalize(String text) {
        // "Hello" becomes "hello". replaceFirst uses the first character as a regex pattern.
        if (TextUtils.isEmpty(text)) {
            return text;
        }
        String firstChar = String.valueOf(text.charAt(0));
        return text.replaceFirst(firstChar, firstChar.toLowerCase());
    }

    /**
     * Converts only the object elements, skipping primitives and arrays. The result stays null,
     * not empty, when the array has no objects.
     */
    public static ArrayList<HashMap<String, Object>> toMapList(JsonArray array) {
        if (array == null) {
            return null;
        }
        ArrayList<HashMap<String, Object>> resultList = null;
        for (int i = 0; i < array.size(); i++) {
            if (array.get(i) instanceof JsonObject) {
                final JsonObject jsonObject = (JsonObject) array.get(i);
                if (jsonObject != null) {
                    if (resultList == null) {
                        resultList = new ArrayList<>();
                    }
                    resultList.add(toMap(jsonObject));
                }
            }
        }
        return resultList;
    }

    /**
     * BitmapDrawables return their own bitmap; any other drawable is drawn onto a new ARGB_8888
     * bitmap of its intrinsic size.
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        Bitmap bitmap;
        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            bitmap = bitmapDrawable.getBitmap();
        } else {
            int width = drawable.getIntrinsicWidth();
            // Drawables without an intrinsic size, which report -1, get a 1 by 1 pixel bitmap so
            // createBitmap does not throw.
            width = width <= 0 ? 1 : width;
            int height = drawable.getIntrinsicHeight();
            height = height <= 0 ? 1 : height;
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
        }

        return bitmap;
    }

    public static int getResourceId(String name, String type) {
        // Resolves a resource by name and type in the app's own package; 0 means not found.
        return getAppContext().getResources().getIdentifier(name, type, getAppContext().getPackageName());
    }

    public static String toJsonString(Map<String, Object> jsonAsMap) {
        return gson.toJson(jsonAsMap);
    }

    public static JsonArray parseJsonArray(String json) {
        // Returns null, after logging, for malformed text and for valid JSON whose root is not an
        // array.
        try {
            JsonParser parser = new JsonParser();
            return parser.parse(json).getAsJsonArray();
        } catch (Exception e) {
            NitroLogger.logErrorThrowable(e, json + " is a malformed json");
        }
        return null;
    }

    public static boolean getBooleanResource(String name, boolean defaultResult) {
        // A null or empty name, or a name with no bool resource, yields defaultResult.
        if (TextUtils.isEmpty(name)) {
            return defaultResult;
        }
        int resId = Utils.getAppContext().getResources().getIdentifier(name, "bool", Utils.getAppContext().getPackageName());
        return resId != 0 ? Utils.getAppContext().getResources().getBoolean(resId) : defaultResult;
    }

    /**
     * Reads "x-result-count" from the first substructure's data, expected as "start-end/total".
     * For "0-19/250" it gives offset 0, limit 19 and total 250; missing or differently shaped
     * values leave the zeros.
     */
    public static HashMap<String, Integer> getPaginationInfo(JsonObject structure) {
        final   HashMap<String, Integer> paginationInfo = new HashMap<String, Integer>() {{
            put("offset", 0);
            put("limit", 0);
            put("total", 0);
        }};

        final JsonElement element = Utils.getJsonElementByPath(structure, String.format("%s.0.%s.%s", "substructure", "data", "x-result-count"));
        if (element != null) {
            final String[] result = element.getAsString().split("/");
            // Without exactly one "/", all three stay 0; with it but no single "-", only total is
            // set. Non-numeric parts throw NumberFormatException.
            if (result.length == 2) {
                final String[] range = result[0].split("-");
                paginationInfo.put("total", Integer.valueOf(result[1]));
                if (range.length == 2) {
                    paginationInfo.put("offset", Integer.valueOf(range[0]));
                    paginationInfo.put("limit", Integer.valueOf(range[1]));
                }
            }
        }
        return paginationInfo;
    }

    /**
     * Returns a deep copy of source with every top-level entry of dest added, so dest wins on key
     * clashes and nested objects are replaced rather than merged. When either side is null or JSON
     * null, the other one is returned unchanged.
     */
    public static JsonObject mergeJsonObjects(JsonObject source, JsonObject dest) {
        if (source == null
                || dest == null
                || source.isJsonNull()
                || dest.isJsonNull()) {
            return source == null || source.isJsonNull() ? dest : source;
        }
        // The copy keeps source itself unmodified.
        JsonObject obj0 = source.deepCopy();
        for (Map.Entry<String, JsonElement> entry1 : dest.entrySet()) {
            obj0.add(entry1.getKey(), entry1.getValue());
        }
        return obj0;
    }

    public static JsonObject toJsonObject(Object json) {
        // Strings are parsed with the shared Gson; anything else must already be a JsonObject or
        // null, or the cast throws.
        return json instanceof String ? gson.fromJson((String) json, JsonObject.class) : (JsonObject) json;
    }

    public static boolean toBooleanOrDefault(Object value, boolean defaultValue) {
        // JSON elements are compared by their string form, so both the boolean true and the string
        // "TRUE" count as true; null becomes "null" and yields defaultValue.
        if (value instanceof JsonElement) {
            return parseBooleanOrDefault(((JsonElement) value).getAsString(), defaultValue);
        }
        return parseBooleanOrDefault(String.valueOf(value), defaultValue);
    }

    public static float getScreenHeightDp() {
        // Uses system resources, so the result is the whole display height in dp: 1920 px at
        // density 3 gives 640.
        DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
        return displayMetrics.heightPixels / displayMetrics.density;
    }

    public static void notifyCallbackFinished(Library.ClickCallback callback) {
        if (callback != null) {
            callback.isFinished();
        }
    }

    public static JsonObject parseJsonObject(String json) {
        // Null or empty input returns null without logging; malformed text or a non-object root is
        // logged and also returns null.
        if (json != null && !json.isEmpty()) {
            try {
                JsonParser parser = new JsonParser();
                return parser.parse(json).getAsJsonObject();
            } catch (Exception e) {
                NitroLogger.logErrorThrowable(e, json + " is a malformed json");
            }
        }
        return null;
    }

    public static boolean parseBooleanOrDefault(String value, boolean defaultValue) {
        // Only "true" or "false", in any case, count; anything else, including null, gives
        // defaultValue.
        if ("true".equalsIgnoreCase(value)) {
            return true;
        } else if ("false".equalsIgnoreCase(value)) {
            return false;
        }
        return defaultValue;
    }

    public static int getOrientation() {
    	// -1 when there is no current activity; otherwise a Configuration.ORIENTATION_ constant.
    	return NitroApplication.getCurrentActivity() == null 
                ? -1
                : NitroApplication.getCurrentActivity().getResources().getConfiguration().orientation;
    }

    public static boolean isEmptyJsonObject(Object json) {
        // Null, an empty array or an object without entries count as empty; primitives and JSON
        // null count as non-empty. A non-JsonElement argument throws ClassCastException.
        return json == null || (((JsonElement) json).isJsonArray() ? ((JsonElement) json).getAsJsonArray().size() == 0 : ((JsonElement) json).isJsonObject() && ((JsonElement) json).getAsJsonObject().entrySet().isEmpty());
    }

    /**
     * Recursively converts elements: arrays become lists, objects become maps through toMap, JSON
     * nulls stay null, and primitives go through unwrapPrimitive, so numbers come out as strings.
     */
    public static List<Object> toList(JsonArray jsonArray) {
        List<Object> resultList = new ArrayList<>();
        for (int i = 0; i < jsonArray.size(); i++) {
            final JsonElement element = jsonArray.get(i);
            final Object elementMap = element == null || element.isJsonNull()
                    ? null
                    : element instanceof JsonArray
                    ? toList((JsonArray) element)
                    : element instanceof JsonObject
                    ? toMap((JsonObject) element)
                    : unwrapPrimitive(element);
            resultList.add(elementMap);
        }

        return resultList;
    }

    public static boolean getBooleanValue(Map map, String key, boolean defaultValue) {
        // A present key with a null value goes through toBoolean and yields false, not
        // defaultValue.
        return map != null && map.containsKey(key) ? toBoolean(map.get(key)) : defaultValue;
    }

    private static Snackbar makeSnackbar(View v, String message, int duration) {
        return Snackbar.make(v, message, duration);
    }

    public static String formatSimpleDate(Date date) {
        // The output pattern comes from a string resource and is cached under "output_" plus that
        // pattern.
        return formatDate(date,  getAppContext().getString(R.string.simple_date_output_format));
    }

    public static HashMap toMap(JsonObject json) {
        // Keeps nested JSON structure, which also expands strings that contain JSON; see
        // toMapWithOptions.
        return toMapWithOptions(json, true);
    }

    /**
     * Only top-level menu items are searched; items inside submenus are not.
     */
    public static MenuItem getCheckedMenuItem(NavigationView navigationView) {
        final Menu menu = navigationView.getMenu();
        for (int i = 0, count = menu.size(); i < count; i++) {
            final MenuItem item = menu.getItem(i);
            if (item.isChecked()) {
                return item;
            }
        }
        return null;
    }

    /**
     * fixedDismiss true gives a long snackbar that also times out, false gives one that stays
     * until closed. The close label is looked up as a translation name taken from the dialog_close
     * string resource.
     */
    private static Snackbar makeCloseableSnackbar(View v, String message, boolean fixedDismiss) {
        Resources r = v.getResources();
        String closeText = LocalizationManager.getInstance().getTranslatedStringByName(r.getString(R.string.dialog_close));
        Snackbar snackbar = fixedDismiss ? makeSnackbar(v, message, Snackbar.LENGTH_LONG) : makeSnackbar(v, message, Snackbar.LENGTH_INDEFINITE);
        snackbar.setAction(closeText, view -> dismissSnackbar(snackbar, view));
        return snackbar;
    }

    public static String formatDate(Date date, String format) {
        try {
            // Cache one formatter per pattern
            final SimpleDateFormat dateFormat = getDateFormat("output_" + format, format);
            // A null date or invalid pattern throws inside the try and is logged and returned as
            // null.
            return dateFormat.format(date);
        } catch (Exception e) {
            e.printStackTrace();
            NitroLogger.logErrorThrowable(e, e.getMessage());
            return null;
        }
    }

    /**
     * JSON nulls are dropped. With keepJson false every other value must be a primitive and is
     * stored as its string; with keepJson true arrays and objects are converted recursively and
     * primitives go through the string-parsing branch below.
     */
    public static HashMap toMapWithOptions(JsonObject json, boolean keepJson) {
        HashMap result = new HashMap();
        if (json == null) {
            return result;
        }
        for (String key : json.keySet()) {
            Object obj = json.get(key);
            if (obj instanceof JsonNull) {
                continue;
            }
            if (!keepJson) {
                obj = ((JsonPrimitive) obj).getAsString();
            } else if (obj instanceof JsonArray) {
                obj = toList((JsonArray) obj);
            } else if (obj instanceof JsonObject) {
                obj = toMap((JsonObject) obj);
            } else try {
                // String values are parsed again, so a field holding the text of a JSON object or
                // array becomes a nested map or list: "{\"a\":1}" turns into a map with a → "1".
                final JsonParser parser = new JsonParser();
                JsonElement element = parser.parse(((JsonPrimitive) obj).getAsString());
                if (element.isJsonObject()) {
                    obj = toMap(element.getAsJsonObject());
                } else if (element.isJsonArray()) {
                    obj = toList(element.getAsJsonArray());
                } else {
                    // Text that parses to a plain value, such as "5" or "true", keeps the original
                    // primitive, giving "5" or Boolean true.
                    obj = unwrapPrimitive(obj);
                }
            } catch (JsonSyntaxException e) {
                // Text that is not valid JSON is kept as a plain value instead of failing the
                // whole conversion.
                obj = unwrapPrimitive(obj);
            }
            result.put(key, obj);

        }
        return result;
    }

    public static Object getStaticFieldValue(Class clazz, String fieldName) {
        try {
            // Only public static fields are found; a missing or inaccessible field is logged as a
            // warning and yields null.
            return clazz.getField(fieldName).get(null);
        } catch (IllegalAccessException | NoSuchFieldException e) {
            //noinspection ThrowableNotThrown
            NitroLogger.logWarningThrowable(e, "No such field");
        }
        return null;
    }

    public static String getCurrentDateTime(Locale locale) {
        Date date = Calendar.getInstance().getTime();
        // Including the locale in the cache key gives each locale its own formatter, so switching
        // locale does not reuse one built for another.
        return getCachedDateFormat("simpleDateTimeFormat_" + locale, Utils.getAppContext().getString(R.string.simple_date_time_format), locale).format(date);
    }

    public static String formatDateLocalized(Date date) {
        try {
            // Medium date style in the default locale, with no time part.
            final DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault());
            return dateFormat.format(date);
        } catch (Exception e) {
            e.printStackTrace();
            NitroLogger.logErrorThrowable(e, e.getMessage());
            return null;
        }
    }

    public static HashMap parseJsonToMap(String jsonString) {
        // Unlike parseJsonObject, malformed text or a non-object root throws here instead of
        // returning null.
        JsonParser parser = new JsonParser();
        JsonObject json = parser.parse(jsonString).getAsJsonObject();
        return toMap(json);
    }

    /**
     * Maps a click URL's protocol to an action name; for "action" URLs the host itself is the
     * action. Unknown protocols and URLs that cannot be parsed give null.
     */
    public static String getActionFromUrl(String url) {
        URL clickURL = null;
        try {
            clickURL = new URL(url);
            switch (clickURL.getProtocol()) {
                case "app" :
                    return "performFunction";
                case "nav" :
                    return "navigate";
                case "navback" :
                    return "navigateUp";
                case "action" :
                    return clickURL.getHost();
                case "popup" :
                    return "showPopup";
                case "http" :
                case "https" :
                    return "openLink";
                case "structureref" :
                    return "renderStructure";
                default:
                    return null;
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String getStringByName(String name) {
        // Returns null when the name is empty or no string resource has that name.
        return getStringOrDefault(name, null);
    }

    /**
     * The subscriber is unregistered while posting so it does not receive its own event, then
     * registered again, even if it was not registered beforehand.
     */
    public static void postEvent(Object event, Object subscriber) {
        unregisterEventBus(subscriber);
        EventBus.getDefault().post(event);
        registerEventBus(subscriber);
    }

    public static ArrayList<String> toStringList(JsonArray array) {
        // Each element's string form is added; null input returns null, while an empty array gives
        // an empty list.
        if (array == null) {
            return null;
        }
        final ArrayList<String> resultList = new ArrayList<>();
        for (JsonElement element: array) {
            resultList.add(element.getAsString());
        }
        return resultList;
    }

    public static Integer getColorByName(String colorResourceName) {
        // Null for an empty name or a name with no color resource; otherwise the resolved ARGB
        // color.
        if (TextUtils.isEmpty(colorResourceName)) {
            return null;
        }
        int resId = Utils.getColorResourceId(colorResourceName);
        return resId == 0 ? null :
                ContextCompat.getColor(getAppContext(), resId);
    }

    public static String getStringOrDefault(String name, String defaultValue) {
        // Looks the string up by resource name in the app's package; no match or an empty name
        // gives defaultValue.
        if (TextUtils.isEmpty(name)) {
            return defaultValue;
        }
        int resId = Utils.getAppContext().getResources().getIdentifier(name, "string", Utils.getAppContext().getPackageName());
        return resId != 0 ? Utils.getAppContext().getString(resId) : defaultValue;
    }

    public static Object loadAsset(String file) {
        // Returns the raw text, or null when the asset cannot be opened.
        return loadAssetOrParse(file, false);
    }

    public static void unregisterEventBus(Object target) {
        // Checking first keeps repeated unregister calls from failing when the target was never
        // registered.
        if (EventBus.getDefault().isRegistered(target)) {
            EventBus.getDefault().unregister(target);
        }
    }

    public static int getColorResourceId(String name) {
        return getAppContext().getResources().getIdentifier(name, "color", getAppContext().getPackageName());
    }

    /**
     * Find in the structure json's substructures for a given substructure name
     */
    public static JsonElement findSubstructureByName(JsonObject structureJson, String structureName) {
        // The structure must hold an array under "substructure"; otherwise the cast or the loop
        // below throws.
        final JsonArray substructures = (JsonArray) getJsonElementByPath(structureJson, "substructure");
        // When offline, fragment names are matched by their last path segment only
        if (!isNetworkConnected() && structureName.contains("fragment")) {
            structureName = structureName.substring(structureName.lastIndexOf("/") + 1);
        }
        for (JsonElement substructure: substructures) {
            final JsonObject substructureJson = substructure.getAsJsonObject();
            final JsonElement subStructureName = getJsonElementByPath(substructureJson, "name");
            // Each substructure's "name" must match exactly; substructures without a name are
            // skipped.
            if (subStructureName != null && subStructureName.getAsString().equals(structureName)) {
                return substructure;
            }
        }
        return null;
    }

    /**
     * Reads an asset as text; with parse set and a ".json" file name, the text is turned into a
     * JsonArray when it starts with "[" and into a JsonObject otherwise.
     */
    public static Object loadAssetOrParse(String file, boolean parse) {
        Object result = null;
        String contents;
        try {
            contents = readStream(getAppContext().getAssets().open(file));
            result = contents;
        } catch (IOException e){
            contents = null;
        }
        if (parse && result != null && file.endsWith(".json")) {
            final Class<?> parseClass = result.toString().trim().startsWith("[")
                    ? JsonArray.class
                    : JsonObject.class;
            result = gson.fromJson(contents, parseClass);
        }
        return result;
    }

    public static void unregisterLifecycleObserver(Context context, Renderable observer) {
        // Only RenderableActivity contexts keep lifecycle observers; other contexts are ignored
        // silently.
        if (context instanceof RenderableActivity) {
            ((RenderableActivity) context).unregisterActivityLifecycleObserver(observer);
        }
    }

    public static long currentTimeMillis() {
        // Same instant as System.currentTimeMillis, read through a new Calendar.
        return Calendar.getInstance().getTimeInMillis();
    }

    public static String getStringFromAppContext(int id) {
        // Uses the context held by SettingsManager rather than getAppContext.
        return SettingsManager.getApplicationContext().getString(id);
    }

    /**
     * Loads the asset text, decrypts it with decryptAes and, when parse is set, parses the
     * plaintext as any JSON element. Any crypto failure, a failed tag check included, is logged
     * and yields null.
     */
    public static Object decryptAsset(String file, String key, String iv, boolean parse) {
        Object result = null;
        String contents = null;
        try {
            String cipherText = (String) loadAsset(file);
            // result and contents both hold the plaintext, so the parse step below sees the same
            // text.
            result = contents = decryptAes(cipherText, key, iv);
        } catch (NoSuchAlgorithmException| InvalidKeyException | NoSuchPaddingException | BadPaddingException | IllegalBlockSizeException|InvalidAlgorithmParameterException e) {
            NitroLogger.logDebug("Couldn't the encrypted file" + file);
            e.printStackTrace();
        }

        return (parse && result != null) ? new JsonParser().parse(contents) : result;
    }

    public static boolean isValidEmail(String email) {
        // Uses the platform's email pattern; email must not be null.
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public static void setPendingChange(String settingName, boolean isPending) {
        // Reads the current map or starts a new one, records the flag for settingName, then writes
        // the map back through setValue.
        Map<String, Boolean> pendingChanges = NitroApplication.getInstance().getSettingsManager().pendingChanges.getValue();
        if (pendingChanges == null) {
            pendingChanges = new HashMap<>();
        }
        pendingChanges.put(settingName, isPending);
        NitroApplication.getInstance().getSettingsManager().pendingChanges.setValue(pendingChanges);
    }

    private static SimpleDateFormat getDateFormat(String dateTimeFormatKey, String dateTimeFormat) {
        // Uses the default locale only the first time a key is seen; later calls return the cached
        // formatter whatever the locale is then.
        return getCachedDateFormat(dateTimeFormatKey, dateTimeFormat, Locale.getDefault());
    }

    public static String buildUriWithScheme(String protocol, String host) {
        return String.format("%1$s://%2$s", protocol, host);
    }

    public static void registerLifecycleObserver(Context context, Renderable observer) {
        // Only RenderableActivity contexts accept lifecycle observers; other contexts are ignored.
        if (context instanceof RenderableActivity) {
            ((RenderableActivity) context).registerActivityLifecycleObserver(observer);
        }
    }

    public static HashMap<String, Object> mergeQueryParams(HashMap<String, Object> clickMap, String key) {
        // The value under key must be a URL string; its query parameters are copied into clickMap,
        // overwriting keys with the same name, and the same map instance is returned.
        clickMap.putAll(parseQueryParams((String) clickMap.get(key)));
        return clickMap;
    }

    /**
     * Returns the cached formatter for the key or creates one; pattern and locale only matter on
     * the first call for a key.
     */
    private static SimpleDateFormat getCachedDateFormat(String dateTimeFormatKey, String dateTimeFormat, Locale locale) {
        if (dateFormatCache.containsKey(dateTimeFormatKey)) {
            return dateFormatCache.get(dateTimeFormatKey);
        }
        dateFormatCache.put(dateTimeFormatKey, new SimpleDateFormat(dateTimeFormat, locale));
        return dateFormatCache.get(dateTimeFormatKey);
    }

    public static String buildStructureId(String structureName) {
        // Gives "root_name", with the structure root from settings in front.
        return String.format("%1$s_%2$s", NitroApplication.getInstance().getSettingsManager().getStructureRoot(), structureName);
    }

    public static void registerEventBus(Object target) {
        // Guards against registering the same subscriber twice, which EventBus would reject.
        if (!EventBus.getDefault().isRegistered(target)) {
            EventBus.getDefault().register(target);
        }
    }

    /**
     * Walks the view tree and applies the font only to TextViews. Each call has its own try, so a
     * failure on one view is logged and its siblings still get the font.
     */
    public static void applyFont(View view, String fontPath) {
        try {
            if (view instanceof ViewGroup) {
                ViewGroup viewTree = (ViewGroup) view;
                for (int i = 0; i < viewTree.getChildCount(); i++) {
                    applyFont(viewTree.getChildAt(i), fontPath);
                }
            } else if (view instanceof TextView) {
                CalligraphyUtils.applyFontToTextView(view.getContext(), (TextView) view, fontPath);
            }
        } catch (Exception e) {
            NitroLogger.logErrorThrowableFormat(e, "Error while applying font %s", fontPath);
        }
    }

    /**
     * Truncates to midnight in the default time zone.
     */
    private static Calendar startOfDay(Date input) {
        final Calendar calendar = Calendar.getInstance();
        calendar.setTime(input);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }

    public static String buildStructureUrl(String protocol, String structureName) {
        // Same form as buildUrlWithStructure, using the structure root from settings.
        return buildUrlWithStructure(protocol, NitroApplication.getInstance().getSettingsManager().getStructureRoot(), structureName);
    }

    /**
     * Registers target at most once. With a tag, the subscriber previously registered under that
     * tag is unregistered first, so only the latest target per tag stays registered through this
     * method.
     */
    public static void postReplacingEvent(Object target, String tag) {
        if (!EventBus.getDefault().isRegistered(target)) {
            if (tag != null && stickyEvents.get(tag) != null)  {
                unregisterEventBus(stickyEvents.get(tag));
            }
            EventBus.getDefault().register(target);
            if (tag != null) {
                stickyEvents.put(tag, target);
            }
        }
    }

    /**
     * Two drawables are equal when they share a constant state, such as two drawables loaded from
     * the same resource, or otherwise when their rendered bitmaps match pixel for pixel. A null on
     * either side is never equal.
     */
    public static boolean areDrawablesEqual(Drawable drawable1, Drawable drawable2) {
        if (drawable1 == null || drawable2 == null) {
            return false;
        }

        Drawable.ConstantState constantState1 = drawable1.getConstantState();
        Drawable.ConstantState constantState2 = drawable2.getConstantState();

        if (constantState1 != null && constantState1.equals(constantState2)) {
            return true;
        }
        // sameAs also requires equal dimensions and config.
        return drawableToBitmap(drawable1).sameAs(drawableToBitmap(drawable2));
    }

    /**
     * Looks up a public field named name on SettingsManager and returns it only when it is a
     * Property; missing fields are logged and give null.
     */
    public static Property getSettingsProperty(String name) {
        if (name == null) {
            return null;
        }
        final SettingsManager settingsManager = NitroApplication.getInstance().getSettingsManager();
        try {
            Object value = settingsManager.getClass().getField(name).get(settingsManager);
            return value instanceof Property ? (Property) value : null;
        } catch (NoSuchFieldException | IllegalAccessException e) {
            //noinspection ThrowableNotThrown
            NitroLogger.logWarningThrowable(e, "No such property");
            return null;
        }
    }

    public static String buildUrlWithStructure(String protocol, String structureRoot, String structureName) {
        return String.format("%1$s://%2$s_%3$s", protocol, structureRoot, structureName);
    }

    /**
     * Each URLSpan is swapped for a UrlClickSpan over the same range, and the rebuilt text is set
     * back, so link taps go through UrlClickSpan.
     */
    public static void replaceUrlSpans(TextView tv) {
        final Spannable original = new SpannableString(tv.getText());
        for (URLSpan span : original.getSpans(0, original.length(), URLSpan.class)) {
            int start = original.getSpanStart(span);
            int end = original.getSpanEnd(span);
            original.removeSpan(span);
            // Flags of 0 use the default span behaviour.
            original.setSpan(new UrlClickSpan(span.getURL()), start, end, 0);
        }
        tv.setText(original);
    }

    /**
     * Lifts a list of {"key", "value"} maps under "attributes" into top-level entries of input,
     * then removes the list. An attribute whose key already exists at the top level overwrites it.
     */
    public static void flattenAttributes(HashMap input) {
        if (input.containsKey("attributes")) {
            // input is checked for "attributes" above, so the recursive search returns the
            // top-level list; it must be an ArrayList of maps.
            ArrayList<HashMap> attributes = (ArrayList<HashMap>) findValueRecursive(input, "attributes", ArrayList.class);
            for (HashMap attribute : attributes) {
                input.put(attribute.get("key"), attribute.get("value"));
            }
            input.remove("attributes");
        }
    }

    /**
     * data names a SettingsManager field under "dependsOn" and holds results under "true" and
     * "false". For a Boolean property whose value is true, data's "true" entry is returned; other
     * cases give null.
     */
    public static String getDependentValue(HashMap<String, Object> data) {
        if (data == null) {
            return null;
        }
        final String propertyName =  (String) data.get("dependsOn");
        if (propertyName == null) {
            return null;
        }
        final SettingsManager settingsManager = NitroApplication.getInstance().getSettingsManager();
        try {
            Object obj = settingsManager.getClass().getField(propertyName).get(settingsManager);
            if (obj instanceof Property) {
                if (((Property) obj).getValue() instanceof Boolean) {
                    // The Boolean's string form is lower-cased before use as a key, so only "true"
                    // and "false" keys can match.
                    return (String) data.get(String.valueOf(((Property) obj).getValue()).toLowerCase());
                }
            }
        } catch (NoSuchFieldException | IllegalAccessException e) {
            NitroLogger.logWarningThrowable(e, "No such property");
        }
        return null;
    }

    public static int getStyleResourceId(String name) {
        return getResourceId(name, "style");
    }

    public static HashMap<String, Object> withDefaultImage(String key, HashMap<String, Object> data) {
        // Works on a shallow copy, so data itself is never changed.
        HashMap<String, Object> copy = new HashMap<>(data);
        // Only when key is missing and "imageUrl" exists is a default-sized image URL built, with
        // the scheme from resources prepended to imageUrl.
        if (!copy.containsKey(key) && copy.containsKey("imageUrl")) {
            final String scheme = getAppContext().getResources().getString(R.string.default_image_http_scheme);
            final String defaultImagePath = scheme + ":" + copy.get("imageUrl");
            copy.put(key, getDefaultSizeImageUrl(defaultImagePath));
        }
        return copy;
    }

    /**
     * With si the unit is 1000 and prefixes are kB, MB and so on; otherwise 1024 with KiB, MiB.
     * For 1536 bytes, non-si gives exponent 1, "Ki" and "1.5 KiB", while si gives "1.5 kB".
     */
    public static String formatFileSize(long bytes, boolean si) {
        final int unit = si ? 1000 : 1024;
        if (bytes < unit) {
            return bytes + " B";
        }
        // The exponent is the floor of the logarithm in base unit, and it selects the prefix
        // letter below.
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp-1) + (si ? "" : "i");
        return String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
    }

    public static Locale getLocale2(Context context) {
        // From API 24 the first locale of the configuration's locale list; before that the single
        // configuration locale.
        return Build.VERSION.SDK_INT >= 24 ? context.getResources().getConfiguration().getLocales().get(0) : context.getResources().getConfiguration().locale;
    }

    public static long addToCurrentTime(long timeMillis) {
        // Gives an absolute epoch time timeMillis from now, for example for expiry timestamps.
        return System.currentTimeMillis() + timeMillis;
    }

    /**
     * Sizes items so that 2.5 fit on the screen in portrait and 4.5 in landscape. With a base size
     * of 1080, padding 32 and item spacing 8 in portrait: (1080 − 32 − 8 × 2.5) / 2.5 = 411.
     */
    public static int calculateItemWidth() {
        float spacing = getAppContext().getResources().getDimension(R.dimen.recyclerView_paddingHorizontal);
        float photoGridItemSpacing = getAppContext().getResources().getDimension(R.dimen.material_defaultSpacing_half);
        // multiply by 4.5 to keep items within the screen and show half the next one.
        boolean isPortrait = getScreenRotation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT || getScreenRotation() == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
        double itemsDisplayed = isPortrait ? 2.5 : 4.5;
        return (int) ((getScreenMinSize() - spacing - (photoGridItemSpacing * itemsDisplayed)) / itemsDisplayed);
    }

    /**
     * Maps an adapter position in an endless list back to a real index: the middle position
     * infiniteItemCount / 2 maps to 0. A zero count gives 0, and disabled scrolling returns the
     * position unchanged.
     */
    public static int wrapIndex(int position, int count, int infiniteItemCount, boolean disabledInfiniteScroll) {
        if (count == 0) {
            return 0;
        } else if (disabledInfiniteScroll){
            return position;
        }
        // Java's % keeps the sign, so negatives are shifted by count: with count 5 and middle 500,
        // position 497 gives −3, then |−3 + 5| = 2.
        final int normalize = (position - (infiniteItemCount / 2)) % count;
        return normalize >= 0 ? normalize : Math.abs(normalize + count);
    }

    public static int getDimenResourceId(String name) {
        return Utils.getResourceId(name, "dimen");
    }

    public static String joinPath(String basePath, String path, String revsPath) {
        // Joins the three parts with "/" without normalizing extra or missing slashes.
        return String.format("%1$s/%2$s/%3$s", basePath, path, revsPath);
    }

    /**
     * Same formula as calculateItemWidth, with the caller choosing how many items share the
     * screen.
     */
    public static int calculateItemWidthForColumns(double itemsDisplayed) {
        float spacing = getAppContext().getResources().getDimension(R.dimen.recyclerView_paddingHorizontal);
        float photoGridItemSpacing = getAppContext().getResources().getDimension(R.dimen.material_defaultSpacing_half);
        return (int) ((getScreenMinSize() - spacing - ((photoGridItemSpacing * itemsDisplayed))) / itemsDisplayed);

    }

    /**
     * @param token a camelCase string
     * @return A lowerCased camelCase represented in snake_case
     */
    public static String camelToSnake(String token) {
        // A lower-case letter followed by upper-case letters gets an underscore before the
        // upper-case run, then everything is lower-cased: "userName" becomes "user_name".
        return token.replaceAll("([a-z])([A-Z]+)", "$1_$2")
                .toLowerCase();
    }

    /**
     * Returns 0 without a current activity. Uses density times 160 as the dpi, so 1080 × 1920 at
     * density 3 gives 2.25 × 4 inches and a diagonal near 4.59.
     */
    public static double getScreenDiagonalInches() {
        if (NitroApplication.getCurrentActivity() == null) {
            return 0D;
        }
        DisplayMetrics displayMetrics = NitroApplication.getCurrentActivity().getResources().getDisplayMetrics();
        // 160 is the baseline density for which one dp equals one pixel.
        double dpi = 160 * displayMetrics.density;
        double widthInches = displayMetrics.widthPixels / dpi;
        double heightInches = displayMetrics.heightPixels / dpi;
        return Math.sqrt(Math.pow(widthInches, 2) + Math.pow(heightInches, 2));
    }

    public static String buildUrlWithPath(String protocol, String host, String firstPath, String secondPath) {
        return String.format("%1$s://%2$s/%3$s/%4$s", protocol, host, firstPath, secondPath);
    }

    public static JsonArray reverseArray(JsonArray array) {
        // Builds a new array in reverse order; the elements themselves are shared with the input,
        // not copied.
        final JsonArray reversed = new JsonArray();
        for (int i = array.size() - 1; i >= 0; i--) {
            reversed.add(array.get(i));
        }
        return reversed;
    }

    /**
     * "hello" becomes "Hello"; null and empty input are returned unchanged.
     */
    public static String capitalize(String input) {
        if (TextUtils.isEmpty(input)) {
            return input;
        }
        String firstChar = String.valueOf(input.charAt(0));
        return input.replaceFirst(firstChar, firstChar.toUpperCase());
    }

    public static Drawable getDrawableById(int drawableId) {
        // Resource id 0 means no drawable and returns null without a lookup.
        return drawableId != 0 ? ContextCompat.getDrawable(Utils.getAppContext(), drawableId) : null;
    }

    /**
     * Returns a shareable Uri for a file. One manufacturer, checked by name, gets extra handling
     * when FileProvider rejects the path; other devices use FileProvider from API 24 on and a
     * plain file Uri before.
     */
    public static Uri getUriForFile(Context context, String authority, File fileToOpen) {
        if ("Huawei".equalsIgnoreCase(Build.MANUFACTURER)) {
            NitroLogger.logDebugFormat("getUriForFile", "Using a Huawei device Increased likelihood of failure...");
            try {
                // A first FileProvider attempt is still made on those devices; only an
                // IllegalArgumentException leads to the fallbacks below.
                return FileProvider.getUriForFile(context, authority, fileToOpen);
            } catch (IllegalArgumentException e) {
                // Before Android N a plain file Uri is returned instead.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    NitroLogger.logDebugFormat("Returning Uri.fromFile to avoid Huawei 'external-files-path' bug for pre-N devices", e);
                    return Uri.fromFile(fileToOpen);
                } else {
                    NitroLogger.logDebugFormat("ANR Risk -- Copying the file the location cache to avoid Huawei 'external-files-path' bug for N+ devices", e);
                    // Copy the file into the cache folder and share that copy instead
                    File huaweiDir = new File(context.getCacheDir(), "Huawei");
                    // The copy keeps the original file name inside a cache subfolder and is shared
                    // through FileProvider from there.
                    File newFile = new File(huaweiDir, fileToOpen.getName());
                    FileInputStream inputStream = null;
                    FileOutputStream outputStream = null;
                    try {
                        inputStream = new FileInputStream(fileToOpen);
                        outputStream = new FileOutputStream(newFile);
                        StreamUtils.copy(inputStream, outputStream);
                        NitroLogger.logDebug("Completed Android N+ Huawei file copy. Attempting to return the cached file");
                        return FileProvider.getUriForFile(context, authority, newFile);
                    } catch (IOException ioe) {
                        // A failed copy is logged and control falls through to the null return
                        // below.
                        NitroLogger.logErrorFormat("Failed to copy the Huawei file. Re-throwing exception", ioe);
                    } finally {
                        closeQuietly(inputStream);
                        closeQuietly(outputStream);
                    }
                }
            }
        } else {
            if (24 <= Build.VERSION.SDK_INT) {
                // Android N or higher: sharing file Uris requires the FileProvider
                return FileProvider.getUriForFile(context, authority, fileToOpen);
            } else {
                return Uri.fromFile(fileToOpen);
            }
        }
        // Reached only when the copy failed, so callers must handle a null Uri.
        return null;
    }

    public static void postOnMainThread(Runnable runnable) {
        // Even on the main thread the runnable is queued and runs later, not immediately.
        postDelayed(runnable, 0);
    }

    /**
     * Reads a named custom property of the first substructure. A missing property counts as true;
     * a present one is true only when its string form is "true" in any case.
     */
    public static boolean getCustomPropertyBoolean(JsonObject structure, String name) {
        final JsonElement element = getJsonElementByPath(structure, String.format("%s.0.%s.%s.%s", "substructure", "data", "customProperties", name));
        return  element != null
                ? Boolean.valueOf(element.getAsString())
                : true;
    }

    public static Drawable getDrawableByName(String drawableName) {
        // Names are resolved through getDrawableResourceId, so an "icon" prefix maps to "ic".
        return getDrawableById(getDrawableResourceId(drawableName));
    }

    /**
     * Null for null input and for text that cannot be parsed as a URL, which is also logged.
     */
    public static String getUrlHost(String url) {
        if (url == null) {
            return null;
        }
        try {
            return new URL(url).getHost();
        } catch (MalformedURLException e) {
            e.printStackTrace();
            NitroLogger.logDebugFormat("ClickUrl %s format error : %s", url, e.getMessage());
        }
        return null;
    }

    public static void postDelayed(Runnable runnable, long delayMillis) {
        mainHandler.postDelayed(runnable, delayMillis);
    }

    /**
     * Null is ignored; a failing close is logged rather than thrown, so callers can use this in
     * finally blocks.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException e) {
            NitroLogger.logErrorFormat("Failed to close file stream", e);
        }
    }

    public static Drawable getDrawableOrDefault(String name, Drawable defaultValue) {
        Drawable drawable = getDrawableByName(name);
        return drawable != null ? drawable : defaultValue;
    }

    /**
     * Keeps one value per parameter name, the first occurrence: a query "?a=1&a=2&b=3" gives a →
     * "1" and b → "3". A URL without a query gives an empty map.
     */
    public static HashMap<String, Object> parseQueryParams(String url) {
        HashMap<String, Object> queryParams = new HashMap<>();
        Uri uri = Uri.parse(url);
        Set<String> parameters = uri.getQueryParameterNames();
        for (String parameter : parameters) {
            queryParams.put(parameter, uri.getQueryParameter(parameter));
        }
        return queryParams;
    }

    /**
     * Splits on "-", "." and letters and zero-pads the first three numbers to four digits each:
     * "1.2.3-beta" gives "000100020003". The version needs at least three numeric parts, or
     * parsing throws.
     */
    public static String formatVersionCode(String versionName) {
        final String[] splitVersion = versionName.split("-|\\.|[a-z]|[A-Z]");
        return String.format("%04d%04d%04d", Integer.parseInt(splitVersion[0]), Integer.parseInt(splitVersion[1]), Integer.parseInt(splitVersion[2]));
    }

    /**
     * Formats with the settings locale's currency pattern. A null currencyCode drops the symbol
     * entirely; a code different from the locale's currency swaps in that currency and its own
     * symbol. Fraction digits are capped by an integer resource.
     */
    public static String formatPrice(BigDecimal price, CurrencyCode currencyCode) {
        final DecimalFormat numberFormat = (DecimalFormat) NumberFormat.getCurrencyInstance(NitroApplication.getInstance().getSettingsManager().getLocale());
        if (currencyCode == null) {
            final DecimalFormatSymbols decimalFormatSymbols = numberFormat.getDecimalFormatSymbols();
            decimalFormatSymbols.setCurrencySymbol("");
            numberFormat.setDecimalFormatSymbols(decimalFormatSymbols);
        } else if (!numberFormat.getCurrency().getCurrencyCode().equals(currencyCode.name())) {
            // New symbols are built from the locale so digits and separators stay local while only
            // the currency changes.
            final DecimalFormatSymbols symbols = new DecimalFormatSymbols(NitroApplication.getInstance().getSettingsManager().getLocale());
            symbols.setCurrency(Currency.getInstance(currencyCode.name()));
            symbols.setCurrencySymbol(currencyCode.getSymbol());
            numberFormat.setDecimalFormatSymbols(symbols);
        }
        numberFormat.setMaximumFractionDigits(getAppContext().getResources().getInteger(R.integer.price_format_custom_maximum_fraction_digits));
        return numberFormat.format(price);
    }

    /**
     * colorResourceName is resolved as a color resource id; SRC_ATOP keeps the drawable's alpha
     * and paints the color over it.
     */
    public static PorterDuffColorFilter createColorFilterFromResource(int colorResourceName) {
        return new PorterDuffColorFilter(ContextCompat.getColor(getAppContext(), colorResourceName), PorterDuff.Mode.SRC_ATOP);
    }

    public static <K, V> V getOrDefault(Map<K, V> map, K key, V defaultValue) {
        // A key stored with a null value returns null, not defaultValue, because presence is
        // checked with containsKey.
        return map == null ? defaultValue : map.containsKey(key) ? map.get(key) : defaultValue;
    }

    public static void setBackgroundFromString(View view, String background) {
        if(view == null) {
            return;
        }
        // Checks run in order: empty or "null" clears the background, then a parseable color
        // literal, then a color resource name, then a drawable resource name. A string that
        // matches none leaves the background as it was.
        if (TextUtils.isEmpty(background) || background.equals("null")) {
            view.setBackground(null);
        } else if (isValidColor(background)) {
            view.setBackgroundColor(Color.parseColor(background));
        } else {
            final Integer colorResourceName = Utils.getColorByName(background);
            if (colorResourceName != null) {
                view.setBackgroundColor(colorResourceName);
            } else {
                Drawable backgroundDrawable = Utils.getDrawableByName(background);
                if (backgroundDrawable != null) {
                    view.setBackground(backgroundDrawable);
                }
            }
        }
    }

    /**
     * Stops at the first accepted element; list must not be null.
     */
    public static <T> boolean anyMatch(Collection<T> list, Predicate<T> predicate) {
        for (T item: list) {
            if (predicate.test(item)) {
                return true;
            }
        }
        return false;
    }

    public static PorterDuffColorFilter createColorFilterFromColor(String color) {
        // color must be a string Color.parseColor accepts, or it throws.
        return new PorterDuffColorFilter(Color.parseColor(color), PorterDuff.Mode.SRC_ATOP);
    }

    /**
     * Depth-first search for key: the map's own entry first, then nested maps and maps inside
     * lists in iteration order. The first non-null result wins; a top-level key holding null ends
     * the search with null.
     */
    public static Object findValueRecursive(Map<String, Object> data, String key, Class type) {
        if (data == null || TextUtils.isEmpty(key)) {
            return null;
        }
        if (data.containsKey(key)) {
            return data.get(key);
        }

        for (Object value : data.values()) {
            if (value == null) {
                continue;
            }
            if (value instanceof Map) {
                Object result = findValueRecursive((Map<String, Object>) value, key, type);
                if (result != null) {
                    return result;
                }
            }else if (value instanceof List) {
                for (int i = 0; i < ((List) value).size(); i++) {
                    if (((List) value).get(i) instanceof Map) {
                        Object result = findValueRecursive((Map<String, Object>) ((List) value).get(i), key, type);
                        if (result != null) {
                            return result;
                        }
                    }
                }
            }
        }

        return null;
    }

    /**
     * Drawables and ImageViews get the color as an SRC_ATOP filter; any other object is ignored.
     */
    public static void setTintColor(Object view, int colorId) {
        if (view instanceof Drawable) {
            ((Drawable) view).setColorFilter(Utils.createColorFilterFromResource(colorId));
        } else if (view instanceof ImageView) {
            ((ImageView)view).setColorFilter(Utils.createColorFilterFromResource(colorId));
        }
    }

    /** The "cardStyle" client configuration value; 0 when it is missing or not a number. */
    public static int getCardStyle() {
        String cardStyle = NitroApplication.getInstance().getSettingsManager().getValueFromClientConfig("cardStyle", "0");
        return isInteger(cardStyle) ? Integer.parseInt(cardStyle) : 0;
    }

    /** Makes plain text line breaks show in HTML. */
    public static String formatText(String text) {
        return text == null ? "" : text.replace("\n", "<br>");
    }

    /**
     * Reads the stream as lines in the platform default charset and appends "\n" after each one,
     * the last included, so "a\r\nb" becomes "a\nb\n". The stream is closed in every case, and a
     * read error returns what was read so far.
     */
    public static String readStream(InputStream is) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder contents = new StringBuilder();
        String line;
        try {
            while ((line = reader.readLine()) != null) {
                contents.append(line);
                contents.append("\n");
            }
        } catch (IOException e) {
            NitroLogger.logErrorFormat("Failed to read input stream", e);
        } finally {
            closeQuietly(is);
        }
        return contents.toString();
    }

    /**
     * Empty or blank names return 0 without a lookup.
     */
    public static int getDrawableResourceId(String drawableName) {
        if (drawableName == null || drawableName.trim().isEmpty()) {
            return 0;
        }
        // Every "icon" in the name becomes "ic", so "icon_play" resolves as "ic_play".
        drawableName =  drawableName.startsWith("icon") ? drawableName.replace("icon", "ic") : drawableName;
        return Utils.getResourceId(drawableName, "drawable");
    }

    public static String findStringValue(Map<String, Object> data, String key) {
        // Uses the same depth-first search as findValueRecursive and converts whatever is found to
        // a String.
        final Object value = findValueRecursive(data, key, String.class);
        return value != null ? value.toString() : null;
    }

    /**
     * Without imageUrl the response content is shown directly; with it, the URL is sized to width
     * and height and the response content is set as the alternative content.
     */
    public static void setImageContent(DynamicImageView imageView, String imageUrl, Object responseContent, int width, int height, boolean overrideMatchHeightProperty) {
        if (imageUrl == null) {
            imageView.setContent(responseContent);
        } else {
            final String realImageUrl = Utils.getImageUrl(imageUrl, width, height);
            imageView.setAlternativeContent(responseContent);
            imageView.setContent(realImageUrl, overrideMatchHeightProperty);
        }
    }

    /**
     * Splits on regex, lower-cases and capitalizes each token, then lower-cases the first letter:
     * "USER_NAME" with "_" gives "userName".
     */
    public static String toCamelCase(String input, String regex) {
        final StringBuilder sb = new StringBuilder();
        for (String token: input.split(regex)) {
            sb.append(capitalize(token.toLowerCase()));
        }
        return decapitalize(sb.toString());
    }

    public static HashMap getIntentData(Activity activity) {
        // The "data" extra must be a HashMap or null; an activity without extras gives null.
        final Bundle extras = activity.getIntent().getExtras();
        return extras == null ? null : (HashMap) extras.get("data");
    }

    public static Object getClientConfigValue(String key, String defaultValue) {
        // Thin wrapper over client config lookup; the default applies when the key is absent.
        return NitroApplication.getInstance().getSettingsManager().getValueFromClientConfig(key, defaultValue);
    }

    public static void setEnabledSafely(View view, boolean enabled) {
        if (view != null) {
            view.setEnabled(enabled);
        }
    }

    /**
     * Builds a two-state list: selected views get the color and all others get 0, which is fully
     * transparent.
     */
    public static ColorStateList getColorStateList(String color) {
        int checkedStateColor;
        final int uncheckedStateColor = 0;

        try {
            checkedStateColor = Color.parseColor(color);
        } catch (Exception e) {
            Resources resources = Utils.getAppContext().getResources();
            int resId = resources.getIdentifier(color, "color", Utils.getAppContext().getPackageName());
            if (resId != 0) {
                // A color resource of that name is returned as is, with its own states.
                return resources.getColorStateList(resId);
            }
            // Unparseable text with no matching resource falls back to the theme accent color.
            checkedStateColor = resources.getColor(R.color.colorAccent);
        }

        // State lists match top to bottom, so the empty state set must come last to act as the
        // default.
        final int[][] states = new int[][] {
                new int[]{android.R.attr.state_selected},
                new int[]{}
        };
        final int[] colors = new int[] {
                checkedStateColor,
                uncheckedStateColor,
        };
        return new ColorStateList(states, colors);
    }

    /**
     * Inflates the refresh-failed layout without attaching it; the caller adds it. A retry button
     * appears only when onRefresh is given, and pressing it removes the error view from
     * completeStructureView before refreshing.
     */
    public static View createRefreshFailedView(ViewGroup completeStructureView, Runnable onRefresh) {
        final View errorMessageView = inflateLayout(completeStructureView, R.layout.renderable_refresh_failed);
        if (errorMessageView != null) {
            final ImageButton retryButton = errorMessageView.findViewById(R.id.refresh_button);
            if (onRefresh != null) {
                retryButton.setVisibility(View.VISIBLE);
                retryButton.setOnClickListener(v -> retryAndRemoveFailedView(completeStructureView, onRefresh, v));
            } else {
                retryButton.setVisibility(View.GONE);
            }
        }
        return errorMessageView;
    }

    /**
     * Before Lollipop the opacity is applied as view alpha; from Lollipop on it is built into the
     * color matrix together with saturation.
     */
    private static void applyColorAndAlpha(ImageView view, float saturation, float viewOpacity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            applySaturationAndAlpha(view, saturation, viewOpacity);
        } else {
            applySaturationAndScale(view, saturation, viewOpacity);
        }
    }

    /**
     * Joins package and class name with a dot and builds the instance through newInstance2; empty
     * parts give null.
     */
    public static Object newInstanceOf(String fullClassNamePackage, String className, Class[] argsClasses, Object... args) {
        if (TextUtils.isEmpty(fullClassNamePackage) || TextUtils.isEmpty(className)) {
            return null;
        }
        return newInstance2(String.format("%s.%s", fullClassNamePackage, className), argsClasses, args);
    }

    private static String getFirstValue(HashMap map) {
        // HashMap order is unspecified, so "first" means whichever entry iteration yields first.
        Object firstKey = ((Map.Entry) map.entrySet().iterator().next()).getKey();
        return firstKey == null ? "" : String.valueOf(map.get(firstKey));
    }

    public static WindowManager getWindowManager(Context context) {
        return (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }

    private static void applySaturationAndScale(ImageView view, float saturation, float viewOpacity) {
        final ColorMatrix satMatrix = new ColorMatrix();
        final ColorMatrix alphaMatrix = new ColorMatrix();
        final ColorMatrix invertedMatrix = new ColorMatrix();
        satMatrix.setSaturation(saturation);
        // The scale matrix keeps RGB at 1.0 and multiplies alpha by viewOpacity, so only
        // transparency changes.
        alphaMatrix.setScale(Utils.UiTransformations.SATURATION_DEFAULT_SCALE, Utils.UiTransformations.SATURATION_DEFAULT_SCALE, Utils.UiTransformations.SATURATION_DEFAULT_SCALE, viewOpacity);
        // Concatenating puts saturation and transparency into one color filter on the ImageView.
        invertedMatrix.setConcat(satMatrix, alphaMatrix);
        view.setColorFilter(new ColorMatrixColorFilter(invertedMatrix));
    }

    /**
     * Loads the class by full name and calls the declared constructor matching argsClasses with
     * args. Any failure, such as a missing class or constructor or a constructor that throws, is
     * logged and returns null.
     */
    public static Object newInstance2(String fullPackageClassName, Class[] argsClasses, Object[] args) {
        if (TextUtils.isEmpty(fullPackageClassName)) {
            return null;
        }
        try {
            Class<?> temp = Class.forName(fullPackageClassName);
            temp.getDeclaredConstructor(argsClasses);
            return temp.getDeclaredConstructor(argsClasses).newInstance(args);
        } catch (Exception e) {
            //noinspection ThrowableNotThrown
            NitroLogger.logErrorThrowableFormat(e, "No class found for class name %s", fullPackageClassName);
            return null;
        }
    }

    /**
     * The resource must hold a float value; getFloat reads the raw data as a float.
     */
    public static float getDimensionFloat(Context context, int id) {
        TypedValue typedValue = new TypedValue();
        context.getResources().getValue(id, typedValue, true);
        return typedValue.getFloat();
    }

    public static int getYear(Date date) {
        // Uses the default time zone and calendar.
        final Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar.get(Calendar.YEAR);
    }

    /**
     * The saturation filter and the view alpha are applied separately here.
     */
    private static void applySaturationAndAlpha(ImageView view, float saturation, float viewOpacity) {
        final ColorMatrix concatMatrix = new ColorMatrix();
        concatMatrix.setSaturation(saturation);
        view.setColorFilter(new ColorMatrixColorFilter(concatMatrix));
        view.setAlpha(viewOpacity);
    }

    /**
     * Counts midnight boundaries in the default time zone: 23:00 on one day to 01:00 the next
     * gives 1. A first date after the last gives 0, and the loop runs once per day.
     */
    public static int daysBetween(Date firstDate, Date lastDate) {
        Calendar startDate = startOfDay(firstDate);
        Calendar endDate = startOfDay(lastDate);

        int days = 0;
        while (startDate.before(endDate)) {
            startDate.add(Calendar.DATE, 1);
            days++;
        }
        return days;
    }

    /**
     * Shared instance; the same Gson is used by the JSON helpers above.
     */
    public static Gson getGson() {
        return gson;
    }

    public static boolean hasBackButton(HashMap toolbarData) {
        // True only when "hasBack" reads as true through toBoolean; a null map gives false.
        return toolbarData == null ? false : toBoolean(toolbarData.get("hasBack"));
    }

    /**
     * Tints only the indeterminate drawable. Before Lollipop the drawable is wrapped, tinted and
     * unwrapped; later releases use an SRC_IN color filter.
     */
    public static void setProgressTint(ProgressBar progressBar, int colorResource) {
        if (progressBar == null) {
            return;
        }
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
            final Drawable progressDrawable = DrawableCompat.wrap(progressBar.getIndeterminateDrawable());
            DrawableCompat.setTint(progressDrawable, ContextCompat.getColor(progressBar.getContext(), colorResource));
            progressBar.setIndeterminateDrawable(DrawableCompat.unwrap(progressDrawable));
        } else {
            progressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(progressBar.getContext(), colorResource), PorterDuff.Mode.SRC_IN);
        }
    }

    public static byte[] decodeBase64(String source) {
        // DEFAULT flags expect standard Base64; input that is not valid Base64 throws
        // IllegalArgumentException.
        return Base64.decode(source, Base64.DEFAULT);
    }

    public static String getColorHex(Context context, int color) {
        // The mask drops the alpha byte, so 0xFF3366CC gives "#3366cc".
        return "#" + Integer.toHexString(context.getResources().getColor(color) & 0x00FFFFFF);
    }

    public static void hideKeyboard(Activity activity) {
        final InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Nothing is hidden when no view has focus, since the window token comes from the focused
        // view.
        if(activity.getCurrentFocus() != null) {
            imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
        }
    }

    public static void setBottomMarginDp(View view, int valueDp) {
        setBottomMargin(view, valueDp, true);
    }

    /**
     * The key is decoded from Base64 and used for AES in GCM mode; the IV is the UTF-8 bytes of iv
     * as given, and message is Base64 ciphertext with its authentication tag.
     */
    public static String decryptAes(String message, String publicKey, String iv) throws NoSuchPaddingException, NoSuchAlgorithmException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException, InvalidAlgorithmParameterException {
        /* Decrypt the Base64 message with the Base64 key and the given initialization vector. */
        SecretKeySpec secretKey = new SecretKeySpec(decodeBase64(publicKey), "AES");
        Cipher cipher = null;
        cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(iv.getBytes(StandardCharsets.UTF_8)));
        // doFinal checks the GCM tag and throws AEADBadTagException, a BadPaddingException, when
        // the key, IV or data do not match.
        return new String(cipher.doFinal(decodeBase64(message)), StandardCharsets.UTF_8);
    }

    public static int getIdResourceId(String name) {
        return Utils.getResourceId(name, "id");
    }

    /**
     * Invokes a method using reflection, as described by a click url.
     * @param clickUrl clickUrl whose host is of the form ClassName.methodName
     * @param pkg package of the class to invoke
     * @param callback Click callback notified once the invocation is done.
     * @param args Arguments to be passed to the reflection method call.
     */
    public static void invokeClickMethod(String clickUrl, String pkg, Library.ClickCallback callback, Object... args) {
        Object obj;
        try {
            // Host tokens: class name and method name
            final String[] tokens = new URL(clickUrl).getHost().split("\\.");
            // A click URL whose host is "Foo.bar" loads class Foo from pkg and later calls its
            // method bar.
            final Class clazz = Class.forName(String.format("%s.%s",pkg, tokens[0]));
            try {
                // Use the singleton instance if the class has one, otherwise create a new instance
                final Method method = clazz.getDeclaredMethod("getInstance");
                method.setAccessible(true);
                // getInstance is invoked with a null receiver, so it must be static; any failure
                // falls back to the no-argument constructor.
                obj = method.invoke(null);
            } catch(Exception e) {
                //noinspection InstantiationOfUtilityClass
                obj = clazz.newInstance();
                // Logs the reflected Class object's own class name, not the name of the target
                // class.
                NitroLogger.logDebugFormat("Instance created from singleton class %s", clazz.getClass().getName());
            }

            // Get the Method with the parameters if specified.
            final Method methodToInvoke = args == null ? clazz.getDeclaredMethod(tokens[1]) : findDeclaredMethod(clazz, tokens[1], args);

            methodToInvoke.invoke(obj, args);
        } catch (Exception e) {
            e.printStackTrace();
            NitroLogger.logDebugFormat("Error occurred while invoking click method : %s %s", clickUrl, e.getMessage());
        }
        // The callback is notified even when the lookup or call failed.
        notifyCallbackFinished(callback);
    }

    public static void setBottomMargin(View mainContent, int value, boolean dpToPx) {
        // Views without margin layout params are left unchanged; requestLayout applies the new
        // margin.
        if (mainContent.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ((ViewGroup.MarginLayoutParams) mainContent.getLayoutParams()).bottomMargin = dpToPx ? dpToPx(value) : value;
            mainContent.requestLayout();
        }
    }

    /**
     * Available articles get full color and opacity 1; others are shown in grayscale at 0.7
     * opacity.
     */
    public static void setArticleAvailability(ImageView imageView, HashMap<String, Object> data) {
        if (imageView != null) {
            if (ArticleState.isFlaggedAvailable(data) && ArticleState.isAvailableForDevice(data)) {
                applyColorAndAlpha(imageView, Utils.UiTransformations.SATURATION_DEFAULT_SCALE, Utils.UiTransformations.VIEW_OPACITY_0_PERCENT);
            } else {
                applyColorAndAlpha(imageView, Utils.UiTransformations.SATURATION_GRAY_SCALE_COLOR, Utils.UiTransformations.VIEW_OPACITY_30_PERCENT);
            }
        }
    }

    public static JsonObject createJsonObject(String jsonPath, JsonElement jsonElement) {
        // jsonPath is used as a single literal key, so "a.b" becomes one key named "a.b", not a
        // nested path.
        final JsonObject result = new JsonObject();
        result.add(jsonPath, jsonElement);
        return result;
    }

    public static boolean hasHiddenTitles(HashMap<String, Object> structure) {
        // Only the presence of both keys counts; their values are not checked.
        return structure != null
                && structure.containsKey("hideTitle")
                && structure.containsKey("hideSubtitle");
    }

    public interface UiTransformations {
        float SATURATION_DEFAULT_SCALE = 1.0f;
        float SATURATION_GRAY_SCALE_COLOR = 0f;
        /**
         * Opacity values are alpha multipliers: 1 keeps the view fully opaque, 0.7 leaves 70
         * percent.
         */
        float VIEW_OPACITY_0_PERCENT = 1f;
        float VIEW_OPACITY_30_PERCENT = 0.7f;
    }

    public static void setStartMargin(View view, int dp) {
        // Start margin in dp, mirrored for right-to-left layouts; views without margin params are
        // ignored.
        if (view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ((ViewGroup.MarginLayoutParams) view.getLayoutParams()).setMarginStart(dpToPx(dp));
            view.requestLayout();
        }
    }

    /**
     * Arrays and objects come back as a string primitive holding their JSON text; a missing key or
     * a JSON null throws inside the try, is logged, and gives null.
     */
    public static JsonPrimitive getJsonPrimitive(JsonObject parentPrimitive, String key) {
        try {
            if (parentPrimitive.get(key).isJsonArray() || parentPrimitive.get(key).isJsonObject()) {
                return new JsonPrimitive(parentPrimitive.get(key).toString());
            }
            return parentPrimitive.get(key).getAsJsonPrimitive();
        } catch (Exception e) {
            NitroLogger.logError(e.getMessage());
            return null;
        }
    }

    public static boolean isNullOrEmpty(Object value) {
        // Only null and the empty string count; whitespace and other empty values do not.
        return value == null || "".equals(value);
    }

    public static void setEndMargin(View view, int dp) {
        if (view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ((ViewGroup.MarginLayoutParams) view.getLayoutParams()).setMarginEnd(dpToPx(dp));
            view.requestLayout();
        }
    }

    public static int visibilityFromBoolean(boolean value) {
        // False maps to GONE, so the hidden view also gives up its layout space.
        return value ? View.VISIBLE : View.GONE;
    }
}
