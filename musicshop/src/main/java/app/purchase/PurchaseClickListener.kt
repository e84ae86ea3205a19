/*
 * Handles the music action button click. A signed-in user goes straight to
 * ArticlePurchaseManager.handleArticleState; otherwise login is started first, and
 * LoginResultCallback later calls that same method with the same context, articleData and
 * callback.
 */
package app.purchase

import android.content.Context
import android.view.View
import com.quaravex.nitro.Library
import com.quaravex.nitro.NitroApplication
import com.quaravex.nitro.tools.NitroLogger
import java.util.HashMap

internal object PurchaseClickListener : Library.OnClickListener {

    override fun onClick(context: Context, scheme: String?, view: View?, articleData: HashMap<String, Any?>?, callback: Library.ClickCallback?, method: String?) {
        NitroLogger.logDebug("Music action button click $articleData")

        val isSignedIn = NitroApplication.getInstance().settingsManager.signedIn.value
        // A null signed-in value counts as signed out.
        if (isSignedIn == true) {
            ArticlePurchaseManager.handleArticleState(context, articleData, callback)
        } else {
            // If login fails, this callback only finishes callback, leaving the article state as
            // it was.
            val loginCallback = LoginResultCallback(context, articleData, callback)
            // authMode falls back to "AUTO" when the client config has no value.
            NitroApplication.getInstance().userManager.userLogin(
                context,
                loginCallback,
                NitroApplication.getInstance().settingsManager.getValueFromClientConfig("authMode", "AUTO")
            )
        }
    }
}
