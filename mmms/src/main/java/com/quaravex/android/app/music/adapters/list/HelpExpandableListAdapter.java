/*
 * Feeds an expandable help list in which each group is one help topic and holds exactly one child,
 * the topic's HTML body. Groups flagged to show in a separate screen render as an underlined,
 * bold, tappable title, and a tap is handed to the fragment's group click listener. Other groups
 * expand inline with an up or down arrow and a highlighted background. Group and child rows reuse
 * recycled views through a holder stored in the view tag, so each branch resets the title state
 * the other branch may have changed.
 */
package com.quaravex.android.app.music.adapters.list;

import android.graphics.Typeface;
import android.text.Html;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;

import com.quaravex.android.app.music.R;
import com.quaravex.android.app.music.constants.Constants;
import com.quaravex.android.app.music.fragments.HelpFragment;
import com.quaravex.android.app.music.models.view.HelpGroupViewModel;
import com.quaravex.android.app.music.views.CustomFontTextView;

import java.util.ArrayList;
import java.util.List;

public class HelpExpandableListAdapter extends BaseExpandableListAdapter {

    /**
     * Starts empty so counts are 0 before data arrives. setHelpGroupViewModels swaps the reference
     * without notifying observers, so a visible list needs notifyDataSetChanged afterwards.
     */
    private List<HelpGroupViewModel> helpGroupViewModels = new ArrayList<>();
    private HelpFragment.OnGroupClickListener groupClickListener;

    /**
     * Shared by both row kinds: a group row fills only title and a child row fills only content.
     */
    private static class HelpViewHolder {
        private CustomFontTextView title, content;
    }

    public HelpExpandableListAdapter(HelpFragment.OnGroupClickListener groupClickListener) {
        this.groupClickListener = groupClickListener;
    }

    public List<HelpGroupViewModel> getHelpGroupViewModels() {
        return helpGroupViewModels;
    }

    public void setHelpGroupViewModels(List<HelpGroupViewModel> helpGroupViewModels) {
        this.helpGroupViewModels = helpGroupViewModels;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // The child position is ignored because every group has a single child, which is the
        // group's raw HTML content string.
        return helpGroupViewModels.get(groupPosition).getContent();
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Reuses the group's id, since each group has only one child.
        return helpGroupViewModels.get(groupPosition).getId();
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View view, ViewGroup viewGroup) {
        HelpGroupViewModel item = (HelpGroupViewModel) getGroup(groupPosition);
        if (view == null) {
            LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
            view = inflater.inflate(R.layout.help_list_item, viewGroup, false);
            HelpViewHolder holder = new HelpViewHolder();
            holder.content = (CustomFontTextView) view.findViewById(android.R.id.content);
            view.setTag(holder);
        }

        HelpViewHolder holder = (HelpViewHolder) view.getTag();
        // The content is parsed as HTML, so markup in the help text becomes styled text.
        holder.content.setText(Html.fromHtml(item.getContent()));
        return view;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Exactly one child per group, the topic body.
        return 1;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return helpGroupViewModels.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return helpGroupViewModels.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return helpGroupViewModels.get(groupPosition).getId();
    }

    /**
     * One listener serves all titles. The clicked model comes from the view tag set in
     * getGroupView, so no position is needed.
     */
    private final View.OnClickListener titleClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            HelpGroupViewModel item = (HelpGroupViewModel) v.getTag();
             groupClickListener.onGroupClick(item);
        }
    };


    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View view, ViewGroup viewGroup) {
        HelpGroupViewModel item = (HelpGroupViewModel) getGroup(groupPosition);
        if (view == null) {
            LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
            view = inflater.inflate(R.layout.help_list_group, viewGroup, false);
            HelpViewHolder holder = new HelpViewHolder();
            holder.title = (CustomFontTextView) view.findViewById(android.R.id.title);
            view.setTag(holder);
        }

        // Resource 0 clears the highlight that a recycled, previously expanded row may still
        // carry.
        if (isExpanded) {
            view.setBackgroundResource(R.color.help_expanded_item);
        } else {
            view.setBackgroundResource(0);
        }

        HelpViewHolder holder = (HelpViewHolder) view.getTag();

        // The arrow view may be absent from the layout, and then it is skipped. Separate-screen
        // items always get a right arrow whatever their expansion state.
        View navigationIcon = view.findViewById(R.id.iv_navigation);
        if(navigationIcon != null) {
            ImageView navigationView = (ImageView)navigationIcon;
            if(item.isDisplayInSeparateScreen()) {
                navigationView.setImageResource(R.drawable.arrow_right);
            } else if(isExpanded){
                navigationView.setImageResource(R.drawable.arrow_up);
            } else {
                navigationView.setImageResource(R.drawable.arrow_down);
            }
        }

        // The underline spans the full title length, from 0 to the title's length. The model goes
        // into the tag for titleClickListener.
        if (item.isDisplayInSeparateScreen()) {
            SpannableString spannableString = new SpannableString(item.getTitle());
            spannableString.setSpan(new UnderlineSpan(), 0, item.getTitle().length(), 0);
            holder.title.setText(spannableString);
            holder.title.setMovementMethod(LinkMovementMethod.getInstance());
            holder.title.setOnClickListener(titleClickListener);
            holder.title.setTypeface(Constants.Resources.CUSTOM_FONT_BOLD, Typeface.BOLD);
            holder.title.setTag(item);
        } else {
            // Undoes what the other branch may have set on a recycled view, so plain titles
            // neither respond to taps nor keep the bold font.
            holder.title.setText(item.getTitle());
            holder.title.setOnClickListener(null);
            holder.title.setClickable(false);
            holder.title.setMovementMethod(null);
            holder.title.setTypeface(Constants.Resources.CUSTOM_FONT, Typeface.NORMAL);
        }
        return view;
    }

    @Override
    public boolean hasStableIds() {
        // Ids come from the models but are reported as unstable, so the list does not rely on them
        // across data changes.
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Child rows are never selectable; only group rows react.
        return false;
    }
}
