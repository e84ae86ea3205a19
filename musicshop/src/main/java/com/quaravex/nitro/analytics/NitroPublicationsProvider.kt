/*
 * Turns each publications-analytics callback into a single tracked event record. Each method calls
 * buildEvent with a fixed category and action, derives a label from its arguments, and wraps the
 * result with wrapEvent. Screen visits use EventType.View and user or system actions use
 * EventType.Event. Purchase events attach subscription fields through appendSubscriptionDetails,
 * and download events attach article fields through appendArticleDetails. The class keeps no state
 * between calls, so the methods can be called in any order.
 */
package com.quaravex.nitro.analytics

import java.util.HashMap
import re.EventType
import re.EventWrapper
import re.buildEvent
import re.wrapEvent

/**
 * Provides the analytics events for Publications usage.
 */
class NitroPublicationsProvider : AnalyticPublicationsProvider {

	override fun getBackFromSearchClickedEvent() = wrapEvent {
		buildEvent(EventType.Event, category = "Search", action = "Back Button Clicked")
	}

	override fun getDataSharingEvent(state: AnalyticPublicationsProvider.OptInState) = wrapEvent {
		// The label comes from a when expression with no else branch, so the compiler requires
		// every OptInState to be mapped; adding a constant forces a new label here.
		buildEvent(EventType.Event, category = "Service", action = "Click Data Sharing", label = when (state) {
			AnalyticPublicationsProvider.OptInState.OptedIn -> "Opt-in"
			AnalyticPublicationsProvider.OptInState.OptedOut -> "Opt-out"
		})
	}

	override fun getDownloadOperationEvent(
		downloadOperation: AnalyticPublicationsProvider.DownloadOperation,
		artical: HashMap<String, Any?>
	) = wrapEvent {
		// Only the five named subtypes get their own action names; DownloadFailed, and any other
		// subtype, falls through to else and becomes "Download Failed".
		when (downloadOperation) {
			is AnalyticPublicationsProvider.DownloadOperation.DownloadStarted -> "Download Started"
			is AnalyticPublicationsProvider.DownloadOperation.DownloadResumed -> "Download Resumed"
			is AnalyticPublicationsProvider.DownloadOperation.DownloadPaused -> "Download Paused"
			is AnalyticPublicationsProvider.DownloadOperation.DownloadSucceeded -> "Download Succeeded"
			is AnalyticPublicationsProvider.DownloadOperation.DownloadCancelled -> "Download Cancelled"
			else -> "Download Failed"
		}.let { downloadOperationEventName ->
			// only a failed download carries an error as label
			buildEvent(
				EventType.Event, category = "Article",
				action = downloadOperationEventName,
				label = (downloadOperation as? AnalyticPublicationsProvider.DownloadOperation.DownloadFailed)?.error
			)
		}.appendArticleDetails(artical)
	}

	//A screen visit event with category=Service, action=List Items Number
	override fun getListItemsNumberEvent(providerKey: String?, itemsNumber: Int?) = wrapEvent {
		// Null inputs are replaced before formatting, so the label always has the form "key:
		// count"; for example, null and null give ": 0", and "news" with 12 gives "news: 12".
		buildEvent(EventType.View, category = "Service", action = "List Items Number", label = "${providerKey ?: ""}: ${itemsNumber ?: 0}")
	}

	//An event with category=Login, action=[Login Failed/Auto Login Failed], label=failure cause
	override fun getLoginFailureEvent(
		loginType: AnalyticPublicationsProvider.LoginType,
		cause: AnalyticPublicationsProvider.LoginFailureCause
	) = wrapEvent {
		// Action and label are chosen independently, so any login type can pair with any cause;
		// for example, AutoLogin with GetUrl gives action "Auto Login Failed" and label "Get Url".
		buildEvent(
			EventType.Event, category = "Login",
			action = when (loginType) {
				AnalyticPublicationsProvider.LoginType.ManualLogin -> "Login Failed"
				AnalyticPublicationsProvider.LoginType.AutoLogin -> "Auto Login Failed"
			},
			label = when (cause) {
				// Both when expressions here have no else branch, so each new LoginType or
				// LoginFailureCause constant has to be given a string before the code compiles.
				AnalyticPublicationsProvider.LoginFailureCause.LcmRefreshToken -> "LCM Refresh Token"
				AnalyticPublicationsProvider.LoginFailureCause.GetUrl -> "Get Url"
				AnalyticPublicationsProvider.LoginFailureCause.CancelledByUser -> "Cancelled"
				AnalyticPublicationsProvider.LoginFailureCause.PinVerificationFailed -> "Pin Verification Failed"
			}
		)
	}


