/*
 * Renders a "my subscriptions" cell that stacks the user's owned subscriptions, then the
 * purchasable subscription types they do not yet own, in one LinearLayout. setData copies display
 * flags from the cell's config map into fields, then addData clears the layout and rebuilds it.
 * For owned entries, addSubscriptions runs a chain of set* helpers that write derived strings such
 * as status, priceFormatted, endDateFormatted and remainingDays into each subscription map before
 * the row's DynamicViewContainer binds it. addPackages renders the remaining types with buy
 * buttons. Many branches depend on whether the application manager reports the in-app billing flow
 * as enabled.
 */
package com.quaravex.nitro.templates;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quaravex.nitro.Library;
import com.quaravex.nitro.NitroApplication;
import com.quaravex.nitro.NitroDialog;
import com.quaravex.nitro.NitroDialogBuilder;
import com.quaravex.nitro.R;
import com.quaravex.nitro.Subscription;
import com.quaravex.nitro.managers.LocalizationManager;
import com.quaravex.nitro.tools.CurrencyCode;
import com.quaravex.nitro.tools.NitroLogger;
import com.quaravex.nitro.tools.NitroUtilsKt;
import com.quaravex.nitro.tools.SpannedText;
import com.quaravex.nitro.tools.Utils;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Objects;

/**
 * Each setData call removes and re-inflates every child row, so row views and their listeners last
 * only until the next call, while the subscription and package maps are changed in place and keep
 * the keys added to them.
 */
public class RenderableCellMySubscriptions extends RenderableCellConstraintLayout {
    /**
     * Key in the cell config that setUpPrice reads; when true, a formatted price can get a " /
     * duration" suffix.
     */
    public static String CELL_SHOW_SUBSCRIPTION_PRICE_POSTFIX = "showSubscriptionPricePostfix";
    /**
     * Map key under which the status helpers write the localized status text.
     */
    public static final String STATUS = "status";
    public static final String END_DATE = "endDate";
    /**
     * Its value is compared with ACTIVE only in setInAppBillingStatus; the other status checks
     * read the boolean "active" key instead.
     */
    public static final String STATE = "state";
    public static final String DURATION_VALUE = "durationValue";
    /**
     * setUpPrice considers a duration suffix only when the map it reads the duration from contains
     * this key.
     */
    public static final String DURATION_UNIT = "durationUnit";
    public static final String SUB_STATE = "subState";

    public static final String ACTIVE = "ACTIVE";
    /**
     * subState value that sends status text through setInAppBillingStatus when the in-app billing
     * flow is on, and to the cancelled text for an active non-trial subscription when it is off.
     */
    public static final String TAGGED_FOR_CANCEL = "TAGGED_FOR_CANCEL";
    /**
     * A present key makes setSubscriptionRemainingDays compute the trial countdown; a non-null
     * value also hides the row price and selects the trial status texts.
     */
    public static final String TRIAL_END_DATE = "trialEndDate";

    /**
     * Cell config from the latest setData; setUpPrice and addData read flags from it, so it has to
     * be assigned before addData runs, as setData does.
     */
    HashMap<String, Object> mData = null;
    /**
     * Context captured by the constructors and used for every LayoutInflater call in this class.
     */
    Context mContext;
    /**
     * When true, addPackages adds nothing, not even its empty view, while the settings manager
     * reports any active subscription.
     */
    private boolean restrictIfSubscribed = false;

    /**
     * These two flags are not set in setData; addData assigns them only when the matching list is
     * empty, and otherwise they keep the value from an earlier call.
     */
    private boolean showOwnedSubscriptionsEmptyView = false;
    private boolean showPurchasableSubscriptionsEmptyView = false;
    /**
     * When true, only the last owned row shows its horizontal rule; when false,
     * setSubscriptionSeparator leaves every rule as the layout inflated it.
     */
    private boolean needToShowSeparatorOnLastView = true;
    /**
     * Cell-config flag for the cancel button, separate from the client-config value of the same
     * name that gates the deactivation block in addSubscriptions.
     */
    private boolean showSubscriptionDeactivationButton = true;
    private boolean showOwnedSubscriptions = true;
    private boolean showAvailableSubscriptions = true;
    private boolean showSubscriptionPrice = true;
    /**
     * Either this or showSubscriptionPrice lets an owned row show its price; package rows look
     * only at showSubscriptionPrice.
     */
    private boolean showPriceForSubscribedUser = false;
    private boolean shouldShowRemainingCreditsForContingentSubscription = false;
    /**
     * Pattern passed to Utils.formatDate for the expiry text; setData falls back to the
     * simple_date_output_format string resource.
     */
    private String expiredDateFormat;
    private boolean shouldHideDeactivationBlockOnCancelledSubscription;
    private boolean hideSubscribeButton;

    private void _init() {
    }

