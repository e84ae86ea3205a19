/*
 * Shows help topics as an expandable list of groups, each with a title and body text. When
 * Constants.IS_HELP_PROVIDED is false, onCreate builds the groups from the static resource table
 * and onActivityCreated attaches them to a new adapter. Otherwise onActivityCreated asks
 * GetTextualContentGroupIntentService for the "help" content, and onReceiveResult turns the
 * returned headlines and bodies into groups. helpGroups is the state passed from loading to the
 * adapter. The click listener given to the adapter opens a separate screen only for the
 * terms-of-use and impressum ids.
 */
package com.quaravex.android.app.music.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import com.quaravex.android.app.music.R;
import com.quaravex.android.app.music.activities.ImpressumActivity;
import com.quaravex.android.app.music.activities.TermsOfUseActivity;
import com.quaravex.android.app.music.adapters.list.HelpExpandableListAdapter;
import com.quaravex.android.app.music.communication.services.GetTextualContentGroupIntentService;
import com.quaravex.android.app.music.constants.Constants;
import com.quaravex.android.app.music.models.view.HelpGroupViewModel;
import com.quaravex.android.app.music.models.view.TextualContentViewModel;
import com.quaravex.android.app.music.utils.UIUtils;

import java.util.ArrayList;
import java.util.List;

public class HelpFragment extends AbstractFragment {

	/**
	 * Handed to HelpExpandableListAdapter so a group click reaches the fragment as that group's
	 * view model.
	 */
	public interface OnGroupClickListener {
		void onGroupClick(HelpGroupViewModel helpGroupViewModel);
	}

	// Each entry: title resource, content resource, 1 if the group opens a separate screen
	private static int[][] helpEntryTable = {
			{ R.string.help_mp3_packet_title, R.string.help_mp3_packet_content, 0 },
			{ R.string.help_available_credits_title, R.string.help_available_credits_content, 0 },
			{ R.string.help_music_backup_title, R.string.help_music_backup_content, 0 },
			{ R.string.help_payment_title, R.string.help_payment_content, 0 },
			{ R.string.help_playing_the_music_title, R.string.help_playing_the_music_content, 0 },
			{ R.string.help_failed_downloads_title, R.string.help_failed_downloads_content, 0 },
			{ R.string.help_login_title, R.string.help_login_content, 0 },
			{ R.string.help_roaming_title, R.string.help_roaming_content, 0 },
			{ R.string.help_further_help_title, R.string.help_further_help_content, 0 },
			{ R.string.help_terms_of_use_title, R.string.help_terms_of_use_content, 1 },
			{ R.string.help_impressum, R.string.help_impressum, 1 }
	};

	// Fields for Views and View Adapters
	private ExpandableListView expandableListView;
	/**
	 * Built anew each time groups are shown, and null until then.
	 */
	private HelpExpandableListAdapter helpAdapter;

	// Fields
	private List<HelpGroupViewModel> helpGroups;
	/**
	 * Matches on the group id, which loadDefaultGroups sets to the title resource id. The
	 * impressum row uses help_impressum as its title, so that id selects ImpressumActivity. Any
	 * other id does nothing here.
	 */
	private OnGroupClickListener groupClickListener = new OnGroupClickListener() {
		@Override
		public void onGroupClick(final HelpGroupViewModel helpGroupViewModel) {
			if (helpGroupViewModel.getId() == R.string.help_terms_of_use_title) {
				Intent intent = new Intent(getActivity(), TermsOfUseActivity.class);
				// The terms screen gets the group's body text under the "termsOfUse" extra.
				intent.putExtra("termsOfUse", helpGroupViewModel.getContent());
				startActivity(intent);
			} else if (helpGroupViewModel.getId() == R.string.help_impressum) {
				Intent intent = new Intent(getActivity(), ImpressumActivity.class);
				startActivity(intent);
			}
		}
	};

	@Override
	public void onReceiveResult(final int resultCode, final Bundle data, final String callerClass) {
		// Results from other services are ignored.
		if (GetTextualContentGroupIntentService.NAME.equals(callerClass)) {
			onContentReceived(resultCode, data);
		}
	}

	@Override
	protected void handleHandlerMessage(final Object msg) {
		// Nothing to do here
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The local groups need getString, so they are built here. With server-provided help,
		// nothing is loaded until onActivityCreated.
		if (!Constants.IS_HELP_PROVIDED) {
			loadDefaultGroups();
		}
	}

	@Override
	public void onReceiveBroadcast(final Context context, final Intent intent) {
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_help, container, false);
		expandableListView = (ExpandableListView) v.findViewById(android.R.id.list);
		UIUtils.adjustIndicatorBounds(getActivity(), expandableListView);
		return v;
	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (!Constants.IS_HELP_PROVIDED) {
			// Relies on onCreate having filled helpGroups, and on onCreateView having found
			// expandableListView.
			helpAdapter = new HelpExpandableListAdapter(groupClickListener);
			expandableListView.setAdapter(helpAdapter);
			helpAdapter.setHelpGroupViewModels(helpGroups);
			helpAdapter.notifyDataSetChanged();
		} else {
			// The list has no adapter until a successful result reaches onContentReceived.
			requestTextualContent("help");
		}
	}

	private void loadDefaultGroups() {
		// Column 0 is both id and title resource, column 1 is the body, and flag 1 in column 2
		// marks a separate screen. For example, the terms row {title, content, 1} yields a group
		// with the title id as its id, both strings resolved, and true.
		helpGroups = new ArrayList<HelpGroupViewModel>(helpEntryTable.length);
		for (int i = 0; i < helpEntryTable.length; i++) {
			HelpGroupViewModel helpGroupViewModel = new HelpGroupViewModel(
					helpEntryTable[i][0],
					getString(helpEntryTable[i][0]),
					getString(helpEntryTable[i][1]),
					helpEntryTable[i][2] == 1);
			helpGroups.add(helpGroupViewModel);
		}
	}

	private void setGroupsFromContent(ArrayList<TextualContentViewModel> contents) {
		// Ids are the 0-based positions in the received list rather than resource ids, and no
		// group is flagged to open a separate screen. The capacity is only a hint, so any count of
		// contents fits.
		helpGroups = new ArrayList<HelpGroupViewModel>(helpEntryTable.length);
		int i = 0;
		for (TextualContentViewModel content : contents) {
			HelpGroupViewModel helpGroupViewModel = new HelpGroupViewModel(
					i,
					content.getHeadline(),
					content.getContent(),
					false);
			helpGroups.add(helpGroupViewModel);
			i++;
		}
	}

	private void requestTextualContent(String key) {
		Intent intent = GetTextualContentGroupIntentService.newIntent(getActivity(), key);
		// The answer comes back through onReceiveResult, tagged with this service's NAME.
		startIntentServiceForResult(intent);
	}

	private void onContentReceived(int resultCode, Bundle data) {
		// Any other result code leaves the list unchanged.
		if (resultCode == Activity.RESULT_OK) {
			ArrayList<TextualContentViewModel> contents = new ArrayList<TextualContentViewModel>();
			// The service puts the groups under the "content" key.
			contents = data.getParcelableArrayList("content");
			setGroupsFromContent(contents);
			helpAdapter = new HelpExpandableListAdapter(groupClickListener);
			expandableListView.setAdapter(helpAdapter);
			helpAdapter.setHelpGroupViewModels(helpGroups);
			helpAdapter.notifyDataSetChanged();
		}
	}

}
