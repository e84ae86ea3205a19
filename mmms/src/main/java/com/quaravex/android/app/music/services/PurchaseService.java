/*
 * Runs one purchase at a time as a message-driven service. A client's get-payment-options message
 * starts a lookup in GetPaymentOptionsIntentService. That result either ends the request, records
 * an existing purchase, or leads to a payment chosen automatically or picked by the client and
 * sent back. Payment results from PaymentIntentService are stored in the wallet store and the
 * downloaded-tracks table; remaining credits are then fetched and a MSG_STATE message reports the
 * outcome. The track, wallet items and flag gathered meanwhile stay in fields until
 * MSG_START_DOWNLOAD hands the bought tracks to DownloadService or MSG_RESET clears them.
 */
package com.quaravex.android.app.music.services;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;

import com.quaravex.android.app.music.R;
import com.quaravex.android.app.music.application.MmmsApplication;
import com.quaravex.android.app.music.application.list.WalletStore;
import com.quaravex.android.app.music.communication.services.GetPaymentOptionsIntentService;
import com.quaravex.android.app.music.communication.services.GetRemainingCreditsIntentService;
import com.quaravex.android.app.music.communication.services.PaymentIntentService;
import com.quaravex.android.app.music.database.contentprovider.MmmsAsyncQueryHandler;
import com.quaravex.android.app.music.database.contentprovider.MmmsContentProvider;
import com.quaravex.android.app.music.database.tables.DownloadedState;
import com.quaravex.android.app.music.models.view.DownloadedTracksModel;
import com.quaravex.android.app.music.models.view.PaymentOptionViewModel;
import com.quaravex.android.app.music.models.view.PriceType;
import com.quaravex.android.app.music.models.view.SingleType;
import com.quaravex.android.app.music.models.view.TrackViewModel;
import com.quaravex.android.app.music.models.view.WalletItemDTO;
import com.quaravex.android.app.music.models.view.WalletItemType;
import com.quaravex.android.app.music.utils.log.Logger;

import java.util.ArrayList;
import java.util.List;

public class PurchaseService extends AbstractService {
	
	/**
	 * Clients send MSG_GET_PAYMENT_OPTIONS and MSG_SELECT_PAYMENT_OPTION, and receive
	 * MSG_GOT_PAYMENT_OPTIONS and MSG_STATE; MSG_GET_IN_PROGRESS serves as both the request code
	 * and its reply code.
	 */
	public static final int MSG_GET_PAYMENT_OPTIONS = 2;
	public static final String MSG_GET_PAYMENT_OPTIONS_PARAM_AUTO_SELECT_PAYMENT_OPTION = "autoSelectPaymentOption";
	public static final String MSG_GET_PAYMENT_OPTIONS_PARAM_CAMPAIGN_ID = "campaignId";
	
	public static final int MSG_SELECT_PAYMENT_OPTION = 4;
	public static final String MSG_SELECT_PAYMENT_OPTION_PARAM_PAYMENT_OPTION = "selectedPaymentOption";
	public static final String MSG_SELECT_PAYMENT_OPTION_PARAM_CAMPAIGN_ID = "campaignId";

	public static final int MSG_GOT_PAYMENT_OPTIONS = 3;
	public static final String MSG_GOT_PAYMENT_OPTIONS_RESULT_RECEIVED_PAYMENT_OPTIONS = "receivedPaymentOptions";
	public static final String MSG_GOT_PAYMENT_OPTIONS_RESULT_ARTICLE = "article";

	public static final int MSG_STATE = 5;
	public static final String MSG_STATE_DATA_FLAG = "flag";
	public static final String MSG_STATE_DATA_ARTICLE = "article";
	public static final String MSG_STATE_DATA_STATE = "state";

	public static final int MSG_GET_IN_PROGRESS = 6;
	public static final int MSG_START_DOWNLOAD = 7;
	public static final int MSG_RESET = 8;

