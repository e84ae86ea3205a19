/*
 * Shows an image from one of several kinds of content: an http string or Uri loaded through
 * Fresco, a drawable resource name, or a Drawable object. It also applies template layout
 * attributes by passing each one to ViewAttributes. setContent picks the loading path from the
 * content's type, and for remote loads it attaches one shared controller listener that reacts to
 * the load result. On failure the listener retries once with content set earlier through
 * setAlternativeContent; on success it either resizes the view to the image or hides an optional
 * progress bar. The scale type, failure image and fit flag are kept in fields and applied when
 * setContent runs, so they should be set before it.
 */
package com.quaravex.nitro.templates;

import android.content.Context;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.image.ImageInfo;
import com.quaravex.nitro.R;
import com.quaravex.nitro.tools.Utils;

import app.renderutil.ViewAttributes;

public class DynamicImageView extends SimpleDraweeView implements DynamicView {

    public static final String NO_CONTENT = "https://no_content";

    public static final String KEY_IMAGE_URL = "imageUrl";
    public static final String KEY_ALTERNATIVE_IMAGE = "alternativeImage";

    public static final String KEY_IMAGE_WIDTH = "imageWidth";
    public static final String KEY_IMAGE_HEIGHT = "imageHeight";

    /**
     * One listener instance serves every remote load, so its alternative content and fit flag
     * carry over from one setContent call to the next until they are changed.
     */
    protected ImageViewControllerListener mControllerListener = new ImageViewControllerListener();
    protected ScalingUtils.ScaleType scaleType;
    protected ProgressBar progressBar;
    /**
     * setContent reapplies this to the hierarchy on every call, so a value chosen through
     * setFailureImage stays in effect across new controllers.
     */
    private int failureRes = R.drawable.ic_image_placeholder;

    public DynamicImageView(Context context) {
        super(context);
    }

    public DynamicImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DynamicImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Used only when a remote load fails, and it stays set for later setContent calls until it is
     * replaced.
     */
    public void setAlternativeContent(Object alternativeContent) {
        mControllerListener.setAlternativeContent(alternativeContent);
    }

    @Override
    public void setContent(Object content) {
        // Passes fitImage false, so a finished remote load hides the progress bar instead of
        // resizing the view.
        setContent(content, false);
    }

    public void setFailureImage(int failureRes) {
        // Stored as well as applied because setContent resets the failure image from this field
        // each time.
        this.failureRes = failureRes;
        getHierarchy().setFailureImage(this.failureRes, ScalingUtils.ScaleType.CENTER_CROP);
    }

    public void setPlaceHolderProgressBar(ProgressBar progressBar) {
        // Hidden only in onFinalImageSet when fit mode is off; nothing here makes it visible.
        this.progressBar = progressBar;
    }

    public void setPlaceholderImage(int resourceId) {
        getHierarchy().setPlaceholderImage(resourceId, ScalingUtils.ScaleType.CENTER_CROP);
    }

    @Override
    public String getTranslatedStringById(int resourceId) {
        return DynamicViewHelper.translateStringById(this, resourceId);
    }

    @Override
    public void setBackgroundColor(String color) {
        ViewAttributes.setBackgroundColor(this, color);
    }

    @Override
    public void setBackgroundResourceName(String resName) {
        ViewAttributes.setBackgroundDrawable(this, resName);
    }

    @Override
    public void setCollapseMode(String value) {
        ViewAttributes.setCollapseMode(this, value);
    }

    @Override
    public void setCoordinatorBehavior(String behavior) {
        ViewAttributes.setBehavior(this, behavior);
    }

    @Override
    public void setDimenHeight(String value) {
        ViewAttributes.setHeightDimen(this, value);
    }

    @Override
    public void setDimenPaddingEnd(String dimenRes) {
        ViewAttributes.setPaddingEndDimen(this, dimenRes);
    }

    @Override
    public void setDimenPaddingStart(String dimenRes) {
        ViewAttributes.setPaddingStartDimen(this, dimenRes);
    }

    @Override
    public void setDimenWidth(String value) {
        ViewAttributes.setWidthDimen(this, value);
    }

    @Override
    public void setElevation(String value) {
        ViewAttributes.setElevation(this, value);
    }

    @Override
    public void setGradientBackground(String value) {
        ViewAttributes.setGradientBackground(this, value);
    }

    @Override
    public void setHeight(String value) {
        ViewAttributes.setHeight(this, value);
    }

    @Override
    public void setMarginBottom(String value) {
        ViewAttributes.setMarginBottom(this, value);
    }

