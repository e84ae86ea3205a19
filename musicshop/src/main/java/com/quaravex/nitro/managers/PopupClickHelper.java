/*
 * Static handlers for a popup's confirm and cancel clicks; both ignore the callback and dialog
 * they receive.
 */
package com.quaravex.nitro.managers;

import com.quaravex.nitro.NitroDialog;

public final class PopupClickHelper
{
    public static void onPopupConfirmed(final UserManager.PopupClickCallback self, NitroDialog nitroDialog)
    {
    }

    public static void onPopupCancelled(final UserManager.PopupClickCallback self, NitroDialog nitroDialog)
    {
    }
}