    /**
     * Appends one package_list_item row per purchasable type. Each package map is filled in place
     * with display keys (nameFormatted, subscriptionTypeId, flattened attributes, price) and then
     * bound to the row container. The map copy made in addData is shallow, so these puts land on
     * the maps the flavor delegate returned.
     */
    private void addPackages(LinearLayout layout, HashMap<String, HashMap<String, Object>> packages) {
        // Checked before the empty case, so when this restriction is on and the user has an active
        // subscription, neither packages nor the purchasable empty view appear.
        if(restrictIfSubscribed) {
            HashMap<String, HashMap<String, Object>> mSubscription = NitroApplication.getInstance().getSettingsManager().activeSubscriptions.getValue();
            if(mSubscription != null && mSubscription.size() > 0) {
                return;
            }
        }

        if (packages == null || packages.size() == 0) {
            // Unlike the owned empty view, this path does not make the layout visible, so the
            // message appears only if addSubscriptions already did.
            if (showPurchasableSubscriptionsEmptyView) {
                showPurchasableSubscriptionsEmptyView(layout);
            }
            return;
        }

        // addData leaves the layout GONE, so on this path at least one package is needed for it to
        // appear.
        layout.setVisibility(VISIBLE);

        for(HashMap<String,Object> _package : packages.values()) {
            View packageView = LayoutInflater.from(mContext).inflate(R.layout.package_list_item, layout, false);
            DynamicViewContainer container = (DynamicViewContainer)packageView.findViewById(R.id.content_view);

            // The flavor delegate sets the image and configures the buy button; the
            // setOnClickListener call below replaces any click listener the delegate may have set,
            // since a View holds only one.
            NitroApplication.getInstance().getFlavorDelegate().setPackageImage(_package, packageView);
            Button packageBuy = (Button) packageView.findViewById(R.id.packageListItem_buy);
            NitroApplication.getInstance().getFlavorDelegate().setupSubscriptionBuyButton(packageBuy, _package);

            // A resource flag decides whether the name is wrapped in a localized title format and
            // stored as nameFormatted.
            if (getResources().getBoolean(R.bool.addLabelToSubscriptionDescription)) {
                //add label to description
                _package.put("nameFormatted", String.format(LocalizationManager.getInstance().getTranslatedStringById(R.string.subscriptions_activity_package_description_title_format), _package.get("name")));
            }

            // The type id is copied to subscriptionTypeId before Utils.flattenAttributes runs on
            // the map.
            _package.put("subscriptionTypeId", _package.get("id"));
            //flatten attributes
            Utils.flattenAttributes(_package);

            // The price source is subscriptionTypePrice and setUpPrice writes the formatted string
            // under price, so the package serves as both the target map and the source of the
            // duration.
            if (_package.get("subscriptionTypePrice") != null) {
                HashMap<String, Object> price = (HashMap<String, Object>) _package.get("subscriptionTypePrice");
                if (showSubscriptionPrice && price != null && price.size() != 0) {
                    setUpPrice(_package, _package, price, "price");
                }
            }

            // The click hands the package map, including the keys added above, to
            // Library.handleClick under the my_subscriptions_buy_subscription action.
            packageBuy.setOnClickListener(v -> Library.handleClick(getContext(), "my_subscriptions_buy_subscription", packageBuy, _package));

            // The buy button is hidden for a subscribed user only when the cell config sets
            // hideSubscribeButton; the in-app purchase check below can hide it on its own.
            if (NitroApplication.getInstance().getSettingsManager().subscribed.getValue() && hideSubscribeButton) {
                packageBuy.setVisibility(View.GONE);
            }

            // Without in-app purchase support the row still renders, but its description,
            // MYSUBSCRIPTIONS_TEXT and header_title are replaced with the no_subscription texts.
            if (!NitroApplication.getInstance().getApplicationManager().canSupportInAppPurchase()) {
                packageBuy.setVisibility(View.GONE);

                _package.put("description", NitroUtilsKt.getLocalizedResource(R.string.no_subscription_description));
                _package.put("MYSUBSCRIPTIONS_TEXT", NitroUtilsKt.getLocalizedResource(R.string.no_subscription_description));
                _package.put("header_title", NitroUtilsKt.getLocalizedResource(R.string.no_subscription));
            }

            // Binding happens after all puts so the row sees the final map.
            container.setData(_package);
            layout.addView(packageView);
        }
    }

