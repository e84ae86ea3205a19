/*
 * Shows search or genre results in a pager with one tab per result type, or sends a picked search
 * suggestion straight to an album, track or artist screen. onCreate diverts deep-link URIs to a
 * fresh genre search and users who are not logged in to LoginActivity. Otherwise it reports
 * campaign data and hands the intent to handleIntent, which builds the adapter, pager and tabs.
 * Each tab's fragment reports its item count to a listener. The shared pageItemsCount map and
 * receivedCount counter then decide when totals go to analytics, which tab is selected and which
 * empty genre tabs are removed.
 */
package com.quaravex.android.app.music.activities;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.atinternet.tag.ATParams;
import com.quaravex.android.app.music.R;
import com.quaravex.android.app.music.adapters.SearchPagerAdapter;
import com.quaravex.android.app.music.application.MmmsApplication;
import com.quaravex.android.app.music.communication.services.GetGenreBaseInfoIntentService;
import com.quaravex.android.app.music.communication.services.PostCampaignIdIntentService;
import com.quaravex.android.app.music.fragments.SearchListFragment;
import com.quaravex.android.app.music.models.view.ActivityType;
import com.quaravex.android.app.music.models.view.GenreBaseInfoViewModel;
import com.quaravex.android.app.music.models.view.SingleType;
import com.quaravex.android.app.music.services.PurchaseService;
import com.quaravex.android.app.music.utils.ati.ATIUtil;
import com.quaravex.android.app.music.utils.connectivity.ConnectivityUtil;
import com.quaravex.android.app.music.utils.log.Logger;
import com.quaravex.android.app.music.views.CustomFontTextView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows search results, or the content of a genre, in tabs.
 */
public class SearchResultsActivity extends AbstractActivity {

	private SearchPagerAdapter pagerAdapter;
	private ViewPager viewPager;
	private TabLayout tabLayout;
	private CustomFontTextView emptyText;
	public static final String PARAM_DEFAULT_CAMPAIGN_ID = "defaultCampaignId";

	private String defaultCampaignId;
	/**
	 * Number of count callbacks since the last reset in onCreate or onResume; when it reaches the
	 * tab count, tab selection and pruning run.
	 */
	private int receivedCount;

	@SuppressLint("UseSparseArrays")
	private HashMap<Integer, Integer> pageItemsCount = new HashMap<>();

	/**
	 * A field to be sent through the Fragment bundle as argument so the Fragment can differentiate between Genres and Search as a result
	 */
	private boolean isGenres;

	/**
	 * Saves the query that was typed by the user to do the search, needed for Atinternet score
	 */
	private String query;

	/**
	 * Limits the internal search analytics to one send per search, and is saved so that a
	 * recreated activity does not send it again.
	 */
	private boolean isSearchDetailsAlreadySent = false;

	public static final String BUNDLE_KEY_PAGE_ITEMS_COUNT_MAP = "pageItemsCountMap";
	public static final String BUNDLE_KEY_IS_SEARCH_DETAILS_ALREADY_SENT = "isSearchDetailsAlreadySent";

