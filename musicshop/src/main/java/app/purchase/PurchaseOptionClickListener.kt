/*
 * Handles a tap on an option in the payment options popup. It posts an event asking that popup to
 * check its footer and close, and reads the purchase flow from client config. It then starts an
 * article DTO purchase or a subscription action, depending on the option's type.
 */
package app.purchase

import android.content.Context
import android.view.View
import com.quaravex.nitro.Library
import com.quaravex.nitro.NitroApplication
import com.quaravex.nitro.R
import com.quaravex.nitro.event.DialogListButtonClickedEvent
import com.quaravex.nitro.tools.NitroLogger
import com.quaravex.nitro.tools.SubscriptionOperation
import org.greenrobot.eventbus.EventBus
import java.util.HashMap

internal object PurchaseOptionClickListener : Library.OnClickListener {

    override fun onClick(context: Context, urlOrSchema: String?, view: View?, data: HashMap<String, Any?>, clickCallback: Library.ClickCallback?, method: String?) {
        NitroLogger.logDebug("renderableCellActionButtonRight  $data")
        EventBus.getDefault().post(DialogListButtonClickedEvent(DialogListButtonClickedEvent.Action.CHECK_FOOTER_AND_DISMISS, "paymentOptionsPopup"))
        // Falls back to the default_purchase_flow string when client config has no value. Only the
        // SUBSCRIPTION branch uses the resulting operation.
        val purchaseFlow = NitroApplication.getInstance().settingsManager.getValueFromClientConfig("purchaseFlow", context.resources.getString(R.string.default_purchase_flow))
        val operation: SubscriptionOperation = SubscriptionOperation.fromValue(purchaseFlow)
        // Other data types, and purchase options whose type is neither DTO nor SUBSCRIPTION, get
        // only the popup event.
        when (data["dataType"] as String?) {
            "purchaseOption" -> {
                if ("DTO" == data["type"]) {
                    val dto = data["articleData"] as HashMap<String, Any?>
                    ArticlePurchaseManager.purchaseArticleDtoFlow(context, dto, data, clickCallback)
                } else if ("SUBSCRIPTION" == data["type"]) {
                    ArticlePurchaseManager.dispatchSubscriptionAction(context, data, clickCallback, operation)
                }
            }
        }
    }
}