    /**
     * Appends one subscription_list_item row per owned entry, in the map's iteration order. The
     * counter i tracks the row index so the separator and deactivation block can detect the last
     * row.
     */
    private void addSubscriptions(LinearLayout layout, HashMap<String, HashMap<String, Object>> ownedSubscriptions, HashMap<String, HashMap<String, Object>> subscriptionTypes) {
        if (ownedSubscriptions == null || ownedSubscriptions.size() == 0) {
            if (showOwnedSubscriptionsEmptyView) {
                showOwnedSubscriptionsEmptyView(layout);
            }
            return;
        }

        layout.setVisibility(VISIBLE);

        int i = 0;

        for(HashMap.Entry<String, HashMap<String, Object>> entry : ownedSubscriptions.entrySet()) {
            HashMap<String, Object> ownedSubscription = entry.getValue();

            // Concatenating with an empty string makes the lookup key a String whatever type
            // typeId holds, so typeId 7 finds the key "7", and a null typeId gives the key "null".
            HashMap<String, Object> subscriptionType = subscriptionTypes != null ? subscriptionTypes.get("" + ownedSubscription.get("typeId")) : null;

            View subscriptionView = LayoutInflater.from(mContext).inflate(R.layout.subscription_list_item, layout, false);
            DynamicViewContainer container = (DynamicViewContainer) subscriptionView.findViewById(R.id.content_view);

            // The type's name overrides the owned subscription's own name before binding.
            if (subscriptionType != null && subscriptionType.get("name") != null) {
                ownedSubscription.put("name", subscriptionType.get("name"));
            }

            // Each helper either writes display keys into ownedSubscription or changes a view
            // directly; all of them run before container.setData binds the map.
            setSubscriptionPrice(ownedSubscription, subscriptionView);
            setSubscriptionExpiryDate(ownedSubscription, subscriptionView);
            setSubscriptionStatus(ownedSubscription, subscriptionView);
            setSubscriptionRemainingCredit(ownedSubscription, subscriptionType, subscriptionView);
            setSubscriptionRemainingDays(ownedSubscription, subscriptionView);
            setSubscriptionImage(ownedSubscription, subscriptionView);
            setSubscriptionCancelButton(ownedSubscription, subscriptionView);
            setSubscriptionStatusButton(ownedSubscription, subscriptionView);
            setSubscriptionRestoreButton(ownedSubscription, subscriptionView);
            setSubscriptionSeparator(ownedSubscriptions.size(), i, subscriptionView);

            // The deactivation block is considered only when the client config turns
            // showSubscriptionDeactivationButton off, and then only on the last row: with three
            // subscriptions, only i == 2 reaches it, and other rows keep the block as inflated.
            if (!Utils.toBoolean(NitroApplication.getInstance().getSettingsManager().getValueFromClientConfig("showSubscriptionDeactivationButton", "true"))) {
                if (i == ownedSubscriptions.size() - 1) {
                    setSubscriptionDeactivationBlock(ownedSubscriptions.size(), i, subscriptionView, ownedSubscription);
                }
            }

            container.setData(ownedSubscription);
            layout.addView(subscriptionView);
            i += 1;
        }
    }

    /**
     * Writes one of four localized status texts. With an endDate, it uses a "will be canceled on"
     * message filled with the localized date, chosen by whether state equals ACTIVE. Without one,
     * it uses the matching tagged-for-cancellation text. Every caller reaches it only when
     * subState is TAGGED_FOR_CANCEL and in-app billing is on.
     */
    private void setInAppBillingStatus(HashMap<String, Object> ownedSubscription) {
        if (ownedSubscription.get(END_DATE) != null) {
            String endDate = Utils.formatDateLocalized(Utils.parseMilliSecondDate((String) ownedSubscription.get(END_DATE)));
            if (Objects.equals(ownedSubscription.get(STATE), ACTIVE)) {
                ownedSubscription.put(STATUS, String.format(LocalizationManager.getInstance().getTranslatedStringById(R.string.subscriptionsActivity_subscription_status_active_will_be_canceled_on_end_date), endDate));
            } else {
                ownedSubscription.put(STATUS, String.format(LocalizationManager.getInstance().getTranslatedStringById(R.string.subscriptionsActivity_subscription_status_inactive_will_be_canceled_on_end_date), endDate));
            }
        } else {
            if (Objects.equals(ownedSubscription.get(STATE), ACTIVE)) {
                ownedSubscription.put(STATUS, LocalizationManager.getInstance().getTranslatedStringById(R.string.subscriptionsActivity_subscription_status_active_tagged_for_cancellation));
            } else {
                ownedSubscription.put(STATUS, LocalizationManager.getInstance().getTranslatedStringById(R.string.subscriptionsActivity_subscription_status_inactive_tagged_for_cancellation));
            }
        }
    }

    /**
     * Hidden entirely when the showSubscriptionDeactivationButton cell flag is off. Otherwise it
     * is labeled "manage" under in-app billing or "cancel" without it, and the user manager sets
     * up the button for this subscription.
     */
    private void setSubscriptionCancelButton(HashMap<String, Object> field, View parent) {
        Button cancelButton = (Button) parent.findViewById(R.id.subscription_cancelButton);
        if (!showSubscriptionDeactivationButton) {
            cancelButton.setVisibility(GONE);
            return;
        }
        if (NitroApplication.getInstance().getApplicationManager().inAppBillingFlowEnabled()) {
            cancelButton.setText(LocalizationManager.getInstance().getTranslatedStringById(R.string.subscriptionsActivity_subscription_manage_subscription));
        } else {
            cancelButton.setText(LocalizationManager.getInstance().getTranslatedStringById(R.string.subscriptionsActivity_subscription_cancel));
        }
        NitroApplication.getInstance().getUserManager().setSubscriptionCancelButton(cancelButton, field);
    }

