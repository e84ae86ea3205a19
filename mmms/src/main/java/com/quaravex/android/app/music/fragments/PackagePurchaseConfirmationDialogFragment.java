/*
 * Confirmation dialog built from a custom layout inside an AlertDialog. The caller sets the title,
 * message and close flag on the instance before the dialog is created. The OK button dismisses the
 * dialog and, when the flag is set, also finishes the host activity.
 */
package com.quaravex.android.app.music.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;

import com.quaravex.android.app.music.R;
import com.quaravex.android.app.music.views.CustomFontTextView;

public class PackagePurchaseConfirmationDialogFragment extends DialogFragment {

	//region newInstance
	public static PackagePurchaseConfirmationDialogFragment newInstance() {
		return new PackagePurchaseConfirmationDialogFragment();
	}
	//endregion

	//region Override DialogFragment
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		View view = inflater.inflate(R.layout.dialog_fragment_package_purchase_confirmation, null, false);

		// The setters must run before onCreateDialog. A null value keeps the layout's own text.
		if (title != null) {
			CustomFontTextView tvTitle = (CustomFontTextView) view.findViewById(R.id.title);
			tvTitle.setText(title);
		}

		if (message != null) {
			CustomFontTextView tvMessage = (CustomFontTextView) view.findViewById(R.id.message);
			tvMessage.setText(message);
		}

		View.OnClickListener ok = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dismiss();
				if (closeActivityAttached) {
					// Finishing the host activity after dismissing ends the screen behind the
					// dialog as well.
					getActivity().finish();
				}
			}
		};

		View okButton = view.findViewById(R.id.okButton);
		okButton.setOnClickListener(ok);

		return new AlertDialog.Builder(getActivity())
				.setView(view)
				.create();
	}
	//endregion

	private boolean closeActivityAttached;
	/**
	 * Held only in fields, so a recreated instance starts with null title and message and a false
	 * close flag.
	 */
	private String title;
	private String message;

	public boolean isCloseActivityAttached() {
		return closeActivityAttached;
	}

	public void setCloseActivityAttached(boolean closeActivityAttached) {
		this.closeActivityAttached = closeActivityAttached;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

}
