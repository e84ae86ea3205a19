/*
 * Closes the dialog on any button click and ignores the identifier and view.
 */
package app.purchase

import com.quaravex.nitro.Library
import com.quaravex.nitro.NitroDialog

internal object DismissClickListener : NitroDialog.NitroDialogDelegate {

    override fun onClick(dialog: NitroDialog, identifier: Int, view: Any?, clickCallback: Library.ClickCallback?) {
        dialog.dismiss()
    }
}
