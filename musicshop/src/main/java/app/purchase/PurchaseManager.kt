/*
 * Pages through the signed-in user's wallet from the "structure" service, ten entries per request.
 * Each entry, and any collection articles nested in it, is normalized and stored through
 * DataManager. A running total is kept in AppSettingsManager.walletItemsCount. Each callback
 * requests the next offset when it receives a full page, so offsets run 0, 10, 20 and so on until
 * a page comes back with fewer entries. Refresh starts on a user-data fetch and on login, and
 * signing out clears the database. The object also turns purchase entries into option maps for a
 * dialog, and fills in and shows the purchase confirmation popup.
 */
package app.purchase

import android.content.Context
import android.text.TextUtils
import com.google.gson.JsonObject
import com.quaravex.nitro.ArticleHelper
import com.quaravex.nitro.Library
import com.quaravex.nitro.NitroApplication
import com.quaravex.nitro.NitroDialog
import com.quaravex.nitro.api.APIManager
import com.quaravex.nitro.api.HttpStatusChecks
import com.quaravex.nitro.managers.ApplicationManager
import com.quaravex.nitro.managers.DataManager
import com.quaravex.nitro.managers.LocalizationManager
import com.quaravex.nitro.managers.UserManager
import com.quaravex.nitro.tools.CurrencyCode
import com.quaravex.nitro.tools.NitroLogger
import com.quaravex.nitro.tools.Utils
import com.quaravex.android.app.music.R
import music.files.MusicDownloadHelper
import retrofit2.Call
import java.math.BigDecimal

object PurchaseManager : UserManager() {

  /**
   * The limit of 10 sent here is the same page size WalletCallback checks before it requests the
   * next page, so the two values must change together.
   */
  private fun loadWalletPage(offset: Int) {
    APIManager.getInstance().performCall(
        "structure", "structure",
        WalletCallback(offset),
        *arrayOf(
            Utils.buildStructureId(UserManager.getApplicationContext().getString(R.string.structure_wallet_id)),
            true,
            APIManager.getCustomParamsForService("structure", object : HashMap<String, String>() {
              init {
                put("omitCache", "true")
                put("limit", 10.toString())
                put("offset", offset.toString())
              }
            })
        )
    )
  }

   fun fetchSubscriptions2() {
    ApplicationManager.EXECUTOR_SERVICE.execute(RefreshTask)
  }

  /**
   * Holds the offset of the page it handles. From this it decides whether to add to the earlier
   * total and which offset to request next.
   */
  private class WalletCallback (private val offset: Int) : APIManager.ApiManagerCallback {
    override fun onResult(call: Call<*>?, headers: HashMap<String?, String?>?, response: Any?, extra: Any?, statusCode: Int) {
      // An error status returns before anything is stored, so walletItemsCount keeps its previous
      // value.
      if (HttpStatusChecks.isErrorResponse(statusCode, response)) {
        NitroLogger.logDebugFormat("No wallet: %s", statusCode)
        return
      }

      if (response == null) return

      try {
        // Response is a structure within a structure within a structure... so we have to
        // go all the way down to get to the actual wrapped JSON :-/

        val data = (response as? JsonObject)?.get("substructure")?.asJsonArray?.get(0)?.asJsonObject?.get("substructure")
            ?.asJsonArray?.get(0)?.asJsonObject?.get("data")?.asJsonObject
        val jsonArray = data?.get("wallet")?.asJsonArray
        // A missing "wallet" array becomes an empty list. At offset 0 that resets the count to
        // zero.
        val items: ArrayList<HashMap<String, Any?>> = Utils.toMapList(jsonArray) ?: ArrayList()
        if (items.isNotEmpty()) {
          // Counts top-level items plus their nested collection articles; 3 items, one holding 4
          // articles, gives 7. Later pages add to the count of earlier pages.
          var counter = items.size + (if (offset > 0) AppSettingsManager.walletItemsCount.value ?: 0 else 0)

          for (item in items) {
            if (item.containsKey("collectionArticles")) {
              val collectionArticles = item["collectionArticles"] as List<HashMap<String, Any?>>
              counter += collectionArticles.size

              // Nested collection articles are stored before the item that contains them.
              for (article in collectionArticles) {
                ArticleHelper.normalizeArticle(article)
                DataManager.getInstance().storeArticle(article)
              }
            }

            ArticleHelper.normalizeArticle(item)
            DataManager.getInstance().storeArticle(item)
          }

          // The total is written before the next page is requested, so that page's callback
          // (offset > 0) adds to it. For example, a first page of 10 items holding 4 nested
          // articles stores 14, and a following page of 3 items raises it to 17.
          AppSettingsManager.walletItemsCount.value = counter

          // We have more pages to fetch?
          if (items.size == 10) loadWalletPage(offset + 10)

        } else if (offset == 0) {
          // An empty later page leaves the total from earlier pages. Only an empty first page
          // resets it.
          AppSettingsManager.walletItemsCount.value = 0
        }
      } catch (e: java.lang.Exception) {
        // If parsing fails partway, the articles stored before the failure stay stored and this
        // page does not update the count.
        NitroLogger.logWarningFormat("Exception while parsing wallet: %s", e)
      }
    }
  }

  private object RefreshTask : Runnable {
    /**
     * Always starts at offset 0, where the callback ignores any earlier count.
     */
    override fun run() = loadWalletPage(0)
  }

  override fun fetchUserData() {
    super.fetchUserData()
    // Both arguments are null, and the wallet refresh is queued right after.
    requestSubscriptions(null, null)
    fetchSubscriptions2()
  }

