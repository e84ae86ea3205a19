package com.quaravex.nitro.templates.carousel;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import com.google.gson.JsonObject;
import com.quaravex.nitro.Library;
import com.quaravex.nitro.NitroApplication;
import com.quaravex.nitro.templates.DynamicImageView;
import com.quaravex.nitro.tools.Utils;

import java.util.HashMap;

/**
 * One image page per carousel item. In looping mode there are LOOPING_PAGE_COUNT pages and page p
 * shows item p modulo the item count; in infinite mode page p shows item p. A tap opens the item's
 * clickUrl, or the carousel's click URL when the item has none.
 */
public class CarouselPagerAdapter extends PagerAdapter {
    private static final int LOOPING_PAGE_COUNT = 1000;

    private final Context mContext;
    private final ViewPagerDataSource mDataSource;
    private boolean mIsInfinite;
    private Integer mImageWidth;
    private Integer mImageHeight;
    private boolean mUseCustomImages;

    public CarouselPagerAdapter(Context context, ViewPagerDataSource dataSource, boolean isInfinite) {
        mContext = context;
        mDataSource = dataSource;
        mIsInfinite = isInfinite;
    }

    public void setImageWidth(Integer imageWidth) {
        mImageWidth = imageWidth;
    }

    public void setImageHeight(Integer imageHeight) {
        mImageHeight = imageHeight;
    }

    /**
     * Custom images are the configuration images whose customProperties.id is the item's id.
     */
    public void setUseCustomImages(boolean useCustomImages) {
        mUseCustomImages = useCustomImages;
    }

    public void setIsInfinite(boolean isInfinite) {
        mIsInfinite = isInfinite;
        notifyDataSetChanged();
    }

    public int getRealCount() {
        return mDataSource.getItemCount();
    }

    @Override
    public int getCount() {
        int realCount = getRealCount();
        if (mIsInfinite) {
            return realCount;
        }
        return realCount > 0 ? LOOPING_PAGE_COUNT : 0;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        DynamicImageView imageView = new DynamicImageView(mContext);
        int realCount = getRealCount();
        JsonObject item = realCount > 0 ? mDataSource.getItemAt(mIsInfinite ? position : position % realCount) : null;
        if (item != null) {
            HashMap<String, Object> data = Utils.toMap(item);
            String imageUrl = mUseCustomImages
                    ? NitroApplication.getInstance().getSettingsManager().getImageByCustomProperty("id", String.valueOf(data.get("id")))
                    : (String) data.get("imageUrl");
            Utils.setImageContent(imageView, imageUrl, null,
                    mImageWidth != null ? mImageWidth : container.getWidth(),
                    mImageHeight != null ? mImageHeight : container.getHeight(), false);
            if (!data.containsKey("clickUrl") && mDataSource.getItemClickUrl() != null) {
                data.put("clickUrl", mDataSource.getItemClickUrl());
            }
            imageView.setOnClickListener(v -> Library.handleClick(mContext, v, "clickUrl", data));
        }
        container.addView(imageView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return imageView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    /**
     * Items arrive after the pages were built, so every page is rebuilt on a data change.
     */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }
}
