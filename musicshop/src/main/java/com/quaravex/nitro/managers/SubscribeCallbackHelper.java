/*
 * Static handler for a subscribe callback's finish; it ignores the callback.
 */
package com.quaravex.nitro.managers;

public final class SubscribeCallbackHelper
{
    public static void onSubscribeFinished(final com.quaravex.nitro.managers.UserManager.SubscribeCallback self)
    {
    }
}
