/*
 * A grid image cell that prepares the data map before the card binds it. It copies
 * customProperties.id to a top-level id entry. When imageUrl is present, it builds a sized URL
 * under image, then passes the map to the card's setData.
 */
package com.quaravex.nitro.templates;

import android.content.Context;
import android.util.AttributeSet;

import com.quaravex.nitro.R;
import com.quaravex.nitro.tools.Utils;

import java.util.HashMap;

public class RenderableCellGridImage extends RenderableCellCard {

    public RenderableCellGridImage(Context context) {
        super(context);
    }

    public RenderableCellGridImage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RenderableCellGridImage(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setData(HashMap<String, Object> data) {
        final Object id = Utils.getValueByPath(data, "customProperties.id");
        data.put("id", id);

        if (data.containsKey("imageUrl")) {
            // imageWidth and imageHeight must be String values holding integers, such as "120". A
            // missing one falls back to the default_icon_size dimension in pixels.
            final int width = data.containsKey("imageWidth") ? Integer.parseInt((String)data.get("imageWidth")) : getContext().getResources().getDimensionPixelSize(R.dimen.default_icon_size);
            final int height = data.containsKey("imageHeight") ? Integer.parseInt((String)data.get("imageHeight")) : getContext().getResources().getDimensionPixelSize(R.dimen.default_icon_size);
            data.put("image", Utils.getImageUrl(String.valueOf(data.get("imageUrl")), width, height));
        }
        // Runs last so the card binds the map with the added id and image entries.
        super.setData(data);
    }
}
