/*
 * Shows subscription packages, each row with an image, a title, a price line and a buy button. The
 * image is fetched only when storage permission is granted and a URL exists; otherwise a
 * placeholder is shown. A resource flag picks between two text arrangements: name and description
 * with the price on the button, or a credit-count title with a weekly price line. Tapping buy
 * hands the bound package model to the activity's package selection.
 */
package com.quaravex.android.app.music.adapters.list;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.selnozo.shutterbug.FetchableImageView;
import com.quaravex.android.app.music.R;
import com.quaravex.android.app.music.activities.AbstractActivity;
import com.quaravex.android.app.music.activities.SubscriptionsActivity;
import com.quaravex.android.app.music.application.MmmsApplication;
import com.quaravex.android.app.music.models.view.PaymentOptionViewModel;
import com.quaravex.android.app.music.utils.uri.URLBuilder;
import com.quaravex.android.app.music.views.CustomFontButton;
import com.quaravex.android.app.music.views.CustomFontTextView;

/**
 * Adapter for the Subscription packages
 *
 */
public class PackageListAdapter extends BaseArrayAdapter<PaymentOptionViewModel> {

    private static class PackageViewHolder {
        private FetchableImageView image;
        private CustomFontTextView titleCount, price;
        private CustomFontButton buyButton;
    }

    public PackageListAdapter(Context context) {
        // Resource 0 is passed because getView inflates package_list_item itself and never uses
        // ArrayAdapter's default view.
        super(context, 0);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are the package model ids rather than positions.
        return getItem(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PaymentOptionViewModel item = getItem(position);
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            convertView = inflater.inflate(R.layout.package_list_item, parent, false);
            PackageViewHolder holder = new PackageViewHolder();
            holder.image = (FetchableImageView) convertView.findViewById(R.id.image);
            holder.titleCount = (CustomFontTextView) convertView.findViewById(R.id.titleCount);
            holder.price = (CustomFontTextView) convertView.findViewById(R.id.price);
            holder.buyButton = (CustomFontButton) convertView.findViewById(R.id.buy);
            convertView.setTag(holder);
        }

        PackageViewHolder holder = (PackageViewHolder) convertView.getTag();
        String imageUrl = URLBuilder.ensureHttpScheme(item.getPacketImg());
        // Checked against the application context on every bind, so a permission granted later
        // takes effect on the next rebind.
        boolean storagePermissionsGranted = ContextCompat.checkSelfPermission(MmmsApplication.getInstance(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        if (storagePermissionsGranted && imageUrl != null && imageUrl.length() > 0) {
            // Requests the image at 150 by 150, with the placeholder shown until it loads.
            holder.image.setImage(imageUrl, getContext().getResources().getDrawable(R.drawable.placeholder_image), 150, 150);
        } else {
            holder.image.setImageResource(R.drawable.placeholder_image);
        }

        // Set on every bind because rows are recycled.
        convertView.setBackgroundColor(Color.WHITE);

        String title;
        String priceInfoText = null;

        boolean displaySubscriptionPrice = parent.getContext().getResources().getBoolean(R.bool.show_subscription_price_enabled);
        // With the flag on, the button text is replaced only when the item has a price; otherwise
        // it is left unchanged.
        if (displaySubscriptionPrice) {
            // Use the buy button text to display the price
            if (item.hasPrice()) {
                holder.buyButton.setText(item.composePriceText());
            }

            title = item.getName();
            priceInfoText = item.getDescription();
        } else {
            // The title is formatted from the initial credits, e.g. 10 credits fill the format
            // argument with 10. priceInfoText stays null when there is no price, which clears the
            // price view below.
            title = parent.getContext().getString(R.string.packageListItem_titlePerPackage, item.getInitialCredits());

            // Check if price is given
            if (item.hasPrice()) {
                String priceStr = item.composePriceText();
                priceInfoText = parent.getContext().getString(R.string.packageListItem_pricePerWeek, priceStr);
            }
        }

        holder.titleCount.setText(title);
        holder.price.setText(priceInfoText);
        // The model travels in the button tag, so the shared listener needs no position.
        holder.buyButton.setTag(item);
        holder.buyButton.setOnClickListener(onPackageClickListener);

        return convertView;
    }

    private View.OnClickListener onPackageClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The tag check ensures only a bound package model is forwarded to onSelectPackage.
            if (getContext() instanceof AbstractActivity && view.getTag() instanceof PaymentOptionViewModel) {
                PaymentOptionViewModel item = (PaymentOptionViewModel) view.getTag();
                ((SubscriptionsActivity)getContext()).onSelectPackage(item);
            }
        }
    };
}
