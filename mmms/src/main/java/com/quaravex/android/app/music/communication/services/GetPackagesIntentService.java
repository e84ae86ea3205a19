/*
 * Fetches the initial payment options and parses each array element into a PaymentOptionViewModel.
 * Options that arrive without a price get a money price derived from their initial credit count.
 * The list is stored under RESULT_PACKAGES. A 204 or any status other than 200 leaves that list
 * empty. The request takes no parameters, so newIntent adds no extras.
 */
package com.quaravex.android.app.music.communication.services;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.quaravex.android.app.music.communication.http.HttpResponse;
import com.quaravex.android.app.music.constants.Constants;
import com.quaravex.android.app.music.models.view.PaymentOptionViewModel;
import com.quaravex.android.app.music.models.view.PriceType;
import com.quaravex.android.app.music.models.view.PriceViewModel;
import com.quaravex.android.app.music.utils.Utils;
import com.quaravex.android.app.music.utils.log.Logger;
import com.quaravex.android.app.music.utils.uri.URLBuilder;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class GetPackagesIntentService extends AbstractRestApiIntentService {

	/* Static. */
	
	// Constants
	public static final int HTTP_STATUS_CODE_NO_PAYMENT_OPTIONS_COULD_BE_RETRIEVED = HttpURLConnection.HTTP_NO_CONTENT;
	public static final int HTTP_STATUS_CODE_PAYMENT_OPTIONS_RETURNED = HttpURLConnection.HTTP_OK;

	// Intent names, both incoming and outgoing.
	public static final String RESULT_PACKAGES = "packages";

	// Package name.
	public static final String NAME = GetPackagesIntentService.class.getName();

	public static Intent newIntent(Context context) {
		return new Intent(context, GetPackagesIntentService.class);
	}

	public GetPackagesIntentService() {
		super(NAME);
	}

	@Override
	protected RestApiRequest buildRequestUrl(Intent intent, Bundle response) {
		
		URL url = URLBuilder.defaultRESTApiURLBuilder().setPath("/api/purchase/initialPaymentOptions").build();
		RestApiRequest restApiRequest = new RestApiRequest(url, RestApiRequestType.GET, false);
		
		return restApiRequest;
	}

	@Override
	protected int processHttpResponse(HttpResponse httpResponse, Intent intent, Bundle response) throws JSONException {
		
		int httpStatusCode = httpResponse.getStatusCode();
		
		// Created before the switch so the bundle always receives a list, which stays empty unless
		// a 200 reply parses.
		ArrayList<PaymentOptionViewModel> packages = new ArrayList<PaymentOptionViewModel>();

		switch (httpStatusCode) {
		// A 204 is treated like any unhandled status and falls through to storing the empty list.
		case HTTP_STATUS_CODE_NO_PAYMENT_OPTIONS_COULD_BE_RETRIEVED:
			// No handling necessary, same as not returning.
			break;
		case HTTP_STATUS_CODE_PAYMENT_OPTIONS_RETURNED:
						
			String packagesResponse = httpResponse.getResponse();
			// A 200 body has to be a JSON array; anything else throws JSONException and nothing is
			// stored.
			JSONArray jsonPackages = new JSONArray(packagesResponse);
			int numberOfPackages = jsonPackages.length();
			
			for (int i = 0; i < numberOfPackages; i++) {

				PaymentOptionViewModel paymentOptionViewModel = PaymentOptionViewModel
						.parseJSON(jsonPackages.optJSONObject(i));

				// Only options sent without a price get a fallback; a price from the server is
				// kept untouched.
				if (paymentOptionViewModel.getPrice() == null) {

					int numberOfCredits = paymentOptionViewModel.getInitialCredits();
					double priceInDouble = 0;

					// Fallback table: 2 credits map to 1.29 and 5 credits to 2.49. Any other count
					// yields 0, which the check below treats as "no price".
					switch (numberOfCredits) {
					case 2:
						priceInDouble = 1.29;
						break;
					case 5:
						priceInDouble = 2.49;
						break;
					default:
						priceInDouble = 0;
						break;
					}

					// Zero marks an unmatched credit count, so such an option is added with its
					// price still null.
					if (priceInDouble != 0) {
						PriceViewModel price = new PriceViewModel();
						price.setPriceType(PriceType.MONEY);
						// The number is formatted for Constants.APP_LOCALE through
						// Utils.toLocaleNumber before it is stored, e.g. 2 credits give 1.29 in
						// that locale's notation.
						price.setPrice(Utils.toLocaleNumber(Double.valueOf(priceInDouble), Constants.APP_LOCALE));
						paymentOptionViewModel.setPrice(price);
					}
				}
				// Every parsed option is added, whether or not it ended up with a price.
				packages.add(paymentOptionViewModel);
			}

			break;

		default:
			break;
		}

		response.putParcelableArrayList(RESULT_PACKAGES, packages);

		// Returns -1 for every status code, including 204 and unhandled ones.
		return -1;
	}

	@Override
	protected void processException(Exception exception, Intent intent, Bundle response) {

		String errorMessage;

		// The exact-class checks send subclasses to the else branch; each branch logs the same
		// scoped message.
		if (JSONException.class.equals(exception.getClass())) {
			errorMessage = getNameScopedOnHandleIntentString();
			Logger.error(errorMessage, exception);
		} else if (IOException.class.equals(exception.getClass())) {
			errorMessage = getNameScopedOnHandleIntentString();
			Logger.error(errorMessage, exception);
		} else {
			errorMessage = getNameScopedOnHandleIntentString();
			Logger.error(errorMessage, exception);
		}
	}
}
