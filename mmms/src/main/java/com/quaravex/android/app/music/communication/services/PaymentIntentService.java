/*
 * Sends a POST purchase request for one article and turns the server's HTTP status into an
 * Activity result code plus result bundle entries. newIntent packs the article and the payment
 * option as parcelable extras. buildRequestUrl puts the article id in the path and the payment
 * option fields in the query. Statuses 200 and 220 parse the returned wallet items into a list and
 * set an info flag, while 204, 230 and 430 set an error reason and return RESULT_CANCELED.
 * createRequestResultLogMessageInfo maps the same statuses to log messages.
 */
package com.quaravex.android.app.music.communication.services;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.quaravex.android.app.music.R;
import com.quaravex.android.app.music.communication.http.HttpResponse;
import com.quaravex.android.app.music.models.view.PaymentOptionViewModel;
import com.quaravex.android.app.music.models.view.TrackViewModel;
import com.quaravex.android.app.music.models.view.WalletItemDTO;
import com.quaravex.android.app.music.utils.log.Logger;
import com.quaravex.android.app.music.utils.uri.URLBuilder;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This service is responsible for doing the payment.
 */
public class PaymentIntentService extends
		AbstractRestApiIntentService {

	public static final String NAME = "PaymentIntentService";
	
	/**
	 * Set only on the RESULT_OK paths: 1 for status 200 and 2 for status 220.
	 */
	public static final String RESULT_INFO = "info";
	public static final int RESULT_INFO_DEFAULT = 1;
	public static final int RESULT_INFO_ALREADY_PURCHASED = 2;

	public static final String RESULT_WALLET_ITEMS = "walletItems";

	/**
	 * Set only on RESULT_CANCELED paths: 1 for 204, 2 for 230 and 3 for 430. Any other status
	 * leaves this key absent.
	 */
	public static final String RESULT_ERROR_REASON = "errorReason";
	public static final int RESULT_ERROR_REASON_PURCHASE_SUCCESSFUL_NO_WALLET_ITEMS_RETURNED = 1;
	public static final int RESULT_ERROR_REASON_ALBUM_HAS_TRACKS_ALREADY_PURCHASED = 2;
	public static final int RESULT_ERROR_REASON_MSISDN_OUT_OF_CHARGE = 3;

	public static final String PARAM_ARTICLE = "article";
	public static final String PARAM_PAYMENT_OPTION = "paymentOption";

	public static Intent newIntent(Context context, TrackViewModel t,
			PaymentOptionViewModel p) {
		final Intent intent = new Intent(context, PaymentIntentService.class);

		intent.putExtra(PARAM_ARTICLE, t);
		intent.putExtra(PARAM_PAYMENT_OPTION, p);
		return intent;
	}

	public PaymentIntentService() {
		super(NAME);
	}

	@Override
	protected boolean validateInputParameters(final Intent intent,
			final Bundle resultBundle) {
		// Returns false only when the article extra is absent; the payment option extra is not
		// checked here.
		if (!intent.hasExtra(PARAM_ARTICLE)) {
			return false;
		}
		return true;
	}

	@Override
	protected RestApiRequest buildRequestUrl(final Intent intent,
			final Bundle resultBundle) {

		// The article id becomes the last path segment, so id 42 gives /api/purchase/article/42.
		final TrackViewModel a = intent.getParcelableExtra(PARAM_ARTICLE);
		final PaymentOptionViewModel p = intent
				.getParcelableExtra(PARAM_PAYMENT_OPTION);

		// The numbered format slots fix the order of the query parameters. The %d slots for
		// duration value, amount and initial credits need integral values, or String.format throws
		// IllegalFormatConversionException.
		final URL url = URLBuilder
				.defaultRESTApiURLBuilder()
				.setPath("/api/purchase/article/" + a.getId())
				.setQuery(
						String.format(
								"purchaseId=%1$s&durationUnit=%2$s&durationValue=%3$d&purchaseTypeStr=%4$s&amount=%5$d&packageId=%6$s&initialCredits=%7$d&campaignId=%8$s&clientType=APP",
								p.getPurchaseId(), p.getDurationUnit(),
								p.getDurationValue(), p.getPurchaseType()
										.toString(), p.getAmount(),
								p.getPackageId(), p.getInitialCredits(),
								p.getCampaignId())).build();

		return new RestApiRequest(url, RestApiRequestType.POST, false);
	}

	@Override
	protected int processHttpResponse(final HttpResponse response,
			final Intent intent, final Bundle resultBundle)
			throws JSONException {
		final int statusCode = response.getStatusCode();
		final String responseString = response.getResponse();

		switch (statusCode) {
		// The body must be a JSON object with a relatedWalletItems array. If the array is missing,
		// getJSONArray throws JSONException, which leaves this method through its throws clause.
		case 200: {
			final JSONObject responseObject = new JSONObject(responseString);
			final JSONArray walletItemsArray = responseObject
					.getJSONArray("relatedWalletItems");

			parseWalletItems(resultBundle, walletItemsArray);
			resultBundle
					.putInt(RESULT_INFO, RESULT_INFO_DEFAULT);
			return Activity.RESULT_OK;
		}
		// No body is read here. The result is RESULT_CANCELED with reason 1, so callers must check
		// RESULT_ERROR_REASON to tell this case from a failed purchase.
		case 204: {
			resultBundle
					.putInt(
							RESULT_ERROR_REASON,
							RESULT_ERROR_REASON_PURCHASE_SUCCESSFUL_NO_WALLET_ITEMS_RETURNED);
			return Activity.RESULT_CANCELED;
		}
		// Unlike status 200, the whole body here is a bare JSON array of wallet items.
		case 220: {
			final JSONArray walletItemsArray = new JSONArray(responseString);

			parseWalletItems(resultBundle, walletItemsArray);
			resultBundle
					.putInt(RESULT_INFO, RESULT_INFO_ALREADY_PURCHASED);
			return Activity.RESULT_OK;
		}
		case 230: {
			resultBundle
					.putInt(
							RESULT_ERROR_REASON,
							RESULT_ERROR_REASON_ALBUM_HAS_TRACKS_ALREADY_PURCHASED);
			return Activity.RESULT_CANCELED;
		}
		case 430: {
			resultBundle.putInt(RESULT_ERROR_REASON,
					RESULT_ERROR_REASON_MSISDN_OUT_OF_CHARGE);
			return Activity.RESULT_CANCELED;
		}
		}

		// Any other status, including 420 and 500, returns RESULT_CANCELED with neither
		// RESULT_INFO nor RESULT_ERROR_REASON set.
		return Activity.RESULT_CANCELED;
	}

	/**
	 * Parses each element into a WalletItemDTO in array order and stores the list under
	 * RESULT_WALLET_ITEMS. An empty array stores an empty list, and a malformed element throws
	 * JSONException before anything is stored.
	 */
	private int parseWalletItems(final Bundle resultBundle,
			final JSONArray walletItemsArray) throws JSONException {
		final ArrayList<WalletItemDTO> walletItems = new ArrayList<WalletItemDTO>();

		for (int i = 0; i < walletItemsArray.length(); i++) {
			final WalletItemDTO walletItem = WalletItemDTO
					.parseJSON(walletItemsArray.getJSONObject(i));
			walletItems.add(walletItem);
		}
		resultBundle.putParcelableArrayList(RESULT_WALLET_ITEMS, walletItems);
		return Activity.RESULT_OK;
	}

	/**
	 * Every exception type is logged under the scoped handler name, and nothing is put in the
	 * result bundle.
	 */
	@Override
	protected void processException(final Exception e, final Intent intent,
			final Bundle resultBundle) {
		if (JSONException.class.equals(e.getClass())) {
			Logger.error(getNameScopedOnHandleIntentString(), e);
		} else if (IOException.class.equals(e.getClass())) {
			Logger.error(getNameScopedOnHandleIntentString(), e);
		} else {
			Logger.error(getNameScopedOnHandleIntentString(), e);
		}
	}

	/**
	 * Returns a message for 200, 204, 220 and 230, and null for 420, 430 and 500. Any other status
	 * gets a message with the code filled in, for example 503.
	 */
	@Override
	protected String createRequestResultLogMessageInfo(final HttpResponse response) {
		String result = null;

		final int statusCode = response.getStatusCode();
		switch (statusCode) {
			case 200: {
				result = getString(R.string.paymentIntentService_paymentSuccessfulWalletItemsReturned);
				break;
			}
			case 204: {
				result = getString(R.string.paymentIntentService_paymentSuccessfulNoWalletItemsReturned);
				break;
			}
			case 220: {
				result = getString(R.string.paymentIntentService_alreadyPurchased);
				break;
			}
			case 230: {
				result = getString(R.string.paymentIntentService_albumHasTracksAlreadyPurchased);
				break;
			}
			case 430: {
				// message unspecified
				break;
			}
			case 420: {
				// message unspecified
				break;
			}
			case 500: {
				// message unspecified
				break;
			}
			default: {
				result = getString(R.string.getPaymentOptionsIntentService_unhandledStatusCodeReturned, statusCode);
				break;
			}
		}

		return result;
	}
}
