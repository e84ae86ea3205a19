/*
 * Shows one track's title, artist, length and artwork above a list of payment options in a
 * custom-styled dialog. newInstance packs the track and options into the fragment arguments, and
 * onCreate reads them back into fields. onCreateDialog then builds the views from those fields.
 * Cancelling the dialog tells the hosting activity to abort the purchase, if that activity is an
 * AbstractActivity.
 */
package com.quaravex.android.app.music.fragments;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.selnozo.shutterbug.FetchableImageView;
import com.quaravex.android.app.music.R;
import com.quaravex.android.app.music.activities.AbstractActivity;
import com.quaravex.android.app.music.adapters.list.PaymentOptionListAdapter;
import com.quaravex.android.app.music.application.MmmsApplication;
import com.quaravex.android.app.music.models.view.PaymentOptionViewModel;
import com.quaravex.android.app.music.models.view.TrackViewModel;
import com.quaravex.android.app.music.utils.uri.URLBuilder;
import com.quaravex.android.app.music.views.CustomFontTextView;

import java.util.ArrayList;

public class PaymentOptionsDialogFragment extends DialogFragment {

    /**
     * Taken from the "track" argument in onCreate; onCreateDialog reads it without a null check,
     * so the fragment must be built through newInstance.
     */
    private TrackViewModel track;

    private ArrayList<PaymentOptionViewModel> paymentOptions;

    private FetchableImageView image;

    private CustomFontTextView title;

    private CustomFontTextView artist;

    private CustomFontTextView length;

    private ListView paymentOptionList;

    /**
     * The fragment arguments Bundle is the only channel for the data, so the same keys must be
     * used here and in onCreate.
     */
    public static PaymentOptionsDialogFragment newInstance(TrackViewModel track, ArrayList<PaymentOptionViewModel> paymentOptions) {
        PaymentOptionsDialogFragment fragment = new PaymentOptionsDialogFragment();
        Bundle args = new Bundle();
        args.putParcelable("track", track);
        args.putParcelableArrayList("paymentOptions", paymentOptions);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() is dereferenced directly, so a fragment created without newInstance would
        // fail here.
        Bundle args = getArguments();
        this.track = args.getParcelable("track");
        this.paymentOptions = args.getParcelableArrayList("paymentOptions");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The typed null local gives inflate an explicit ViewGroup; with no root and attachToRoot
        // false, inflate returns the layout's own root view, which becomes the dialog content.
        final ViewGroup nullParent = null;
        View content = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_payment_options, nullParent, false);

        image = (FetchableImageView) content.findViewById(R.id.image);
        title = (CustomFontTextView) content.findViewById(R.id.title);
        artist = (CustomFontTextView) content.findViewById(R.id.artist);
        length = (CustomFontTextView) content.findViewById(R.id.length);
        paymentOptionList = (ListView) content.findViewById(R.id.list);

        // The empty view takes the list's place whenever the adapter holds no rows, for example
        // when paymentOptions is empty.
        paymentOptionList.setEmptyView(content.findViewById(android.R.id.empty));

        // Build the image URL from the track model.
        String imageUrl = track.getImageUrl();
        // The page marker is appended before the scheme check, so the final URL carries both the
        // marker and an http scheme.
        imageUrl = imageUrl + "?page=paymentOptions";
        // get absolute URL
        imageUrl = URLBuilder.ensureHttpScheme(imageUrl);

        // Check for permission to access external files.
        int hasWriteExternalStoragePermission = ContextCompat.checkSelfPermission(MmmsApplication.getInstance(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // The artwork is fetched at 150 by 150 only when storage permission is granted; otherwise
        // a bundled placeholder is shown and nothing is fetched.
        if (hasWriteExternalStoragePermission == PackageManager.PERMISSION_GRANTED) {
            image.setImage(imageUrl, 150, 150);
        } else {
            image.setImageResource(R.drawable.placeholder_image);
        }

        title.setText(track.getTitle());
        artist.setText(track.getArtistName());
        final long timeInSeconds = track.getLength();
        // A length of zero or less hides the field entirely instead of showing a zero duration.
        if (timeInSeconds > 0) {
            length.setText(TrackViewModel.toMinuteSecondDisplay(timeInSeconds));
            length.setVisibility(View.VISIBLE);
        } else {
            length.setText("");
            length.setVisibility(View.GONE);
        }

        // The adapter receives the track as well as the options, so each row can refer to the
        // track being bought.
        PaymentOptionListAdapter adapter = new PaymentOptionListAdapter(getActivity());
        adapter.setTrackViewModel(track);
        adapter.addAll(paymentOptions);
        paymentOptionList.setAdapter(adapter);

        Dialog dialog = new Dialog(getActivity(), R.style.Dialog);
        dialog.setContentView(content);
        // Being cancelable lets back presses reach onCancel below, which is where the purchase is
        // aborted.
        dialog.setCancelable(true);

        return dialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Only cancel reaches this point, not a plain dismiss; if the host is not an
        // AbstractActivity, cancelling has no further effect.
        FragmentActivity activity = getActivity();
        if (activity instanceof AbstractActivity) {
            // For activities that listen to abort purchase events, abort the purchase here.
            ((AbstractActivity) activity).abortPurchase();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
}
