/*
 * Builds a single-choice list of options from a content map. It resolves the selected key from a
 * settings property, falling back to a default option, and creates one styled radio button per
 * option. The buttons are laid out either directly in this group or split across nested
 * RadioGroups. Check events from whichever group holds the buttons go to an
 * OnGroupCheckedChangeListener, together with the update-immediately flag and the bound property.
 * This instance becomes that listener when none was set. Call the styling setters before
 * setContent, because colors, typeface and size are applied only when buttons are created.
 */
package com.quaravex.nitro.templates;

import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.quaravex.nitro.NitroApplication;
import com.quaravex.nitro.R;
import com.quaravex.nitro.tools.NitroLogger;
import com.quaravex.nitro.tools.Property;
import com.quaravex.nitro.tools.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class DynamicRadioGroup extends RadioGroup implements DynamicView, OnGroupCheckedChangeListener {
    /**
     * Default cap on buttons per nested group when the content map has no optionsPerColumn entry.
     */
    public static final int MAX_OPTIONS_PER_LINE = 3;
    private List<RadioButton> radioButtons = new ArrayList<>();
    /**
     * Nested groups and their listeners are appended together, so index j in radioGroups matches
     * index j in listenerList; the cross-group clearing depends on this to reattach the right
     * listener.
     */
    private List<RadioGroup> radioGroups = new ArrayList<>();
    private List<RadioGroup.OnCheckedChangeListener> listenerList = new ArrayList<>();
    /**
     * Styling resource ids. A null leaves the inflated default, and they are read only while
     * setContent creates buttons.
     */
    private Integer unChecked, selectedColor, fontResource, fontSize;
    private boolean mUpdateImmediately;
    /**
     * Settings property bound to settingKey; it is passed to the listener with each check change.
     */
    private Property<String> mUpdateProperty;
    private OnGroupCheckedChangeListener mOnGroupCheckedChangeListener;
    public static final String SELECTED_ITEM = "selectedItem", OPTIONS = "options";
    public static final String DEFAULT_OPTION = "defaultOption";
    public static final String UPDATE_IMMEDIATELY = "updateImmediately";
    public static final String SETTING_KEY = "settingKey";
    public static final String SELECTED_OPTION = "selectedOption";
    public static final String ORIENTATION = "orientation";
    public static final String HORIZONTAL = "HORIZONTAL";
    public static final String VERTICAL = "VERTICAL";
    public static final String OPTIONS_PER_COLUMN = "optionsPerColumn";

    public DynamicRadioGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DynamicRadioGroup(Context context) {
        super(context);
    }

    @Override
    public void setContent(Object content) {
        // Anything other than a HashMap is ignored, leaving the group empty.
        if (!(content instanceof HashMap)) return;
        HashMap contentMap = ((HashMap) content);

        if (contentMap.containsKey(UPDATE_IMMEDIATELY)) {
            mUpdateImmediately = Utils.toBooleanOrDefault(contentMap.get(UPDATE_IMMEDIATELY), false);
        }

        // A missing settingKey gives the string "null" rather than null, so the trim() below
        // cannot throw on it.
        String settingKey = String.valueOf(contentMap.get(SETTING_KEY));
        String settingValue = null;
        try {
            // Lookup failures are logged and leave settingValue null, so the default option can
            // still apply.
            mUpdateProperty = (Property<String>) Utils.getPropertyField(NitroApplication.getInstance().getSettingsManager(), settingKey.trim());
            if (mUpdateProperty != null) {
                settingValue = mUpdateProperty.getValue();
            }
        } catch (Exception e) {
            NitroLogger.logErrorThrowableFormat(e, "cant locate the property with name %s for the check box", settingKey);
        }

        // The stored setting wins; the default option is used only when that value is null or
        // empty.
        if (TextUtils.isEmpty(settingValue) && contentMap.containsKey(DEFAULT_OPTION)) {
            settingValue = String.valueOf(contentMap.get(DEFAULT_OPTION));
        }

        // Writes the resolved key back into the caller's map. With no value, String.valueOf turns
        // it into "null", which matches no option key unless one is literally "null".
        contentMap.put(SELECTED_OPTION, settingValue);

        String selectedKey = String.valueOf(contentMap.get(SELECTED_OPTION));

        HashMap optionsMap = getOptions(contentMap.get(OPTIONS));


        // Sorting the outer keys fixes the group order of buttons. Within each inner map, entries
        // follow that map's own iteration order, and each entry maps an option key to a label
        // name.
        TreeMap<String, HashMap<String, String>> sorted = new TreeMap<>(optionsMap);
        for (HashMap<String, String> options : sorted.values()) {

            for (Map.Entry<String, String> option : options.entrySet()) {

                radioButtons.add(createRadioButton(selectedKey, option));

            }
        }

        // Holds the screen width in dp; only the default layout branch reads it.
        int screenDensity = getResources().getConfiguration().screenWidthDp;

        int numOfOptionsPerLine = MAX_OPTIONS_PER_LINE;
        if (contentMap.containsKey(OPTIONS_PER_COLUMN)) {
            // A non-numeric value here throws NumberFormatException.
            numOfOptionsPerLine = Integer.valueOf(String.valueOf(contentMap.get(OPTIONS_PER_COLUMN)));
        }

        // VERTICAL puts every button directly in this group as one column, so a single listener
        // sees every check.
        if (VERTICAL.equals(contentMap.get(ORIENTATION))) {
            setOrientation(LinearLayout.VERTICAL);

            for (RadioButton radioButton : radioButtons) {
                addView(radioButton);
            }

            // The lambda reads the field when an event fires, so the default assigned just below
            // is in place before any tap.
            setOnCheckedChangeListener((group, checkedId) -> {
                mOnGroupCheckedChangeListener.onCheckedChanged(group, checkedId, mUpdateImmediately, mUpdateProperty);
            });

            setOnGroupCheckChangeListener();


        } else if (HORIZONTAL.equals(contentMap.get(ORIENTATION))) {
            // HORIZONTAL makes columns: this group runs horizontally and each nested group stacks
            // up to numOfOptionsPerLine buttons vertically.
            createRadioGroupMultipleLines(optionsMap, numOfOptionsPerLine, true);

            setOnGroupCheckChangeListener();
        } else {


            // Compares the number of buttons, not the entry count of the options map.
            if (screenDensity < 700 && radioButtons.size() > numOfOptionsPerLine) {


                // On screens narrower than 700 dp with more buttons than fit one line, the buttons
                // wrap into rows. This group runs vertically and each nested group is a horizontal
                // row.
                createRadioGroupMultipleLines(optionsMap, numOfOptionsPerLine, false);

                setOnGroupCheckChangeListener();


            } else {

                // Otherwise all buttons sit in a single horizontal row inside this group.
                setOrientation(LinearLayout.HORIZONTAL);
                for (RadioButton radioButton : radioButtons) {
                    addView(radioButton);
                }
                setOnCheckedChangeListener((group, checkedId) -> {
                    mOnGroupCheckedChangeListener.onCheckedChanged(group, checkedId, mUpdateImmediately, mUpdateProperty);
                });

                setOnGroupCheckChangeListener();
            }

        }


    }

    /**
     * Defaults the forwarding target to this instance only when none is set, so a listener given
     * earlier through setOnGroupCheckedChangeListener is kept.
     */
    private void setOnGroupCheckChangeListener() {
        if (mOnGroupCheckedChangeListener == null) {
            mOnGroupCheckedChangeListener = this;

        }
    }

    /**
     * This method will split the radioButtons into separate RadioGroups
     */
    private void createRadioGroupMultipleLines(HashMap<String, HashMap<String, String>> optionsMap, int numOfOptionsPerLine, boolean horizontal) {
        setOrientation(horizontal ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        // i indexes radioButtons, and the loop is bounded by radioButtons.size().
        for (int i = 0; i < radioButtons.size(); i++) {

            int counter = 0;
            RadioGroup radioGroup = new RadioGroup(getContext());
            radioGroup.setOrientation(horizontal ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);

            radioGroups.add(radioGroup);

            // Each nested group gets this listener. It first forwards the change, then enforces
            // one selection across all nested groups.
            RadioGroup.OnCheckedChangeListener listener = (group, checkedId) -> {

                if (mOnGroupCheckedChangeListener != null) {
                    //call the mOnGroupCheckChangeListener interface -> real listener for the radioButton;
                    mOnGroupCheckedChangeListener.onCheckedChanged(group, checkedId, mUpdateImmediately, mUpdateProperty);
                }

                if (checkedId != -1) {
                    for (int j = 0; j < radioGroups.size(); j++) {
                        if (radioGroups.get(j) != group) {
                            // Detaching first keeps the -1 callback fired by clearCheck from being
                            // forwarded as a change. The listener is then restored from
                            // listenerList at the same index.
                            radioGroups.get(j).setOnCheckedChangeListener(null);
                            radioGroups.get(j).clearCheck();
                            radioGroups.get(j).setOnCheckedChangeListener(listenerList.get(j));
                        }
                    }
                }
            };

            radioGroup.setOnCheckedChangeListener(listener);
            listenerList.add(listener);

            // Fills this group with up to numOfOptionsPerLine buttons. Example with 7 buttons and
            // a limit of 3: the groups get buttons 0-2, 3-5 and 6, and after each pass i is
            // stepped back so the outer i++ lands on the next unplaced button.
            while (i < radioButtons.size()) {

                radioGroup.addView(radioButtons.get(i));
                i++;
                counter++;

                if (counter == numOfOptionsPerLine) {
                    break;
                }

            }

            i--; // compensates the increment of the outer loop

            addView(radioGroup);

        }

    }

    /**
     * A String is parsed as JSON; any other value is cast, so a non-map throws ClassCastException
     * and null is returned unchanged.
     */
    private HashMap getOptions(Object options) {

        if (options instanceof String) {
            return Utils.parseJsonToMap(String.valueOf(options));
        }

        return (HashMap) options;
    }

    private RadioButton createRadioButton(String selectedKey, Map.Entry<String, String> entry) {

        String key = entry.getKey();
        String value = entry.getValue();

        // Inflated without a parent, so the group it is added to supplies its layout params.
        AppCompatRadioButton radioButton = (AppCompatRadioButton) LayoutInflater.from(getContext()).inflate(R.layout.dynamic_radio_button, null);

        // The option value is a translation name, not display text.
        radioButton.setText(NitroApplication.getInstance().getLocalizationManager().getTranslatedStringByName(value));

        // A generated unique id lets RadioGroup track the checked button, and the tag carries the
        // option key that getSelectedKey reads back.
        radioButton.setId(View.generateViewId());
        radioButton.setTag(key);

        setButtonColor(radioButton);
        setButtonTextStyle(radioButton);

        // Preselects the button whose key matches the resolved setting or default option.
        if (key.equals(selectedKey)) {
            radioButton.setChecked(true);
        }

        return radioButton;
    }

    /**
     * returns the selected RadioButton key tag or null if nothing is selected
     * in case of multiple lines ( multiple radioGroups) it returns the first selectedKey that it can find
     */
    public String getSelectedKey() {

        // In the single-group layouts the buttons are direct children, so this group's checked id
        // finds them. With nested groups the direct children are RadioGroups, so the id stays -1
        // and the loop below searches each nested group.
        if (getCheckedRadioButtonId() != -1) {
            return (String) findViewById(getCheckedRadioButtonId()).getTag();
        }


        if (radioGroups != null) {
            for (RadioGroup group : radioGroups) {
                if (group.getCheckedRadioButtonId() != -1) {
                    return (String) group.findViewById(group.getCheckedRadioButtonId()).getTag();
                }
            }
        }


        return null;
    }

    /**
     * Both are color resource ids, resolved when each button is created; tinting applies only if
     * both are set.
     */
    public void setButtonColors(int unChecked, int selectedColor) {
        this.unChecked = unChecked;
        this.selectedColor = selectedColor;
    }

    /**
     * A font resource id, loaded through ResourcesCompat for each new button.
     */
    public void setButtonTypeface(int fontResource) {
        this.fontResource = fontResource;
    }

    private void setButtonColor(AppCompatRadioButton radioButton) {
        // Before Lollipop the buttons keep their inflated look and are not invalidated.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            return;

        if (selectedColor != null && unChecked != null) {

            // The first matching state wins. The checked state takes selectedColor, and the
            // unchecked state takes the color from unChecked.
            int[][] states = new int[][]{
                    new int[]{android.R.attr.state_checked},
                    new int[]{-android.R.attr.state_checked}
            };

            // This desired color can come from your app's resources

            int[] colors = new int[]{
                    ContextCompat.getColor(getContext(), selectedColor),
                    ContextCompat.getColor(getContext(), unChecked)
            };

            // The same list tints the button and colors the label, so the text also follows the
            // checked state.
            ColorStateList colorStateList = new ColorStateList(states, colors);
            radioButton.setButtonTintList(colorStateList);
            radioButton.setTextColor(colorStateList);
        }

        radioButton.invalidate();
    }

    private void setButtonTextStyle(AppCompatRadioButton radioButton) {
        if (fontResource != null) {
            radioButton.setTypeface(ResourcesCompat.getFont(getContext(), fontResource));
        }

        if (fontSize != null) {
            // fontSize is a dimension resource id. Its resolved pixel value is applied as
            // COMPLEX_UNIT_PX so it is not scaled a second time.
            radioButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(fontSize));
        }
    }

    /**
     * Can be set before or after setContent, because the forwarders read the field when an event
     * fires. The nested-group listener skips a null target, but the single-group forwarders call
     * it without a check.
     */
    public void setOnGroupCheckedChangeListener(OnGroupCheckedChangeListener listener) {
        this.mOnGroupCheckedChangeListener = listener;
    }

    /**
     * A dimension resource id, not a size in pixels or sp.
     */
    public void setFontSize(int fontSize) {
        this.fontSize = fontSize;
    }

}
