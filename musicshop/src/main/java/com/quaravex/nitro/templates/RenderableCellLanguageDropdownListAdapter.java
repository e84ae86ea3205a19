/*
 * Adapter that feeds a Spinner from two parallel lists: display names are shown in the rows, and
 * codes are returned by getItem. The same row layout serves the closed spinner and the dropdown,
 * but only dropdown rows update the check mark. Whichever dropdown row matches
 * mSelectedItemPosition gets the check mark and is remembered for getSelectedItemView. Rows are
 * recycled, with a ViewHolder stored as the view's tag.
 */
package com.quaravex.nitro.templates;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.quaravex.nitro.NitroApplication;
import com.quaravex.nitro.R;

import java.util.ArrayList;

public class RenderableCellLanguageDropdownListAdapter extends BaseAdapter {

    private LayoutInflater mInflater;

    private ArrayList<String> mLanguagesList;
    private ArrayList<String> mLanguageCodes;

    private int mSelectedItemPosition;
    private View mSelectedItemView;

    /**
     * Holds a row's child views, so a recycled row is rebound without calling findViewById again.
     */
    static class ViewHolder {
        ConstraintLayout rootLayout;
        TextView textItem;
        ImageView checkIcon;
    }

    RenderableCellLanguageDropdownListAdapter(ArrayList<String> languages, ArrayList<String> codes) {

        mLanguagesList = languages;
        mLanguageCodes = codes;

        // The inflater is bound to whichever activity is current when the adapter is built.
        mInflater = LayoutInflater.from(NitroApplication.getCurrentActivity());
    }


    private static final int TYPE_SHOWN_SELECTION = 0;
    private static final int TYPE_IN_DROPDOWN = 1;

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return makeView(position, convertView, parent, TYPE_IN_DROPDOWN);

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return makeView(position, convertView, parent, TYPE_SHOWN_SELECTION);
    }

    private View makeView(int position, View convertView, ViewGroup parent, int viewType) {
        ViewHolder viewHolder;

        // A fresh row is inflated and tagged with a new holder. A recycled row must come from this
        // adapter, because its tag is cast back to ViewHolder.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.dropdown_list_item, parent, false);
            viewHolder = new ViewHolder();

            viewHolder.rootLayout = convertView.findViewById(R.id.rootLayout);
            viewHolder.textItem = convertView.findViewById(R.id.item_text);
            viewHolder.checkIcon = convertView.findViewById(R.id.check_icon);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        viewHolder.textItem.setText(mLanguagesList.get(position));

        switch (viewType) {
            case TYPE_IN_DROPDOWN:
                // The selected row's view is recorded each time it is built. Other rows use
                // INVISIBLE rather than GONE, which keeps the icon's space in the layout.
                if (mSelectedItemPosition == position) {
                    viewHolder.checkIcon.setVisibility(View.VISIBLE);
                    setSelectedItemView(convertView);
                } else {
                    viewHolder.checkIcon.setVisibility(View.INVISIBLE);
                }
                break;
            case TYPE_SHOWN_SELECTION:
                break;
        }

        return convertView;
    }


    @Override
    public int getCount() {
        // The count comes from the names list. getItem indexes the codes list with the same
        // positions, so it must be at least as long.
        return mLanguagesList.size();
    }

    @Override
    public Object getItem(int position) {
        return mLanguageCodes.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every item reports id 0.
        return 0;
    }

    void setSelectedItemPosition(int position) {
        mSelectedItemPosition = position;
    }

    View getSelectedItemView() {
        return mSelectedItemView;
    }

    private void setSelectedItemView(View view) {
        mSelectedItemView = view;
    }
}
