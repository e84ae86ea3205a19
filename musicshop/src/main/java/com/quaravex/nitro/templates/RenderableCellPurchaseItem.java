/*
 * Prepares a purchase history row before the base class binds it. It fills in a release date and a
 * price when they are missing, applies zebra row colouring, and nests a copy of the map with the
 * article state under "data". All derived values are written into the caller's map, and
 * super.setData runs last so it sees them.
 */
package com.quaravex.nitro.templates;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.quaravex.nitro.Library;
import com.quaravex.nitro.R;
import com.quaravex.nitro.tools.CurrencyCode;
import com.quaravex.nitro.tools.Utils;

import java.math.BigDecimal;
import java.util.HashMap;

public class RenderableCellPurchaseItem extends RenderableCellConstraintLayout {

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    @Override
    public void setData(HashMap<String, Object> data) {
        // fill in the release date from the creation or release date when it is missing
        if (!data.containsKey("purchaseReleaseDate") && data.containsKey("creationDate"))
            data.put("purchaseReleaseDate", Utils.formatDateLocalized(Utils.parseMilliSecondDate((String)data.get("creationDate"))));
        else if (!data.containsKey("purchaseReleaseDate") && data.containsKey("releaseDate"))
            data.put("purchaseReleaseDate", Utils.formatDateLocalized(Utils.parseMilliSecondDate((String)data.get("releaseDate"))));

        // formattedWalletPrice always replaces purchasePrice, and an existing purchasePrice is
        // otherwise kept. With neither, a price is built only when both amount and currency are
        // non-empty, for example "4.99" with "EUR" becomes BigDecimal 4.99 with the matching
        // currency code.
        if (data.containsKey("formattedWalletPrice"))
            data.put("purchasePrice", data.get("formattedWalletPrice"));
        else if (!data.containsKey("purchasePrice")) {
            String amountString = Utils.findStringValue(data, "amount");
            String currencyCodeString = Utils.findStringValue(data, "currency");
            if (!TextUtils.isEmpty(amountString) && !TextUtils.isEmpty(currencyCodeString)) {
                data.put("purchasePrice", Utils.formatPrice(new BigDecimal(amountString), CurrencyCode.findByNameOrNull(currencyCodeString)));
            }
        }

        // Colouring applies only when zebraStyle is present and isHeader is absent. position must
        // be an Integer: 3 gives the dark background, while 4 or a missing position gives
        // transparent.
        if (data.containsKey("zebraStyle") && !data.containsKey("isHeader")) {
            if ((data.containsKey("position") && ((Integer) data.get("position")) % 2 != 0) || Utils.toBoolean(data.containsKey("isHeader"))) {
                setBackgroundColor(getResources().getColor(R.color.purchaseHistory_dark_cell_background));
            } else {
                setBackgroundColor(getResources().getColor(R.color.transparent));
            }
        }

        // articleState is put first and then putAll(data) runs, so an articleState already in the
        // map overrides the computed one. The copy is made before "data" is added, so it does not
        // contain itself.
        final HashMap<String, Object> itemData = new HashMap<String, Object>() {
            {
                put("articleState", Library.getStateManager().getArticleState(data));
                putAll(data);
            }
        };

        data.put("data", itemData);
        super.setData(data);
    }

    public RenderableCellPurchaseItem(Context context) {
        super(context);
    }

    public RenderableCellPurchaseItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RenderableCellPurchaseItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
