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
import com.quaravex.android.app.music.adapters.CategoryPagerAdapter;
import com.quaravex.android.app.music.adapters.list.BaseArrayAdapter;
import com.quaravex.android.app.music.application.MmmsApplication;
import com.quaravex.android.app.music.communication.services.CaptionForCategoryIntentService;
import com.quaravex.android.app.music.communication.services.PostCampaignIdIntentService;
import com.quaravex.android.app.music.fragments.ListAdapterObservableFragment;
import com.quaravex.android.app.music.models.view.ActivityType;
import com.quaravex.android.app.music.services.PurchaseService;
import com.quaravex.android.app.music.utils.connectivity.ConnectivityUtil;
import com.quaravex.android.app.music.utils.string.StringUtil;

/**
 * Shows a category's tracks, albums and audio books in tabs. Without a title the caption is
 * requested from the server.
 */
public class CategoryDetailsActivity extends AbstractActivity {

    public static final String INTENT_KEY_CATEGORY_ID = "categoryId";
    public static final String INTENT_KEY_CATEGORY_TITLE = "title";
    public static final String PARAM_DEFAULT_CAMPAIGN_ID = "defaultCampaignId";

    private CategoryPagerAdapter pagerAdapter;

    private ViewPager viewPager;

    private TabLayout tabLayout;

    public static Intent createIntent(final Context context, long categoryId) {
        final Intent intent = new Intent(context, CategoryDetailsActivity.class);
        intent.putExtra(INTENT_KEY_CATEGORY_ID, categoryId);
        intent.putExtra("targetActivity", ActivityType.CATEGORY_DETAILS);
        return intent;
    }

    public static Intent createIntent(final Context context, long categoryId, String categoryTitle) {
        final Intent intent = createIntent(context, categoryId);
        intent.putExtra(INTENT_KEY_CATEGORY_TITLE, categoryTitle);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // redirect to login screen if user is not logged in
        if (!((MmmsApplication) getApplication()).isLoggedIn()) {
            final Intent intent = new Intent(this, LoginActivity.class);
            intent.putExtra("targetActivity", ActivityType.CATEGORY_DETAILS);
            if (getIntent().getExtras() != null && !getIntent().getExtras().isEmpty()) {
                intent.putExtras(getIntent());
            }
            startActivity(intent);
            finish();
            return;
        }

        final long categoryId = getIntent().getLongExtra(INTENT_KEY_CATEGORY_ID, 0);

        if (ConnectivityUtil.showNetworkErrorScreenIfNoNetworkConnectedOrCannotCheck(this)) {

            final String campaignId = getIntent().getStringExtra("campaignId");
            if (campaignId != null) {
                startIntentServiceForResult(PostCampaignIdIntentService.newIntent(this, campaignId));
            }

            // The layout must contain R.id.pager and R.id.sliding_tabs.
            setContentView(R.layout.activity_search_results);

            addToolbar();

            enableDrawerButton();

            final String categoryTitle = getIntent().getStringExtra(INTENT_KEY_CATEGORY_TITLE);
            if (StringUtil.isNullOrEmpty(categoryTitle)) {
                startIntentServiceForResult(CaptionForCategoryIntentService.newIntent(this, categoryId));
            } else {
                getSupportActionBar().setTitle(getCustomFontActivityTitle(categoryTitle));
            }

            pagerAdapter = new CategoryPagerAdapter(getSupportFragmentManager(), this);
            pagerAdapter.setCategoryId(categoryId);
            pagerAdapter.setDefaultCampaignId(getIntent().getStringExtra(PARAM_DEFAULT_CAMPAIGN_ID));

            viewPager = (ViewPager) findViewById(R.id.pager);
            viewPager.setOffscreenPageLimit(pagerAdapter.getCount() - 1);
            viewPager.setAdapter(pagerAdapter);

            tabLayout = (TabLayout) findViewById(R.id.sliding_tabs);
            tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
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
                    tabLayout.getTabAt(position).select();
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                    if (state == ViewPager.SCROLL_STATE_IDLE) {
                        sendServiceMessage(6, null);
                    }
                }
            });

            for (int i = 0; i < pagerAdapter.getCount(); i++) {
                tabLayout.addTab(createTab(i));
            }

            final ATParams params = new ATParams();
            params.setPage("Category details");
            params.xt_sendTag();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        doBindService(PurchaseService.class);
        if (serviceIsBound) {
            sendServiceMessage(6, null);
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        super.onServiceConnected(name, service);
        sendServiceMessage(6, null);
    }

    @Override
    public void onReceiveResult(int resultCode, Bundle resultData, String serviceName) {
        super.onReceiveResult(resultCode, resultData, serviceName);
        if (resultCode == Activity.RESULT_OK && CaptionForCategoryIntentService.NAME.equals(serviceName)) {
            getSupportActionBar().setTitle(getCustomFontActivityTitle(
                    resultData.getString(CaptionForCategoryIntentService.RESULT_CAPTION)));
        }
    }

    private TabLayout.Tab createTab(final int position) {
        final TabLayout.Tab tab = tabLayout.newTab();

        tab.setCustomView(pagerAdapter.getTabView(position));
        // Item counts are shown only on text tabs.
        if (!getResources().getBoolean(R.bool.icon_tabs_enabled)) {
            final ListAdapterObservableFragment fragment = pagerAdapter.getItem(position);
            fragment.registerListAdapterDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    final Adapter adapter = fragment.getAdapter();
                    if (adapter instanceof BaseArrayAdapter) {
                        setTabItemCount(tab.getPosition(), ((BaseArrayAdapter) adapter).getAllItemsCount());
                    }
                }
            });
        }

        return tab;
    }

    private void setTabItemCount(final int tabPos, final int itemsCount) {
        final LinearLayout tabView = (LinearLayout) tabLayout.getTabAt(tabPos).getCustomView();
        if (tabView != null) {
            final TextView textView = (TextView) tabView.findViewById(R.id.text_2);
            textView.setText(getString(R.string.numberOfAllItems, itemsCount));
        }
    }
}
