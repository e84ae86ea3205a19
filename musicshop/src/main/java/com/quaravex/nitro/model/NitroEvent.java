/*
 * Generic event-bus message made of a string type, usually one of the constants below, and
 * optional untyped extra data. Receivers compare getEventType with a constant and convert
 * getExtraData themselves, as the connectivity handler does when it reads the data as a boolean.
 * The type is fixed at construction, while the extra data can be set later.
 */
package com.quaravex.nitro.model;

public class NitroEvent {

    public static final String AUTHENTICATION_ACTION = "authentication_action";
    public static final String HEADER_TAB_NAVIGATION = "header_tab_navigation";

    public static final String ARTICLE_ADDED_TO_DOWNLOADS = "download_added";

    public static final String COULD_NOT_EXECUTE = "could_not_execute_action";
    public static final String CAN_EXECUTE = "can_execute_action";

    public static final String CURRENT_PLAYED_ARTICLE_CHANGED = "current_played_article_changed";

    public static final String DOWNLOAD_CANCEL = "download_cancel";
    public static final String DOWNLOAD_FINISH = "download_finish";
    public static final String REFRESH_SUBSCRIPTIONS = "refresh_subscriptions";

    public static final String FAVOURITE = "favourite";
    public static final String CONNECTIVITY_CHANGE = "connectivity_change";

    public static final String RELOAD_FRAGMENT = "reload_fragment";

    public static final String KEYBOARD_DISMISS = "keyboard_dismiss";

    public static final String SUBSCRIPTION_CANCELED = "subscription_canceled";

    public static final String SUBSCRIPTION_DEACTIVATION = "subscription_deactivation";

    public static final String RESTRICTED_ACCESS = "restricted_access";

    /**
     * Unlike the other types this value starts with a capital letter, and type comparisons with
     * equals are case-sensitive.
     */
    public static final String BLOCKED = "Blocked";

    public static final String ARTICLE_DELETE = "article_delete";

    public static final String DELETE_POPUP_CONFIRM = "delete_popup_confirm";

    private String eventType;
    /**
     * Stays null when the one-argument constructor is used.
     */
    private Object extraData;

    public NitroEvent(String pEventType) {
        eventType = pEventType;
    }

    public String getEventType() {
        return eventType;
    }

    public Object getExtraData() {
        return extraData;
    }

    public void setExtraData(Object pExtraData) {
        extraData = pExtraData;
    }

    public NitroEvent(String pEventType, Object pExtraData) {
        eventType = pEventType;
        extraData = pExtraData;
    }
}
