package com.quaravex.musicshop;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.appcompat.view.ContextThemeWrapper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.quaravex.android.app.music.R;
import com.quaravex.nitro.templates.DynamicTextView;
import com.quaravex.nitro.templates.RenderableCellEditTexts;
import com.quaravex.nitro.templates.RenderableCellText;
import com.quaravex.nitro.templates.RenderableLinearLayout;
import com.quaravex.nitro.templates.gestures.MultiPointerGestureDetector;
import com.quaravex.nitro.tools.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules the templates rest on: JSON properties applied to views, a structure rendered into its templates' layouts. */
@RunWith(NewProcessRunner.class)
@Config(qualifiers = "xhdpi") // 2 px a dp, so the dp conversions show
public class TemplatesTest {

    private final Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);

    @Test
    public void jsonPropertiesReachTheSideOfTheViewTheyName() {
        ViewGroup cell = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.renderable_cell_text, null);
        DynamicTextView text = (DynamicTextView) cell.findViewWithTag("text");
        Utils.applyJsonProperties(text, JsonParser.parseString("{\"marginTop\":\"4\",\"marginLeft\":\"6\",\"marginRight\":\"8\","
                + "\"marginBottom\":\"10\",\"paddingTop\":3,\"paddingLeft\":\"5\",\"backgroundColor\":\"#FF102030\","
                + "\"elevation\":\"high\",\"height\":\"12.5\",\"noSuchProperty\":\"x\"}").getAsJsonObject());

        ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) text.getLayoutParams();
        assertEquals(8, margins.topMargin);
        assertEquals(12, margins.getMarginStart());
        assertEquals(16, margins.getMarginEnd());
        assertEquals(20, margins.bottomMargin);
        assertEquals(6, text.getPaddingTop());
        assertEquals(10, text.getPaddingStart());
        assertEquals(0xFF102030, ((ColorDrawable) text.getBackground()).getColor());
        assertEquals(0f, text.getElevation(), 0f); // not a whole number of dp: left as it was
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, margins.height); // "12.5" does not parse: left as it was
    }

    @Test
    public void aStructuresTemplatesAreInflatedFromTheirLayoutsAndBoundToTheirData() {
        RenderableLinearLayout page = (RenderableLinearLayout) LayoutInflater.from(context).inflate(R.layout.renderable_linear_layout, null);
        JsonObject structure = JsonParser.parseString("{\"name\":\"home\",\"id\":\"h1\",\"substructure\":["
                + "{\"template\":\"NoSuchTemplate\",\"name\":\"lost\"},"
                + "{\"template\":\"RenderableCellText\",\"name\":\"greeting\",\"id\":\"g1\","
                + "\"data\":{\"customProperties\":{\"sections\":\"text\",\"text\":\"Hello\"}}}]}").getAsJsonObject();
        List<Object> rendered = new ArrayList<>();
        page.setJson(structure);
        page.render(null, rendered::add);

        assertEquals(1, page.getChildCount()); // the unknown template is skipped
        RenderableCellText cell = (RenderableCellText) page.getChildAt(0);
        assertEquals("greeting", cell.getStructureName());
        assertEquals("g1", cell.getStructureId());
        assertEquals("home", cell.getRootStructureName());
        TextView text = cell.findViewWithTag("text");
        assertEquals("Hello", text.getText().toString());
        assertEquals(View.VISIBLE, text.getVisibility());
        assertSame(text, page.getViewByViewTagPath("greeting.text"));
        assertEquals(2, rendered.size()); // the child's render, then the page's
        assertTrue(rendered.get(1) == structure);
    }

    @Test
    public void theEditTextsCellShowsTheKeyboardOnEveryBindAndOutlivesItsFocusTarget() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        RenderableCellEditTexts cell = (RenderableCellEditTexts) LayoutInflater.from(context).inflate(R.layout.renderable_cell_edit_texts, null);
        activity.setContentView(cell);
        for (int bind = 0; bind < 2; bind++) {
            cell.setData(new HashMap<>());
            ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
            assertTrue(shadowOf(activity.getSystemService(InputMethodManager.class)).isSoftInputVisible());
        }

        View top = cell.findViewById(R.id.topEditText), bottom = cell.findViewById(R.id.bottomEditText);
        bottom.requestFocus(); // the focus target
        top.requestFocus(); // taken at once: the target asks for it back on the next pass
        ((ViewGroup) cell.getParent()).removeView(cell); // before that pass
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void eachGestureDetectorFollowsItsOwnFingers() {
        MultiPointerGestureDetector detector = MultiPointerGestureDetector.getInstance(() -> { });
        detector.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 20, 0));
        MultiPointerGestureDetector.getInstance(() -> { }); // another view's
        detector.onTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_MOVE, 30, 40, 0));
        assertEquals(30, detector.getCurrentX()[0], 0);
        assertEquals(40, detector.getCurrentY()[0], 0);
    }
}
