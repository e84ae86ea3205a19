/*
 * Lists payment options, using one layout for the first row and another for the rest. Each row
 * shows the option name and, for usage-type options, the remaining credits. It also shows a price
 * or zero-amount price, a buy button, and, where the layout has one, a description that repeats
 * the price for single purchases. A buy tap sends the track set through setTrackViewModel,
 * together with the tapped option, to the hosting activity. The campaign id is only stored and
 * returned.
 */
package com.quaravex.android.app.music.adapters.list;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quaravex.android.app.music.R;
import com.quaravex.android.app.music.activities.AbstractActivity;
import com.quaravex.android.app.music.models.view.PaymentOptionViewModel;
import com.quaravex.android.app.music.models.view.PurchaseType;
import com.quaravex.android.app.music.models.view.TrackViewModel;
import com.quaravex.android.app.music.utils.string.StringUtil;
import com.quaravex.android.app.music.views.CustomFontButton;
import com.quaravex.android.app.music.views.CustomFontTextView;

/**
 * Adapter for a list of PaymentOptionViewModel objects
 *
 */
public class PaymentOptionListAdapter extends BaseArrayAdapter<PaymentOptionViewModel> {

    private String campaignId;
    /**
     * Read at tap time and passed along with every selected option; null if never set.
     */
    private TrackViewModel trackViewModel;

    public TrackViewModel getTrackViewModel() {
        return trackViewModel;
    }

    public void setTrackViewModel(TrackViewModel trackViewModel) {
        this.trackViewModel = trackViewModel;
    }

    public String getCampaignId() {
        return campaignId;
    }

    public void setCampaignId(String campaignId) {
        this.campaignId = campaignId;
    }

    private static class PaymentOptionViewHolder {
        private CustomFontTextView name, description, price, remainingCredits;
        private CustomFontButton buyButton;
        /**
         * Records which layout the holder was built for, so getView can tell whether a recycled
         * view fits the row.
         */
        private boolean isFirst;
    }

    public PaymentOptionListAdapter(Context context) {
        super(context, 0);
    }

    @Override
    public long getItemId(int position) {
        return getItem(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PaymentOptionViewModel item = getItem(position);
        boolean isFirst = position == 0;

        // if the view type changes, the convertView should not be reused
        boolean reuseView = convertView != null && ((PaymentOptionViewHolder) convertView.getTag()).isFirst == isFirst;

        if (convertView == null || !reuseView) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            int resource = isFirst ? R.layout.payment_option_list_item_first : R.layout.payment_option_list_item_other;
            convertView = inflater.inflate(resource, parent, false);
            PaymentOptionViewHolder holder = new PaymentOptionViewHolder();
            holder.name = (CustomFontTextView) convertView.findViewById(R.id.name);
            holder.description = (CustomFontTextView) convertView.findViewById(R.id.description);
            holder.price = (CustomFontTextView) convertView.findViewById(R.id.price);
            holder.remainingCredits = (CustomFontTextView) convertView.findViewById(R.id.remainingCredits);
            holder.buyButton = (CustomFontButton) convertView.findViewById(R.id.buy);
            holder.isFirst = isFirst;
            convertView.setTag(holder);
        }

        PaymentOptionViewHolder holder = (PaymentOptionViewHolder) convertView.getTag();

        convertView.setBackgroundColor(Color.WHITE);

        holder.name.setText(item.getName());

        int remainingCredits = item.getRemainingCredits();
        PurchaseType purchaseType = item.getPurchaseType();
        // Credits are shown only for usage purchases with at least one left. The count both picks
        // the plural form and fills the format, so 1 and 5 can use different wording.
        if (remainingCredits > 0 && purchaseType.equals(PurchaseType.USAGE)) {
            String text = getContext().getResources().getQuantityString(R.plurals.numberOfCreditAvailable, remainingCredits, remainingCredits);
            holder.remainingCredits.setText(text);
            holder.remainingCredits.setVisibility(View.VISIBLE);
        } else {
            holder.remainingCredits.setVisibility(View.GONE);
        }

        // An option with no price and amount 0 still shows a zero-currency price and a buy button.
        // One with no price and a non-zero amount shows neither.
        boolean zeroAmountPrice = !item.hasPrice() && item.getAmount() == 0;
        boolean displayPriceInfo = item.hasPrice() || zeroAmountPrice;

        String priceText = null;
        if (displayPriceInfo) {
            // Compose price text
            if (zeroAmountPrice) {
                priceText = item.composeZeroCurrencyPriceText();
            } else {
                priceText = item.composePriceText();
            }
            holder.price.setText(priceText);
            holder.buyButton.setVisibility(View.VISIBLE);
            holder.buyButton.setTag(item);
            holder.buyButton.setOnClickListener(optionClickListener);
        } else {
            // Clearing the tag and listener stops a recycled button from submitting an earlier
            // row's option.
            holder.price.setText("");
            // Set the buy button to invisible instead of gone
            holder.buyButton.setVisibility(View.INVISIBLE);
            holder.buyButton.setTag(null);
            holder.buyButton.setOnClickListener(null);
        }

        // Only some layouts contain a description view, so the null check skips it when absent.
        if (holder.description != null) {
            String bindDescription = item.getDescription();
            // priceText is null whenever no price is shown, so single purchases without price info
            // keep the plain description. Otherwise the description, the paymentOptionsDialog_for
            // text and the price are joined with spaces.
            if (item.isSinglePurchase() && !StringUtil.isNullOrEmpty(priceText)) {
                // Display the price info also in the description
                String priceForText = getContext().getResources().getString(R.string.paymentOptionsDialog_for);
                bindDescription += " " + priceForText + " " + priceText;
            }
            holder.description.setText(bindDescription);
        }

        // Independent of the zero-amount case: only a real price is written into the button text.
        boolean displayPriceInButton = parent.getContext().getResources().getBoolean(R.bool.show_payment_options_price_enabled) && item.hasPrice();
        if (displayPriceInButton) {
            // Use the buy button text to display the price as well
            holder.buyButton.setText(item.composePriceText());
        }

        return convertView;
    }

    private View.OnClickListener optionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Uses trackViewModel as it is at tap time, so setting it after binding still applies.
            if (getContext() instanceof AbstractActivity && view.getTag() instanceof PaymentOptionViewModel) {
                PaymentOptionViewModel item = (PaymentOptionViewModel) view.getTag();
                ((AbstractActivity)getContext()).onSelectPaymentOption(trackViewModel,item);
            }
        }
    };
}
