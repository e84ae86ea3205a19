/*
 * Downloads the user's wallet page by page and mirrors each page into the downloaded-tracks
 * content provider and the application's wallet store, then sends a single result code.
 * onHandleIntent is overridden and runs its own paging loop, so the generic request hooks return
 * placeholders. A constant and a resource flag decide the passes: either one pass with no type
 * filter, or one pass each for tracks, albums and audio books. Each page of 20 items is parsed,
 * existing rows are updated, the items are bulk-inserted and pushed to the wallet store, and
 * paging continues until the server's total is reached. In complementary mode, a page whose items
 * are all stored already stops paging early.
 */
package com.quaravex.android.app.music.communication.services;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.Bundle;
import android.os.RemoteException;

import com.quaravex.android.app.music.R;
import com.quaravex.android.app.music.application.MmmsApplication;
import com.quaravex.android.app.music.communication.http.HttpResponse;
import com.quaravex.android.app.music.constants.Constants;
import com.quaravex.android.app.music.database.contentprovider.MmmsContentProvider;
import com.quaravex.android.app.music.database.tables.DownloadedState;
import com.quaravex.android.app.music.models.view.DownloadedTracksModel;
import com.quaravex.android.app.music.models.view.SingleType;
import com.quaravex.android.app.music.models.view.WalletItemDTO;
import com.quaravex.android.app.music.models.view.WalletItemType;
import com.quaravex.android.app.music.utils.log.Logger;
import com.quaravex.android.app.music.utils.uri.URLBuilder;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetWalletIntentService extends AbstractRestApiIntentService
{
	public static final String NAME = "GetWalletIntentService";

	/**
	 * 204 is treated as an empty page with no body. 200 is a page with a JSON body.
	 */
	public static final int HTTP_STATUS_CODE_WALLET_RETURNED_NO_ITEMS = 204;
	public static final int HTTP_STATUS_CODE_WALLET_RETURNED = 200;

	/**
	 * When true, paging for a type stops at the first page whose items all have rows in the
	 * downloaded-tracks table.
	 */
	public static final String PARAM_IS_COMPLEMENTARY = "isComplementary";

	public static Intent newIntent(Context context, boolean isComplementary)
	{
		Intent intent = new Intent(context, GetWalletIntentService.class);
		intent.putExtra(PARAM_IS_COMPLEMENTARY, isComplementary);

		return intent;
	}

	public GetWalletIntentService()
	{
		super(NAME);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		boolean isComplementary = intent.getBooleanExtra(PARAM_IS_COMPLEMENTARY, false);
		Logger.info(R.string.getWalletIntentService_complementaryLoadingState, isComplementary);

		Bundle extras = new Bundle();
		// Stays 0 unless some article type finishes paging without an exception. Once it is -1, a
		// failure in a later type does not reset it.
		int resultCode = 0;

		// Once set, it stays set for the remaining article types.
		boolean isCurrentItemsDownloadingCompleted = false;

		String[] articleTypes = { "" }; // An empty suffix adds no article type filter.
		if (Constants.IS_WALLET_HIERARCHICAL)
		{
			// With the compatibility flag on, even the hierarchical wallet is read in one
			// unfiltered pass.
			if (getResources().getBoolean(R.bool.audio_books_wallet_transition_compatibility_enabled))
			{
				articleTypes = new String[] { "" };
			}
			else
			{
				// Each suffix is appended after the limit in the query. For example, the second
				// album page queries "offset=20&limit=20" followed by the album filter.
				articleTypes = new String[] { "&articleType=" + SingleType.TRACK.toString(),
						"&articleType=" + SingleType.ALBUM.toString(),
						"&articleType=" + SingleType.AUDIO_BOOK.toString() };
			}
		}

		// The completion flag is shared across passes and the do-while runs its body before
		// testing. So after one type completes early, every later type still fetches and processes
		// exactly its first page.
		for (String articleType : articleTypes)
		{
			HttpResponse httpResponse = null;
			// These counters are reset for each type. totalItemsLoaded also counts the tracks
			// unpacked from collections by parseWalletItems, so it can exceed the server's total.
			int totalItemsLoaded = 0;
			int allItemsCount = 0;
			try
			{
				int offset = 0;
				do
				{
					// The page size 20 appears both in the query and in the offset step, so they
					// must change together. Example: numberOfAllItems 45 fetches offsets 0, 20 and
					// 40; the loop ends when the offset reaches 60, which is at least 45.
					URL url = URLBuilder.defaultRESTApiURLBuilder()
							.setPath("/api/wallet/articles")
							.setQuery(String.format("offset=%1$d&limit=%2$d%3$s", offset, 20, articleType))
							.build();
					httpResponse = makeRequest(url);
					// If the session id changed while the app considers the user logged in, it
					// logs in again with the access token and retries the same page once. If that
					// login fails, a login request is broadcast and the method returns without
					// ever calling sendResult.
					if (httpResponse.isSessionIdChanged()
							&& MmmsApplication.getInstance().isLoggedIn())
					{
						boolean isLoginSuccessful = loginWithAccessToken();
						if (isLoginSuccessful)
						{
							httpResponse = makeRequest(url);
						}
						else
						{
							sendLoginRequestBroadcast();
							return;
						}
					}

					int statusCode = httpResponse.getStatusCode();

					switch (statusCode)
					{
					case HTTP_STATUS_CODE_WALLET_RETURNED:
						// The body is parsed twice: here for the total and in parseWalletItems for
						// the items. optInt yields 0 when the field is missing, which ends paging
						// after this page.
						JSONObject jsonObject = new JSONObject(httpResponse.getResponse());
						allItemsCount = jsonObject.optInt("numberOfAllItems");
						List<WalletItemDTO> walletItems = parseWalletItems(httpResponse.getResponse());
						totalItemsLoaded += walletItems.size();

						// The complementary check runs before any write, so a page that is already
						// fully stored is not written again.
						if (isComplementary
								&& allItemsDownloaded(walletItems))
						{
							isCurrentItemsDownloadingCompleted = true;
							// This break only leaves the switch. The while condition then sees the
							// flag and stops paging.
							break;
						}
						else
						{
							// Rows that already exist are refreshed first, and the same items are
							// then handed to the bulk insert.
							updateDownloadedTracks(walletItems);
						}

						// Persist new downloaded tracks
						insertDownloadedTracks(walletItems);
						// Update the wallet store
						updateWalletStore(walletItems);
						offset += 20;
						break;
					case HTTP_STATUS_CODE_WALLET_RETURNED_NO_ITEMS:
						// No body: the wallet has no more items.
						allItemsCount = 0;
						// A zero total makes the while condition false, which ends paging for this
						// type.
						break;
					default:
						// Any other status aborts this type through the IOException catch, and the
						// loop moves on to the next type.
						throw new IOException("Unexpected status " + statusCode);
					}
				}
				while (offset < allItemsCount && !isCurrentItemsDownloadingCompleted);

				// Reached only when paging ended through the loop condition rather than an
				// exception.
				resultCode = -1;
				Logger.info(R.string.getWalletIntentService_gotWalletItemsOverall, totalItemsLoaded);
			}
			catch (JSONException e)
			{
				Logger.error(getNameScopedOnHandleIntentString(), e);
			}
			catch (IOException e)
			{
				Logger.error(getNameScopedOnHandleIntentString(), e);
			}
			catch (Exception e)
			{
				Logger.error(getNameScopedOnHandleIntentString(), e);
			}
		}
		// One result covers all article types, sent with an extras bundle that nothing in this
		// method fills.
		sendResult(resultCode, extras, intent);
	}

	/**
	 * onHandleIntent here never calls this hook or the two after it; they only satisfy the base
	 * class.
	 */
	@Override
	protected RestApiRequest buildRequestUrl(Intent intent, Bundle extras)
	{
		return null;
	}

	@Override
	protected int processHttpResponse(HttpResponse response, Intent intent, Bundle extras) throws JSONException
	{
		return -1;
	}

	@Override
	protected void processException(Exception e, Intent intent, Bundle extras)
	{
	}

	/**
	 * Gives a message for 200 or 204; any other status returns null.
	 */
	@Override
	protected String createRequestResultLogMessageInfo(HttpResponse response)
	{
		String logMessage = null;
		switch (response.getStatusCode())
		{
		case HTTP_STATUS_CODE_WALLET_RETURNED_NO_ITEMS:
			logMessage = this.getString(R.string.getWalletIntentService_noMoreWalletItems);
			break;
		case HTTP_STATUS_CODE_WALLET_RETURNED:
			logMessage = this.getString(R.string.getWalletIntentService_gotWalletItemsForPage);
			break;
		}

		return logMessage;
	}

	/**
	 * Returns the top-level items followed by the tracks nested in album and audio-book items, so
	 * one collection yields its own entry plus one per track. Example: one album with 3 tracks and
	 * one single track give 2 + 3 = 5 entries. A body without an "items" array makes optJSONArray
	 * return null, so the length call throws.
	 */
	private static List<WalletItemDTO> parseWalletItems(String walletInfo) throws JSONException
	{
		JSONObject jsonObject = new JSONObject(walletInfo);
		JSONArray itemsJsonArray = jsonObject.optJSONArray("items");

		List<WalletItemDTO> walletItems = new ArrayList<WalletItemDTO>();
		List<WalletItemDTO> collectionArticleTracks = new ArrayList<WalletItemDTO>();

		for (int i = 0; i < itemsJsonArray.length(); i++)
		{
			WalletItemDTO walletItem = WalletItemDTO.parseJSON(itemsJsonArray.getJSONObject(i));
			walletItems.add(walletItem);

			if (walletItem != null && walletItem.getWalletItemType() != null)
			{
				if (WalletItemType.ALBUM.equals(walletItem.getWalletItemType())
						|| WalletItemType.AUDIO_BOOK.equals(walletItem.getWalletItemType()))
				{
					collectionArticleTracks.addAll(walletItem.getCollectionArticles());
				}
			}
		}

		walletItems.addAll(collectionArticleTracks);
		return walletItems;
	}

	/**
	 * Runs one provider query per item, keyed by _id, and returns false at the first item with no
	 * row. An empty list returns true, so in complementary mode an empty page also ends paging.
	 */
	private boolean allItemsDownloaded(List<WalletItemDTO> walletItems)
	{

		for (WalletItemDTO walletItem : walletItems)
		{

			Cursor tracksCursor = getContentResolver().query(MmmsContentProvider.CONTENT_URI_DOWNLOADED_TRACKS,
					new String[] { "_id" },
					"_id = ?",
					new String[] { String.valueOf(walletItem.getId()) }, null);

			int tracksCount = 0;
			try
			{
				tracksCount = tracksCursor.getCount();
			}
			finally
			{
				if (tracksCursor != null && !tracksCursor.isClosed())
				{

					tracksCursor.close();
				}
			}

			if (tracksCount == 0)
			{
				return false;
			}
		}

		return true;
	}

	/**
	 * Each non-null item becomes an update keyed by _id that sets only the listed metadata
	 * columns. The state, title and thumbnail of existing rows are left as they are.
	 */
	private void updateDownloadedTracks(List<WalletItemDTO> walletItemsToProcess)
	{
		ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();

		for (WalletItemDTO walletItem : walletItemsToProcess)
		{
			if (walletItem != null)
			{
				ContentProviderOperation operation = ContentProviderOperation.newUpdate(MmmsContentProvider.CONTENT_URI_DOWNLOADED_TRACKS)
						.withValue("remainingLicenses", walletItem.getRemainingLicenses())
						.withValue("duration", walletItem.getDuration())
						.withValue("albumArtist", walletItem.getAlbumArtist())
						.withValue("albumTitle", walletItem.getAlbumTitle())
						.withValue("trackNumber", walletItem.getTrackNumber())
						.withValue("priceString", walletItem.getPriceString())
						.withValue("albumPurchasable", walletItem.isAlbumPurchasable())
						.withValue("collectionId", walletItem.getCollectionId())
						.withValue("numberOfTracks", walletItem.getNumberOfTracks())
						.withSelection("_id = ?",
								new String[] { String.valueOf(walletItem.getId()) }).withYieldAllowed(true)
						.build();

				operations.add(operation);

				try
				{
					getContentResolver().applyBatch("com.vodafone.android.app.music.database.contentprovider", operations);
				}
				catch (RemoteException e)
				{
					Logger.warn(getNameScopedOnHandleIntentString(), e);

				}
				catch (OperationApplicationException e)
				{
					Logger.warn(getNameScopedOnHandleIntentString(), e);

				}

			}
		}

	}

	/**
	 * Only non-null items that have a wallet item type become rows, and each row starts with state
	 * NEW. Items without a type are skipped here but still reach the wallet store.
	 */
	private void insertDownloadedTracks(List<WalletItemDTO> walletItemsToProcess)
	{

		ArrayList<ContentValues> downloadedTracks = new ArrayList<ContentValues>();
		String freshAndNewState = DownloadedState.NEW.toString();
		for (WalletItemDTO walletItem : walletItemsToProcess)
		{
			if (walletItem != null)
			{
				ContentValues downloadedTrackValues = new ContentValues();
				if (walletItem.getWalletItemType() != null)
				{
					downloadedTrackValues.put("_id", walletItem.getId());
					downloadedTrackValues.put("articleId", walletItem.getArticleId());
					downloadedTrackValues.put("artist", walletItem.getArtistName());
					downloadedTrackValues.put("state", freshAndNewState);
					downloadedTrackValues.put("title", walletItem.getArticleTitle());
					downloadedTrackValues.put("duration", walletItem.getDuration());
					downloadedTrackValues.put("numberOfTracks", walletItem.getNumberOfTracks());
					downloadedTrackValues.put("thumbnailUrl", walletItem.getThumbnailUrl());
					downloadedTrackValues.put("type", walletItem.getWalletItemType().toString());
					downloadedTrackValues.put("remainingLicenses", walletItem.getRemainingLicenses());
					downloadedTrackValues.put("purchaseDate", walletItem.getPurchaseDate());
					downloadedTrackValues.put("trackNumber", walletItem.getTrackNumber());
					downloadedTrackValues.put("albumArtist", walletItem.getAlbumArtist());
					downloadedTrackValues.put("albumTitle", walletItem.getAlbumTitle());
					downloadedTrackValues.put("priceString", walletItem.getPriceString());
					downloadedTrackValues.put("collectionId", walletItem.getCollectionId());
					downloadedTrackValues.put("numberOfTracks", walletItem.getNumberOfTracks());
					downloadedTracks.add(downloadedTrackValues);
				}
			}
		}
		getContentResolver().bulkInsert(MmmsContentProvider.CONTENT_URI_DOWNLOADED_TRACKS,
				downloadedTracks.toArray(new ContentValues[downloadedTracks.size()]));

	}

	/**
	 * Every non-null item is sent to the wallet store with state NEW and null as the fifth
	 * constructor argument, including items that insertDownloadedTracks skipped.
	 */
	private void updateWalletStore(List<WalletItemDTO> walletItems)
	{
		ArrayList<DownloadedTracksModel> models = new ArrayList<DownloadedTracksModel>();
		DownloadedState state = DownloadedState.NEW;
		for (WalletItemDTO walletItem : walletItems)
		{
			if (walletItem != null)
			{
				DownloadedTracksModel model = new DownloadedTracksModel(walletItem.getArticleId(), walletItem.getId(),
						walletItem.getCollectionId(), state, null, walletItem.getRemainingLicenses());
				models.add(model);
			}
		}
		MmmsApplication.getInstance().getWalletStore().update(models, false);
	}
}
