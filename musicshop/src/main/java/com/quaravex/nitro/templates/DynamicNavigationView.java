/*
 * Builds a Material navigation drawer whose menu and header come from JSON at run time.
 * setMenuData and setHeaderData parse the data with Gson into the private model classes. buildMenu
 * then fills the Menu and records each created MenuItem against its config in items, while
 * buildHeader adds an HTML, URL or custom-view header. The items map is shared by the selection
 * listener set in onFinishInflate, by updateItems, which settings observers call while the view is
 * attached, and by the event-bus handler that checks an item when a NavigationEvent names its id.
 * Each item's visible and enabled state comes from a string that is either a boolean or a
 * dependsOn rule.
 */
package com.quaravex.nitro.templates;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.annotations.SerializedName;
import com.quaravex.nitro.Library;
import com.quaravex.nitro.NitroApplication;
import com.quaravex.nitro.R;
import com.quaravex.nitro.interfaces.Renderable;
import com.quaravex.nitro.model.NavigationEvent;
import com.quaravex.nitro.tools.CustomTypefaceSpan;
import com.quaravex.nitro.tools.Property;
import com.quaravex.nitro.tools.Utils;

import app.renderutil.RenderableHelper;
import app.renderutil.ViewAttributes;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Implements DynamicView so JSON-driven layouts can size, pad and style it through the setters
 * near the end; the menu and header data take a separate path.
 */
public class DynamicNavigationView extends NavigationView implements DynamicView {
    private static final String TAG = DynamicNavigationView.class.getSimpleName();
    private static final String SIGNED_IN = "signedIn";
    private static final String SUBSCRIBED = "subscribed";

    public DynamicNavigationView(Context context) {
        super(context);
        _init();
    }

    /**
     * Maps each MenuItem added by buildMenu to the config it was built from. The selection
     * listener, updateItems and findMenuItem reach an item's handler, tracking and dependsOn rules
     * only through this map.
     */
    private Map<MenuItem, DynamicNavigationMenuItem> items = new HashMap<>();

