/*
 * Fetches the payment options for one article from the REST API and turns the server's status code
 * into result-bundle entries. newIntent stores the article as a parcelable extra, buildRequestUrl
 * reads it back to form a GET on the article's paymentOptions path, and processHttpResponse maps
 * the reply. Status 200 yields a list of payment options and 220 a list of wallet items for an
 * article already bought, while 230 and 204 yield an error reason. The two list cases return -1
 * and every other status returns 0.
 */
package com.quaravex.android.app.music.communication.services;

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
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Returns the payment options determined in 
 * {@link #PARAM_ARTICLE} as 
 * parcelable {@link ArrayList<PaymentOptionViewModel>} on
 *  {@link #RESULT_PAYMENT_OPTIONS}
 * and as int on {@link #RESULT_ERROR_REASON} in case of an error.
 * 
 * For the error reason defines
 * 
 * {@link #RESULT_ERROR_REASON_ALBUM_HAS_TRACKS_ALREADY_PURCHASED}
 * {@link #RESULT_ERROR_REASON_ALBUM_NO_PAYMENT_OPTION_COULD_BE_RETRIEVED}
 * 
 * are available.
 *
 */
public class GetPaymentOptionsIntentService extends AbstractRestApiIntentService {

	public static final String NAME = "GetPaymentOptionsIntentService"; 
	
	public static final String PARAM_ARTICLE = "article";
	
	
	/**
	 * Written only with a result of 0 for status 230 or 204. For 500, 420 and any other code no
	 * reason is written, so callers must allow the key to be absent.
	 */
	public static final String RESULT_ERROR_REASON = "errorReason";
	public static final int RESULT_ERROR_REASON_ALBUM_HAS_TRACKS_ALREADY_PURCHASED = 2;
	public static final int RESULT_ERROR_REASON_ALBUM_NO_PAYMENT_OPTION_COULD_BE_RETRIEVED = 1;
	
	/**
	 * Written only together with a list: RESULT_INFO_DEFAULT with RESULT_PAYMENT_OPTIONS, and
	 * RESULT_INFO_ALREADY_PURCHASED with RESULT_WALLET_ITEMS. The values repeat those of the error
	 * reasons, so only the key tells them apart.
	 */
	public static final String RESULT_INFO = "info";
	public static final int RESULT_INFO_ALREADY_PURCHASED= 2;
	public static final int RESULT_INFO_DEFAULT= 1;
	
	public static final String RESULT_PAYMENT_OPTIONS = "paymentOptions";
	public static final String RESULT_WALLET_ITEMS = "walletItems";
	
	/**
	 * The article must be non-null, because buildRequestUrl calls getId on it without a check.
	 */
	public static Intent newIntent(Context context, TrackViewModel article) {
		Intent intent = new Intent(context, GetPaymentOptionsIntentService.class);
		intent.putExtra(PARAM_ARTICLE, article);
		return intent;
	}


	public GetPaymentOptionsIntentService() {
		super(NAME);
	}
	
	@Override
	protected int processHttpResponse(HttpResponse httpResponse, Intent intent, Bundle resultBundle) throws JSONException {
		int statusCode = httpResponse.getStatusCode();
		String response = httpResponse.getResponse();
		// Parse the payment options or the already purchased wallet items
		// from the JSON response and return -1 with them bundled in
		// RESULT_PAYMENT_OPTIONS or RESULT_WALLET_ITEMS; otherwise return 0.
		switch (statusCode) { 
			case HttpURLConnection.HTTP_OK:
				JSONArray jsonPaymentOptionsArray = new JSONArray(response); 
				ArrayList<PaymentOptionViewModel> paymentOptions = new ArrayList<PaymentOptionViewModel>();
				for (int i = 0; i < jsonPaymentOptionsArray.length(); i++) {
					// optJSONObject yields null for an element that is not an object, and that
					// null is passed to parseJSON. The 220 branch uses getJSONObject instead,
					// which throws JSONException for such an element.
					PaymentOptionViewModel paymentOption = PaymentOptionViewModel.parseJSON(jsonPaymentOptionsArray.optJSONObject(i));
					paymentOptions.add(paymentOption);
				}
				Logger.info(R.string.getPaymentOptionsIntentService_paymentOptions, paymentOptions.size());
				resultBundle.putInt(RESULT_INFO, RESULT_INFO_DEFAULT);
				resultBundle.putParcelableArrayList(RESULT_PAYMENT_OPTIONS, paymentOptions);
				return -1;
				
			// 220 and 230 are not standard HTTP codes. Here the body of a 220 is parsed as a JSON
			// array of wallet items, while a 230 body is ignored.
			case 220: // article already purchased
				JSONArray jsonWalletItemsArray = new JSONArray(response); 
				ArrayList<WalletItemDTO> walletItems = new ArrayList<WalletItemDTO>();
				for (int i = 0; i < jsonWalletItemsArray.length(); i++) {
					WalletItemDTO walletItem = WalletItemDTO.parseJSON(jsonWalletItemsArray.getJSONObject(i));
					walletItems.add(walletItem);
				}
				resultBundle.putInt(RESULT_INFO, RESULT_INFO_ALREADY_PURCHASED);
				resultBundle.putParcelableArrayList(RESULT_WALLET_ITEMS, walletItems);
				return -1;
				
			case 230: // album has tracks already purchased
				resultBundle.putInt(RESULT_ERROR_REASON, RESULT_ERROR_REASON_ALBUM_HAS_TRACKS_ALREADY_PURCHASED);
				return 0;

			case HttpURLConnection.HTTP_NO_CONTENT:
				resultBundle.putInt(RESULT_ERROR_REASON, RESULT_ERROR_REASON_ALBUM_NO_PAYMENT_OPTION_COULD_BE_RETRIEVED);
				return 0;
				
			// 500 and 420 return 0 with nothing bundled and are not logged here. Any other unknown
			// code is logged as unhandled before 0 is returned.
			case HttpURLConnection.HTTP_INTERNAL_ERROR: //500
			case 420:
				break; // this is an error
				
			default:
				Logger.error(R.string.getPaymentOptionsIntentService_unhandledStatusCodeReturned, statusCode);
		}
		return 0;
	}


	@Override
	protected void processException(Exception e, Intent intent,
			Bundle resultBundle) {
		// Each branch logs the exception the same way under the service-scoped name, and nothing
		// goes into the result bundle.
		if (JSONException.class.equals(e.getClass())) {
			Logger.error(getNameScopedOnHandleIntentString(), e);
		} else if (IOException.class.equals(e.getClass())) {
			Logger.error(getNameScopedOnHandleIntentString(), e);
		} else {
			
			Logger.error(getNameScopedOnHandleIntentString(), e);
		}
	}

	@Override
	protected RestApiRequest buildRequestUrl(Intent intent, Bundle resultBundle) {
		TrackViewModel article = intent.getParcelableExtra(PARAM_ARTICLE);

		// For an article whose getId returns 42, the path is /api/purchase/paymentOptions/42 on
		// the default REST API builder.
		URLBuilder urlBuilder = URLBuilder.defaultRESTApiURLBuilder()		
										  .setPath("/api/purchase/paymentOptions/" + article.getId());
		
		URL url = urlBuilder.build();
		RestApiRequest restApiRequest = new RestApiRequest(url, RestApiRequestType.GET, false); 
		return restApiRequest;
	}


	@Override
	protected String createRequestResultLogMessageInfo(HttpResponse response) {
		// Returns null for 420 and 500, so the caller gets no info message for those. Every other
		// status gets a string resource, and unknown codes are formatted into the unhandled
		// message.
		String result = null;
		int statusCode = response.getStatusCode();
		switch (statusCode) { 
			case HttpURLConnection.HTTP_OK:
				result = getString(R.string.getPaymentOptionsIntentService_paymentOptionsReturned);
				break;
			case 220:
				result = getString(R.string.getPaymentOptionsIntentService_articleAlreadyPurchased);
				break;
			case 230:
				result = getString(R.string.getPaymentOptionsIntentService_albumHasTracksAlreadyPurchased);
				break;
			case 420:
				break;
			case HttpURLConnection.HTTP_NO_CONTENT:
				result = getString(R.string.getPaymentOptionsIntentService_noPaymentOptions);
				break;
			case HttpURLConnection.HTTP_INTERNAL_ERROR:
				break; // this is an error
			default:
				result = getString(R.string.getPaymentOptionsIntentService_unhandledStatusCodeReturned, statusCode);
		}
		
		return result;
	}

}
