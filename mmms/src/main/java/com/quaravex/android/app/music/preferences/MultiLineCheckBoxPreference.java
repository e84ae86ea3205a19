/*
 * A checkbox preference whose title may wrap over several lines and whose checkbox is drawn with a
 * green drawable from the app's resources.
 */
package com.quaravex.android.app.music.preferences;

import android.content.Context;
import android.preference.CheckBoxPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.quaravex.android.app.music.R;

public class MultiLineCheckBoxPreference extends CheckBoxPreference {
	
	public MultiLineCheckBoxPreference(Context context) {
		super(context);
	}
	
	public MultiLineCheckBoxPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public MultiLineCheckBoxPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	protected void onBindView(View view) {
        super.onBindView(view);
        
        // The title is null-checked, but the checkbox is not, so the bound layout must contain
        // android.R.id.checkbox.
        TextView title = (TextView)view.findViewById(android.R.id.title);
        if (title != null) {
        	title.setSingleLine(false);
        }
        
        CheckBox checkBox = (CheckBox) view.findViewById(android.R.id.checkbox);
        checkBox.setButtonDrawable(R.drawable.checkbox_green);
    }
}
