/*
 * Models an article's state as an int of bit flags, with static helpers to test, set and clear
 * single bits. The operation methods move a state along the flag sequence: finishing doubles the
 * value and cancelling halves it, so a single-bit state steps to the next or previous flag. Other
 * helpers check an article map for availability, price and release date. hasSuspendedSubscription
 * scans the subscriptions held by the settings manager.
 */
package com.quaravex.nitro;

import com.quaravex.nitro.managers.DataManager;
import com.quaravex.nitro.managers.LocalizationManager;
import com.quaravex.nitro.tools.Utils;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public abstract class ArticleState {
	/**
	 * Each chained initializer below reassigns this field, so static initialization must run top
	 * to bottom; afterwards it holds 128. Because it is not final, the flags are not compile-time
	 * constants and cannot serve as switch case labels.
	 */
	protected static int LAST_VALUE = 1;

	/**
	 * Has no bits set, so checkCurrentState(state, NOT_AVAILABLE) is true for every state.
	 */
	public static final int	NOT_AVAILABLE = 0;

	// ########### OPERATION ###########
	public static final int PAUSED = LAST_VALUE;
	/**
	 * Each flag doubles the previous one, giving PAUSED 1, FAILED 2, PENDING 4, PURCHASABLE 8,
	 * PURCHASING 16, PURCHASED 32, DOWNLOADING 64, DOWNLOADED 128.
	 */
	public static final int FAILED = LAST_VALUE = PAUSED*2;
	public static final int PENDING = LAST_VALUE = FAILED*2;

	// ############# ACTION ############
	public static final int PURCHASABLE = LAST_VALUE = PENDING*2;
	public static final int PURCHASING = LAST_VALUE = PURCHASABLE*2;
	public static final int PURCHASED = LAST_VALUE = PURCHASING*2;
	public static final int DOWNLOADING = LAST_VALUE = PURCHASED*2;
	public static final int DOWNLOADED = LAST_VALUE = DOWNLOADING*2;

	/**
	 * Alias for DOWNLOADED and uses the same bit, 128.
	 */
	public static final int INSTALLABLE = DOWNLOADED;
	
	/**
	 * True only when every bit of flag is set. For example, state 40 (PURCHASED | PURCHASABLE)
	 * with flag 8 gives 40 & 8 = 8, so true; with flag 24, 40 & 24 = 8, which is not 24, so false.
	 */
	public static boolean checkCurrentState(final int articleState, final int flag) {
		return (articleState & flag) == flag;
	}

	protected static int setStateFlag(final int articleState, final int bit) {
		return articleState | bit;
	}

	protected static int removeStateFlag(final int articleState, final int bit) {
		// Clears only the given bit; for example, 12 with bit 4 gives 8.
		return articleState & ~bit;
	}

	/**
	 * Success means neither the FAILED nor the PAUSED bit is set; the PENDING bit does not affect
	 * it.
	 */
	public static boolean isSuccess(final int articleState) { return (!isFailed(articleState) && !isPaused(articleState)); }

	public static boolean isFailed(final int articleState) { return checkCurrentState(articleState, FAILED); }

	public static boolean isPaused(final int articleState) {
		return checkCurrentState(articleState, PAUSED);
	}

	/**
	 * For example, state 9 (PURCHASABLE | PAUSED) has the bit but fails isSuccess, so the result
	 * is false.
	 */
	public static boolean isPurchase(final int articleState) {
		return checkCurrentState(articleState, PURCHASABLE) && isSuccess(articleState);
	}

	public static boolean isDownloaded(final int articleState) {
		return checkCurrentState(articleState, DOWNLOADED) && isSuccess(articleState);
	}

	public static boolean isBeingDownloaded(final String articleId) {
		// Fetches the article map by id through DataManager, then uses the map overload below.
		final HashMap<String, Object> articleHashMap = DataManager.getInstance().getArticleById(articleId);
		return isBeingDownloaded(articleHashMap);
	}

	public static boolean isBeingDownloaded(final HashMap<String, Object> articleHashMap) {
		// The state comes from the state manager rather than from the map's STATE key.
		final int articleState = Library.getStateManager().getArticleState(articleHashMap);
		return checkCurrentState(articleState, DOWNLOADING);
	}

	public static boolean isAvailableForDevice(final HashMap<String, Object> articleHashMap) {
		return !articleHashMap.containsKey(Article.IS_AVAILABLE_FOR_DEVICE) || (boolean)articleHashMap.get(Article.IS_AVAILABLE_FOR_DEVICE);
	}
	
	public static boolean isFlaggedAvailable(final HashMap<String, Object> articleHashMap) {
		return !articleHashMap.containsKey(Article.IS_AVAILABLE) || (boolean)articleHashMap.get(Article.IS_AVAILABLE);
	}

	/**
	 * Checks the subscriptions for one that is not active or is in the inactive state.
	 * @return true if any subscription is not active or is in the inactive state.
	 */
	@SuppressWarnings("unchecked")
	public static boolean hasSuspendedSubscription() {
		// With no subscriptions map there is nothing to check, so no subscription counts as
		// suspended.
		if (NitroApplication.getInstance().getSettingsManager().subscriptions.getValue() == null) {
			return false;
		}

		boolean result = false;
		for (Map.Entry<String, HashMap<String, Object>> entry : NitroApplication.getInstance().getSettingsManager().subscriptions
				.getValue().entrySet()) {

			final HashMap<String, Object> subscription = entry.getValue();

			// A subscription that has "status" is compared against the localized inactive text;
			// otherwise "state" is compared against the literal "INACTIVE".
			String stateKey = "state";
			if (subscription.get("status") != null) {
				stateKey = "status";
			}

			String inactiveState = subscription.get("status") != null ? LocalizationManager.getInstance()
					.getTranslatedStringById(R.string.subscriptionsActivity_subscription_status_inactive) : "INACTIVE";

			// The default passed for "active" is true, so only a value that
			// Utils.toBooleanOrDefault turns into false marks the subscription as suspended here.
			if (!Utils.toBooleanOrDefault(subscription.get("active"), true)) {
				result = true;
			}

			// The state comparison happens only while a current activity exists. Results are ORed,
			// so any one matching subscription makes the result true, and the loop still visits
			// every entry.
			if (subscription.get(stateKey) != null && NitroApplication.getCurrentActivity() != null) {
				result |= inactiveState.equals(subscription.get(stateKey));
			}
		}
		return result;
	}

	public static boolean hasPrice(final HashMap<String, Object> articleHashMap) {
		return articleHashMap.containsKey(Article.PRICE);
	}

	public static boolean isAvailable(final HashMap<String, Object> articleHashMap) {
		return NitroApplication.getInstance().getFlavorDelegate().isArticleAvailable(articleHashMap);
	}

	public static boolean isReleased(final HashMap<String, Object> articleHashMap) {

		boolean isPlayable = false;

		if (articleHashMap.containsKey(Article.RELEASE_DATE)) {

			Date publishDate = Utils.parseMilliSecondDate((String)articleHashMap.get(Article.RELEASE_DATE));

			if (publishDate != null) {

				long playbackReleaseTimeMillis = publishDate.getTime();

				// The comparison is strict, so a release time equal to the current millisecond is
				// not yet released.
				if (playbackReleaseTimeMillis < System.currentTimeMillis()) {

					isPlayable = true;
				}
			}
		}

		return isPlayable;
	}

	/**
	 * Returns the state unchanged; the map argument is not read.
	 */
	public static int startOperation(final HashMap<String, Object> articleHashMap, final int articleState) {
		return articleState;
	}

	public static int pauseOperation(final int articleState) {
		// pause operations
		return setStateFlag(articleState, PAUSED); // set a pause flag
	}

	public static int pendingOperation(final int articleState) {
		// pending operations (waiting to be executed)
		return setStateFlag(articleState, PENDING);
	}

	public static int removePendingOperation(final int articleState) {
		// pending operations is finished (don't wait anymore)
		return removeStateFlag(articleState, PENDING); // remove pending flag
	}

	/**
	 * Integer halving moves a single-bit state back one step, so PURCHASING 16 becomes PURCHASABLE
	 * 8. With extra bits, 17 (PURCHASING | PAUSED) also becomes 8 and the PAUSED bit is lost,
	 * while PAUSED 1 becomes 0, NOT_AVAILABLE.
	 */
	public static int cancelOperation(final int articleState) {
		// Cancel operation: step back to the previous state
		return articleState/2;
	}

	/**
	 * Doubling moves a single-bit state forward, so PURCHASABLE 8 becomes PURCHASING 16.
	 * DOWNLOADED 128 becomes 256, which matches no flag declared here. The map argument is not
	 * read.
	 */
	public static int finishOperation(final HashMap<String, Object> articleHashMap, final int articleState) {
		// finish operation: step on to the next state
		return articleState*2;
	}

	public static int failedOperation(final HashMap<String, Object> articleHashMap, final int articleState) {
		return setStateFlag(articleState, FAILED);
	}

	/**
	 * Returns true regardless of any article.
	 */
	public static boolean isDeliverable() {
		return true;
	}
}
