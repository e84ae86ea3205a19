/*
 * Shows a promotion popup whose content is pushed in through setContent before it is displayed,
 * and tags its display and each button tap with ATParams. Tapping the positive button or the image
 * checks the promotion's subscription id against the application's active and inactive
 * subscription lists. Depending on the result, it tells the user the subscription is already
 * active, offers to buy again, or starts the purchase through the hosting AbstractActivity. In
 * each of these branches the promotion id is written to the default shared preferences as
 * processed.
 */
package com.quaravex.android.app.music.fragments;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.atinternet.tag.ATParams;
import com.quaravex.android.app.music.R;
import com.quaravex.android.app.music.activities.AbstractActivity;
import com.quaravex.android.app.music.application.MmmsApplication;
import com.quaravex.android.app.music.models.view.PaymentOptionViewModel;
import com.quaravex.android.app.music.models.view.PromotionPopupViewModel;
import com.quaravex.android.app.music.utils.log.Logger;
import com.quaravex.android.app.music.utils.string.StringUtil;
import com.quaravex.android.app.music.views.CustomFontButton;
import com.quaravex.android.app.music.views.CustomFontTextView;
import com.quaravex.android.app.music.views.ResizableImageView;

public class PromotionPopupDialogFragment extends DialogFragment {

    /**
     * Every field in this block is filled only by setContent and never written to a Bundle.
     */
    private String promotionId;
    private String promotionName;
    private long subscriptionId;
    private String imageUrl;
    private long validFrom;
    private long validTo;
    private boolean enabled;
    private String negativeButton;
    private String positiveButton;
    private long screenChangeCount;
    private String referrer;

    /**
     * Assigned only inside the positive click listener; purchaseSubscription relies on it, and
     * both routes to purchaseSubscription pass through that listener first.
     */
    private AbstractActivity activity;

    /**
     * Set in onCreate; markPromotionProcessed needs it, so it must not run before onCreate.
     */
    protected SharedPreferences sharedPreferences;

    /**
     * Takes no arguments; the caller supplies the content through setContent before the dialog is
     * built.
     */
    public static PromotionPopupDialogFragment newInstance() {
        PromotionPopupDialogFragment fragment = new PromotionPopupDialogFragment();
        return fragment;
    }

    public String getPromotionId() {
        return promotionId;
    }

    public void setPromotionId(String promotionId) {
        this.promotionId = promotionId;
    }

    public String getPromotionName() {
        return promotionName;
    }

    public void setPromotionName(String promotionName) {
        this.promotionName = promotionName;
    }

    public long getSubscriptionId() {
        return subscriptionId;
    }

    public void setSubscriptionId(long subscriptionId) {
        this.subscriptionId = subscriptionId;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final ViewGroup nullParent = null;
        View content = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_fragment_promotion_popup, nullParent, false);

        CustomFontTextView titleTextView = (CustomFontTextView)content.findViewById(R.id.title);
        ResizableImageView promotionImageView = (ResizableImageView) content.findViewById(R.id.image);
        CustomFontButton cancelBtn = (CustomFontButton) content.findViewById(R.id.cancelButton);
        CustomFontButton yesBtn = (CustomFontButton) content.findViewById(R.id.clickButton);