    public DynamicNavigationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        _init();
    }

    public DynamicNavigationView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        _init();
    }

    /**
     * Every constructor calls this, so icon tinting is off however the view is created; buildMenu
     * colours icons itself with a colour filter.
     */
    private void _init() {
        // Avoids colorizing the icons
        setItemIconTintList(null);
    }

    /**
     * A null menu or null groups only logs a warning. Any other exception, such as from a null
     * item list, a null item id or a missing font asset, propagates to setMenuData, which logs it.
     */
    private void buildMenu(DynamicNavigationMenu menu) {
        if (menu == null) {
            Log.w(TAG, "Menu data is null");
            return;
        }
        if (menu.getGroups() == null) {
            Log.w(TAG, "Menu.groups are null");
            return;
        }

        items.clear();

        final Menu menu_ = getMenu();

        // One shared transparent drawable, used only as the fallback icon when the menu is spaced.
        Drawable transparent_ = new ColorDrawable(ContextCompat.getColor(getContext(), R.color.transparent));

        for (int i = 0; i < menu.getGroups().size(); i++) {
            DynamicNavigationMenuGroup group = menu.getGroups().get(i);

            // Untitled groups add their items straight to the top-level menu; a group with a
            // non-blank title becomes a SubMenu headed by that title.
            Menu menuOrSubmenu = menu_;

            if (group.getTitle() != null && !group.getTitle().trim().isEmpty()) {
                SubMenu submenu = menu_.addSubMenu(group.getTitle());
                menuOrSubmenu = submenu;

                // When spaced is set, the transparent drawable is passed as the fallback, so a
                // group or item without its own icon still gets an invisible drawable; otherwise
                // the fallback is null and no header icon is set.
                Drawable icon = Utils.getDrawableOrDefault(group.getIcon(), menu.isSpaced() ? transparent_ : null);
                if (icon != null) submenu.setHeaderIcon(icon);
            }

            for (int c = 0; c < group.getItems().size(); c++) {
                DynamicNavigationMenuItem item = group.getItems().get(c);

                // The menu id is the hash of the string id. Selection goes through the items map
                // and findMenuItem compares string ids, so two ids with equal hashes do not mix up
                // handlers.
                int id = item.getId().hashCode();

                // MenuItem has no API for a custom font, so the title carries
                // the typeface through a span.
                SpannableString title = new SpannableString(Utils.localize(item.getTitle()));
                // Utils.getStringOrDefault picks between the item's font and the default path from
                // navigation_drawer_item_font_path; a Typeface is loaded from assets for each
                // item.
                Typeface typeface = Typeface.createFromAsset(getContext().getAssets(),
                        Utils.getStringOrDefault(item.getFont(), getResources().getString(R.string.navigation_drawer_item_font_path)));
                title.setSpan(new CustomTypefaceSpan("", typeface), 0, title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                // The group index i serves as the group id, which setGroupCheckable below relies
                // on. Every item gets order 0, so items keep insertion order.
                MenuItem menuItem = menuOrSubmenu.add(i, id, 0, title);

                Drawable icon = Utils.getDrawableOrDefault(item.getIcon(), menu.isSpaced() ? transparent_ : null);
                if (icon != null) {
                    // SRC_IN replaces the drawable's colours with icon_color but keeps its alpha,
                    // so the transparent fallback stays invisible.
                    icon.setColorFilter(getResources().getColor(R.color.icon_color), PorterDuff.Mode.SRC_IN);
                }
                menuItem.setIcon(icon);

                menuItem.setChecked(item.isChecked());

                // Both flags are computed from the current settings here; later setting changes
                // reach the item through updateItems.
                boolean enabled = getPropertyValue(item.getEnabled());
                menuItem.setVisible(getPropertyValue(item.getVisible()));
                menuItem.setEnabled(enabled);

                // The selection listener looks items up by the MenuItem it is given, so the key is
                // the instance the Menu returned.
                items.put(menuItem, item);
            }

            // Called on the menu or submenu that received the group's items. The final true makes
            // checking exclusive, so checking one item in a checkable group unchecks the others.
            menuOrSubmenu.setGroupCheckable(i, group.isCheckable(), true);
        }

    }

    /**
     * Adds at most one header per call and returns quietly when the type or content is missing or
     * the type name is unknown.
     */
    private void buildHeader(DynamicNavigationMenuHeader header) {
        if (header == null || header.getType() == null || header.getContent() == null) return;
        View view = null;

        switch (header.getType()) {
            // inflateHeaderView both inflates and attaches the web view as a header. HTML and URL
            // content must be a JSON string, since getAsString reads it.
            case HTML:
                view = inflateHeaderView(R.layout.renderable_web_view);
                ((RenderableWebView)view).loadHtml(header.content.getAsString());
                view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                break;
            case URL:
                view = inflateHeaderView(R.layout.renderable_web_view);
                ((RenderableWebView)view).loadUrl(header.content.getAsString());
                view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                break;
            case VIEW:
                // getAsJsonObject throws IllegalStateException for non-object content;
                // setHeaderData catches and logs it.
                final JsonObject content = header.content.getAsJsonObject();
                if (content == null) break;

                // The view must exist before properties, data and click handling are applied. A
                // null view makes setupHeaderViewData throw IllegalArgumentException, which
                // setHeaderData logs.
                view = createHeaderView(content);
                setupHeaderViewProperties(view, content);
                setupHeaderViewData(view, content);
                setupHeaderViewClick(view, content);
                break;
        }
    }

    /**
     * layoutName wins when both keys are given. A layoutName is resolved to a layout id (0 counts
     * as not found) and inflated by inflateHeaderView, which also adds it. A className is passed
     * with this view's package name and a single Context argument to Utils.newInstanceOf, and the
     * result is added with addHeaderView. A missing or unresolved name returns null and adds
     * nothing.
     */
    private View createHeaderView(JsonObject content) {
        View view = null;

        JsonElement layoutName = content.get("layoutName");
        if (layoutName != null) {
            // Header inflated from a layout resource given by name
            final String layoutNameStr = layoutName.getAsString();
            if (layoutNameStr == null) return null;

            Utils.getLayoutResourceId(layoutNameStr);
            final int layoutId = Utils.getLayoutResourceId(layoutNameStr);
            if (layoutId == 0) return null;

            view = inflateHeaderView(layoutId);
        } else {
            // Custom view class instantiated by name, which may define "data" and/or "viewProperties"
            final JsonElement className = content.get("className");
            if (className == null) return null;

            final Package packageObj = this.getClass().getPackage();
            if (packageObj == null) return null;

            final String packageName = packageObj.getName();
            final String classNameStr = className.getAsString();
            final Class[] interfaces = {Context.class};
            final Object[] args = {getContext()};

            view = (View) Utils.newInstanceOf(packageName, classNameStr, interfaces, args);
            if (view == null) return null;
            addHeaderView(view);
        }

        return view;
    }

    /**
     * Layout params are set before applyJsonProperties, so size-related properties applied there
     * act on these params rather than being replaced by them. Without viewProperties the view
     * keeps its existing params.
     */
    private void setupHeaderViewProperties(View view, JsonObject content) {
        JsonObject viewProperties = content.getAsJsonObject("viewProperties");
        if (viewProperties == null || view == null) return;

        LinearLayout.LayoutParams layoutParams = createLayoutParams(
                viewProperties.get("width"),
                viewProperties.get("height")
        );

        view.setLayoutParams(layoutParams);
        Utils.applyJsonProperties(view, viewProperties);
    }

    /**
     * -1 is MATCH_PARENT and -2 WRAP_CONTENT, so a missing width or height fills the parent.
     * Positive values are dp: "120" becomes Utils.dpToPx(120) pixels, while "0" and "-2" pass
     * through as 0 and WRAP_CONTENT. A non-integer string makes parseInt throw
     * NumberFormatException, which reaches setHeaderData.
     */
    private LinearLayout.LayoutParams createLayoutParams(JsonElement widthElement, JsonElement heightElement) {
        int w = -1;
        int h = -1;

        if (widthElement != null) {
            int w1 = Integer.parseInt(widthElement.getAsString());
            w = w1 > 0 ? Utils.dpToPx(w1) : w1;
        }

        if (heightElement != null) {
            int h1 = Integer.parseInt(heightElement.getAsString());
            h = h1 > 0 ? Utils.dpToPx(h1) : h1;
        }

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(w, h);
        layoutParams.gravity = Gravity.START;

        return layoutParams;
    }

    /**
     * No listener is attached unless clickProperties holds a non-empty onClickEvent string.
     */
    private void setupHeaderViewClick(View view, JsonObject content) {
        JsonObject clickProperties = content.getAsJsonObject("clickProperties");

        if (
             clickProperties == null
                || view == null
        ) return;

        JsonPrimitive onClickEvent = clickProperties.getAsJsonPrimitive("onClickEvent");

        if (onClickEvent == null) return;

        String clickEvent = onClickEvent.getAsString();

        if (TextUtils.isEmpty(clickEvent)) return;

        // The event is examined on each click. "close", in any case, closes the drawer, which
        // requires the parent to be a DrawerLayout. A value with no URI scheme, such as
        // "openSettings", goes to Library.handleClick as an event name. One with a scheme, such as
        // "app:settings", is sent as clickUrl together with every click property.
        view.setOnClickListener(v -> {
            String scheme = Uri.parse(clickEvent).getScheme();

            if (clickEvent.equalsIgnoreCase("close")) {
                DrawerLayout drawerLayout = (DrawerLayout) getParent();

                drawerLayout.closeDrawer(Gravity.START);
            } else {
                if (scheme == null) {
                    Library.handleClick(getContext(), clickEvent, null, null);
                } else {
                    Library.handleClick(
                            getContext(),
                            null,
                            "clickUrl",
                            new HashMap<String, Object>() {{
                                // putAll runs first, so the clickUrl put next replaces any
                                // clickUrl key inside clickProperties.
                                putAll(Utils.toMap(clickProperties));

                                // The click properties are passed along with the click URL
                                put("clickUrl", clickEvent);
                            }}
                    );
                }
            }
        });
    }

    /**
     * data is null when the key is absent and is handed over as is. Renderable is checked first,
     * so a view implementing both interfaces gets setJson.
     */
    private void setupHeaderViewData(View view, JsonObject content) {
        JsonElement data = content.get("data");

        if (view instanceof Renderable) {
            ((Renderable) view).setJson(data);
        } else if (view instanceof DynamicView) {
            DynamicViewHelper.setContentFromJson((DynamicView)view, data);
        } else throw new IllegalArgumentException("Unsupported view type. View must " +
                "be one of Renderable or DynamicView");
    }

    /**
     * Subscribes to the event bus and registers two observers keyed by this view;
     * onDetachedFromWindow undoes all three. The flags ask for notification on INITIALIZED as well
     * as CHANGED.
     */
    @Override
    @SuppressLint("RestrictedApi")
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        Utils.registerEventBus(this);

        EnumSet<Property.ChangeFlag> flags = EnumSet.of(Property.ChangeFlag.INITIALIZED, Property.ChangeFlag.CHANGED);

        // The observed value is ignored: updateItems rereads the settings through getPropertyValue
        // and refreshes only rules naming that setting.
        NitroApplication.getInstance().getSettingsManager().activeSubscriptions.putObserver(this, flags, subs -> updateItems(SUBSCRIBED));
        NitroApplication.getInstance().getSettingsManager().signedIn.putObserver(this, flags, signedIn -> updateItems(SIGNED_IN));
    }

    @Override
    @SuppressLint("RestrictedApi")
    protected void onDetachedFromWindow() {
        // Observers are removed by the same key they were registered with; a later attach
        // registers them again.
        super.onDetachedFromWindow();
        Utils.unregisterEventBus(this);

        NitroApplication.getInstance().getSettingsManager().activeSubscriptions.removeObserver(this);
        NitroApplication.getInstance().getSettingsManager().signedIn.removeObserver(this);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // A MenuItem with no entry in items returns false and is not shown as selected. Otherwise
        // onClickEvent takes precedence over the id. The posted NavigationEvent is the type
        // onNavigationEvent subscribes to. Tracking and closing the drawer happen for every mapped
        // item, whichever branch ran.
        setNavigationItemSelectedListener(menuItem -> {
            final DynamicNavigationMenuItem item = items.get(menuItem);

            if (item == null)
                return false;

            final String handler = item.getOnClickEvent();
            final HashMap<String, String> tracker = item.getTrackingConfig();

            if (handler != null) {
                handleClickEvent(item, handler);
            } else if (item.getId() != null) {
                Utils.postEvent(new NavigationEvent(item.getId()), this);
            } else {
                Log.w(TAG, "No handler for Drawer item click.");
            }

            // Runs even when trackingConfig was absent, in which case tracker is null.
            RenderableHelper.trackEventMap((HashMap) tracker);

            // The cast requires the parent to be a DrawerLayout; START is the side the drawer is
            // closed on.
            DrawerLayout drawerLayout = (DrawerLayout) getParent();
            drawerLayout.closeDrawer(Gravity.START);

            return true;
        });
    }

    /**
     * Uses the same split as the header click handler: no URI scheme means an event name, a scheme
     * means clickUrl. The item's data map is copied in first, so clickUrl overrides a data entry
     * of that name.
     */
    private void handleClickEvent(DynamicNavigationMenuItem item, String event) {
        Uri uri = Uri.parse(event);

        if (uri.getScheme() == null) {
            Library.handleClick(getContext(), event, null, null);
        } else {
            Library.handleClick(getContext(), null, "clickUrl", new HashMap<String, Object>() {{
                if (item.getData() != null) putAll(item.getData());
                put("clickUrl", event);
            }});
        }
    }

    /**
     * Called from the settings observers with SIGNED_IN or SUBSCRIBED; with an empty map, before
     * buildMenu has run, it does nothing.
     */
    private void updateItems(String dependsOn) {
        for (Map.Entry<MenuItem, DynamicNavigationMenuItem> entrySet : items.entrySet()) {
            final MenuItem menuItem = entrySet.getKey();
            final DynamicNavigationMenuItem item = entrySet.getValue();
            updateMenuItem(menuItem, item, dependsOn);
        }
    }

    /**
     * Only properties whose rule names the changed setting are recomputed; a plain true or false,
     * or a rule on the other setting, is left alone. Example: visible "dependsOn: subscribed(7)"
     * is refreshed on SUBSCRIBED but skipped on SIGNED_IN.
     */
    private void updateMenuItem(MenuItem menuItem, DynamicNavigationMenuItem item, String dependsOn) {
        DependingProperty visibleParameter = item.getVisible();
        DependingProperty enabledParameter = item.getEnabled();

        if (
                visibleParameter.dependsOn()
               && dependsOn.equalsIgnoreCase(visibleParameter.getDependsOnValue())
        ) {
            boolean visible = getPropertyValue(visibleParameter);
            menuItem.setVisible(visible);
        }

        if (
                enabledParameter.dependsOn()
               && dependsOn.equalsIgnoreCase(enabledParameter.getDependsOnValue())
        ) {
            boolean enabled = getPropertyValue(enabledParameter);
            menuItem.setEnabled(enabled);
        }
    }

    /**
     * Linear search by string id; a null id or no match returns null, and duplicate ids return
     * whichever entry the HashMap yields first.
     */
    private MenuItem findMenuItem(String id) {
        if (id == null) return null;

        for (Map.Entry<MenuItem, DynamicNavigationMenuItem> entry : items.entrySet()) {
            if (id.equals(entry.getValue().getId()))
                return entry.getKey();
        }

        return null;
    }

    /**
     * A literal true or false, in any case, wins. For signedIn, the parameter is parsed by
     * Utils.parseBooleanOrDefault with default true and must equal the sign-in state, so
     * "dependsOn: signedIn(false)" is true only while signed out. For subscribed, the parameter is
     * looked up as a key in the active subscriptions, so "dependsOn: subscribed(7)" is true only
     * when key "7" is present. Any other string yields true.
     */
    private boolean getPropertyValue(DependingProperty property) {
        if (property.isTrue()) return true;
        else if (property.isFalse()) return false;

        if (property.dependsOn()) {
            switch (property.getDependsOnValue()) {
                case SIGNED_IN:
                    Boolean signedIn = NitroApplication.getInstance().getSettingsManager().signedIn.getValue();
                    boolean parameter = Utils.parseBooleanOrDefault(property.getDependsOnValueParameter(), true);
                    return parameter == signedIn;
                case SUBSCRIBED:
                    String service = property.getDependsOnValueParameter();
                    HashMap<String, HashMap<String, Object>> services = NitroApplication.getInstance().getSettingsManager().activeSubscriptions.getValue();
                    return services != null && services.containsKey(service);
            }
        }

        return true;
    }

    /**
     * Runs on the main thread, as the annotation requests, because it changes menu state. In an
     * exclusive checkable group, checking this item unchecks the others.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNavigationEvent(NavigationEvent event) {
        MenuItem item = findMenuItem(event.getId());
        if (item != null) item.setChecked(true);
    }

    /**
     * Ignores data; the menu and header arrive through setMenuData and setHeaderData.
     */
    @Override
    public void setContent(Object data) { }

    /**
     * Each DynamicView setter passes this view to ViewAttributes. The int setPaddingLeft and
     * setPaddingRight map to start and end, while their String overloads map to left and right;
     * the margin setters for left and right map to start and end.
     */
    @Override public void setDimenWidth(String dimen) { ViewAttributes.setWidthDimen(this, dimen); }
    @Override public void setDimenPaddingStart(String dimen) { ViewAttributes.setPaddingStartDimen(this, dimen); }
    @Override public void setDimenPaddingEnd(String dimen) { ViewAttributes.setPaddingEndDimen(this, dimen); }
    @Override public void setAnimateLayoutChanges(String bool) { ViewAttributes.setLayoutTransition(this, bool); }
    @Override public void setElevation(String dimen) { ViewAttributes.setElevation(this, dimen); }
    @Override public void setHeight(String dimen) { ViewAttributes.setHeight(this, dimen); }
    @Override public void setWidth(String dimen) { ViewAttributes.setWidth(this, dimen); }
    @Override public void setPadding(int padding) { ViewAttributes.setPaddingAll(this, padding); }
    @Override public void setPaddingLeft(int padding) { ViewAttributes.setPaddingStart(this, padding); }
    @Override public void setPaddingRight(int padding) { ViewAttributes.setPaddingEnd(this, padding); }
    @Override public void setPaddingBottom(int padding) { ViewAttributes.setPaddingBottom(this, padding); }
    @Override public void setPaddingTop(int padding) { ViewAttributes.setPaddingTop(this, padding); }
    @Override public void setBackgroundColor(String color) { ViewAttributes.setBackgroundColor(this, color); }
    @Override public void setBackgroundResourceName(String name) { ViewAttributes.setBackgroundDrawable(this, name); }
    @Override public void setGradientBackground(String gradient) { ViewAttributes.setGradientBackground(this, gradient); }
    @Override public void setCoordinatorBehavior(String behavior) { ViewAttributes.setBehavior(this, behavior); }
    @Override public void setScrollFlags(String flags) { ViewAttributes.setScrollFlags(this, flags); }
    @Override public void setDimenHeight(String dimen) { ViewAttributes.setHeightDimen(this, dimen); }
    @Override public void setCollapseMode(String mode) { ViewAttributes.setCollapseMode(this, mode); }
    @Override public void setPadding(String padding) { ViewAttributes.setPadding(this, padding); }
    @Override public void setMarginBottom(String padding) { ViewAttributes.setMarginBottom(this, padding); }
    @Override public void setMarginTop(String padding) { ViewAttributes.setMarginTop(this, padding); }
    @Override public void setMarginRight(String padding) { ViewAttributes.setMarginEnd(this, padding); }
    @Override public void setMarginLeft(String padding) { ViewAttributes.setMarginStart(this, padding); }
    @Override public void setPaddingBottom(String padding) { ViewAttributes.setPaddingBottom(this, padding); }
    @Override public void setPaddingLeft(String padding) { ViewAttributes.setPaddingLeft(this, padding); }
    @Override public void setPaddingRight(String padding) { ViewAttributes.setPaddingRight(this, padding); }
    @Override public void setPaddingTop(String padding) { ViewAttributes.setPaddingTop(this, padding); }


    // STRING LOCALIZATION
    @Override public String getTranslatedStringById(int stringResId) {
        // Translation is delegated to DynamicViewHelper with this view.
        return DynamicViewHelper.translateStringById(this, stringResId);
    }

    /**
     * Parses data.toString() with Utils.getGson, so data may be a JsonElement or a JSON string.
     * Any exception, including from null data or malformed JSON, is logged and not rethrown.
     */
    public void setMenuData(Object data) {
        try {
            Gson gson = Utils.getGson();
            DynamicNavigationMenu menu = gson.fromJson(data.toString(), DynamicNavigationMenu.class);
            buildMenu(menu);
        } catch (Exception ex) {
            Log.e(TAG, "Error while building menu:", ex);
        }
    }

    /**
     * Accepts input such as {"type":"view","content":{"layoutName":"...","data":{}}}; the type
     * name is matched case-insensitively. Errors are logged, not rethrown.
     */
    public void setHeaderData(Object data) {
        try {
            Gson gson = Utils.getGson();
            DynamicNavigationMenuHeader header = gson.fromJson(data.toString(), DynamicNavigationMenuHeader.class);
            buildHeader(header);
        } catch (Exception ex) {
            Log.e(TAG, "Error while building menu:", ex);
        }
    }

    // Model classes deserialized from JSON with Gson
    private static class DynamicNavigationMenu {
        /**
         * Null when the JSON has no groups key, which buildMenu checks.
         */
        @SerializedName("groups") private List<DynamicNavigationMenuGroup> groups;
        /**
         * A missing key means false, so no transparent fallback icons are used.
         */
        @SerializedName("spaced") private boolean spaced;

        public List<DynamicNavigationMenuGroup> getGroups() {
            return groups;
        }

        public boolean isSpaced() {
            return spaced;
        }

        public void setSpaced(boolean spaced) {
            this.spaced = spaced;
        }
    }

    /**
     * One section of the menu; its list index becomes the group id in buildMenu.
     */
    private static class DynamicNavigationMenuGroup {
        @SerializedName("title") private String title;
        @SerializedName("icon") private String icon;
        /**
         * A missing key means false; when true, checking is exclusive within the group.
         */
        @SerializedName("checkable") private boolean checkable;
        /**
         * buildMenu iterates this list without a null check.
         */
        @SerializedName("items") private List<DynamicNavigationMenuItem> items;

        public String getTitle() {
            return title;
        }

        public String getIcon() {
            return icon;
        }

        public boolean isCheckable() {
            return checkable;
        }

        public List<DynamicNavigationMenuItem> getItems() {
            return items;
        }
    }

    /**
     * Gson fills these fields through the class's no-argument constructor, so the "true"
     * initialisers for enabled and visible remain when those keys are absent.
     */
    private static class DynamicNavigationMenuItem {
        @SerializedName("title") private String title;
        @SerializedName("icon") private String icon;
        /**
         * buildMenu hashes this to form the menu id; it is also what NavigationEvent posts carry
         * and what findMenuItem matches.
         */
        @SerializedName("id") private String id;
        /**
         * When set, takes precedence over id on selection.
         */
        @SerializedName("onClickEvent") private String onClickEvent;
        @SerializedName("event") private String event;
        /**
         * Passed to RenderableHelper.trackEventMap on each selection; null when absent.
         */
        @SerializedName("trackingConfig") private HashMap<String, String> trackingConfig;
        @SerializedName("checked") private boolean checked;
        /**
         * Merged into the click parameters only when onClickEvent has a URI scheme.
         */
        @SerializedName("data") private Map<String, Object> data;
        @SerializedName("font") private String font;
        /**
         * Either a boolean string or a dependsOn rule such as "dependsOn: signedIn(true)".
         */
        @SerializedName("enabled") private String enabled = "true";
        @SerializedName("visible") private String visible = "true";
        /**
         * Parsed forms of visible and enabled, built on first access and then reused.
         */
        private DependingProperty visibleParameter;
        private DependingProperty enabledParameter;

        public String getTitle() {
            return title;
        }

        public String getIcon() {
            return icon;
        }

        public String getId() {
            return id;
        }

        public String getOnClickEvent() {
            return onClickEvent;
        }

        public String getEvent() {
            return event;
        }

        public HashMap<String, String> getTrackingConfig() {
            return trackingConfig;
        }

        public boolean isChecked() {
            return checked;
        }

        public Map<String, Object> getData() {
            return data;
        }

        public String getFont() {
            return font;
        }

        /**
         * Parses enabled on the first call and returns the cached result after that.
         */
        public DependingProperty getEnabled() {
            if (enabledParameter == null) {
                enabledParameter = new DependingProperty(enabled);
            }

            return enabledParameter;
        }

        public DependingProperty getVisible() {
            if (visibleParameter == null) {
                visibleParameter = new DependingProperty(visible);
            }

            return visibleParameter;
        }
    }

    /**
     * The pattern is searched, not fully matched, so text around the rule is allowed. Group 1 is
     * the setting name; group 2 is the optional parameter in parentheses, which must be digits,
     * true or false. Example: "dependsOn: subscribed( 12 )" gives value "subscribed" and parameter
     * "12", while "dependsOn:signedIn" gives "signedIn" and a null parameter.
     */
    private static class DependingProperty {
        private static final String REGEX_DEPENDS_ON =
                "dependsOn:\\s*(signedIn|subscribed)\\s*(?:\\(\\s*(\\d+|true|false)\\s*\\))?";
        private final String property;
        private final boolean dependsOn;
        private static final Pattern PATTERN_DEPENDS_ON = Pattern.compile(REGEX_DEPENDS_ON);
        private String value = null;
        private String parameter = null;

        public boolean dependsOn() {
            return dependsOn;
        }

        public String getDependsOnValue() {
            return value;
        }

        public String getDependsOnValueParameter() {
            return parameter;
        }

        /**
         * Only "false", in any case, counts; rule strings are neither true nor false.
         */
        public boolean isFalse() {
            return Boolean.FALSE.toString().equalsIgnoreCase(property);
        }

        /**
         * Boolean.valueOf accepts "true" in any case and returns false for null or any other text.
         */
        public boolean isTrue() {
            return Boolean.valueOf(property);
        }

        /**
         * Name matching is case-sensitive: "dependsOn: SignedIn" finds no rule, and
         * getPropertyValue then falls back to true.
         */
        private DependingProperty(String property) {
            this.property = property;

            Matcher m = PATTERN_DEPENDS_ON.matcher(property);
            dependsOn = m.find();

            if (dependsOn) {
                try { value = m.group(1); } catch (IndexOutOfBoundsException e) {}
                try { parameter = m.group(2); } catch (IndexOutOfBoundsException e) {}
            }
        }
    }

    /**
     * type is kept as the raw string and converted on every getType call.
     */
    private static class DynamicNavigationMenuHeader {
        @SerializedName("type") private String type;
        @SerializedName("content") private JsonElement content;

        public JsonElement getContent() {
            return content;
        }

        /**
         * Returns null for a missing or unknown type, which buildHeader treats as no header.
         */
        public HeaderType getType() {
            HeaderType type;

            try {
                type = HeaderType.from(this.type);
            } catch (IllegalArgumentException ex) {
                type = null;
            }

            return type;
        }

        public enum HeaderType {
            HTML,
            URL,
            VIEW;

            /**
             * Matches names case-insensitively, so "html", "Url" and "VIEW" all resolve; null or
             * unknown input returns null.
             */
            public static HeaderType from(String type) throws IllegalArgumentException {
                for (HeaderType headerType : HeaderType.values())
                    if (headerType.name().equalsIgnoreCase(type))
                        return headerType;

                return null;
            }
        }
    }
}
