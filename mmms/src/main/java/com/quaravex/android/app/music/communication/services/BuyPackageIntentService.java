/*
 * Buys a package with a POST whose path carries the package id and whose query carries the other
 * fields of a PaymentOptionViewModel passed in the intent. Any status below 300 counts as success.
 * No response data is returned, so callers see only the result code and the sender name.
 */
package com.quaravex.android.app.music.communication.services;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.quaravex.android.app.music.communication.http.HttpResponse;
import com.quaravex.android.app.music.models.view.PaymentOptionViewModel;
import com.quaravex.android.app.music.utils.log.Logger;
import com.quaravex.android.app.music.utils.uri.URLBuilder;

import java.io.IOException;
import java.net.URL;

import org.json.JSONException;

public class BuyPackageIntentService extends AbstractRestApiIntentService {
    /**
     * Fully qualified class name, which is also the sender string that result receivers see.
     */
    public static final String NAME = BuyPackageIntentService.class.getName();

    public static final String PARAM_PAYMENT_OPTION = "paymentOption";

    public static Intent newIntent(Context context, PaymentOptionViewModel paymentOption) {
        Intent intent = new Intent(context, BuyPackageIntentService.class);
        intent.putExtra(PARAM_PAYMENT_OPTION, paymentOption);

        return intent;
    }

    public BuyPackageIntentService() {
        super(NAME);
    }

    @Override
    protected RestApiRequest buildRequestUrl(Intent intent, Bundle resultData) {
        // A missing extra leaves paymentOption null; the NullPointerException is caught in
        // onHandleIntent and reported as RESULT_CANCELED.
        PaymentOptionViewModel paymentOption = intent.getParcelableExtra(PARAM_PAYMENT_OPTION);

        final String path = "/api/purchase/package/" + paymentOption.getPackageId();
        // The %d slots need integral durationValue, amount and initialCredits; a non-integral
        // value makes String.format throw, which again ends as RESULT_CANCELED.
        final String query = String.format(
                "purchaseId=%1$s&durationUnit=%2$s&durationValue=%3$d&amount=%4$d&initialCredits=%5$d&clientType=APP",
                paymentOption.getPurchaseId(), paymentOption.getDurationUnit(), paymentOption.getDurationValue(), paymentOption.getAmount(),
                paymentOption.getInitialCredits());
        URL purchasePackageUrl = URLBuilder.defaultRESTApiURLBuilder()
                .setPath(path)
                .setQuery(query)
                .build();

        return new RestApiRequest(purchasePackageUrl, RestApiRequestType.POST, false);
    }

    @Override
    protected int processHttpResponse(HttpResponse httpResponse, Intent intent, Bundle resultData) throws JSONException {
        int result = Activity.RESULT_CANCELED;

        int statusCode = httpResponse.getStatusCode();
        // For example, 200 or 201 give RESULT_OK, while 302, 404 or 500 give RESULT_CANCELED.
        if (statusCode < 300) {
            result = Activity.RESULT_OK;
        }

        return result;
    }

    @Override
    protected void processException(Exception ex, Intent intent, Bundle resultData) {
        // Both branches only log, and resultData stays empty.
        if (IOException.class.equals(ex.getClass())) {
            Logger.error(getNameScopedOnHandleIntentString(), ex);
        } else {
            Logger.error(getNameScopedOnHandleIntentString(), ex);
        }
    }
}
