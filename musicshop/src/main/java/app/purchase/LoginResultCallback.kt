/*
 * Resumes a purchase after login. On success, the tokens are passed on and the article state is
 * handled again. On failure, the message is only logged and the click finished.
 */
package app.purchase

import android.content.Context
import com.quaravex.nitro.Library
import com.quaravex.nitro.managers.LoginCallbackHelper
import com.quaravex.nitro.managers.UserManager
import com.quaravex.nitro.tools.NitroLogger
import java.util.HashMap

internal class LoginResultCallback(
    private val context: Context,
    private val articleData: HashMap<String, Any?>?,
    private val callback: Library.ClickCallback?
) : UserManager.LoginCallback {

    override fun onLoginFailed(message: String?) {
        NitroLogger.logDebugFormat("Failed to login: %s", message)
        if (callback != null) {
            callback.isFinished()
        }
    }

    override fun onLoginSucceeded(userToken: String, refreshToken: String) {
        // The tokens are handed over before the article state is rechecked with the same click
        // callback.
        LoginCallbackHelper.onLoginSucceeded(this, userToken, refreshToken)
        ArticlePurchaseManager.handleArticleState(context, articleData, callback)
    }
}