	/**
	 * Values sent under MSG_STATE_DATA_FLAG; purchaseFlag holds one of them, or 0 after clearState
	 * until a result handler sets it.
	 */
	public static final int FLAG_DEFAULT = 1;
	public static final int FLAG_ALREADY_BOUGHT = 2;
	public static final int FLAG_NO_WALLET_ITEMS = 3;
	public static final int FLAG_ALBUM_HAS_TRACKS_ALREADY_PURCHASED = 4;
	public static final int FLAG_ALBUM_NO_PAYMENT_OPTION_COULD_BE_RETRIEVED = 5;
	public static final int FLAG_MSISDN_OUT_OF_CHARGE = 6;
	public static final int FLAG_RESET = 7;

	/**
	 * Token passed to startBulkInsert so onBulkInsertComplete can recognise the insert of bought
	 * wallet items.
	 */
	public static final int TOKEN_INSERT_BOUGHT_ITEMS = 1;
	private MmmsAsyncQueryHandler queryHandler;
	/**
	 * Article of the current request; set by requestPaymentOptions, sent back in state and options
	 * messages, and nulled by clearState.
	 */
	private TrackViewModel track;
	/**
	 * Bought items from the last already-bought or successful payment result; kept after the
	 * request finishes so MSG_START_DOWNLOAD can still queue their downloads.
	 */
	private ArrayList<WalletItemDTO> walletItems;
	private boolean autoSelectPaymentOption = false;
	/**
	 * True from requestPaymentOptions until finishRequest or reset; while true, new option
	 * requests are ignored, and payments can only start while it is true.
	 */
	private Boolean inProgress = false;
	/**
	 * Set when a result carried wallet items; reported to clients as MSG_STATE_DATA_STATE.
	 */
	private boolean walletUpdated = false;
	private int purchaseFlag;
	/**
	 * Copied onto every payment option received for the current request.
	 */
	private String campaignId;

	/**
	 * The "model" key and the two parameter keys used here are the ones handleHandlerMessage reads
	 * back for MSG_GET_PAYMENT_OPTIONS.
	 */
	public static Bundle createGetPaymentOptionsMessageData(TrackViewModel model, boolean autoSelectPaymentOption, String campaignId) {
		 Bundle msg = new Bundle();
		 msg.putParcelable("model", model);
		 msg.putBoolean(MSG_GET_PAYMENT_OPTIONS_PARAM_AUTO_SELECT_PAYMENT_OPTION, autoSelectPaymentOption);
		 msg.putString(MSG_GET_PAYMENT_OPTIONS_PARAM_CAMPAIGN_ID, campaignId);
		 return msg;
	}
	
