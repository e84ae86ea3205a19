/*
 * Forwards the click straight to ArticlePurchaseManager.showPromoPopupDialog; it differs from the
 * horizontal listener only in button orientation.
 */
package app.purchase

import android.content.Context
import android.view.View
import com.quaravex.nitro.Library
import com.quaravex.nitro.NitroDialog
import java.util.HashMap

/**
 * Shows the promo popup with its buttons stacked vertically.
 */
internal object VerticalDialogClickListener : Library.OnClickListener {

    /**
     * urlOrSchema, view and method are ignored; articleData may be null here and is passed on as
     * is, together with clickCallback.
     */
    override fun onClick(c: Context, urlOrSchema: String?, view: View?, articleData: HashMap<String, Any?>?, clickCallback: Library.ClickCallback?, method: String?) {
        ArticlePurchaseManager.showPromoPopupDialog(c, articleData, NitroDialog.ButtonOrientation.VERTICAL, clickCallback)
    }
}
