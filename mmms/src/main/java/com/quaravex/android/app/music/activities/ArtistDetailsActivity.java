/*
 * Shows one artist's details as a tabbed pager, opened either from a link whose last path segment
 * is the artist id or from an intent built by createIntent. onCreate sends users who are not
 * logged in to LoginActivity, passing on the original data and extras. Otherwise it reads the id,
 * records campaign tags and campaign ids, then builds the pager and keeps it in step with the tab
 * strip in both directions. The toolbar title comes from the title extra or, failing that, from
 * GetArtistBaseInfoIntentService, whose result arrives in onReceiveResult. A new intent sent to a
 * running instance restarts the screen instead of updating it.
 */
package com.quaravex.android.app.music.activities;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.os.IBinder;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.widget.Adapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.atinternet.tag.ATParams;
import com.quaravex.android.app.music.R;
import com.quaravex.android.app.music.adapters.ArtistPagerAdapter;
import com.quaravex.android.app.music.adapters.list.BaseArrayAdapter;
import com.quaravex.android.app.music.application.MmmsApplication;
import com.quaravex.android.app.music.communication.services.GetArtistBaseInfoIntentService;
import com.quaravex.android.app.music.communication.services.PostCampaignIdIntentService;
import com.quaravex.android.app.music.fragments.ListAdapterObservableFragment;
import com.quaravex.android.app.music.models.view.ActivityType;
import com.quaravex.android.app.music.models.view.ArtistBaseInfoViewModel;
import com.quaravex.android.app.music.services.PurchaseService;
import com.quaravex.android.app.music.utils.connectivity.ConnectivityUtil;
import com.quaravex.android.app.music.utils.string.StringUtil;

public class ArtistDetailsActivity extends AbstractActivity {

    /**
     * Extra keys read back in onCreate; the id key defaults to 0 when missing.
     */
    public static final String INTENT_KEY_ARTIST_ID = "id";
    public static final String INTENT_KEY_ARTIST_TITLE = "title";
    /**
     * Extra key whose value is passed on to the pager adapter, not posted like campaignId.
     */
    public static final String PARAM_DEFAULT_CAMPAIGN_ID = "defaultCampaignId";

    private ArtistPagerAdapter pagerAdapter;

    private ViewPager viewPager;

    private TabLayout tabLayout;

    /**
     * Taken from the link's last path segment when there is a data URI, otherwise from the id
     * extra.
     */
    private long artistId;

    private String defaultCampaignId;

    public static Intent createIntent(final Context context, long artistId) {
        final Intent intent = new Intent(context, ArtistDetailsActivity.class);
        intent.putExtra(INTENT_KEY_ARTIST_ID, artistId);
        intent.putExtra("targetActivity", ActivityType.ARTIST_DETAILS);
        return intent;
    }