	//A screen visit event with category=Login, action=Login
	override fun getLoginScreenVisitEvent() = wrapEvent {
		buildEvent(EventType.View, category = "Login", action = "Login")
	}

	//A completion event with category=Login, action="Login Success", label=[Manual Login/Auto Login]
	override fun getLoginSuccessEvent(loginType: AnalyticPublicationsProvider.LoginType) = wrapEvent {
		// The label reuses the LoginType mapping style of the failure event, but with different
		// strings: "Manual Login" instead of "Login Failed".
		buildEvent(EventType.Event, category = "Login", action = "Login Success", label = when (loginType) {
			AnalyticPublicationsProvider.LoginType.ManualLogin -> "Manual Login"
			AnalyticPublicationsProvider.LoginType.AutoLogin -> "Auto Login"
		})
	}

	//A completion event with category=Login, action=Logout, label=[By User/Session Expired/Cannot Refresh Token]
	override fun getLogoutEvent(cause: AnalyticPublicationsProvider.LogoutCause) = wrapEvent {
		// Each LogoutCause maps to exactly one label, with the same exhaustive-when rule as the
		// login events.
		buildEvent(EventType.Event, category = "Login", action = "Logout", label = when (cause) {
			AnalyticPublicationsProvider.LogoutCause.SessionExpired -> "Session Expired"
			AnalyticPublicationsProvider.LogoutCause.CannotRefreshToken -> "Cannot Refresh Token"
			AnalyticPublicationsProvider.LogoutCause.ByUser -> "By User"
		})
	}

	override fun getMenuScreenVisitEvent(screenTitle: String) = wrapEvent(17) {
		// The screen title is passed through unchanged as the label, so two menus with the same
		// title cannot be told apart in the data.
		buildEvent(EventType.View, category = "Service", action = "Menu Screen Visit", label = screenTitle)
	}

	override fun getMoreButtonClickEvent(): EventWrapper? {
		return null
	}

	// present tense event with category=Push Notification, action=Push Notification Tapped, label=notificationTitle
	override fun getPushNotificationTappedEvent(notificationTitle: String?) = wrapEvent {
		buildEvent(
			EventType.Event, category = "Push Notification",
			action = "Push Notification Tapped", label = notificationTitle
		)
	}

	override fun getSearchResultsEvent(searchTerm: String?, resultsCount: Int?) = wrapEvent {
		// Search details go into the trailing block as extra fields instead of the label, and each
		// field is added only when its argument is non-null.
		buildEvent(EventType.View, category = "Search", action = "Search Results") {
			if (searchTerm != null) putString("Search Term", searchTerm)
			// The count is stored as text through string interpolation; for example, 5 becomes
			// "5".
			if (resultsCount != null) putString("Search Results", "$resultsCount")
		}
	}

	// can produce mulitple overlay present events
	override fun getSettingsScreenEvent(screen: AnalyticPublicationsProvider.SettingsScreen) = wrapEvent {
		// A screen can be reported more than once, and each call yields a separate View event
		// whose label names the overlay.
		buildEvent(EventType.View, category = "Service", action = "Settings", label = when (screen) {
			AnalyticPublicationsProvider.SettingsScreen.LanguageOverlay -> "Language Overlay"
			AnalyticPublicationsProvider.SettingsScreen.CreateNewPasscodeOverlay -> "Create New Passcode Overlay"
			AnalyticPublicationsProvider.SettingsScreen.PasscodeOverlay -> "Passcode Overlay"
			AnalyticPublicationsProvider.SettingsScreen.ChangePasscodeOverlay -> "Change Passcode Overlay"
		})
	}

	//category 'Purchase'
	override fun getSubActivationScreenVisitEvent(subTypeId: String?, subTypeName: String?) = wrapEvent {
		// The subscription type id serves both as the label and as one of the appended
		// subscription details.
		buildEvent(EventType.View, category = "Purchase", action = "Sub Activation Screen", label = subTypeId)
			.appendSubscriptionDetails(subTypeId, subTypeName)
	}