    /**
     * subSize and index repeat the caller's last-row test, so any other row hides the block here
     * too. On the last row, a subscription tagged for cancellation with an endDate hides the block
     * when shouldHideDeactivationBlockOnCancelledSubscription is set; otherwise the deactivation
     * message is set from HTML and shown.
     */
    private void setSubscriptionDeactivationBlock(int subSize, int index, View parent, HashMap<String, Object> subField) {
        LinearLayout deactivationBlock = (LinearLayout) parent.findViewById(R.id.deactivationBlock);
        boolean showDeactivationBlock = (index == subSize - 1);
        if (!showDeactivationBlock) {
            deactivationBlock.setVisibility(GONE);
        } else {
            boolean endDateExists = (Utils.toBoolean(subField.get("taggedForCancellation")) && subField.get(END_DATE) != null);
            if (shouldHideDeactivationBlockOnCancelledSubscription && endDateExists) {
                deactivationBlock.setVisibility(GONE);
            } else {
                DynamicTextView deactivationMessage = (DynamicTextView) deactivationBlock.findViewById(R.id.deactivationMessage);
                deactivationMessage.setContent(SpannedText.fromHtml(LocalizationManager.getInstance().getTranslatedStringById(R.string.subscriptionsActivity_subscription_deactivation_message)));
                deactivationBlock.setVisibility(VISIBLE);
            }
        }
    }

    /**
     * Only outside the in-app billing flow: a subscription tagged for cancellation with an endDate
     * makes expiryDate visible and gets endDateFormatted, the date formatted with
     * expiredDateFormat inside subscription_expiry_format. Every other case leaves the view and
     * key untouched.
     */
    private void setSubscriptionExpiryDate(HashMap<String, Object> field, View parent) {
        if (!NitroApplication.getInstance().getApplicationManager().inAppBillingFlowEnabled()) {
            TextView expiryDate = (TextView) parent.findViewById(R.id.expiryDate);
            boolean taggedForCancel = Utils.toBoolean(field.get("taggedForCancellation"));
            if (taggedForCancel && field.get(END_DATE) != null) {
                expiryDate.setVisibility(VISIBLE);
                String date = Utils.formatDate(Utils.parseMilliSecondDate((String) field.get(END_DATE)), expiredDateFormat);
                field.put("endDateFormatted", String.format(LocalizationManager.getInstance().getTranslatedStringById(R.string.subscription_expiry_format), date));
            }
        }
    }

    private void setSubscriptionImage(HashMap<String, Object> field, View parent) {
        NitroApplication.getInstance().getFlavorDelegate().setSubscriptionImage(field, parent);
    }

    /**
     * The price shows only if a price flag is on, the subscription has no trialEndDate and a price
     * map is present. The duration is read from the nested subscriptionType map, flattened first,
     * and the result goes under priceFormatted. A missing subscriptionType returns after the
     * visibility check, leaving the view as inflated and priceFormatted unset.
     */
    private void setSubscriptionPrice(HashMap<String, Object> field, View parent) {
        TextView price = parent.findViewById(R.id.price);
        boolean shouldShowPrice = showSubscriptionPrice || showPriceForSubscribedUser;
        boolean isEmptyTrialEndDate = (field.get("trialEndDate") == null && (field.get("price") != null));
        boolean shouldShowContent = shouldShowPrice && isEmptyTrialEndDate;

        if(shouldShowContent == false) {
            price.setVisibility(GONE);
            return;
        }

        HashMap<String, Object> price_map = (HashMap<String, Object>) field.get("price");
        HashMap<String, Object> subscriptionType = (HashMap<String, Object>) field.get("subscriptionType");

        if(subscriptionType == null) {
            return;
        }

        //flatten attributes
        Utils.flattenAttributes(subscriptionType);

        if (price_map != null && price_map.size() != 0) {
            setUpPrice(field, subscriptionType, price_map, "priceFormatted");
        }
    }