	/**
	 * Holds only the chosen option, which the handler passes straight to startPayment.
	 */
	public static Bundle createSelectPaymentOptionMessageData(PaymentOptionViewModel paymentOption) {
		 Bundle msg = new Bundle();
		 msg.putParcelable(MSG_SELECT_PAYMENT_OPTION_PARAM_PAYMENT_OPTION, paymentOption);
		 return msg;
	}
	
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Must exist before any payment result arrives, since insertDownloadedTracks runs its bulk
		// insert through it.
		queryHandler = new MmmsAsyncQueryHandler(getContentResolver());
		queryHandler.setQueryListener(queryListener);
	}
	
	@Override
	public void handleHandlerMessage(Message msg) {
		switch (msg.what) {
			case 1:
				addMessenger(msg.replyTo);
				break;
			case 0:
				removeMessenger(msg.replyTo);			
				break;
			// Downloads are queued first because reset nulls walletItems; reset then tells clients
			// with FLAG_RESET.
			case MSG_START_DOWNLOAD:
				startDownloads();
				reset();
				break;
			case MSG_GET_IN_PROGRESS:
				sendInProgress();
				break;
			// If another request is still in progress, requestPaymentOptions ignores this and no
			// reply is sent.
			case MSG_GET_PAYMENT_OPTIONS:
				Bundle data = msg.getData();
				requestPaymentOptions((TrackViewModel) data.getParcelable("model"),
										data.getBoolean(MSG_GET_PAYMENT_OPTIONS_PARAM_AUTO_SELECT_PAYMENT_OPTION),
										data.getString(MSG_GET_PAYMENT_OPTIONS_PARAM_CAMPAIGN_ID));
				break;
			// The client's choice after MSG_GOT_PAYMENT_OPTIONS; startPayment drops it unless a
			// request is still in progress.
			case MSG_SELECT_PAYMENT_OPTION:
				data = msg.getData();
				PaymentOptionViewModel paymentOption = data.getParcelable(MSG_SELECT_PAYMENT_OPTION_PARAM_PAYMENT_OPTION);
				startPayment(paymentOption);
				break;
			case MSG_RESET:
				reset();
				break;
		}
	}
	
	/**
	 * The article is left out when track is null, as it is during reset after clearState.
	 */
	private void sendState(boolean walletUpdated, int flag) {		
		Bundle msg = new Bundle();
		if(track != null) {
			msg.putParcelable(MSG_STATE_DATA_ARTICLE, track);
		}
		msg.putBoolean(MSG_STATE_DATA_STATE, walletUpdated);
		msg.putInt(MSG_STATE_DATA_FLAG, flag);
		sendMessage(MSG_STATE, msg);
	}

	/**
	 * Only bulk inserts matter here: the query, update and insert callbacks do nothing, and a
	 * completed TOKEN_INSERT_BOUGHT_ITEMS insert is only logged.
	 */
	private final MmmsAsyncQueryHandler.AsyncQueryListener queryListener = new MmmsAsyncQueryHandler.AsyncQueryListener() {
		@Override
		public void onQueryComplete(int token, Object cookie, Cursor cursor) {}
		@Override
		public void onUpdateComplete(int token, Object cookie, int result) {}

		@Override
		public void onInsertComplete(int token, Object cookie, Uri uri) {}

		@Override
		public void onBulkInsertComplete(int token, Object cookie, int result) {		
			switch (token) {
				case TOKEN_INSERT_BOUGHT_ITEMS:
					Logger.debug(R.string.downloadService_bulkInsertItemsToDB);
					break;
				default:				
					break;
			}
		}
	};

	/**
	 * Answers MSG_GET_IN_PROGRESS with the current track, if any, and whether a request is
	 * running.
	 */
	private void sendInProgress() {
		Bundle msg = new Bundle();
		synchronized (inProgress) {
			if(track != null) {
				msg.putParcelable("model", track);
			}			
			msg.putBoolean("inProgress", inProgress);
		}
		sendMessage(MSG_GET_IN_PROGRESS, msg);
	}

	private void setInProgress(boolean state) {
		synchronized (inProgress) {
			inProgress = state;
		}
	}

	@Override
	public void onReceiveResult(int resultCode, Bundle resultData, String receiverForSender) {
		if("GetPaymentOptionsIntentService".equals(receiverForSender)) {
			handlePaymentOptionsResult(resultCode, resultData);
		} else if("PaymentIntentService".equals(receiverForSender)) {
			handlePaymentResult(resultCode, resultData);
		} else if("GetRemainingCreditsIntentService".equals(receiverForSender)) {
			handleRemainingCreditsResult(resultCode, resultData);
		}
	}
	
	/**
	 * Starts a request only when none is running: the previous request's fields are cleared, the
	 * new parameters kept, and the options lookup for the track started; its answer arrives later
	 * through onReceiveResult.
	 */
	private void requestPaymentOptions(TrackViewModel model, boolean autoSelectPaymentOption, String campaignId) {
		synchronized (inProgress) {
			if(!inProgress) {
				clearState();
				inProgress = true;
				this.track = model;
				this.autoSelectPaymentOption = autoSelectPaymentOption;
				this.campaignId = campaignId;
				startIntentServiceForResult(GetPaymentOptionsIntentService.newIntent(this, this.track));
			}
		}
	}

	private void handlePaymentOptionsResult(int resultCode, Bundle resultData) {
		// A cancelled lookup ends the request at once: errorReason 1 maps to
		// FLAG_ALBUM_NO_PAYMENT_OPTION_COULD_BE_RETRIEVED, 2 to
		// FLAG_ALBUM_HAS_TRACKS_ALREADY_PURCHASED, and any other value, including a missing key
		// read as 0, to FLAG_DEFAULT.
		if(resultCode == Activity.RESULT_CANCELED) {
			int errorReason = resultData.getInt("errorReason");
			switch (errorReason) {
				case 1:
					purchaseFlag = FLAG_ALBUM_NO_PAYMENT_OPTION_COULD_BE_RETRIEVED;
					break;
				case 2:
					purchaseFlag = FLAG_ALBUM_HAS_TRACKS_ALREADY_PURCHASED;
					break;
				default:
					purchaseFlag = FLAG_DEFAULT;
					break;
			}
			finishRequest();		
		} else {
			// info 2 carries the wallet items of an article that is already owned; info 1 carries
			// the payment options to choose from.
			int info = resultData.getInt("info");
			switch (info) {
				case 2:
					walletItems = resultData.getParcelableArrayList("walletItems");
					handleAlreadyBought();
					break;
				case 1:
					onPaymentOptionsReceived(resultData.<PaymentOptionViewModel>getParcelableArrayList("paymentOptions"));
					break;
				default:
					Logger.warn(R.string.purchaseService_paymentOptionsResultInfoNotImplemented, info, "GetPaymentOptionsIntentService");
					break;
			}
		}
	}

	/**
	 * Acts only while the request is still running: it sends the state with walletUpdated true and
	 * FLAG_ALREADY_BOUGHT, ends the request, then stores the wallet items; no payment or credits
	 * lookup happens on this path.
	 */
	private void handleAlreadyBought() {
		synchronized (inProgress) {		
			if(inProgress) {
				walletUpdated = true;
				purchaseFlag = FLAG_ALREADY_BOUGHT;
				finishRequest();
				saveWalletItems();
			}
		}
	}

	/**
	 * Decides whether to pay at once or let the client choose. With one option, payment starts
	 * only when its purchase type matches the track's price type and either it is CREDIT, or it is
	 * MONEY for an album or audio book with show_album_audio_books_payment_option off, or it is
	 * MONEY for another item with autoSelectPaymentOption set and a single-track option.
	 */
	protected void onPaymentOptionsReceived(ArrayList<PaymentOptionViewModel> paymentOptions) {
		synchronized (inProgress) {
			for (PaymentOptionViewModel paymentOption : paymentOptions) {
				paymentOption.setCampaignId(campaignId);
			}
			if(inProgress && track != null) {
				// Example: a single MONEY option for a plain track with autoSelectPaymentOption
				// false goes to the client in MSG_GOT_PAYMENT_OPTIONS; with the flag true and
				// isSingleTrackPaymentOption true, the same option is paid at once.
				if(paymentOptions.size() == 1) {
					PaymentOptionViewModel singlePaymentOption = paymentOptions.get(0);
					PriceType paymentOptionPriceType = track.getPrice().getPriceType();
					PriceType purchaseTypePriceType = singlePaymentOption.getPurchaseTypeAsPriceType();
					if(purchaseTypePriceType == null) {
						sendPaymentOptions(paymentOptions);
					} else if(purchaseTypePriceType != paymentOptionPriceType) {
						sendPaymentOptions(paymentOptions);
					} else {
						if(purchaseTypePriceType == PriceType.CREDIT) {	// && paymentOptionPriceType == PriceType.CREDIT
							startPayment(singlePaymentOption);
						} else if(purchaseTypePriceType == PriceType.MONEY) {	// && paymentOptionPriceType == PriceType.MONEY
							if(SingleType.ALBUM.equals(track.getSingleType()) || SingleType.AUDIO_BOOK.equals(track.getSingleType())) {
								if(!getResources().getBoolean(R.bool.show_album_audio_books_payment_option)) {
									startPayment(singlePaymentOption);
								} else {
									sendPaymentOptions(paymentOptions);
								}
							} else {
								if(autoSelectPaymentOption) {
									if(singlePaymentOption.isSingleTrackPaymentOption()) {
										startPayment(singlePaymentOption);
									} else {
										sendPaymentOptions(paymentOptions);
									}
								} else {
									sendPaymentOptions(paymentOptions);
								}
							}
						}
					}
				} else if(paymentOptions.size() > 1) {
					if(SingleType.ALBUM.equals(track.getSingleType()) || SingleType.AUDIO_BOOK.equals(track.getSingleType())) {
						sendPaymentOptions(paymentOptions);
					} else {
						if(autoSelectPaymentOption) {
							boolean isPerTrack = false;
							PaymentOptionViewModel paymentOption = null;
							for (PaymentOptionViewModel item : paymentOptions) {
								if(item.isSingleTrackPaymentOption()) {
									isPerTrack= true;
									paymentOption = item;
									break;
								}
							}
							if(isPerTrack && paymentOption != null) {
								startPayment(paymentOption);
							} else {
								sendPaymentOptions(paymentOptions);
							}
						} else {
							sendPaymentOptions(paymentOptions);
						}
					}
				}
			}
		}
	}

	/**
	 * Clients answer with MSG_SELECT_PAYMENT_OPTION; the request stays in progress while they
	 * choose.
	 */
	private void sendPaymentOptions(ArrayList<PaymentOptionViewModel> paymentOptions) {
		Bundle msg = new Bundle();
		msg.putParcelable(MSG_GOT_PAYMENT_OPTIONS_RESULT_ARTICLE, track);
		msg.putParcelableArrayList(MSG_GOT_PAYMENT_OPTIONS_RESULT_RECEIVED_PAYMENT_OPTIONS, paymentOptions);
		sendMessage(MSG_GOT_PAYMENT_OPTIONS, msg);
	}

	/**
	 * A selection that arrives after finishRequest or reset finds inProgress false and is dropped.
	 */
	private void startPayment(PaymentOptionViewModel paymentOption) {
		synchronized (inProgress) {
			if(inProgress && track != null) {
				startIntentServiceForResult(PaymentIntentService.newIntent(this, track, paymentOption));	
			}
		}
	}

	/**
	 * Every outcome, cancelled or not, goes on to the credits lookup, whose handler ends the
	 * request; a cancelled payment leaves walletUpdated false and stores nothing.
	 */
	private void handlePaymentResult(int resultCode, Bundle resultData) {
		if(resultCode == Activity.RESULT_CANCELED) {
			int errorReason = resultData.getInt("errorReason");
			switch (errorReason) {
				case 1:
					purchaseFlag = FLAG_NO_WALLET_ITEMS;
					break;
				case 2:
					purchaseFlag = FLAG_ALBUM_HAS_TRACKS_ALREADY_PURCHASED;
					break;
				case 3:
					purchaseFlag = FLAG_MSISDN_OUT_OF_CHARGE;
					break;
				default:
					purchaseFlag = FLAG_DEFAULT;
					break;
			}
		} else if(resultCode == Activity.RESULT_OK) {
			int info = resultData.getInt("info");
			// walletUpdated is set for any info value, but items are stored only for info 1
			// (FLAG_DEFAULT) or 2 (FLAG_ALREADY_BOUGHT).
			walletItems = resultData.getParcelableArrayList("walletItems");
			walletUpdated = true;
			switch (info) {
				case 1:
					purchaseFlag = FLAG_DEFAULT;
					saveWalletItems();
					break;
				case 2:
					purchaseFlag = FLAG_ALREADY_BOUGHT;
					saveWalletItems();
					break;
				default:
					Logger.warn(R.string.purchaseService_paymentResultInfoNotImplemented, info, "PaymentIntentService");
					break;
			}
		}
		requestRemainingCredits();
	}

	/**
	 * Writes the same walletItems to both the wallet store and the downloaded-tracks content
	 * provider.
	 */
	private void saveWalletItems() {
		updateWalletStore();
		insertDownloadedTracks();
	}

	/**
	 * Flattens walletItems into DownloadedTracksModel entries in state NEW: one per item, plus one
	 * per collection article for an album or audio book. Example: one album of 12 tracks and one
	 * single track give 14 entries.
	 */
	private void updateWalletStore() {
		WalletStore walletStore = MmmsApplication.getInstance().getWalletStore();
		ArrayList<DownloadedTracksModel> list = new ArrayList<DownloadedTracksModel>();
		for (WalletItemDTO walletItemModel : walletItems) {			
			long boughtWalletItemId = walletItemModel.getId();
			long articleId = walletItemModel.getArticleId();
			DownloadedTracksModel model = new DownloadedTracksModel(
				articleId,
				boughtWalletItemId,
				walletItemModel.getCollectionId(),
				DownloadedState.NEW,
				null,
				walletItemModel.getRemainingLicenses());
			list.add(model);
			if(walletItemModel.getWalletItemType() != null && (WalletItemType.ALBUM.equals(walletItemModel.getWalletItemType()) || WalletItemType.AUDIO_BOOK.equals(walletItemModel.getWalletItemType())) && walletItemModel.getCollectionArticles() != null) {
				for (WalletItemDTO albumItem : walletItemModel.getCollectionArticles()) {
					long albumWalletItemId = albumItem.getId();
					long albumArticleId = albumItem.getArticleId();
					DownloadedTracksModel albumModel = new DownloadedTracksModel(
						albumArticleId,
						albumWalletItemId,
						albumItem.getCollectionId(),
						DownloadedState.NEW,
						null,
						albumItem.getRemainingLicenses());
					list.add(albumModel);
				}
			}
		}
		walletStore.update(list, false);
	}

	/**
	 * Builds one downloaded-tracks row per item, with the same flattening as updateWalletStore;
	 * each row is in state NEW with its wallet item id as _id, and all rows go to queryHandler in
	 * a single bulk insert.
	 */
	private void insertDownloadedTracks() {
		ArrayList<ContentValues> values = new ArrayList<ContentValues>();
		for (WalletItemDTO walletItemModel : walletItems) {			
			ContentValues cv = new ContentValues();
			cv.put("_id", walletItemModel.getId());
			cv.put("articleId", walletItemModel.getArticleId());
			cv.put("artist", walletItemModel.getArtistName());
			cv.put("state", DownloadedState.NEW.toString());
			cv.put("title", walletItemModel.getArticleTitle());
			cv.put("duration", walletItemModel.getDuration());
			cv.put("numberOfTracks", walletItemModel.getNumberOfTracks());
			cv.put("thumbnailUrl", walletItemModel.getThumbnailUrl());
			cv.put("type", walletItemModel.getWalletItemType().toString());
			cv.put("remainingLicenses", walletItemModel.getRemainingLicenses());
			cv.put("purchaseDate", walletItemModel.getPurchaseDate());
			cv.put("trackNumber", walletItemModel.getTrackNumber());
			cv.put("albumArtist", walletItemModel.getAlbumArtist());
			cv.put("albumTitle", walletItemModel.getAlbumTitle());
			cv.put("priceString", walletItemModel.getPriceString());
			cv.put("collectionId", walletItemModel.getCollectionId());
			values.add(cv);
			if(walletItemModel.getWalletItemType() != null && (WalletItemType.ALBUM.equals(walletItemModel.getWalletItemType()) || WalletItemType.AUDIO_BOOK.equals(walletItemModel.getWalletItemType())) && walletItemModel.getCollectionArticles() != null) {
				for (WalletItemDTO albumItem : walletItemModel.getCollectionArticles()) {
					ContentValues albumCv = new ContentValues();
					albumCv.put("_id", albumItem.getId());
					albumCv.put("articleId", albumItem.getArticleId());
					albumCv.put("artist", albumItem.getArtistName());
					albumCv.put("state", DownloadedState.NEW.toString());
					albumCv.put("title", albumItem.getArticleTitle());
					albumCv.put("duration", albumItem.getDuration());
					albumCv.put("numberOfTracks", albumItem.getNumberOfTracks());
					albumCv.put("thumbnailUrl", albumItem.getThumbnailUrl());
					albumCv.put("type", albumItem.getWalletItemType().toString());
					albumCv.put("remainingLicenses", albumItem.getRemainingLicenses());
					albumCv.put("purchaseDate", albumItem.getPurchaseDate());
					albumCv.put("trackNumber", albumItem.getTrackNumber());
					albumCv.put("albumArtist", albumItem.getAlbumArtist());
					albumCv.put("albumTitle", albumItem.getAlbumTitle());
					albumCv.put("priceString", albumItem.getPriceString());
					albumCv.put("collectionId", albumItem.getCollectionId());
					values.add(albumCv);
				}
			}
		}
		
		// Completion is reported to queryListener under TOKEN_INSERT_BOUGHT_ITEMS.
		queryHandler.startBulkInsert(
			TOKEN_INSERT_BOUGHT_ITEMS,
			null,
			MmmsContentProvider.CONTENT_URI_DOWNLOADED_TRACKS,
			values.toArray(new ContentValues[values.size()]));
	}

	/**
	 * Last step of the payment path; handleRemainingCreditsResult, which receives its result, is
	 * what ends the request.
	 */
	private void requestRemainingCredits() {
		startIntentServiceForResult(GetRemainingCreditsIntentService.newIntent(this));
	}

	private void handleRemainingCreditsResult(int resultCode, Bundle resultData) {
		if(resultCode == Activity.RESULT_OK) {
			// -1 marks a missing value, so the stored credit count changes only when the result is
			// OK and carries remainingCredits.
			int remainingCredits = resultData.getInt("remainingCredits", -1);
			if(remainingCredits != -1) {
				((MmmsApplication)getApplication()).setRemainingCredits(remainingCredits);
			}
		}
		// Runs for every credits result, so a failed lookup still reports the payment outcome and
		// frees the service for the next request.
		finishRequest();
	}

	/**
	 * Sends MSG_STATE before clearing inProgress; the fields themselves stay until clearState, so
	 * walletItems are still there for MSG_START_DOWNLOAD.
	 */
	private void finishRequest() {
		sendState(walletUpdated, purchaseFlag);
		setInProgress(false);		
	}
	
	/**
	 * Starts one DownloadService per track or audio-book chapter, and one per collection article
	 * of an album or audio book, but none for the album entry itself. Nothing starts when
	 * walletItems is null, as after reset or a cancelled payment.
	 */
	private void startDownloads() {
		if(walletItems != null) {
			for (WalletItemDTO walletItem : walletItems) {
				if(WalletItemType.TRACK.equals(walletItem.getWalletItemType()) || WalletItemType.AUDIO_BOOK_CHAPTER.equals(walletItem.getWalletItemType())) {
					TrackViewModel model = walletItem.toTrackViewModel();
					Intent intent = new Intent(this, DownloadService.class);
					intent.putExtra("model", model);
					intent.putExtra("donwloadTrackState", 401);
					startService(intent);		
				} else if(WalletItemType.ALBUM.equals(walletItem.getWalletItemType()) || WalletItemType.AUDIO_BOOK.equals(walletItem.getWalletItemType())) {
					List<WalletItemDTO> collectionArticles = walletItem.getCollectionArticles();
					for (WalletItemDTO collectionWalletItem : collectionArticles) {
						TrackViewModel model = collectionWalletItem.toTrackViewModel();
						Intent i = new Intent(this, DownloadService.class);
						i.putExtra("model", model);
						i.putExtra("donwloadTrackState", 401);
						startService(i);
					}
				}
			}
		}
	}
	
	/**
	 * Clears the request fields, tells clients with walletUpdated false and FLAG_RESET, then frees
	 * the service; because track is already null, the message carries no article.
	 */
	private void reset() {
		clearState();
		sendState(false, FLAG_RESET);
		setInProgress(false);
	}
	
	/**
	 * Leaves inProgress and campaignId untouched; requestPaymentOptions overwrites campaignId
	 * right after calling this.
	 */
	private void clearState() {
		track = null; 
		walletItems = null;
		walletUpdated = false; 
		purchaseFlag = 0;
		autoSelectPaymentOption = false;
	}
}