        // A null or empty promotion name hides both the title and its divider instead of showing a
        // blank heading.
        if (!StringUtil.isNullOrEmpty(promotionName)) {
            titleTextView.setText(promotionName);
        } else {
            content.findViewById(R.id.divider).setVisibility(View.GONE);
            titleTextView.setVisibility(View.GONE);
        }
        cancelBtn.setText(negativeButton);
        // The negative button dismisses and tags the tap, with the referrer appended after ": ",
        // but does not mark the promotion as processed.
        cancelBtn.setOnClickListener (new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ATParams cancelParamsTagAction = new ATParams();
                cancelParamsTagAction.xt_click(null, getActivity().getString(R.string.promotion_popup_atinternet_no) + ": " + referrer
                        , ATParams.clicType.action);

                getDialog().dismiss();
                cancelParamsTagAction.xt_sendTag();
            }
        });
        yesBtn.setText(positiveButton);
        // The button and the image each get their own listener instance with identical behaviour.
        yesBtn.setOnClickListener (createPositiveClickListener());

        // Check for permission to access external files.
        int hasWriteExternalStoragePermission = ContextCompat.checkSelfPermission(MmmsApplication.getInstance(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // The promotion image is loaded only with storage permission; otherwise the placeholder
        // stays.
        if (hasWriteExternalStoragePermission == PackageManager.PERMISSION_GRANTED) {
            promotionImageView.setImage(imageUrl);
        } else {
            promotionImageView.setImageResource(R.drawable.placeholder_image);
        }
        promotionImageView.setOnClickListener (createPositiveClickListener());

        // Tag promotion.
        ATParams paramsTagAction = new ATParams();
        paramsTagAction.xt_click(null, getString(R.string.promotion_popup_atinternet_popup) + ": " + referrer
                , ATParams.clicType.action);
        paramsTagAction.xt_sendTag();

        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setView(content)
                .setCancelable(true)
                .create();

        return dialog;
    }

    /**
     * A single key holds only the latest processed id, so each call overwrites the previous one;
     * commit writes synchronously before the debug log.
     */
    private void markPromotionProcessed()
    {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("processedPromotionId", promotionId);
        editor.commit();
        Logger.debug("SharedPreferences add processedPromotionId : " + promotionId);
    }

    private View.OnClickListener createPositiveClickListener() {

        View.OnClickListener listener = new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                ATParams paramsTagAction = new ATParams();

                // The tag is sent only after the popup has been dismissed.
                paramsTagAction.xt_click(null, getActivity().getString(R.string.promotion_popup_atinternet_yes) + ": " + referrer
                        , ATParams.clicType.action);

                getDialog().dismiss();

                paramsTagAction.xt_sendTag();

                getDialog().dismiss();

                // The context is cast directly, so the host activity must be an AbstractActivity.
                activity = (AbstractActivity) getContext();
                // The active check runs first, so an id present in both lists is treated as
                // active.
                if (isSubscriptionActive()) {
                    showActiveSubscriptionDialog();
                } else if (hasInactiveSubscription()) {
                    showInactiveSubscriptionDialog();
                } else {
                    purchaseSubscription();
                }
                // This marks the promotion as processed on every branch, before the user answers
                // any follow-up dialog; those dialogs may mark it again with the same id.
                markPromotionProcessed();
            }
        };

        return listener;
    }

    /**
     * The package id is the decimal text of subscriptionId, for example 42 becomes "42", passed to
     * the host's package selection.
     */
    private void purchaseSubscription() {
        PaymentOptionViewModel subscriptionOption = new PaymentOptionViewModel();
        subscriptionOption.setPackageId(String.valueOf(subscriptionId));
        activity.onSelectPackage(subscriptionOption);
        markPromotionProcessed();
    }

    /**
     * A plain AlertDialog outside the fragment; its OK button only dismisses and marks the
     * promotion as processed.
     */
    private void showActiveSubscriptionDialog() {
        Logger.debug("Trial: The promotion subscription is active!");
        AlertDialog.Builder builder1 = new AlertDialog.Builder(getContext());
        builder1.setMessage(getResources().getString(R.string.promotion_popup_active_subscription));
        builder1.setPositiveButton(
                R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        markPromotionProcessed();
                    }
                });


        AlertDialog alert11 = builder1.create();
        alert11.show();
    }

    /**
     * Offers a repurchase: "buy now" goes through purchaseSubscription, and cancel only dismisses
     * and marks the promotion as processed.
     */
    private void showInactiveSubscriptionDialog() {
        Logger.debug("Trial: The promotion subscription was active earlier!");
        AlertDialog.Builder builder0 = new AlertDialog.Builder(getContext());
        builder0.setMessage(getResources().getString(R.string.promotion_popup_not_active_subscription));
        builder0.setPositiveButton(
                R.string.buy_now,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        purchaseSubscription();
                    }
                });
        builder0.setNegativeButton(
                R.string.cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        markPromotionProcessed();
                    }
                });

        AlertDialog alert01 = builder0.create();
        alert01.show();
    }

    /**
     * Linear scan of the application's active subscription ids, comparing unboxed values so that
     * boxed Long identity plays no part.
     */
    private boolean isSubscriptionActive() {

        boolean result = false;
        for(Long subscriptionId : MmmsApplication.getInstance().getActiveSubscriptions()) {
            if(subscriptionId.longValue() == this.subscriptionId) {
                result = true;
                break;
            }
        }

        return result;
    }

    /**
     * Same scan as isSubscriptionActive, over the subscriptions the application lists as not
     * active.
     */
    private boolean hasInactiveSubscription() {

        boolean result = false;
        for(Long subscriptionId : MmmsApplication.getInstance().getNotActiveSubscriptions()) {
            if(subscriptionId.longValue() == this.subscriptionId) {
                result = true;
                break;
            }
        }
        return result;
    }

    public void setContent(PromotionPopupViewModel promotionModel) {
        this.promotionId = promotionModel.getPromotionId();
        this.promotionName = promotionModel.getPromotionName();
        // The id passes through intValue() before being widened to long, so only the low 32 bits
        // survive: 4294967338 becomes 42.
        this.subscriptionId = promotionModel.getSubscriptionId().intValue();
        this.imageUrl = promotionModel.getImageUrl();
        this.validFrom = promotionModel.getValidFrom();
        this.validTo = promotionModel.getValidTo();
        this.enabled = promotionModel.getEnabled();
        this.negativeButton = promotionModel.getNegativeButton();
        this.positiveButton = promotionModel.getPositiveButton();
        // Narrowed through intValue() in the same way as the subscription id.
        this.screenChangeCount = promotionModel.getScreenChangeCount().intValue();
        this.referrer = promotionModel.getReferrer();
    }
}
