/*
 * Static handlers stand in for a login callback's methods, and the self parameter is never read.
 * On success the tokens are saved to settings, a success snackbar is shown over the current
 * activity's content view when an activity exists, and a debug line is logged. The failure path
 * warns only when silent auth mode and an unrecognized user occur together.
 */
package com.quaravex.nitro.managers;

import com.quaravex.nitro.NitroApplication;
import com.quaravex.nitro.R;
import com.quaravex.nitro.tools.NitroLogger;
import com.quaravex.nitro.tools.Utils;

public final class LoginCallbackHelper
{
    public static void onLoginSucceeded(final com.quaravex.nitro.managers.UserManager.LoginCallback self, final String userToken, final String refreshToken)
    {
        // The tokens are stored before any UI work, so they persist even when no activity is on
        // screen.
        NitroApplication.getInstance().getSettingsManager().updateAuthorizationTokens(userToken, refreshToken);
        if(NitroApplication.getCurrentActivity() != null)
        {
            Utils.showSnackbar(NitroApplication.getCurrentActivity().findViewById(android.R.id.content), LocalizationManager.getInstance().getTranslatedStringById(R.string.login_success), R.color.top_snack_bar_success);
        }
        NitroLogger.logDebugFormat("Login Succeeded");
    }

    public static void showSilentLoginFailure(final com.quaravex.nitro.managers.UserManager.LoginCallback self, final String info)
    {
        // When the client config has no authMode, the default "AUTO" applies, so no snackbar
        // appears. Putting the constant first keeps a null info from throwing.
        if("SILENT".equals(NitroApplication.getInstance().getSettingsManager().getValueFromClientConfig("authMode", "AUTO")) && "USER_NOT_RECOGNIZED".equals(info) && NitroApplication.getCurrentActivity() != null)
        {
            Utils.showSnackbar(NitroApplication.getCurrentActivity().findViewById(android.R.id.content), LocalizationManager.getInstance().getTranslatedStringById(R.string.login_failed_user_not_recognized), R.color.top_snack_bar_warning);
        }
    }
}