    /**
     * With the config flag on, a contingent subscription shows the container and a message built
     * from its contingent amount. Otherwise the subscription type's typeCategory decides, and with
     * no type or no category the container keeps its inflated visibility.
     */
    private void setSubscriptionRemainingCredit(HashMap<String, Object> field, HashMap<String, Object> subType, View parent) {
        ViewGroup container = (ViewGroup) parent.findViewById(R.id.remainingCreditsContainer);
        if (shouldShowRemainingCreditsForContingentSubscription && Subscription.isContingentSubscription(field)) {
            container.setVisibility(VISIBLE);
            DynamicTextView remainingCredits = (DynamicTextView) parent.findViewById(R.id.remainingCredits);
            // The contingent amount is passed as an extra argument to the remaining-credit string
            // lookup.
            String message = NitroApplication.getInstance().getLocalizationManager().getTranslatedStringById(R.string.subscriptionsActivity_subscription_remaining_credit, Subscription.getContingentsAmount(field));
            remainingCredits.setContent(message);
        } else if (subType != null && subType.get("typeCategory") != null) {
            container.setVisibility(VISIBLE);

            // Only contingent subscription types keep the credits container visible
            String typeCategory = String.valueOf(subType.get("typeCategory"));
            switch (typeCategory) {
                case "CONTINGENT":
                    container.setVisibility(VISIBLE);
                    break;
                default:
                    container.setVisibility(GONE);
            }
        }
    }

    /**
     * Runs only while the trial is still ahead: now is compared with the UTC-parsed trialEndDate.
     * The day count and the localized date both come from parseMilliSecondDate. getQuantityString
     * picks the plural form by days and fills in days and the date; that text is then looked up by
     * name in the localization manager and formatted again with days before it goes under
     * remainingDays.
     */
    private void setSubscriptionRemainingDays(HashMap<String, Object> field, View parent) {
        if (field.containsKey(TRIAL_END_DATE)) {
            long now = Utils.currentTimeMillis();
            String trialEndDate = (String) field.get(TRIAL_END_DATE);
            long then = Utils.parseUtcMilliSecondDate(trialEndDate).getTime();
            if (now < then) {
                TextView remainingDays = (TextView) parent.findViewById(R.id.remainingDays);
                remainingDays.setVisibility(VISIBLE);
                Date d = new Date();
                int days = Utils.daysBetween(d, Utils.parseMilliSecondDate(trialEndDate));
                String date = Utils.formatDateLocalized(Utils.parseMilliSecondDate(trialEndDate));
                String remained = getResources().getQuantityString(R.plurals.subscriptionsActivity_subscription_remainingDays_format, days, days, date);
                remained = NitroApplication.getInstance().getLocalizationManager().getTranslatedStringByName(remained);
                field.put("remainingDays", String.format(remained, days));
            }
        }
    }

    private void setSubscriptionRestoreButton(HashMap<String, Object> subField, View parent) {
        Button restoreButton = parent.findViewById(R.id.subscription_restoreButton);
        restoreButton.setText(LocalizationManager.getInstance().getTranslatedStringById(R.string.subscriptionsActivity_subscription_restore));
        // The button text is always set, but the button is visible only when the
        // showRestoreSubscriptionButton feature is on, the subscription is tagged for cancellation
        // and still active, and in-app billing is off.
        boolean visibility = NitroApplication.getInstance().getSettingsManager().isFeatureEnabled("showRestoreSubscriptionButton", false) && Utils.toBoolean(subField.get("taggedForCancellation")) && Utils.toBoolean(subField.get("active")) && !NitroApplication.getInstance().getApplicationManager().inAppBillingFlowEnabled();

        restoreButton.setVisibility(visibility ? VISIBLE : GONE);
        // The listener is attached regardless of visibility and opens the confirmation dialog for
        // this row's subscription map.
        restoreButton.setOnClickListener(view ->
                showRestoreConfirmationDialog(parent.getContext(), subField));
    }

