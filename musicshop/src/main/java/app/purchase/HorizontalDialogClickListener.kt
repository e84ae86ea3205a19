/*
 * Forwards the click straight to ArticlePurchaseManager.showPromoPopupDialog, which does all the
 * work.
 */
package app.purchase

import android.content.Context
import android.view.View
import com.quaravex.nitro.Library
import com.quaravex.nitro.NitroDialog
import java.util.HashMap

/**
 * Shows the promo popup with its buttons side by side.
 */
internal object HorizontalDialogClickListener : Library.OnClickListener {

    /**
     * urlOrSchema, view and method are ignored; data is non-null here and passes on unchanged with
     * clickCallback.
     */
    override fun onClick(c: Context, urlOrSchema: String?, view: View?, data: HashMap<String, Any?>, clickCallback: Library.ClickCallback?, method: String?) {
        ArticlePurchaseManager.showPromoPopupDialog(c, data, NitroDialog.ButtonOrientation.HORIZONTAL, clickCallback)
    }
}
