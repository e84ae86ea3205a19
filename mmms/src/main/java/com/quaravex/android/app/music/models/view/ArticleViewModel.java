/*
 * Adds an optional price to the id-bearing model and turns it into display text. hasPrice gates
 * composePriceText. A money price becomes the free sign for "0" or an amount with the currency
 * sign, a credit price becomes an amount with the credit sign, and anything else becomes null.
 */
package com.quaravex.android.app.music.models.view;

import com.quaravex.android.app.music.R;
import com.quaravex.android.app.music.application.MmmsApplication;
import com.quaravex.android.app.music.constants.Constants;

import java.text.NumberFormat;
import java.text.ParseException;

public abstract class ArticleViewModel extends IdViewModel
{
    protected PriceViewModel price;

    public PriceViewModel getPrice()
    {
        return price;
    }

    public void setPrice(PriceViewModel price)
    {
        this.price = price;
    }

    /**
     * A price counts only when it has a type and a non-empty amount string.
     */
    public boolean hasPrice()
    {
        return (price != null &&
                price.getPriceType() != null &&
                price.getPrice() != null &&
                price.getPrice().length() != 0);
    }

    /**
     * Returns null when there is no price, or when its type is neither MONEY nor CREDIT.
     */
    public String composePriceText()
    {
        String priceText = null;

        if (hasPrice())
        {
            switch (price.getPriceType())
            {
                case MONEY:
                    // Only the exact string "0" counts as free; "0.00" goes down the formatting
                    // path instead.
                    if (price.getPrice().equals("0"))
                    {
                        priceText = MmmsApplication.getInstance().getApplicationContext().getString(R.string.gratis_sign);
                    }
                    else
                    {
                        String formattedPrice = price.getPrice();

                        // A resource flag decides whether the amount is reformatted at all.
                        if (MmmsApplication.getInstance().getResources().getBoolean(R.bool.format_money_enabled))
                        {
                            try
                            {
                                double priceValue = NumberFormat.getInstance(Constants.APP_LOCALE).parse(formattedPrice).doubleValue();

                                // Only amounts with a fractional part, parsed in the app locale,
                                // go through FORMAT_MONEY; a whole amount such as 5 keeps its
                                // original string.
                                if (priceValue % 1 > 0)
                                {
                                    formattedPrice = String.format(Constants.APP_LOCALE, Constants.Resources.FORMAT_MONEY, priceValue);
                                }
                            }
                            catch (ParseException e)
                            {
                                // On a parse failure the raw string is kept and is still shown
                                // with the currency sign.
                                e.printStackTrace();
                            }
                        }

                        priceText = String.format(Constants.Resources.FORMAT_CURRENCY_SIGN, formattedPrice, Constants.Resources.CURRENCY_SIGN);
                    }
                    break;

                case CREDIT:
                    priceText = String.format(Constants.Resources.FORMAT_CREDIT_SIGN, price.getPrice(), Constants.Resources.CREDIT_SIGN);
                    break;

                default:
                    break;
            }
        }

        return priceText;
    }

    /**
     * Always formats the integer 0, a space and the currency sign, regardless of any stored price.
     */
    public String composeZeroCurrencyPriceText()
    {
        return (String.format("%1$s %2$s", 0, Constants.Resources.CURRENCY_SIGN));
    }


}
