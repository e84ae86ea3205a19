package com.quaravex.android.app.music.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.quaravex.android.app.music.communication.services.GetCMSCollectionIntentService;
import com.quaravex.android.app.music.models.view.PageViewModel;

/**
 * Base of the store front pages. The page comes in the arguments and its items from
 * GetCMSCollectionIntentService.
 */
public abstract class AbstractMainFragment extends AbstractFragment {

    private static final String ARGS_PAGE_VIEW_MODEL = "pageViewModel";

    protected PageViewModel pageViewModel;

    public static void setArguments(Fragment fragment, PageViewModel pageViewModel) {
        Bundle args = new Bundle();
        args.putParcelable(ARGS_PAGE_VIEW_MODEL, pageViewModel);
        fragment.setArguments(args);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pageViewModel = getArguments().getParcelable(ARGS_PAGE_VIEW_MODEL);
    }

    /**
     * A request for this page without paging parameters; callers add them.
     */
    protected Intent createGetPageIntentServiceIntent() {
        return GetCMSCollectionIntentService.newIntent(getActivity(), pageViewModel.getId(), pageViewModel.getPageType());
    }
}
