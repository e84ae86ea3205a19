/*
 * Reacts to a login attempt. Failure logs the message and finishes the click callback. Success
 * first lets LoginCallbackHelper handle the new tokens. Then, if params hold
 * clickUrlOnSuccessLogin, it replays a click with that URL as clickUrl, and finally finishes the
 * callback.
 */
package app.purchase

import android.content.Context
import com.quaravex.nitro.Library
import com.quaravex.nitro.managers.LoginCallbackHelper
import com.quaravex.nitro.managers.UserManager
import com.quaravex.nitro.tools.NitroLogger

class LoginClickCallback(
        private val params: HashMap<String, Any?>?,
        private val context: Context,
        private val callback: Library.ClickCallback?
) : UserManager.LoginCallback {

    override fun onLoginFailed(message: String?) {
        NitroLogger.logDebugFormat("Failed to login: %s", message)
        callback?.isFinished()
    }

    @SuppressWarnings("unchecked")
    override fun onLoginSucceeded(userToken: String, refreshToken: String) {

        LoginCallbackHelper.onLoginSucceeded(this, userToken, refreshToken)

        val url = params?.get("clickUrlOnSuccessLogin") as String?

        if (params != null && url != null) {

            // A copy is made so that setting clickUrl does not change the caller's params map.
            val callbackParams = HashMap(params)
            callbackParams.put("clickUrl", url)

            Library.handleClick(
                    context,
                    null,
                    "clickUrl",
                    callbackParams
            )
        }

        callback?.isFinished()
    }

}
