/*
 * A Fragment that shows one plain View filled with a colour given as a string when the fragment is
 * created. newInstance stores the title and colour in the argument Bundle, onCreate copies them
 * into fields, and onCreateView parses the colour to build the container view. A host activity
 * that implements OnFragmentInteractionListener is kept from onAttach until onDetach, and
 * onButtonPressed forwards a Uri to it only during that time.
 */
package com.quaravex.nitro.templates;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

public class BlankFragment extends Fragment {

    // the fragment initialization parameters
    private static final String TITLE = "title";
    private static final String BACKGROUND_COLOR = "background_color";

    private String mTitleParam;
    private String mBackgroundColorParam;

    private TextView mTextView;
    private View mContainerView;

    private OnFragmentInteractionListener mListener;

    /**
     * The framework recreates fragments through this no-arg constructor, so the parameters travel
     * in the arguments Bundle instead of constructor fields.
     */
    public BlankFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param title item title.
     * @return A new instance of fragment BlankFragment.
     */
    public static BlankFragment newInstance(String title, String backgroundColor) {
        BlankFragment fragment = new BlankFragment();
        Bundle args = new Bundle();
        args.putString(TITLE, title);
        args.putString(BACKGROUND_COLOR, backgroundColor);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Returns the view built in onCreateView, so it is null before the view exists.
     */
    public View getContainer(){
        return mContainerView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the interface is accepted silently; mListener stays null
        // and onButtonPressed then does nothing.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        }
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fragment made with the bare constructor has no arguments, and both fields stay null.
        if (getArguments() != null) {
            mTitleParam = getArguments().getString(TITLE);
            mBackgroundColorParam = getArguments().getString(BACKGROUND_COLOR);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mContainerView = new View(inflater.getContext());
        // Color.parseColor accepts forms such as "#RRGGBB", "#AARRGGBB" or a colour name and
        // throws IllegalArgumentException on anything it cannot parse.
        mContainerView.setBackgroundColor(Color.parseColor(mBackgroundColorParam));
        return mContainerView;

    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the reference here means the fragment no longer holds the activity it was
        // detached from.
        mListener = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

    }

    public TextView titleTextView() {
        return  mTextView;
    }

    /**
     * Implemented by a host activity that wants to be told about
     * interactions in this fragment.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
