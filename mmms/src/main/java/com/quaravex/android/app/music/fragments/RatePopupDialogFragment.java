/*
 * Asks the user to rate the app and offers three buttons, each tagged with ATParams before the
 * dialog is dismissed. "Never" stops future asking through CheckHeavyUserIntentService. "Later"
 * only marks the heavy-user check as done in the application. "Now" marks the check as done, opens
 * the app's store page and stops future asking.
 */
package com.quaravex.android.app.music.fragments;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.atinternet.tag.ATParams;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.quaravex.android.app.music.R;
import com.quaravex.android.app.music.application.MmmsApplication;
import com.quaravex.android.app.music.communication.services.CheckHeavyUserIntentService;
import com.quaravex.android.app.music.views.CustomFontButton;

public class RatePopupDialogFragment extends DialogFragment {

    public static RatePopupDialogFragment newInstance() {
        RatePopupDialogFragment fragment = new RatePopupDialogFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final ViewGroup nullParent = null;
        View content = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_fragment_rate_popup, nullParent, false);

        CustomFontButton cancelButton = (CustomFontButton) content.findViewById(R.id.cancelButton);
        CustomFontButton laterButton  = (CustomFontButton)content.findViewById(R.id.laterButton);
        CustomFontButton okButton     = (CustomFontButton) content.findViewById(R.id.clickButton);


        // Only this button and the rate-now button call disableAsking; "later" leaves asking
        // enabled.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                ATParams noParamsTagAction = new ATParams();
                 noParamsTagAction.xt_click(null, getActivity().getString(R.string.rate_popup_atinternet_never)
                            , ATParams.clicType.action);

                    CheckHeavyUserIntentService.disableAsking();
                    getDialog().dismiss();

                noParamsTagAction.xt_sendTag();
            }
        });

        laterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                ATParams laterParamsTagAction = new ATParams();
                laterParamsTagAction.xt_click(null, getActivity().getString(R.string.rate_popup_atinternet_later)
                        , ATParams.clicType.action);

                // Records the check as done without disabling asking, so the prompt can be offered
                // again in a later check.
                MmmsApplication.getInstance().setHeavyCheckDone(true);
                getDialog().dismiss();

                laterParamsTagAction.xt_sendTag();
            }
        });

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                ATParams nowParamsTagAction = new ATParams();
                nowParamsTagAction.xt_click(null, getActivity().getString(R.string.rate_popup_atinternet_now)
                        , ATParams.clicType.action);

                MmmsApplication.getInstance().setHeavyCheckDone(true);
                int playServices = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity());

                String marketUrl =  "https://play.google.com/store/apps/details?id=" + MmmsApplication.getInstance().getPackageName();

                if(playServices == ConnectionResult.SUCCESS)
                    marketUrl = "market://details?id=" + MmmsApplication.getInstance().getPackageName();

                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(marketUrl));
                startActivity(intent);

                CheckHeavyUserIntentService.disableAsking();
                getDialog().dismiss();

                nowParamsTagAction.xt_sendTag();
            }
        });
        // A plain Dialog with the app's Dialog style, rather than an AlertDialog, so only the
        // inflated layout is shown.
        Dialog dialog = new Dialog(getActivity(), R.style.Dialog);
        dialog.setContentView(content);
        dialog.setCancelable(true);

        return dialog;
    }
}