	public static final String PAGE_NAME_SEARCH = "Search results";
	public static final String PAGE_NAME_GENRES = "Search results as Genres";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Uri intentData = getIntent().getData();
		// A data URI means a genre deep link: this instance finishes and a new genre search is
		// started in its place.
		if(intentData != null) {
			openGenreFromUri(intentData);
		} else if(!((MmmsApplication) getApplication()).isLoggedIn()) {
			Intent intent = new Intent(this, LoginActivity.class);
			intent.putExtra("targetActivity", ActivityType.SEARCH_RESULTS);
			// The original extras and action are copied onto the login intent alongside
			// targetActivity, and this instance then finishes.
			if (getIntent().getExtras() != null && !getIntent().getExtras().isEmpty()){
				intent.putExtras(getIntent());
			}

			if (getIntent().getAction() != null) {
				intent.setAction(getIntent().getAction());
			}
			startActivity(intent);
			finish();
		} else if (ConnectivityUtil
				.showNetworkErrorScreenIfNoNetworkConnectedOrCannotCheck(this)) {

			String campaignId = null;
			if (getIntent().getExtras() != null && !getIntent().getExtras().isEmpty()) {
				if(getIntent().getExtras().containsKey("campaignId")) {
					campaignId = getIntent().getExtras().getString("campaignId");

					if (getIntent().getExtras().containsKey("campaignType")) {
						String name = getIntent().getExtras().getString("campaignType");
						String info = "";

						// The tracking text depends on where the campaign came from. A campaign
						// type other than the two below still sends a click tag, with info left at
						// its initial value.
						if ("teaserPopUpIntent".equals(name)) {
							info = String.format(getString(R.string.teaserPopupDialogFragment_track_click), campaignId);
						}
						if ("PushNotificationIntent".equals(name)) {
							info = String.format(getString(R.string.pushNotificationintentService_track_click), campaignId);
							MmmsApplication.getInstance().setHeavyCheckDone(true);
						}
						ATParams p = new ATParams();
						p.xt_click(null, info, ATParams.clicType.navigation);
						p.xt_sendTag();

					}
				}
				if(getIntent().getExtras().containsKey(PARAM_DEFAULT_CAMPAIGN_ID)) {
					defaultCampaignId = getIntent().getExtras().getString(PARAM_DEFAULT_CAMPAIGN_ID);
				}
			}

			if (getIntent().getData()!=null){
				campaignId = getIntent().getData().getQueryParameter("cc");
			}
			// Runs on every creation, so a recreated activity with the same extras posts the id
			// again.
			if(campaignId != null) { // post the campaignId if we get it.
				startIntentServiceForResult(PostCampaignIdIntentService.newIntent(this, campaignId));
			}
			setContentView(R.layout.activity_search_results);

			addToolbar();
			registerLoginReceiver();
			enableDrawerButton();

			// handleIntent sets isGenres, so it must run before the page name below is chosen.
			handleIntent(getIntent());

			receivedCount = 0;
			//Sending different pageName to Atinternet if we're dealing with a Search As A Genre
			if(isGenres) {
				ATIUtil.sendPageVisit(PAGE_NAME_GENRES);
			}
			else {
				ATIUtil.sendPageVisit(PAGE_NAME_SEARCH);
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putBoolean(BUNDLE_KEY_IS_SEARCH_DETAILS_ALREADY_SENT, isSearchDetailsAlreadySent);
		outState.putSerializable(BUNDLE_KEY_PAGE_ITEMS_COUNT_MAP, pageItemsCount);
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Runs after onCreate has built the tabs, so the saved counts can be written back onto the
		// tab labels.
		isSearchDetailsAlreadySent = savedInstanceState.getBoolean(BUNDLE_KEY_IS_SEARCH_DETAILS_ALREADY_SENT, false);
		pageItemsCount = (HashMap<Integer, Integer>) savedInstanceState.getSerializable(BUNDLE_KEY_PAGE_ITEMS_COUNT_MAP);
		if(pageItemsCount != null) {
			for(Map.Entry<Integer, Integer> entry : pageItemsCount.entrySet()) {
				setTabItemCount(entry.getKey(), entry.getValue());
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		doBindService(PurchaseService.class);
		// If the service is already bound, message 6 goes out now; otherwise onServiceConnected
		// sends it once binding completes.
		if(serviceIsBound) {
			sendServiceMessage(6, null);
		}
		receivedCount = 0;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder boundService) {
		super.onServiceConnected(name, boundService);
		sendServiceMessage(6, null);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// A new intent without a URI replaces this activity with a fresh instance, so onCreate
		// rebuilds the pager instead of reusing the old tabs and counts.
		Uri intentData = intent.getData();
		if(intentData != null) {
			openGenreFromUri(intentData);
		} else {
			finish();
			startActivity(intent);
		}
	}

	private void openGenreFromUri(Uri intentData) {
		finish();
		String url = intentData.getPath();
		// The last path segment becomes both query and title; for example, a path of /genre/rock
		// gives rock for both. Because the two are equal, handleIntent fetches the genre caption
		// for the title.
		String query=url.substring(url.lastIndexOf("/")+1);
		Intent genreIntent = createGenreIntent(this, query, query);
		// The cc query parameter travels as the campaignId extra, which the new instance's
		// onCreate posts.
		String campaignId = intentData.getQueryParameter("cc");
		if (campaignId != null) {
			genreIntent.putExtra("campaignId", campaignId);
		}
		startActivity(genreIntent);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void registerLoginReceiver() {
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
	}

	public static Intent createGenreIntent(Context context, String query, String title) {
		Intent intent = new Intent(context, SearchResultsActivity.class);
		// ACTION_SEARCH, with the query under "query" (the same key as SearchManager.QUERY), makes
		// handleIntent treat this as a search. isGenres switches the fragments and the page name
		// to genre mode.
		intent.setAction(Intent.ACTION_SEARCH);
		intent.putExtra("title", title);
		intent.putExtra("query", query);
		intent.putExtra("isGenres", true);
		intent.putExtra("targetActivity", ActivityType.SEARCH_RESULTS);
		return intent;
	}

	/**
	 * Handling intent and Recognise if is a search or if from top article clicked
	 *
	 * @param intent
	 *            The intent received at onCreate (Initial Intent or NewIntent
	 *            gets forwarded to this method)
	 */
	private void handleIntent(Intent intent) {
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			// User triggered a search from Search UI
			query = intent.getStringExtra(SearchManager.QUERY);
			String title = intent.getStringExtra("title");
			isGenres = intent.getBooleanExtra("isGenres", false);

			// For a genre, a title equal to the query (as openGenreFromUri sets it) means no
			// caption is known yet, so the caption is fetched and applied in onReceiveResult; a
			// different title is shown as it is.
			if (isGenres) {
				//This if condition is required so we avoid getting Genre Query from Webservice in case we already have it.
				if (title.equals(query)) {
					//Get the caption of the Genre to update Action bar title
					startIntentServiceForResult(GetGenreBaseInfoIntentService.newIntent(this, query));
				} else if (getSupportActionBar() != null) {
					getSupportActionBar().setTitle(getCustomFontActivityTitle(intent.getStringExtra("title")));
				}
			} else if (getSupportActionBar() != null) {
				getSupportActionBar().setTitle(getCustomFontActivityTitle(query));
			}

			// defaultCampaignId is set only by onCreate from the intent extras, before
			// handleIntent is called.
			if(defaultCampaignId == null) {
				pagerAdapter = new SearchPagerAdapter(getSupportFragmentManager(), this);
			}else {
				pagerAdapter = new SearchPagerAdapter(getSupportFragmentManager(), this, defaultCampaignId);
			}

			pagerAdapter.setSearchKeyword(query);
			pagerAdapter.setGenres(isGenres);


			viewPager = (ViewPager) findViewById(R.id.pager);
			// A limit of count-1 keeps every page alive, so every fragment loads and reports its
			// count; for example, with 4 tabs the limit is 3.
			viewPager.setOffscreenPageLimit(pagerAdapter.getCount()-1);
			viewPager.setAdapter(pagerAdapter);

			emptyText = (CustomFontTextView) findViewById(R.id.empty_text);

			tabLayout = (TabLayout) findViewById(R.id.sliding_tabs);
			// The tab and page listeners mirror each other: selecting a tab moves the pager, and
			// settling on a page selects its tab.
			tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
				@Override
				public void onTabSelected(TabLayout.Tab tab) {
					if (tab != null) {
						viewPager.setCurrentItem(tab.getPosition());
					} else {
						emptyText.setVisibility(View.VISIBLE);
					}
				}

				@Override
				public void onTabUnselected(TabLayout.Tab tab) {
				}

				@Override
				public void onTabReselected(TabLayout.Tab tab) {
				}
			});

			viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				@Override
				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				}

				@Override
				public void onPageSelected(int position) {
					TabLayout.Tab tab = tabLayout.getTabAt(position);
					if (tab != null) {
						tab.select();
					}
				}

				@Override
				public void onPageScrollStateChanged(int state) {
					// Message 6 goes to the service each time scrolling settles on a page.
					if(state==ViewPager.SCROLL_STATE_IDLE) {

						sendServiceMessage(6, null);
					}
				}
			});

