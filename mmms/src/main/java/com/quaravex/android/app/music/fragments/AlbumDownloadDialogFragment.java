package com.quaravex.android.app.music.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;

import com.quaravex.android.app.music.R;
import com.quaravex.android.app.music.models.view.TrackViewModel;
import com.quaravex.android.app.music.views.CustomFontTextView;

/**
 * Asks whether a bought album or audio book is downloaded now, off Wi-Fi. The layout's buttons
 * call the host activity's onDownloadAlbumClicked / onDoNotDownloadAlbumClicked, which dismiss
 * it; it cannot be cancelled otherwise, so the purchase service always gets the answer.
 */
public class AlbumDownloadDialogFragment extends DialogFragment {

	public static AlbumDownloadDialogFragment newInstance(TrackViewModel trackViewModel) {
		AlbumDownloadDialogFragment fragment = new AlbumDownloadDialogFragment();
		Bundle args = new Bundle();
		args.putParcelable("model", trackViewModel);
		fragment.setArguments(args);
		fragment.setCancelable(false);
		return fragment;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		View view = inflater.inflate(R.layout.dialog_fragment_album_download, null, false);

		TrackViewModel trackViewModel = getArguments().getParcelable("model");
		CustomFontTextView title = (CustomFontTextView) view.findViewById(R.id.title);
		title.setText(trackViewModel.getTitle());

		return new AlertDialog.Builder(getActivity())
				.setView(view)
				.create();
	}
}