    @Override
    public void setMarginLeft(String value) {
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
    public void setPadding(String value) {
        ViewAttributes.setPadding(this, value);
    }

    @Override
    public void setPadding(int value) {
        ViewAttributes.setPaddingAll(this, value);
    }

    @Override
    public void setPaddingLeft(String value) {
        ViewAttributes.setPaddingLeft(this, value);
    }

    /**
     * The int overloads send left and right to start and end padding, while the String overloads
     * keep left and right.
     */
    @Override
    public void setPaddingLeft(int value) {
        ViewAttributes.setPaddingStart(this, value);
    }

    @Override
    public void setPaddingRight(String value) {
        ViewAttributes.setPaddingRight(this, value);
    }

    @Override
    public void setPaddingRight(int value) {
        ViewAttributes.setPaddingEnd(this, value);
    }

    @Override
    public void setPaddingTop(String value) {
        ViewAttributes.setPaddingTop(this, value);
    }

    @Override
    public void setPaddingTop(int value) {
        ViewAttributes.setPaddingTop(this, value);
    }

    @Override
    public void setPaddingBottom(String value) {
        ViewAttributes.setPaddingBottom(this, value);
    }

    @Override
    public void setPaddingBottom(int value) {
        ViewAttributes.setPaddingBottom(this, value);
    }

    @Override
    public void setScrollFlags(String value) {
        ViewAttributes.setScrollFlags(this, value);
    }

    @Override
    public void setAnimateLayoutChanges(String transition) {
        ViewAttributes.setLayoutTransition(this, transition);
    }

    @Override
    public void setWidth(String value) {
        ViewAttributes.setWidth(this, value);
    }


    /**
     * Only stores the value, which takes effect on the next setContent call. Matching ignores
     * case, so "fit_center" becomes FIT_CENTER. An empty string or a name with no matching field
     * leaves the previous scale type in place.
     */
    public void setScaleType(String scaleType){
        if(this.getHierarchy() == null || TextUtils.isEmpty(scaleType)){
            return;
        }
        // Looks up the scale type constant by its upper-cased field name
        ScalingUtils.ScaleType scaleTypeStatic = (ScalingUtils.ScaleType) Utils.getStaticFieldValue(ScalingUtils.ScaleType.class, scaleType.toUpperCase());
        if(scaleTypeStatic == null){
            return;
        }
        this.scaleType = scaleTypeStatic;
    }

    public void updateImageViewSize(ImageInfo imageInfo){
        if(imageInfo != null){
            // The width wraps and the height comes from the image height read as dp, and the
            // aspect ratio keeps the proportions. For example, a 400x200 image gets height
            // dpToPx(200) and ratio 2.0.
            this.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
            this.getLayoutParams().height = Utils.dpToPx(imageInfo.getHeight());
            this.setAspectRatio((float) imageInfo.getWidth() / (float)imageInfo.getHeight());
        }
    }


    /**
     * Inner class so its callbacks can call the outer view's setContent, updateImageViewSize and
     * progressBar.
     */
    public class ImageViewControllerListener extends BaseControllerListener<Object> {
        protected boolean mFitImage = false;
        private Object mAlternativeContent = null;
        private boolean mAlternativeLoading = false;

        private void setAlternativeContent(Object alternativeContent) {
            this.mAlternativeContent = alternativeContent;
        }

        private void setFitImage(boolean fitImage) {
            this.mFitImage = fitImage;
        }

        @Override
        public void onFailure(String id, Throwable throwable) {
            // Limits the fallback to one attempt. The flag is set after setContent because
            // setContent clears it; if the alternative also fails, the flag is already true, so it
            // does not retry again.
            if (mAlternativeContent != null && !mAlternativeLoading) {
                setContent(mAlternativeContent);
                mAlternativeLoading = true;
            }
        }

        @Override
        public void onIntermediateImageSet(String id, Object imageInfo) {
            // In fit mode intermediate images also resize the view, so its size follows each stage
            // of a progressive load.
            if (mFitImage)
                updateImageViewSize((ImageInfo) imageInfo);

        }

        @Override
        public void onFinalImageSet(String id, Object imageInfo, Animatable animatable) {

            // In fit mode the progress bar is left as it is.
            if(mFitImage){
                updateImageViewSize((ImageInfo) imageInfo);
            }else{
                if(progressBar != null){
                    progressBar.setVisibility(GONE);
                }
            }

        }
    }

    public void setContent(Object content, boolean fitImage) {
        // Visible only for non-null, non-empty content. Processing continues either way, so null
        // content still reaches the Drawable branch below.
        setVisibility(Utils.visibilityFromBoolean(!"".equals(content) && content != null));

        getHierarchy().setFailureImage(failureRes, ScalingUtils.ScaleType.CENTER_CROP);

        mControllerListener.setFitImage(fitImage);
        // Clears the retry flag so each new request gets its own single fallback attempt.
        mControllerListener.mAlternativeLoading = false;


        // A null scale type leaves the hierarchy's current actual-image scale type unchanged.
        if(scaleType != null)
            getHierarchy().setActualImageScaleType(scaleType);

        if (content instanceof String && ((String) content).startsWith("http") || content instanceof Uri) {

            DraweeController controller = Fresco.newDraweeControllerBuilder()
                    .setUri(content.toString())
                    .setControllerListener(mControllerListener)
                    .setOldController(this.getController())
                    .build();

            setController(controller);

        } else if (content instanceof String) {

            // Any other string is taken as a drawable resource name and resolved by Utils.
            setImageResource(Utils.getDrawableResourceId((String) content));

        } else {

            // Other types go through a Drawable cast. A null casts without error, so
            // setImageDrawable receives null. A non-Drawable object throws ClassCastException,
            // which is caught here and replaced by the placeholder.
            try {
                setImageDrawable((Drawable) content);
            } catch (Exception e) {
                setImageResource(R.drawable.ic_image_placeholder);
            }
        }
    }
}
