/*
 * An image button that shows either a remote picture or a drawable, chosen by the string given to
 * setContent, and passes all layout settings to ViewAttributes static helpers. A string starting
 * with "http" starts an asynchronous decode through Fresco's image pipeline, and the bitmap is set
 * on the UI thread when it arrives. Any other string is turned into a drawable resource id and set
 * at once. Visibility is decided before either path, from whether the string is empty, and the
 * class keeps no fields of its own.
 */
package com.quaravex.nitro.templates;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageButton;

import com.facebook.common.executors.UiThreadImmediateExecutorService;
import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.request.ImageRequest;

import app.renderutil.ViewAttributes;

import com.quaravex.nitro.tools.Utils;

/**
 * Image button whose picture comes from a URL or a drawable name and whose layout is driven
 * through the DynamicView interface.
 */
public class DynamicImageButton extends AppCompatImageButton implements DynamicView {

    /**
     * These match AppCompatImageButton's constructors for building in code or inflating from XML.
     */
    public DynamicImageButton(Context context) {
        super(context);
        _init();
    }

    public DynamicImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        _init();
    }

    public DynamicImageButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private void _init() {
    }

    @Override
    public void setContent(Object value) {

        // Null leaves the image and the visibility as they were.
        if (value == null) {
            return;
        }

        // Only String values are accepted; any other type fails this cast with ClassCastException.
        String stringValue = (String) value;
        // An empty string hides the button.
        setVisibility(TextUtils.isEmpty(stringValue) ? View.GONE : View.VISIBLE);

        // Values beginning with "http", which includes "https", are fetched through Fresco's
        // image pipeline; anything else is treated as a drawable resource name such as "ic_play".
        if (value instanceof String && stringValue.startsWith("http")) {
            // fetchDecodedImage gets a null caller context, and the subscriber runs on
            // UiThreadImmediateExecutorService, which calls it at once when already on the UI
            // thread and otherwise posts it there, so setImageBitmap only runs on the UI thread.
            Fresco.getImagePipeline().fetchDecodedImage(ImageRequest.fromUri(Uri.parse(stringValue)), null).subscribe(new BaseBitmapDataSubscriber() {
                // The copy is made with isMutable false, so the bitmap shown is immutable.
                @Override
                protected void onNewResultImpl(Bitmap bitmap) {
                    // The pipeline may recycle its bitmap once this returns, so a copy is shown.
                    setImageBitmap(bitmap.copy(bitmap.getConfig(), false));
                }

                // A failed fetch leaves the previous image in place, and the button stays visible
                // because visibility was set before the request.
                @Override
                protected void onFailureImpl(DataSource<CloseableReference<CloseableImage>> dataSource) {
                }
            }, UiThreadImmediateExecutorService.getInstance());
        } else {
            // This path runs synchronously; an empty string, already hidden above, also reaches
            // the lookup here.
            this.setImageResource(Utils.getDrawableResourceId(stringValue));
        }
    }

    @Override
    public String getTranslatedStringById(int resId) {
        // Uses the shared helper so every dynamic view translates ids the same way.
        return DynamicViewHelper.translateStringById(this, resId);
    }

    @Override
    public void setAnimateLayoutChanges(String value) {
        // From here each setter forwards this view and its raw value to one ViewAttributes helper,
        // with no checks in this class.
        ViewAttributes.setLayoutTransition(this, value);
    }

    @Override
    public void setBackgroundColor(String value) {
        // Overloads View.setBackgroundColor(int); only the String form goes through
        // ViewAttributes.
        ViewAttributes.setBackgroundColor(this, value);
    }

    @Override
    public void setBackgroundResourceName(String value) {
        ViewAttributes.setBackgroundDrawable(this, value);
    }

    @Override
    public void setCollapseMode(String value) {
        ViewAttributes.setCollapseMode(this, value);
    }

    @Override
    public void setCoordinatorBehavior(String value) {
        ViewAttributes.setBehavior(this, value);
    }

    @Override
    public void setDimenHeight(String id) {
        ViewAttributes.setHeightDimen(this, id);
    }

    @Override
    public void setDimenPaddingEnd(String id) {
        ViewAttributes.setPaddingEndDimen(this, id);
    }

    @Override
    public void setDimenPaddingStart(String id) {
        ViewAttributes.setPaddingStartDimen(this, id);
    }

    @Override
    public void setDimenWidth(String id) {
        ViewAttributes.setWidthDimen(this, id);
    }

    @Override
    public void setElevation(String value) {
        // Overloads View.setElevation(float), which an int or float argument still reaches.
        ViewAttributes.setElevation(this, value);
    }

    @Override
    public void setGradientBackground(String value) {
        ViewAttributes.setGradientBackground(this, value);
    }

    @Override
    public void setHeight(String height) {
        ViewAttributes.setHeight(this, height);
    }

    @Override
    public void setMarginBottom(String value) {
        ViewAttributes.setMarginBottom(this, value);
    }

    @Override
    public void setMarginLeft(String value) {
        // Left and right margins go to the start and end helpers rather than to left or right
        // ones.
        ViewAttributes.setMarginStart(this, value);
    }

    @Override
    public void setMarginRight(String value) {
        ViewAttributes.setMarginEnd(this, value);
    }

    @Override
    public void setMarginTop(String value) {
        ViewAttributes.setMarginTop(this, value);
    }

    @Override
    public void setPadding(int value) {
        // One int sets padding through setPaddingAll; the inherited four-int View.setPadding stays
        // outside ViewAttributes.
        ViewAttributes.setPaddingAll(this, value);
    }

    @Override
    public void setPadding(String right) {
        ViewAttributes.setPadding(this, right);
    }

    @Override
    public void setPaddingBottom(int value) {
        ViewAttributes.setPaddingBottom(this, value);
    }

    @Override
    public void setPaddingBottom(String right) {
        ViewAttributes.setPaddingBottom(this, right);
    }

    @Override
    public void setPaddingLeft(int value) {
        // Int left and right padding go to the start and end helpers, while their String overloads
        // go to setPaddingLeft and setPaddingRight.
        ViewAttributes.setPaddingStart(this, value);
    }

    @Override
    public void setPaddingLeft(String right) {
        ViewAttributes.setPaddingLeft(this, right);
    }

    @Override
    public void setPaddingRight(int value) {
        ViewAttributes.setPaddingEnd(this, value);
    }

    @Override
    public void setPaddingRight(String right) {
        ViewAttributes.setPaddingRight(this, right);
    }

    @Override
    public void setPaddingTop(int value) {
        ViewAttributes.setPaddingTop(this, value);
    }

    @Override
    public void setPaddingTop(String right) {
        ViewAttributes.setPaddingTop(this, right);
    }

    @Override
    public void setScrollFlags(String value) {
        ViewAttributes.setScrollFlags(this, value);
    }

    @Override
    public void setWidth(String width) {
        // An image button inherits no setWidth(int), so this String method is the only setWidth on
        // it.
        ViewAttributes.setWidth(this, width);
    }
}
