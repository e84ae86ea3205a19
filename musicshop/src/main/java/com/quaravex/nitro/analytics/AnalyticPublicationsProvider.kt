/*
 * Declares how analytics events are built: one builder per user action, each taking that action's
 * details and returning an EventWrapper, plus nested types that limit which outcomes and causes
 * can be passed. Builders do not publish anything themselves; sending is a separate step on the
 * returned wrapper.
 */
package com.quaravex.nitro.analytics

import re.EventWrapper
import java.util.HashMap

/**
 * Builds one event wrapper per tracked user action. Callers send the result with
 * EventWrapper.publish or publishUsing.
 */
interface AnalyticPublicationsProvider {
    fun getDataSharingEvent(optInStatus: OptInState): EventWrapper
    /**
     * The outcome goes in the status type, so a failure's error text travels there, apart from the
     * free-form params map.
     */
    fun getDownloadOperationEvent(
        status: DownloadOperation,
        params: HashMap<String, Any?>
    ): EventWrapper

    fun getLoginFailureEvent(loginSource: LoginType, cause: LoginFailureCause): EventWrapper
    fun getLoginSuccessEvent(loginSource: LoginType): EventWrapper
    /**
     * The voucher failure cause is free text, unlike the enum causes used for login and logout.
     */
    fun getVoucherRedemptionFailureEvent(cause: String?): EventWrapper
    fun getLogoutEvent(cause: LogoutCause): EventWrapper
    /**
     * This is the only builder allowed to return null; publishing a null wrapper through the
     * EventWrapper? extensions does nothing.
     */
    fun getMoreButtonClickEvent(): EventWrapper?
    /**
     * The count may be null, so a missing count can still be reported.
     */
    fun getListItemsNumberEvent(listName: String?, itemsNumber: Int?): EventWrapper
    fun getSearchResultsEvent(searchString: String?, resultsNumber: Int?): EventWrapper
    fun getLoginScreenVisitEvent(): EventWrapper
    fun getBackFromSearchClickedEvent(): EventWrapper
    fun getSettingsScreenEvent(screenName: SettingsScreen): EventWrapper
    fun getTutorialScreenNumberEvent(screenNumber: Int): EventWrapper
    fun getMenuScreenVisitEvent(menuName: String): EventWrapper
    fun getSubActivationScreenVisitEvent(subId: String?, subName: String?): EventWrapper
    fun getSubUpgradeScreenVisitEvent(subId: String?, subName: String?): EventWrapper
    fun getSubUpgradeConfirmationResponseEvent(
        response: ConfirmationResponse,
        subId: String?,
        subName: String?
    ): EventWrapper
    fun getSubCancellationFailureEvent(
        failureCause: String?,
        subId: String?,
        subName: String?
    ): EventWrapper

    fun getSubCancellationSuccessEvent(subId: String?, subName: String?): EventWrapper
    /**
     * Price is passed as text, like the string "Purchase Amount" that the subscription helpers
     * write.
     */
    fun getSubPurchaseSuccessEvent(
        subId: String?,
        subName: String?,
        paymentId: String?,
        price: String?
    ): EventWrapper

    fun getSubPurchaseFailureEvent(
        cause: SubFailureCause,
        subId: String?,
        subName: String?
    ): EventWrapper

    fun getPushNotificationTappedEvent(pushNotificationSeqId: String?): EventWrapper

    /**
     * Sealed, so a `when` over download outcomes must cover every case. Only DownloadFailed
     * carries data, its error text.
     */
    sealed class DownloadOperation {
        object DownloadStarted : DownloadOperation()
        object DownloadResumed : DownloadOperation()
        object DownloadPaused : DownloadOperation()
        object DownloadCancelled : DownloadOperation()
        object DownloadSucceeded : DownloadOperation()
        data class DownloadFailed(val error: String) : DownloadOperation()
    }

    /**
     * Shared by the login success and failure builders.
     */
    enum class LoginType {
        ManualLogin,
        AutoLogin
    }

    enum class LoginFailureCause {
        LcmRefreshToken,
        GetUrl,
        CancelledByUser,
        PinVerificationFailed
    }

    enum class LogoutCause {
        SessionExpired,
        CannotRefreshToken,
        ByUser
    }

    enum class OptInState {
        OptedIn,
        OptedOut
    }

    enum class SettingsScreen {
        LanguageOverlay,
        CreateNewPasscodeOverlay,
        PasscodeOverlay,
        ChangePasscodeOverlay
    }

    enum class ConfirmationResponse {
        Confirmed,
        Cancelled
    }

    /**
     * Has a single value, so every purchase failure passed through this type carries the same
     * cause.
     */
    enum class SubFailureCause {
        Unknown
    }

}
