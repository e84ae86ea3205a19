/*
 * Handles clicks in a purchase dialog. The negative button publishes a cancel event, fails the
 * article's PURCHASING operation and closes the dialog. The -100 case opens the clicked link.
 */
package app.purchase

import android.content.Context
import android.content.DialogInterface
import com.quaravex.nitro.ArticleState
import com.quaravex.nitro.Library
import com.quaravex.nitro.NitroDialog
import com.quaravex.nitro.analytics.appendArticleDetails
import com.quaravex.nitro.analytics.publish
import com.quaravex.nitro.tools.NitroLogger
import com.quaravex.nitro.tools.Utils
import re.EventType
import re.buildEvent
import java.util.HashMap

internal class DialogButtonDelegate(
    private val articleData: HashMap<String, Any?>,
    private val context: Context
) : NitroDialog.NitroDialogDelegate {

    override fun onClick(dialog: NitroDialog?, identifier: Int, data: Any?, clickCallback: Library.ClickCallback?) {
        when (identifier) {
            DialogInterface.BUTTON_NEGATIVE -> {
                buildEvent(category = "Subscribe", action = "Click Purchase Cancel", eventType = EventType.Event)
                    .appendArticleDetails(articleData)
                    .publish()
                // The operation is failed, not cancelled, and articleData tells the state manager
                // which article it belongs to.
                Library.getStateManager().failOperation(articleData, ArticleState.PURCHASING)
                dialog?.dismiss()
            }
            // a link inside the dialog was clicked; data holds its URL
            -100 -> {
                // The URL's query parameters become the click data, so the link is handled as a
                // clickUrl action.
                val parameterMap = Utils.parseQueryParams(data.toString())
                Library.handleClick(context, null, "clickUrl", parameterMap)
            }
        }
        // This runs for every identifier, including ones neither branch handles.
        clickCallback?.isFinished()
        NitroLogger.logDebug("Clicked button: $identifier URL: $data")
    }
}