    private void setSubscriptionSeparator(int subSize, int index, View parent) {
        View horizontalRule = parent.findViewById(R.id.horizontalRule);
        boolean isLast = (index == subSize - 1);
        // When the flag is off, this method changes nothing.
        if (needToShowSeparatorOnLastView) {
            if (!isLast) {
                horizontalRule.setVisibility(View.GONE);
            } else {
                horizontalRule.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Chooses the status text from canceled, endDate versus now, active, trialEndDate and
     * subState, and writes it under status; the label text itself is fixed. canceled is unboxed
     * directly, so it has to hold a Boolean, and active is unboxed the same way on the branches
     * that read it. Example: canceled false, endDate in the future, active true, no trialEndDate,
     * subState TAGGED_FOR_CANCEL and billing off give the cancelled text.
     */
    private void setSubscriptionStatus(HashMap<String, Object> field, View parent) {
        TextView statusLabel = parent.findViewById(R.id.statusLabel);
        statusLabel.setText(LocalizationManager.getInstance().getTranslatedStringById(R.string.subscriptionsActivity_subscription_status));
        long now = Utils.currentTimeMillis();

        // A canceled subscription before its endDate reads as trial (with the label hidden) or
        // active when active, and as inactive otherwise; at or after endDate it reads as
        // cancelled.
        if ((Boolean) field.get("canceled")) {
            long then = Utils.parseUtcMilliSecondDate((String) field.get("endDate")).getTime();
            if (now < then) {
                if ((Boolean) field.get("active")) {
                    // Status for canceled trial subscriptions.
                    if (field.get("trialEndDate") != null) {
                        statusLabel.setVisibility(GONE);
                        field.put("status", LocalizationManager.getInstance().getTranslatedStringById(R.string.subscriptionsActivity_subscription_status_trial));
                    } else {
                        field.put("status", LocalizationManager.getInstance().getTranslatedStringById(R.string.subscriptionsActivity_subscription_status_active));
                    }
                } else {
                    field.put("status", LocalizationManager.getInstance().getTranslatedStringById(R.string.subscriptionsActivity_subscription_status_inactive));
                }
            } else {
                field.put("status", LocalizationManager.getInstance().getTranslatedStringById(R.string.subscriptionsActivity_subscription_status_cancelled));
            }
        } else {
            // Not canceled but endDate reached: under billing it gets the tagged-for-cancel texts
            // or inactive, and otherwise expired. A null endDate skips this branch and falls
            // through to the active checks.
            if (field.get("endDate") != null && now >= Utils.parseUtcMilliSecondDate(field.get("endDate").toString()).getTime()) {
                if (NitroApplication.getInstance().getApplicationManager().inAppBillingFlowEnabled()) {
                    if (field.get("subState") != null && Objects.equals(field.get("subState"), TAGGED_FOR_CANCEL)) {
                        setInAppBillingStatus(field);
                    } else {
                        field.put("status", LocalizationManager.getInstance().getTranslatedStringById(R.string.subscriptionsActivity_subscription_status_inactive));
                    }
                } else {
                    field.put("status", LocalizationManager.getInstance().getTranslatedStringById(R.string.subscriptionsActivity_subscription_status_expired));
                }
            } else {
                // A trial subscription hides the label and shows the trial text only outside the
                // billing flow; under billing it shows active unless tagged for cancellation.
                if ((Boolean) field.get("active")) {
                    // Status for non-canceled active subscriptions.
                    if (field.get("trialEndDate") != null) {
                        if (NitroApplication.getInstance().getApplicationManager().inAppBillingFlowEnabled()) {
                            if (field.get("subState") != null && Objects.equals(field.get("subState"), TAGGED_FOR_CANCEL)) {
                                setInAppBillingStatus(field);
                            } else {
                                field.put("status", LocalizationManager.getInstance().getTranslatedStringById(R.string.subscriptionsActivity_subscription_status_active));
                            }
                        } else {
                            statusLabel.setVisibility(GONE);
                            field.put("status", LocalizationManager.getInstance().getTranslatedStringById(R.string.subscriptionsActivity_subscription_status_trial));
                        }
                    } else {
                        if (field.get("subState") != null && Objects.equals(field.get("subState"), TAGGED_FOR_CANCEL)) {
                            if (NitroApplication.getInstance().getApplicationManager().inAppBillingFlowEnabled()) {
                                setInAppBillingStatus(field);
                            } else {
                                field.put("status", LocalizationManager.getInstance().getTranslatedStringById(R.string.subscriptionsActivity_subscription_status_cancelled));
                            }
                        } else {
                            field.put("status", LocalizationManager.getInstance().getTranslatedStringById(R.string.subscriptionsActivity_subscription_status_active));
                        }
                    }
                } else {
                    // A PENDING subState gets its own text; any other value, or none, reads
                    // inactive.
                    if (field.get("subState") != null && "PENDING".equals(field.get("subState"))) {
                        field.put("status", LocalizationManager.getInstance().getTranslatedStringById(R.string.subscriptionsActivity_subscription_status_pending));
                    } else {
                        field.put("status", LocalizationManager.getInstance().getTranslatedStringById(R.string.subscriptionsActivity_subscription_status_inactive));
                    }

                    // In-app billing: inactive subscriptions tagged for cancellation
                    if (NitroApplication.getInstance().getApplicationManager().inAppBillingFlowEnabled() && field.get("subState") != null && Objects.equals(field.get("subState"), TAGGED_FOR_CANCEL)) {
                        setInAppBillingStatus(field);
                    }
                }
            }
        }
    }

    private void setSubscriptionStatusButton(HashMap<String, Object> field, View parent) {
        NitroApplication.getInstance().getFlavorDelegate().setSubscriptionStatusButton(field, parent);
    }

    /**
     * Formats the decimal amount string with the currency looked up by name and writes the result
     * into field under keyToPutPriceFormatted. A suffix is added only when the cell config enables
     * the postfix, subscription has durationUnit and its translated duration is non-empty. With
     * formatted price P and duration D that gives "P / D", and otherwise "P " with a trailing
     * space.
     */
    private void setUpPrice(HashMap<String, Object> field, HashMap<String, Object> subscription, HashMap<String, Object> price_map, String keyToPutPriceFormatted) {

        boolean showPricePostfixFlag = Utils.getBooleanValue(mData, CELL_SHOW_SUBSCRIPTION_PRICE_POSTFIX, false) && subscription.containsKey(DURATION_UNIT);

        String price = Utils.formatPrice(new BigDecimal((String) price_map.get("amount")), CurrencyCode.findByNameOrNull((String) price_map.get("currency")));
        String subscriptionDuration = Subscription.getTranslatedSubscriptionDuration(subscription);
        if (showPricePostfixFlag && !TextUtils.isEmpty(subscriptionDuration)) {
            field.put(keyToPutPriceFormatted, String.format("%s / " + subscriptionDuration, price));
        } else {
            field.put(keyToPutPriceFormatted, String.format("%s ", price));
        }
    }


    /**
     * Added to subscriptions_layout, which is shown for it, so the removeAllViews in addData removes
     * it on the next call.
     */
    private void showOwnedSubscriptionsEmptyView(LinearLayout layout) {
        View emptySubscription = LayoutInflater.from(mContext).inflate(R.layout.empty_my_subscription, layout, false);
        TextView title = emptySubscription.findViewById(R.id.title);
        TextView subtitle = emptySubscription.findViewById(R.id.subtitle);

        title.setText(LocalizationManager.getInstance().getTranslatedStringById(R.string.my_subscription_empty_title));
        subtitle.setText(LocalizationManager.getInstance().getTranslatedStringById(R.string.my_subscription_empty_subtitle));

        // Making the layout visible lets the empty message appear even though addData hid the
        // layout.
        layout.setVisibility(VISIBLE);
        layout.addView(emptySubscription);
    }

    private void showPurchasableSubscriptionsEmptyView(LinearLayout layout) {
        View emptySubscription = LayoutInflater.from(mContext).inflate(R.layout.empty_purchasable_subscription, layout, false);
        TextView description = emptySubscription.findViewById(R.id.description);
        description.setText(LocalizationManager.getInstance().getTranslatedStringById(R.string.purchasable_subscription_empty_description));

        layout.addView(emptySubscription);
    }

    /**
     * Builds a confirmation message from the subscription's formatted price and its type's
     * translated duration, using the settings manager's locale. The ids given to setButton come
     * back as buttonId in the delegate: -2 only dismisses, while -1 asks the flavor delegate to
     * restore the subscription by its id and then dismisses. Any press finishes the callback if
     * one is passed.
     */
    private void showRestoreConfirmationDialog(final Context context, HashMap<String, Object> subField) {
        HashMap<String, Object> price_map = (HashMap<String, Object>) subField.get("price");
        String prices = Utils.formatPrice((new BigDecimal((String)price_map.get("amount"))), CurrencyCode.findByNameOrNull((String)price_map.get("currency")));
        HashMap<String, Object> type_map = (HashMap<String, Object>) subField.get("subscriptionType");
        String duration = Subscription.getTranslatedSubscriptionDuration(type_map);

        String message = String.format(NitroApplication.getInstance().getSettingsManager().getLocale(),
                LocalizationManager.getInstance().getTranslatedStringById(R.string.subscriptionRestoration_confirmation_message),
                 prices,
                duration);

        new NitroDialogBuilder(context)
                .setTitle(
                        LocalizationManager.getInstance().getTranslatedStringById(R.string.subscriptionRestoration_confirmation_title))
                .setTitleSize(String.valueOf(NitroApplication.getInstance().getResources().getInteger(R.integer.dialog_title_text_size)))
                .setMessage(message)
                .setButton(LocalizationManager.getInstance().getTranslatedStringById(R.string.dialog_cancel), -2)
                .setButton(LocalizationManager.getInstance().getTranslatedStringById(R.string.subscriptionRestoration_confirmation_positive), -1)
                .setDelegate((dialog, buttonId, url, cb) -> {
                    if (buttonId == -2) {
                        dialog.dismiss();
                    } else if (buttonId == -1) {
                        NitroApplication.getInstance().getFlavorDelegate().restoreSubscription(context, subField.get("id").toString());
                        dialog.dismiss();
                    }
                    if (cb != null) {
                        cb.isFinished();
                    }
                    NitroLogger.logDebug("Clicked button: " + buttonId + " URL: " + url);
                })
                .setButtonOrientation(NitroDialog.ButtonOrientation.HORIZONTAL)
                .show();
    }

    /**
     * Clears and hides subscriptions_layout, then rebuilds it. Owned subscriptions come from the
     * settings manager, or an empty map when the cell hides them. Available types are a copy of
     * the flavor delegate's purchasable types with each owned typeId removed: types "1", "2" and
     * "3" with an owned typeId 2 leave "1" and "3". Owned rows are added first, then packages.
     */
    private void addData() {
        LinearLayout layout = this.findViewById(R.id.subscriptions_layout);
        // This also removes any empty view added by an earlier call.
        layout.removeAllViews();
        layout.setVisibility(GONE);
        HashMap<String, HashMap<String, Object>> ownedSubscriptions = showOwnedSubscriptions ? NitroApplication.getInstance().getSettingsManager().subscriptions.getValue() : new HashMap<>();

        HashMap<String, HashMap<String, Object>> subscriptionTypes = NitroApplication.getInstance().getFlavorDelegate().getPurchasableSubscriptionTypes();
        // The copy keeps the removals below out of the delegate's map. It is null when the types
        // are missing or the cell hides available subscriptions, and addPackages treats null as
        // empty.
        HashMap<String, HashMap<String, Object>> availableSubscriptions = (subscriptionTypes == null || !showAvailableSubscriptions) ? null : new HashMap<>(subscriptionTypes);

        // When the settings manager yields null, owned rows and both empty-view flag updates are
        // skipped, but packages are still added.
        if (ownedSubscriptions != null) {
            for (HashMap.Entry<String, HashMap<String, Object>> entry : ownedSubscriptions.entrySet()) {
                HashMap<String, Object> ownedSubscription = entry.getValue();
                if (availableSubscriptions != null) {
                    availableSubscriptions.remove("" + ownedSubscription.get("typeId"));
                }
            }

            if (showOwnedSubscriptions && ownedSubscriptions.isEmpty()) {
                showOwnedSubscriptionsEmptyView = Utils.toBooleanOrDefault(Utils.getValueByPath(mData, "showOwnedSubscriptionsEmptyView"), false);
            }
            // This tests the delegate's full type list, not the list minus owned types.
            if (showAvailableSubscriptions && (subscriptionTypes == null || subscriptionTypes.isEmpty())) {
                showPurchasableSubscriptionsEmptyView = Utils.toBooleanOrDefault(Utils.getValueByPath(mData, "showPurchasableSubscriptionsEmptyView"), false);
            }

            addSubscriptions(layout, ownedSubscriptions, subscriptionTypes);
        }

        // Packages are added only when the flavor delegate allows them; addPackages then applies
        // restrictIfSubscribed.
        if (NitroApplication.getInstance().getFlavorDelegate().showSubscriptionPackages()) {
            addPackages(layout, availableSubscriptions);
        }
    }

    /**
     * Every flag is read before addData because the rebuild depends on them, and a missing key
     * falls back to the default shown. super.setData runs last, after the rows are built. The
     * price flag is read from the key showSubscriptionsPrice.
     */
    @Override
    public void setData(HashMap<String, Object> data) {
        mData = data;

        restrictIfSubscribed = Utils.toBooleanOrDefault(Utils.getValueByPath(mData, "restrictIfSubscribed"), false);

        needToShowSeparatorOnLastView = Utils.toBooleanOrDefault(Utils.getValueByPath(mData, "needToShowSeparatorOnLastView"), true);
        showSubscriptionDeactivationButton = Utils.toBooleanOrDefault(Utils.getValueByPath(mData, "showSubscriptionDeactivationButton"), true);
        showOwnedSubscriptions = Utils.toBooleanOrDefault(Utils.getValueByPath(mData, "showOwnedSubscriptions"), true);
        showAvailableSubscriptions = Utils.toBooleanOrDefault(Utils.getValueByPath(mData, "showAvailableSubscriptions"), true);
        showSubscriptionPrice = Utils.toBooleanOrDefault(Utils.getValueByPath(mData, "showSubscriptionsPrice"), true);
        showPriceForSubscribedUser = Utils.toBooleanOrDefault(Utils.getValueByPath(mData, "showSubscriptionPriceForSubscribedUser"), false);
        shouldShowRemainingCreditsForContingentSubscription = Utils.toBooleanOrDefault(Utils.getValueByPath(mData, "shouldShowRemainingCreditsForContingentSubscription"), false);
        // expiredDateFormat is read with getOrDefault on the map's top level, while the other
        // flags go through getValueByPath.
        expiredDateFormat = (String) Utils.getOrDefault(mData, "expiredDateFormat", getResources().getString(R.string.simple_date_output_format));
        shouldHideDeactivationBlockOnCancelledSubscription = Utils.toBooleanOrDefault(Utils.getValueByPath(mData, "shouldHideDeactivationBlockOnCancelledSubscription"), false);
        hideSubscribeButton = Utils.toBooleanOrDefault(Utils.getValueByPath(mData, "hideSubscribeButton"), false);

        addData();

        super.setData(data);
    }

    /**
     * Each constructor stores the context that addPackages, addSubscriptions and the empty views
     * later inflate with.
     */
    public RenderableCellMySubscriptions(Context context) {
        super(context);
        mContext = context;
        _init();
    }

    public RenderableCellMySubscriptions(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        _init();
    }

    public RenderableCellMySubscriptions(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        _init();
    }
}