	//TODO: should add subid and sub price?
	//category 'Purchase'
	override fun getSubCancellationFailureEvent(
		error: String?,
		subTypeId: String?,
		subTypeName: String?
	) = wrapEvent {
		// The label is the raw error text, which can be null; the subscription details are
		// appended whether or not it is null.
		buildEvent(EventType.Event, category = "Purchase", action = "Sub Cancellation Failure", label = error)
			.appendSubscriptionDetails(subTypeId, subTypeName)
	}

	//category 'Purchase'
	override fun getSubCancellationSuccessEvent(subTypeId: String?, subTypeName: String?) = wrapEvent(17) {
		buildEvent(EventType.Event, category = "Purchase", action = "Sub Cancellation Success", label = subTypeId)
			.appendSubscriptionDetails(subTypeId, subTypeName)
	}

	//category 'Purchase'
	override fun getSubPurchaseFailureEvent(
		cause: AnalyticPublicationsProvider.SubFailureCause,
		subTypeId: String?,
		subTypeName: String?
	) = wrapEvent {
		// The when statement covers the single Unknown cause, so every purchase failure currently
		// yields the label "Unknown"; a new SubFailureCause needs its own branch here.
		when (cause) {
			AnalyticPublicationsProvider.SubFailureCause.Unknown -> {
				buildEvent(EventType.Event, category = "Purchase", action = "Purchase Subscription Failed", label = "Unknown")
			}
		}.appendSubscriptionDetails(subTypeId, subTypeName)
	}

	override fun getSubPurchaseSuccessEvent(
		subTypeId: String?,
		subTypeName: String?,
		pricePoint: String?,
		subId: String?
	) = wrapEvent(17) {
		// Unlike the other purchase events, this one also passes pricePoint and subId to
		// appendSubscriptionDetails.
		buildEvent(EventType.Event, category = "Purchase", action = "Purchase Subscription Success", label = subTypeId).appendSubscriptionDetails(subTypeId, subTypeName,
			pricePoint, subId)
	}

	//category 'Purchase'
	override fun getSubUpgradeConfirmationResponseEvent(
		response: AnalyticPublicationsProvider.ConfirmationResponse,
		subTypeId: String?,
		subTypeName: String?
	) = wrapEvent {
		// The confirmation response becomes the label, and the subscription details are appended
		// after the event is built.
		buildEvent(EventType.Event, category = "Purchase", action = "Sub Upgrade Confirmation", label = when (response) {
			AnalyticPublicationsProvider.ConfirmationResponse.Confirmed -> "Confirmed"
			AnalyticPublicationsProvider.ConfirmationResponse.Cancelled -> "Cancelled"
		}).appendSubscriptionDetails(subTypeId, subTypeName)
	}

	//category 'Purchase'
	override fun getSubUpgradeScreenVisitEvent(subTypeId: String?, subTypeName: String?) = wrapEvent {
		buildEvent(EventType.View, category = "Purchase", action = "Sub Upgrade Screen", label = subTypeId)
			.appendSubscriptionDetails(subTypeId, subTypeName)
	}

	//Category 'service'
	override fun getTutorialScreenNumberEvent(screenNumber: Int) = wrapEvent {
		// The screen number is formatted as a decimal string; for example, 3 gives the label "3".
		buildEvent(EventType.View, category = "Service", action = "Tutorial", label = "$screenNumber")
	}

	//category 'Voucher', label mapped from the redemption error code
	override fun getVoucherRedemptionFailureEvent(cause: String?) = wrapEvent {
		// Matching is exact string equality on the error code, so a null cause, a differently
		// cased code or any unlisted code all produce "Redeem Error".
		buildEvent(EventType.Event, category = "Voucher", action = "Voucher Redeem Failed",
			label = when (cause) {
				"VOUCHER_ALREADY_USED" -> "Already Used"
				"VOUCHER_EXPIRED" -> "Expired"
				"VOUCHER_NOT_FOUND_FOR_CODE" -> "Not Found"
				"DUPLICATE_SUBSCRIPTION" -> "Subs Already Owned"
				else  -> "Redeem Error"
			})
	}

}