    /**
     * With a title supplied, onCreate sets the toolbar title at once and skips fetching the
     * artist's base info for it.
     */
    public static Intent createIntent(final Context context, long artistId, String artistTitle) {
        final Intent intent = new Intent(context, ArtistDetailsActivity.class);
        intent.putExtra(INTENT_KEY_ARTIST_ID, artistId);
        intent.putExtra(INTENT_KEY_ARTIST_TITLE, artistTitle);
        intent.putExtra("targetActivity", ActivityType.ARTIST_DETAILS);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // redirect to login screen if user is not logged in
        if (!((MmmsApplication) getApplication()).isLoggedIn()) {
            final Intent intent = new Intent(this, LoginActivity.class);
            // The data URI and extras are copied so the login screen can return to this artist
            // afterwards; extras are copied only when present and non-empty.
            intent.setData(getIntent().getData());
            intent.putExtra("targetActivity", ActivityType.ARTIST_DETAILS);
            if (getIntent().getExtras() != null && !getIntent().getExtras().isEmpty()) {
                intent.putExtras(getIntent());
            }

            startActivity(intent);
            finish();
            return;
        }

        if (getIntent().getData() != null) {
            // For a path like /artist/123 or /artist/123/ the id is 123; a link without a numeric
            // id closes the screen.
            final String idString = getIntent().getData().getLastPathSegment();
            try {
                artistId = Long.parseLong(idString);
            } catch (NumberFormatException e) {
                finish();
                return;
            }
            startIntentServiceForResult(GetArtistBaseInfoIntentService.newIntent(this, artistId));
        } else {
            // Without a data URI, a missing id extra leaves artistId at 0.
            artistId = getIntent().getLongExtra(INTENT_KEY_ARTIST_ID, 0);
        }
        // All screen setup happens only when this check returns true; otherwise onCreate ends with
        // no layout set.
        if (ConnectivityUtil.showNetworkErrorScreenIfNoNetworkConnectedOrCannotCheck(this)) {

            String campaignId = null;
            if (getIntent().getExtras() != null && !getIntent().getExtras().isEmpty()) {

                if (getIntent().getExtras().containsKey("campaignId")) {
                    campaignId = getIntent().getExtras().getString("campaignId");

                    if (getIntent().getExtras().containsKey("campaignType")) {
                        final String campaignType = getIntent().getExtras().getString("campaignType");
                        // A campaignType matching neither known value still sends a click tag,
                        // with an empty label.
                        String tagValue = "";
                        if ("teaserPopUpIntent".equals(campaignType)) {
                            // The resource string is a format pattern that takes the campaign id
                            // as its argument.
                            tagValue = String.format(getString(R.string.teaserPopupDialogFragment_track_click), campaignId);
                        }
                        if ("PushNotificationIntent".equals(campaignType)) {
                            tagValue = String.format(getString(R.string.pushNotificationintentService_track_click), campaignId);
                            MmmsApplication.getInstance().setHeavyCheckDone(true);
                        }
                        final ATParams params = new ATParams();
                        params.xt_click(null, /*clicChapterName*/
                                tagValue,
                                ATParams.clicType.navigation);
                        params.xt_sendTag();
                    }
                }
                if (getIntent().getExtras().containsKey(PARAM_DEFAULT_CAMPAIGN_ID)) {
                    defaultCampaignId = getIntent().getExtras().getString(PARAM_DEFAULT_CAMPAIGN_ID);
                }
            }

            if (getIntent().getData() != null) {
                // With a data URI, the link's cc query parameter replaces any campaignId extra,
                // even when the parameter is absent and this yields null.
                campaignId = getIntent().getData().getQueryParameter("cc");
            }

            // save campaign id if set
            if (campaignId != null) {
                startIntentServiceForResult(PostCampaignIdIntentService.newIntent(this, campaignId));
            }

            // This layout must contain the pager and sliding_tabs views that are looked up below.
            setContentView(R.layout.activity_search_results);

            addToolbar();

            enableDrawerButton();

            final String artistIdTitle = getIntent().getStringExtra(INTENT_KEY_ARTIST_TITLE);

            if (StringUtil.isNullOrEmpty(artistIdTitle)) {
                // Without a title extra, the title is set later in onReceiveResult once the base
                // info arrives.
                startIntentServiceForResult(GetArtistBaseInfoIntentService.newIntent(this, artistId));
            } else {
                getSupportActionBar().setTitle(artistIdTitle);
            }

            // Initiate tabs adapter and pager
            pagerAdapter = new ArtistPagerAdapter(getSupportFragmentManager(), this);

            pagerAdapter.setArtistId(artistId);
            // The adapter's default campaign id is set only when the extra was supplied.
            if (defaultCampaignId != null) {
                pagerAdapter.setDefaultCampaignId(defaultCampaignId);
            }
            viewPager = (ViewPager) findViewById(R.id.pager);

            // Keeps up to three pages on each side of the current one alive, so their fragments
            // and the count observers attached to them stay in place.
            viewPager.setOffscreenPageLimit(3);

            viewPager.setAdapter(pagerAdapter);

            // Keep tabs and pager in sync
            tabLayout = (TabLayout) findViewById(R.id.sliding_tabs);

            tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    // Tab index and pager position match because tabs are added one per adapter
                    // page, in order.
                    viewPager.setCurrentItem(tab.getPosition());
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
                    // Selecting the tab also fires onTabSelected, which sets the pager to the page
                    // it already shows.
                    tabLayout.getTabAt(position).select();
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                    // The message is sent only once a swipe has fully settled, not on every scroll
                    // step.
                    if (state == ViewPager.SCROLL_STATE_IDLE) {
                        sendServiceMessage(6, null);
                    }
                }
            });

            // Tabs are added after both listeners are set, so tab i corresponds to pager page i.
            for (int i = 0; i < pagerAdapter.getCount(); i++) {
                tabLayout.addTab(sendAnalyticsClick(i));
            }
            //AT Internet stats: SCREEN VIEWED
            final ATParams params = new ATParams();
            params.setPage("Artist details");
            params.xt_sendTag();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // state is intentionally not saved
    }

    @Override
    protected void onResume() {
        super.onResume();
        doBindService(PurchaseService.class);
        // If the binding is not ready yet, onServiceConnected sends the same message once it
        // completes.
        if (serviceIsBound) {
            sendServiceMessage(6, null);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The activity is restarted with the new intent's data and non-empty extras, so onCreate
        // parses the id and campaigns again.
        final Intent i = new Intent(this, ArtistDetailsActivity.class);
        i.setData(intent.getData());
        if (intent.getExtras() != null && !intent.getExtras().isEmpty()) {
            i.putExtras(intent);
        }
        startActivity(i);
        finish();
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        super.onServiceConnected(name, service);
        sendServiceMessage(6, null);
    }

    @Override
    public void onReceiveResult(int resultCode, Bundle resultData, String operation) {
        super.onReceiveResult(resultCode, resultData, operation);
        if (resultCode == Activity.RESULT_OK && GetArtistBaseInfoIntentService.NAME.equals(operation)) {
            // The title comes from the name in the parcelable stored under the artistBaseInfo key.
            final ArtistBaseInfoViewModel artist = (ArtistBaseInfoViewModel) resultData.getParcelable("artistBaseInfo");
            getSupportActionBar().setTitle(artist.getName());
        }
    }

    /**
     * Creates the tab for the given pager position.
     *
     * @param position Tab position.
     * @return TabLayout.Tab instance.
     */
    private TabLayout.Tab sendAnalyticsClick(final int position) {
        // Despite its name, this only builds the tab for a pager position; it sends no analytics.
        final TabLayout.Tab tab = tabLayout.newTab();

        tab.setCustomView(pagerAdapter.getTabView(position));
        // When icon tabs are disabled, the tab label shows the page's total item count, kept
        // current by an observer on that page fragment's list adapter.
        if (!getResources().getBoolean(R.bool.icon_tabs_enabled)) {
            final ListAdapterObservableFragment fragment = pagerAdapter.getItem(position);
            fragment.registerListAdapterDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    final Adapter adapter = fragment.getAdapter();
                    if (adapter instanceof BaseArrayAdapter) {
                        final BaseArrayAdapter baseAdapter = (BaseArrayAdapter) adapter;
                        // The tab's position is read each time the data changes; only
                        // BaseArrayAdapter instances supply the total count.
                        setTabItemCount(tab.getPosition(), baseAdapter.getAllItemsCount());
                    }
                }

                @Override
                public void onInvalidated() {

                }
            });
        }

        return tab;
    }

    private void setTabItemCount(final int tabPos, final int itemsCount) {
        final TabLayout tabLayout = (TabLayout) findViewById(R.id.sliding_tabs);
        // The custom view set from getTabView is expected to be a LinearLayout containing a text_2
        // TextView; if no custom view is set, nothing is written.
        final LinearLayout tabView = (LinearLayout) tabLayout.getTabAt(tabPos).getCustomView();

        if (tabView != null) {
            final TextView textView = (TextView) tabView.findViewById(R.id.text_2);
            // For example, 12 items are formatted into the numberOfAllItems string resource.
            textView.setText(getString(R.string.numberOfAllItems, itemsCount));
        }
    }
}