  /**
   * Only restarts the wallet refresh and does not call the superclass.
   */
  override fun onLoginSucceeded() {
    fetchSubscriptions2()
  }

  override fun onSignedInChanged(isSignedIn: Boolean?) {
    super.onSignedInChanged(isSignedIn)
    // Only an explicit false clears the database; a null value leaves the cache in place.
    if (isSignedIn == false) {
      // Wipe user-related cache
      DataManager.getInstance().clearDatabase()
    }
  }

  /**
   * Changes each input map in place. Single purchases ("DTO") are inserted at the front and
   * subscriptions appended, then the list is reversed. Inputs D1, S1, D2, S2 become [D2, D1, S1,
   * S2] and then [S2, S1, D1, D2]. Entries of other types are marked but left out of the result.
   */
  fun buildPurchaseOptions(
      context: Context?,
      articleData: HashMap<String, Any?>,
      purchase: ArrayList<HashMap<String, Any?>>,
      canExecuteAction: Boolean
  ): ArrayList<HashMap<String, Any?>> {
    val options = ArrayList<HashMap<String, Any?>>()
    val nitroApplication = NitroApplication.getInstance()
    val subscriptionPurchaseExtraData = nitroApplication.settingsManager.subscriptionTypes.getValue()
    for (option in purchase) {
      option["dataType"] = "purchaseOption"
      option["canExecuteAction"] = canExecuteAction
      if ("DTO" == option.get("type")) {
        val buyString = LocalizationManager.getInstance().getTranslatedStringById(R.string.paymentOptionsDialog_singlePurchase)
        option["cellTitle"] = buyString
        val sPrice = Utils.findStringValue(option, "amount")
        val currency = Utils.findStringValue(option, "currency")
        // "amount" must be present and a decimal string. Otherwise the non-null assertion or the
        // BigDecimal constructor throws out of this method.
        val strPrice = Utils.formatPrice(
            BigDecimal(sPrice!!,
            ), CurrencyCode.findByNameOrNull(currency)
        )
        option["cellButton"] = strPrice
        options.add(0, option)
      } else if ("SUBSCRIPTION" == option["type"]) {
        var productTitle: String? = Utils.findStringValue(option, "name")
        // When the option has no name, the title is looked up in the subscription types setting by
        // the option's purchaseIdentifier.
        if (TextUtils.isEmpty(productTitle) && subscriptionPurchaseExtraData != null) {
          val subscriptionId = Utils.findStringValue(option, "purchaseIdentifier")
          if (!TextUtils.isEmpty(subscriptionId)) {
            productTitle =
              Utils.findStringValue(subscriptionPurchaseExtraData.get(subscriptionId), "name")
          }
        }
        // If neither the name nor the lookup gives a title, the cell title is empty.
        option["cellTitle"] = if (productTitle != null) productTitle else ""
        val sPrice = Utils.findStringValue(option, "amount")
        val currency = Utils.findStringValue(option, "currency")
        val strPrice = Utils.formatPrice(BigDecimal(sPrice!!), CurrencyCode.findByNameOrNull(currency))
        val noOrEmptyStrPrice = strPrice == null ||
            strPrice.isBlank()
        // The subtitle is the price and a line break followed by the description. A blank price
        // leaves only the description.
        option["cellSubTitle"] = (if (noOrEmptyStrPrice) "" else strPrice + "\n") +
            option["description"]
        val buyString = LocalizationManager.getInstance()
            .getTranslatedStringById(
                com.quaravex.nitro.R.string.paymentOptionsDialog_subscribe_button)
        option["cellButton"] = buyString
        options.add(option)
      }
      // Every input entry gets the article map, including entries of types that were skipped.
      option["articleData"] = articleData
    }
    options.reverse()
    return options
  }

  fun showPurchaseConfirmation(
      articleData: HashMap<String, Any?>,
      callback: Library.ClickCallback?,
      popupCallback: UserManager.PopupClickCallback?
  ) {
    // The popup configuration map is filled in with imageUrl and description and then passed to
    // showPopup.
    val popupConfig = NitroApplication.getInstance().userManager.getPopupConfigurations("purchaseConfirmationPopup")
    val contingentDescription = MusicDownloadHelper.getContingentLabel(articleData)

    // Any other content type gives resource id 0, which is still passed to the translation lookup.
    val articleType = when (articleData["contentType"]) {
      "FULL_TRACK_MUSIC" -> R.string.theSong
      "ALBUM" -> R.string.theAlbum
      "AUDIO_BOOK" -> R.string.theAudiobook
      else -> 0
    }

    val context: Context = NitroApplication.getInstance()
    // The dimension is truncated to whole pixels and used as both width and height of the image.
    val imageSize = context.resources.getDimension(R.dimen.purchase_confirmation_popup_image_size).toInt()
    popupConfig["imageUrl"] = Utils.getImageUrl(articleData["imageUrl"] as String?, imageSize, imageSize)
    // The message is filled with the translated article type and the contingent label from
    // MusicDownloadHelper.
    popupConfig["description"] = LocalizationManager.getInstance().getTranslatedStringById(R.string.purchaseConfirmationMessage,
        LocalizationManager.getInstance().getTranslatedStringById(articleType), contingentDescription)

    // Shown on the current activity, with the button orientation set to vertical.
    showPopup(
        NitroApplication.getCurrentActivity(),
        "purchaseConfirmationPopup", false,
        NitroDialog.ButtonOrientation.VERTICAL,
        callback,
        popupCallback,
        popupConfig as HashMap<String, Any?>
    )
  }
}
