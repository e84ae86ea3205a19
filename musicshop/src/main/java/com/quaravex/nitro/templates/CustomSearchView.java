/*
 * A SearchView that restyles itself after inflation and reports focus changes in its text field on
 * the default EventBus. onFinishInflate turns off iconified mode, sets a translated hint, and
 * links the view to the searchable configuration of its hosting activity. It then recolours the
 * plate, the query text, the close icon and the suggestion dropdown by looking up child views by
 * id. Each focus change of the text field is posted as a "keyboard_dismiss" NitroEvent. Only the
 * one-argument constructor calls Utils.registerEventBus, while Utils.unregisterEventBus runs on
 * every detach.
 */
package com.quaravex.nitro.templates;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;

import com.quaravex.nitro.R;
import com.quaravex.nitro.managers.LocalizationManager;
import com.quaravex.nitro.model.NitroEvent;
import com.quaravex.nitro.tools.Utils;

import org.greenrobot.eventbus.EventBus;

public class CustomSearchView extends SearchView {

    public CustomSearchView(Context context) {
        super(context);
        Utils.registerEventBus(this);
    }

    public CustomSearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomSearchView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        Utils.unregisterEventBus(this);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        setIconifiedByDefault(false);
        setQueryHint(LocalizationManager.getInstance().getTranslatedStringById(R.string.search_hint));

        //Link SearchView and Searchable Activity
        SearchManager searchManager = (SearchManager) getContext().getSystemService(Context.SEARCH_SERVICE);
        if(searchManager != null) {
            // The cast needs the view's context to be the Activity itself; a wrapped context would
            // throw ClassCastException here.
            setSearchableInfo(searchManager.getSearchableInfo(((Activity) getContext()).getComponentName()));
        }

        //Set Underline
        View plate = findViewById(R.id.search_plate);
        // This and the lookups below rely on the inflated SearchView layout containing these ids.
        plate.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.search_view_underline));

        SearchAutoComplete searchAutoComplete = (SearchAutoComplete) findViewById(R.id.search_src_text);

        // Allows the focus on the search view to stay
        searchAutoComplete.setFocusable(true);
        // Focus is requested before the focus listener is attached, so this first focus gain is
        // never posted as an event.
        searchAutoComplete.requestFocus();

        searchAutoComplete.setHintTextColor(ContextCompat.getColor(getContext(), R.color.search_hint_color));
        searchAutoComplete.setTextColor(ContextCompat.getColor(getContext(), R.color.search_text_color));

        ImageView closeImage = (ImageView) findViewById(R.id.search_close_btn);
        closeImage.setColorFilter(ContextCompat.getColor(getContext(), R.color.search_hint_color), PorterDuff.Mode.SRC_ATOP);

        searchAutoComplete.setDropDownBackgroundResource(R.color.search_suggestions_item_background); // SearchView Dropdown background color

        // keyboard dismiss listener
        searchAutoComplete.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // hasFocus is true when the field gains focus and false when it loses it;
                // subscribers receive both cases under the same event name.
                EventBus.getDefault().post(new NitroEvent("keyboard_dismiss", hasFocus));
            }
        });
    }


}
