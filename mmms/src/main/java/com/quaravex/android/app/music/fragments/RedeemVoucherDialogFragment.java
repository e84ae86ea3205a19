/*
 * Lets the user type a voucher code and submit it to PostRedeemSubscriptionVoucherIntentService
 * through the host activity's startIntentServiceForResult. OK then stays disabled while the host
 * waits for the result. The host reports back through showSuccess, showError or enableButtons.
 * These public methods touch views bound in onCreateDialog, so they work only after the dialog has
 * been built. setVoucherCode can pre-fill the input but must be called before onCreateDialog.
 */
package com.quaravex.android.app.music.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.quaravex.android.app.music.R;
import com.quaravex.android.app.music.activities.AbstractActivity;
import com.quaravex.android.app.music.communication.services.PostRedeemSubscriptionVoucherIntentService;
import com.quaravex.android.app.music.views.CustomFontButton;
import com.quaravex.android.app.music.views.CustomFontEditText;
import com.quaravex.android.app.music.views.CustomFontTextView;

public class RedeemVoucherDialogFragment extends DialogFragment {

    private CustomFontButton okButton;
    private CustomFontButton cancelButton;
    private CustomFontButton backToShopButton;
    private CustomFontEditText voucherInput;
    private LinearLayout errorMessage;
    private CustomFontTextView successMessage;
    private CustomFontTextView errorText;
    /**
     * Read only in onCreateDialog; changing it afterwards does not update the input field.
     */
    private String voucherCode;

    public static RedeemVoucherDialogFragment newInstance() {
        RedeemVoucherDialogFragment fragment = new RedeemVoucherDialogFragment();
        return fragment;
    }

    @Override
    public @NonNull Dialog onCreateDialog(Bundle savedInstanceState) {

        final ViewGroup nullParent = null;
        View content = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_fragment_redeem_voucher, nullParent, false);

        okButton = (CustomFontButton) content.findViewById(R.id.okButton);
        cancelButton = (CustomFontButton) content.findViewById(R.id.cancelButton);
        backToShopButton = (CustomFontButton) content.findViewById(R.id.backToShopButton);
        voucherInput = (CustomFontEditText) content.findViewById(R.id.voucherInput);
        errorMessage = (LinearLayout) content.findViewById(R.id.errorMessage);
        successMessage = (CustomFontTextView) content.findViewById(R.id.successMessage);
        errorText = (CustomFontTextView) content.findViewById(R.id.errorText);

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only an empty field is rejected; the text is not trimmed, so a code made only of
                // spaces is still submitted.
                if (voucherInput.getText().length() != 0) {

                    // The host must be an AbstractActivity for the cast to succeed.
                    AbstractActivity activity = (AbstractActivity) getActivity();
                    activity.startIntentServiceForResult(PostRedeemSubscriptionVoucherIntentService.newIntent(activity,
                            voucherInput.getText().toString()));
                    // OK and cancel stay disabled until the host calls enableButtons, which
                    // prevents a second submission while the first is pending.
                    disableButtons();
                } else {
                    errorMessage.setVisibility(View.VISIBLE);
                }
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        // This button is revealed only by showSuccess, after a successful redemption.
        backToShopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        if (voucherCode != null) {
            voucherInput.setText(voucherCode);
        }

        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setView(content)
                .create();

        return dialog;
    }

    /**
     * Reveals the error box with whatever text it already holds, either the layout's default or
     * text from an earlier showError(int).
     */
    public void showError() {
        errorMessage.setVisibility(View.VISIBLE);
    }

    /**
     * Replaces the error text with the given string resource before showing it.
     */
    public void showError(int resource) {
        errorText.setText(resource);
        errorMessage.setVisibility(View.VISIBLE);
    }

    /**
     * Switches the dialog to its success state: the input, OK, cancel and error views are hidden,
     * and only the formatted message and the back-to-shop button stay visible.
     */
    public void showSuccess(String subscriptionName) {
        errorMessage.setVisibility(View.GONE);
        voucherInput.setVisibility(View.GONE);
        okButton.setVisibility(View.GONE);
        cancelButton.setVisibility(View.GONE);
        successMessage.setText(
                String.format(getString(R.string.redeemVoucherDialogFragment_success),
                        subscriptionName));
        successMessage.setVisibility(View.VISIBLE);
        backToShopButton.setVisibility(View.VISIBLE);
    }

    public void setVoucherCode(String voucherCode) {
        this.voucherCode = voucherCode;
    }

    /**
     * Only OK and cancel are affected; backToShopButton keeps its own state.
     */
    public void disableButtons() {
        okButton.setEnabled(false);
        cancelButton.setEnabled(false);
    }

    public void enableButtons() {
        okButton.setEnabled(true);
        cancelButton.setEnabled(true);
    }
}
