/*
 * Language picker built from a JSON string. When an entry is picked from the dropdown, it stores
 * that language code as the app locale, sets the default Locale and restarts the app.
 * setLanguagesData parses two parallel arrays, names and codes, into the adapter and preselects
 * the current language. onFinishInflate must run first, because it finds the spinner, attaches the
 * listener and styles the popup. The listener and the adapter share the selected position, and the
 * adapter hands back the dropdown row it last marked.
 */
package com.quaravex.nitro.templates;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

import com.google.gson.JsonObject;
import com.quaravex.nitro.NitroApplication;
import com.quaravex.nitro.R;
import com.quaravex.nitro.tools.Utils;

import java.util.ArrayList;
import java.util.Locale;

public class RenderableCellLanguageDropdownList extends RenderableCellConstraintLayout {

    public static final String LANGUAGE_CODES ="languageCodes";
    public static final String LANGUAGES = "languages";

    private Spinner spinner;
    private RenderableCellLanguageDropdownListAdapter dropDownMenuAdapter;

    public RenderableCellLanguageDropdownList(Context context) {
        super(context);
    }

    public RenderableCellLanguageDropdownList(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RenderableCellLanguageDropdownList(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        spinner = findViewById(R.id.spinner);
        spinner.setOnItemSelectedListener(itemSelectedListener);

        // The cast requires the spinner's popup background to be a GradientDrawable. It is
        // recoloured and given rounded corners from the card resources.
        GradientDrawable drawable = (GradientDrawable) spinner.getPopupBackground();
        drawable.setColor(getResources().getColor(R.color.commonCard_solidColor));
        drawable.setCornerRadius(getResources().getDimension(R.dimen.commonCard_cornerRadius));
    }

    public void setLanguagesData(String data) {
        // Expects a shape like {"languages":["English","Deutsch"],"languageCodes":["en","de"]},
        // where the same index describes the same language in both arrays.
        JsonObject languagesJson = Utils.parseJsonObject(data);
        ArrayList<String> languagesList = Utils.toStringList(languagesJson.getAsJsonArray(LANGUAGES));
        ArrayList<String> languageCodes = Utils.toStringList(languagesJson.getAsJsonArray(LANGUAGE_CODES));

        String selectedItem = NitroApplication.getInstance().getSettingsManager().getLanguage();
        // Falls back to the first entry when the current language is not among the codes. For
        // example, a setting of "de" with the codes above gives position 1.
        int selectedItemPosition = 0;
        if (languageCodes.contains(selectedItem))
            selectedItemPosition = languageCodes.indexOf(selectedItem);

        dropDownMenuAdapter = new RenderableCellLanguageDropdownListAdapter(languagesList, languageCodes);
        spinner.setAdapter(dropDownMenuAdapter);
        spinner.setSelection(selectedItemPosition);
    }

    private void setupLocaleLanguage(String language) {
        // The new locale is stored in settings and set as the default before restartApp is called.
        NitroApplication.getInstance().getSettingsManager().appLocale.set(language);
        Locale.setDefault(new Locale(language));
        NitroApplication.getInstance().restartApp();
    }

    private AdapterView.OnItemSelectedListener itemSelectedListener = new AdapterView.OnItemSelectedListener() {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // mSelectedItemView is only set once the adapter has built a dropdown row at the
            // selected position. Until then the null check below makes this listener do nothing,
            // so no locale change or restart happens.
            dropDownMenuAdapter.setSelectedItemPosition(position);
            View selectedView = dropDownMenuAdapter.getSelectedItemView();
            if (selectedView != null) {
                ((RenderableCellLanguageDropdownListAdapter.ViewHolder) selectedView.getTag()).checkIcon.setVisibility(View.GONE);

                // getItem returns the code, for example "de", not the display name.
                String selectedLanguage = (String) dropDownMenuAdapter.getItem(position);
                setupLocaleLanguage(selectedLanguage);

            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
            // Nothing is done here.
        }
    };
}
