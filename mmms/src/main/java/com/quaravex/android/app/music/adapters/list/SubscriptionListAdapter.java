/*
 * Supplies list rows for subscription view models kept in its own list rather than in the
 * ArrayAdapter's storage; getCount and getView both read that list, so setSubscriptions changes
 * what is shown. getView inflates a row once, caches its text views in a ViewHolder stored as the
 * view's tag, and on every call fills the fields from the model, hiding the duration and expiry
 * lines when the model has no value for them.
 */
package com.quaravex.android.app.music.adapters.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.quaravex.android.app.music.R;
import com.quaravex.android.app.music.constants.Constants;
import com.quaravex.android.app.music.models.view.SubscriptionViewModel;
import com.quaravex.android.app.music.views.CustomFontTextView;

import java.util.ArrayList;
import java.util.Date;

public class SubscriptionListAdapter extends ArrayAdapter<SubscriptionViewModel> {

    private final Context context;
    private ArrayList<SubscriptionViewModel> subscriptions;

    public SubscriptionListAdapter(Context context) {
        // The -1 layout id is passed because getView inflates its own layout; the superclass holds
        // no items, as rows come only from subscriptions.
        super(context, -1);
        this.context = context;
        this.subscriptions = new ArrayList<>();
    }

    @Override
    public long getItemId(int position) {
        //TODO: Return actual ID
        return 0;
    }

    @Override
    public int getCount() {
        return subscriptions.size();
    }

    @Override
    public View getView(int position, View recycledView, ViewGroup parent) {
        SubscriptionViewModel model = subscriptions.get(position);

        View view = recycledView;
        // Only a newly inflated row gets a holder; a recycled row is expected to carry the holder
        // set here, since the cast below relies on that tag.
        if (view == null) {
            view = LayoutInflater.from(this.context).inflate(R.layout.subscription_list_item, parent, false);

            ViewHolder holder = new ViewHolder();
            holder.headline = (CustomFontTextView) view.findViewById(R.id.headline);
            holder.price = (CustomFontTextView) view.findViewById(R.id.price);
            holder.duration = (CustomFontTextView) view.findViewById(R.id.duration);
            holder.remainingCredits = (CustomFontTextView) view.findViewById(R.id.remainingCredits);
            holder.expiryDate = (CustomFontTextView) view.findViewById(R.id.expiryDate);
            holder.description = (CustomFontTextView) view.findViewById(R.id.description);
            holder.status = (CustomFontTextView) view.findViewById(R.id.status);

            view.setTag(holder);
        }

        ViewHolder holder = (ViewHolder) view.getTag();
        holder.headline.setText(model.getName());
        // The price view is null-checked, so the layout may omit it; a model without a price shows
        // the zero-currency string instead.
        if(holder.price != null) {
            if(model.hasPrice()) {
                holder.price.setText(model.composePriceText());
                holder.price.setVisibility(View.VISIBLE);
            } else {
                holder.price.setText(this.context.getString(R.string.subscriptionActivity_zeroCurrency));
            }
        }

        // Visibility is set in both branches because a recycled row still has the previous item's
        // state; GONE also frees the line's space.
        String durationText = model.toDurationText(parent.getContext());
        if(durationText != null) {
            holder.duration.setText(durationText);
            holder.duration.setVisibility(View.VISIBLE);
        } else {
            holder.duration.setVisibility(View.GONE);
        }

        holder.remainingCredits.setText(String.valueOf(model.getRemainingCredits()));

        // The expiry is read as a millisecond timestamp; 0 or any negative value means no expiry,
        // so the line is hidden.
        if (model.getExpiryDate() > 0) {
            String expirityDateText = Constants.GERMAN_DATE_FORMAT.format(new Date(model.getExpiryDate()));
            holder.expiryDate.setText(this.context.getString(R.string.subscription_expirity, expirityDateText));
            holder.expiryDate.setVisibility(View.VISIBLE);
        } else {
            holder.expiryDate.setVisibility(View.GONE);
        }

        holder.description.setText(model.getDescription());

        holder.status.setText(
                model.isActive()
                ? R.string.subscriptionListItem_status_active
                : R.string.subscriptionListItem_status_inactive
        );

        return view;
    }

    class ViewHolder {
        private CustomFontTextView headline;
        private CustomFontTextView price;
        private CustomFontTextView duration;
        private CustomFontTextView remainingCredits;
        private CustomFontTextView expiryDate;
        private CustomFontTextView description;
        private CustomFontTextView status;

    }

    /**
     * Returns the live list, not a copy, so changes made through it show only after the adapter is
     * notified.
     */
    public ArrayList<SubscriptionViewModel> getSubscriptions() {
        return subscriptions;
    }

    /**
     * Stores the caller's list by reference and does not call notifyDataSetChanged itself; the
     * caller must do that to refresh.
     */
    public void setSubscriptions(ArrayList<SubscriptionViewModel> values) {
        subscriptions = values;
    }
}
