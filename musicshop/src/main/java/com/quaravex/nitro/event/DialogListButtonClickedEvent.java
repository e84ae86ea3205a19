package com.quaravex.nitro.event;

/**
 * The button type has no setter, so only the three-argument constructor can give it a value.
 */
public class DialogListButtonClickedEvent {

    /**
     * Action and popupKey can still be replaced after construction through their setters.
     */
    private Action action;
    private String popupKey;
    private ButtonType buttonType;

    public Action getAction() {
        return action;
    }

    public ButtonType getButtonType() {
        return buttonType;
    }

    public String getPopupKey() {
        return popupKey;
    }

    public void setAction(Action action) {
        this.action = action;
    }

    public void setPopupKey(String popupKey) {
        this.popupKey = popupKey;
    }

    /**
     * Instantiates a new Dialog list button clicked event.
     *
     * @param action   the action
     * @param popupKey the popup key
     */
    public DialogListButtonClickedEvent(Action action, String popupKey) {
        // Leaves buttonType null, so listeners receiving this form must handle a null button type.
        this.action = action;
        this.popupKey = popupKey;
    }

    /**
     * Instantiates a new Dialog list button clicked event.
     *
     * @param action     the action
     * @param popupKey   the popup key
     * @param buttonType the button type
     */
    public DialogListButtonClickedEvent(Action action, String popupKey, ButtonType buttonType) {
        this.action = action;
        this.popupKey = popupKey;
        this.buttonType = buttonType;
    }

    /**
     * The enum Action.
     */
    public enum Action {
        /**
         * Dismiss action.
         */
        DISMISS,
        /**
         * Check footer and dismiss action.
         */
        CHECK_FOOTER_AND_DISMISS,
        /**
         * Action success action.
         */
        ACTION_SUCCESS,
        /**
         * Cancel action.
         */
        CANCEL;
    }

    /**
     * The enum Button type.
     */
    public enum ButtonType {
        /**
         * Negative button type.
         */
        NEGATIVE,
        /**
         * Positive button type.
         */
        POSITIVE,
        /**
         * None button type.
         */
        NONE
    }
}
