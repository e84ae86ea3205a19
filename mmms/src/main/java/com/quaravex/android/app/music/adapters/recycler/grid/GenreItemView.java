/*
 * Shows one genre as a square grid cell with a title and an image fetched from the genre's image
 * URL, falling back to a placeholder drawable when there is nothing to fetch or the fetch fails.
 * The constructors read the storage permission, the loading-overlay switch and the fetch size
 * once, and onFinishInflate looks up the child views, so bindData can only run after inflation has
 * finished. When the overlay is enabled, the view registers itself as the image listener, and its
 * fetch callbacks hide the overlay or put up the placeholder.
 */
package com.quaravex.android.app.music.adapters.recycler.grid;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.selnozo.shutterbug.FetchableImageView;
import com.quaravex.android.app.music.R;
import com.quaravex.android.app.music.adapters.recycler.DataBinder;
import com.quaravex.android.app.music.application.MmmsApplication;
import com.quaravex.android.app.music.models.view.GenreViewModel;
import com.quaravex.android.app.music.utils.uri.URLBuilder;
import com.quaravex.android.app.music.views.CustomFontTextView;
import com.quaravex.android.app.music.views.ResizableImageView;

/**
 * Custom {@link android.widget.RelativeLayout} used by the {@link SingleGridAdapter}<br> for
 * displaying the elements of the default grid view
 */
public class GenreItemView extends RelativeLayout implements FetchableImageView.FetchableImageViewListener, DataBinder<GenreViewModel> {
    private CustomFontTextView titleView;
    private ResizableImageView imageView;
    private LinearLayout loadingView;
    /**
     * Read once when the view is built and never re-read, so a permission granted later does not
     * reach views that already exist.
     */
    private boolean permissionGranted;
    private boolean showLoadingPlaceholder;
    private int loadingHeight;

    public GenreItemView(Context context) {
        this(context, null);
    }

    public GenreItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GenreItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        loadSettings();
    }

    private void loadSettings() {
        permissionGranted = ContextCompat.checkSelfPermission(
                MmmsApplication.getInstance(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        ) == PackageManager.PERMISSION_GRANTED;
        showLoadingPlaceholder = getResources().getBoolean(R.bool.show_loading_on_placeholder_enabled);
        // Used as both the width and the height requested from the image fetch.
        loadingHeight = ((int) getResources().getDimension(R.dimen.single_grid_item_loading_height));
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        titleView = (CustomFontTextView) findViewById(R.id.title);
        imageView = (ResizableImageView) findViewById(R.id.image);
        loadingView = (LinearLayout) findViewById(R.id.item_loading);
    }

    @Override
    public void bindData(GenreViewModel item) {
        String imageUrl = item.getImageUrl();
        if (imageUrl != null && imageUrl.length() > 0) {
            imageUrl = URLBuilder.ensureHttpScheme(imageUrl + "?page=genres");  // TODO: don't manually append the uri params
        }
        titleView.setText(item.getTitle());
        // The listener is cleared before each bind, so on a reused cell a pending fetch for the
        // previous genre no longer toggles the overlay; it is set again only when the overlay is
        // shown.
        imageView.setListener(null);
        if (permissionGranted && imageUrl != null && imageUrl.length() > 0) {
            if (showLoadingPlaceholder) {
                setLoadingVisible(true);
                imageView.setListener(this);
            } else {
                // With the overlay disabled no listener is registered, so a failed fetch leaves
                // the image as it is rather than showing the placeholder.
                setLoadingVisible(false);
            }
            imageView.setImage(imageUrl, loadingHeight, loadingHeight);
        } else {
            // Reached when the permission is missing or the URL is null or empty, in which case no
            // fetch is started.
            showPlaceholder();
        }
    }

    @Override
    public void onImageFetched(Bitmap bitmap, String uri) {
        setLoadingVisible(false);
    }

    @Override
    public void onImageFailure(String uri) {
        showPlaceholder();
    }

    private void showPlaceholder() {
        setLoadingVisible(false);
        imageView.setImageResource(R.drawable.placeholder_image);
    }

    private void setLoadingVisible(boolean visible) {
        loadingView.setVisibility((visible) ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // super.onMeasure still measures the children with the original specs; only this view's
        // own size is overridden, e.g. a 360 px wide spec yields 360 x 360.
        int squareViewSize = MeasureSpec.getSize(widthMeasureSpec); // using width value for both to keep the view square
        setMeasuredDimension(squareViewSize, squareViewSize);
    }
}