			// Each tab is created together with the count listener for its fragment.
			for (int i = 0; i < pagerAdapter.getCount(); i++) {
				tabLayout.addTab(sendAnalyticsClick(i));
			}

		}
		else if (Intent.ACTION_VIEW.equals(intent.getAction()))
		{
			Intent openIntent = null;
			try {
				// The suggestion data is JSON. searchSuggestionType picks the album screen
				// (false), the album screen with its flag true for audiobooks, or the album screen
				// with the track; any other type opens the artist by mapiId and label.
				JSONObject data = new JSONObject(intent.getStringExtra(SearchManager.EXTRA_DATA_KEY));
				if (data != null) {
					String searchType = data.optString("searchSuggestionType");
					if (SingleType.ALBUM.equalsName(searchType)) {
						openIntent = AlbumDetailsActivity.newIntentWithAlbum(this, data.optLong("mapiId"), false);
					} else if (SingleType.AUDIO_BOOK.equalsName(searchType)) {
						openIntent = AlbumDetailsActivity.newIntentWithAlbum(this, data.optLong("mapiId"), true);
					} else if (SingleType.TRACK.equalsName(searchType)) {
						openIntent = AlbumDetailsActivity.newIntentWithAlbumAndTrack(this, data.optLong("albumId"), data.optLong("mapiId"), false);
					} else {
						openIntent = ArtistDetailsActivity.createIntent(this, data.optLong("mapiId"), data.optString("label"));

					}
				}
			}
			catch (JSONException e)
			{
				Logger.error("SearchResultsActivity.handleIntent", e);
			}

			if (openIntent != null) {
				startActivity(openIntent);
			}
			// Always finishes here, even when parsing failed and nothing was opened.
			finish();
		}
	}

	@Override
	public void onReceiveResult(int resultCode, Bundle resultData, String serviceName) {
		super.onReceiveResult(resultCode, resultData, serviceName);

		// Only a successful genre info result changes anything: it replaces the action bar title
		// with the genre caption.
		if ((Activity.RESULT_OK == resultCode) && GetGenreBaseInfoIntentService.NAME.equals(serviceName)) {
			//We're getting the caption of the Genre to update the Actionbar title where the caption was not provided
			GenreBaseInfoViewModel genre = resultData.getParcelable("genreBaseInfo");
			if (getSupportActionBar() != null && genre!=null) {
				getSupportActionBar().setTitle(getCustomFontActivityTitle(genre.getCaption()));
			}
		}
	}

	@SuppressWarnings("deprecation")
	private TabLayout.Tab sendAnalyticsClick(final int position) {
		// Despite its name, this builds the tab for a position and registers the count listener
		// that drives the analytics send, tab selection and pruning.
		final TabLayout.Tab tab = tabLayout.newTab();
		tab.setCustomView(pagerAdapter.getTabView(position));

		pagerAdapter.getItem(position).registerItemCountReceivedListener(new SearchListFragment.ItemCountReceivedListener() {
			@Override
			public void onItemCountReceived(long itemCount, int count) {
				if (!pageItemsCount.containsKey(itemCount)) {
					// The count is stored under itemCount as an int key and shown on this tab
					// right away.
					pageItemsCount.put((int) itemCount, count);
					setTabItemCount(tab.getPosition(), count);
					// The search details are sent only once, after every tab has reported its count
					if (!isSearchDetailsAlreadySent && pageItemsCount.size() == tabLayout.getTabCount()) {
						int totalOfResults=0;

						for(Integer itemTypeCount : pageItemsCount.values()) {
							totalOfResults+=itemTypeCount.intValue();
						}

						if(!isGenres) {
							ATIUtil.sendInternalSearchDetails(query, totalOfResults);
						}
						isSearchDetailsAlreadySent = true;
					}
				}
				receivedCount++;

				// Once every tab has reported since the last reset, the first tab with a non-zero
				// count is selected, or the empty text is shown when none qualifies.
				if (receivedCount == tabLayout.getTabCount()) {

					boolean tabSelected = false;
					for (int i = 0; i < tabLayout.getTabCount(); i++) {
						if (pageItemsCount != null
								&& pageItemsCount.get(i) != 0) {
							TabLayout.Tab tab = tabLayout.getTabAt(i);

							if(tab!=null) {
								tab.select();
								tabSelected = true;
								break;
							}
						}
					}
					if (!tabSelected) {
						emptyText.setVisibility(View.VISIBLE);
					}

					// Tabs are walked from last to first so that removing one does not move the
					// positions still to check. After each removal the later counts shift down one
					// key; for example, {0:5, 1:0, 2:3} becomes {0:5, 1:3}.
					if(isGenres) {
						/**
						 * This is the procedure to detect which tabs have no results (count of tracks,
						 * count of albums, etc equals zero) for Genre Search so they can be removed from the
						 * Tabs
						 */
						for(int i = tabLayout.getTabCount()-1; i >= 0; i--) {
							if (pageItemsCount.get(i)==0) {
								pagerAdapter.removeItem(i,tabLayout);
								//section in case where the tab to be removed was not added at the end of the list, we have to swap it before pageItemsCount is cleared
								if(i < pageItemsCount.size()-1) {
									for(int shiftIndex = i; shiftIndex < (pageItemsCount.size()-1); shiftIndex++ ) {
										pageItemsCount.put(shiftIndex, pageItemsCount.get(shiftIndex+1));
									}
									pageItemsCount.remove(pageItemsCount.size()-1);
								}
								//else statement where we simply remove the last element
								else {
									pageItemsCount.remove(i);
								}
							}
						}
					}
					// Labels are rewritten from the map so that they match the tabs left after any
					// removal.
					for (int i = 0; i < tabLayout.getTabCount(); i++) {
						setTabItemCount(i, pageItemsCount.get(i));
					}
				}
			}
		});

		return tab;
	}

	private void setTabItemCount(int position, final int count) {
		// Counts appear only on text tabs; with icon tabs enabled this does nothing.
		if(!getResources().getBoolean(R.bool.icon_tabs_enabled)) {
			LinearLayout tabLayoutContainer = null;
			TabLayout tabLayout = (TabLayout) findViewById(R.id.sliding_tabs);
			TabLayout.Tab tab = tabLayout.getTabAt(position);
			if (tab != null) {
				tabLayoutContainer = (LinearLayout) tab.getCustomView();
			}
			if (tabLayoutContainer != null) {
				TextView textView2 = (TextView) tabLayoutContainer.findViewById(R.id.text_2);
				textView2.setText(getString(R.string.numberOfAllItems, count));
			}
		}
	}
}
