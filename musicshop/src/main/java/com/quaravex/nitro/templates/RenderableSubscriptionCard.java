/*
 * Shows a subscription card made of a background image, description, price and subscribe button.
 * onFinishInflate looks up the four child views and gives the button localized default text, so
 * the property setters only work after inflation. setData applies the section contents, then picks
 * the button's click action from the data, then lets the flavor delegate adjust the button title.
 */
package com.quaravex.nitro.templates;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;

import com.quaravex.nitro.Library;
import com.quaravex.nitro.NitroApplication;
import com.quaravex.nitro.R;
import com.quaravex.nitro.managers.LocalizationManager;
import com.quaravex.nitro.rendering.DynamicRenderer;
import com.quaravex.nitro.tools.Utils;

import java.util.HashMap;

public class RenderableSubscriptionCard extends RenderableConstraintLayout {
    private DynamicImageView mSubscriptionImageView;
    private DynamicTextView mSubscriptionDescriptionTextView;
    private DynamicButton mSubscribeButton;
    private DynamicTextView mSubscriptionPriceTextView;

    public RenderableSubscriptionCard(Context context) {
        super(context);
    }

    public RenderableSubscriptionCard(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RenderableSubscriptionCard(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    // -------------------------------------------------------------------
    // Inherited methods
    // -------------------------------------------------------------------
    @Override
    public DynamicViewInfo getDynamicViewInfo() {
        return super.getDynamicViewInfo();
    }

    @Override
    public DynamicRenderer getRenderDelegate() {
        return super.getRenderDelegate();
    }

    @Override
    public void initDynamicRenderer() {
        super.initDynamicRenderer();
    }

    // -------------------------------------------------------------------
    // Private methods
    // -------------------------------------------------------------------
    private void _init() {
    }

    private void setButtonClickAction(HashMap<String, Object> data) {
        if (!data.containsKey("buttonClickUrl")) {
            mSubscribeButton.setOnClickListener((view) -> Library.handleClick(getContext(), "dialogSubscription", view, null));
        } else {
            Uri targetUri = Uri.parse(String.valueOf(data.get("buttonClickUrl")));
            String scheme = targetUri.getScheme();
            if ("action".equals(scheme)) {
                mSubscribeButton.setOnClickListener((view) -> Library.handleClick(getContext(), targetUri.getHost(), mSubscribeButton, data));
            } else if ("structureref".equals(scheme)) {
                mSubscribeButton.setOnClickListener((view) -> Library.handleClick(getContext(), mSubscribeButton, "buttonClickUrl", data));
            }
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        mSubscriptionImageView = findViewById(R.id.subscription_background_image_view);
        mSubscriptionDescriptionTextView = findViewById(R.id.subscription_description_text_view);
        mSubscriptionPriceTextView = findViewById(R.id.subscription_price_text_view);
        mSubscribeButton = findViewById(R.id.subscribe_button_view);
        // Default text only; setButtonTitle or the flavor delegate in setData can replace it
        // later.
        mSubscribeButton.setText(LocalizationManager.getInstance().getTranslatedStringById(R.string.subscribe_now));
    }

    // -------------------------------------------------------------------
    // Property setters
    // -------------------------------------------------------------------
    public void setImage(String imageUrl) {
        mSubscriptionImageView.setImageURI(imageUrl);
    }

    public void setTitle(String title) {
        // The title is localized before display, while setPrice shows its value unchanged.
        mSubscriptionDescriptionTextView.setText(Utils.localize(title));
    }

    public void setButtonTitle(String buttonTitle) {
        mSubscribeButton.setContent(buttonTitle);
    }

    public void setPrice(String price) {
        mSubscriptionPriceTextView.setText(price);
    }

    public void setButtonVisibility(String visibility) {
        // Only "true", ignoring case, makes the button visible; null or any other text hides it
        // with INVISIBLE, which keeps its space in the layout.
        boolean mIsVisible = Boolean.valueOf(visibility);
        mSubscribeButton.setVisibility(mIsVisible ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void setData(HashMap<String, Object> data) {
        // The flavor delegate runs last, so whatever it sets on the button is not overwritten by
        // the section contents or click setup.
        DynamicViewContainerHelper.applySectionContents(this, data);
        setButtonClickAction(data);
        NitroApplication.getInstance().getFlavorDelegate().setSubscriptionCardButtonTitle(mSubscribeButton);
    }

}
