@file:JvmName("DialogUrls")

package com.quaravex.nitro.api

// wrappers for the dialog url getters

fun getLoginDialogUrl(): String? {
    // Because of @file:JvmName, Java callers reach these as static methods of DialogUrls.
    return EvtetraPayNgService.getLoginDialogUrl()
}

fun getSubscriptionDialogUrl(subscriptionID: String): String? {
    return EvtetraPayNgService.getSubscriptionDialogUrl(subscriptionID)
}
