/*
 * Adds article, genre, purchase and subscription fields to AppEvent objects and Android Bundles,
 * and routes events and wrappers to an AnalyticsManager. Each AppEvent helper does its work inside
 * edit and returns what edit returns. Fields are written only when their source value is non-null,
 * so missing map entries are skipped rather than stored. The publish helpers without a manager
 * argument take it from the NitroApplication singleton, and a null receiver publishes nothing.
 */
package com.quaravex.nitro.analytics

import android.os.Bundle
import com.quaravex.nitro.NitroApplication
import oe.edit
import oe.putProperty
import re.AnalyticsEvent2
import re.AppEvent
import re.EventWrapper
import java.util.HashMap

fun AppEvent.appendPurchaseDetails(purchaseAmount: String?): AppEvent {
    return edit {
        purchaseAmount?.let {
            putProperty("Purchase Amount", it)
        }
    }
}

fun AppEvent.appendArticleDetails(article: java.util.HashMap<String, Any?>?): AppEvent {
    return edit {
        // return@edit leaves only the edit block, so a null map still yields the edit result with
        // nothing added.
        if (article == null) return@edit
        (article["id"])?.let { putProperty("Article Id", it.toString()) }
        (article["title"])?.let { putProperty("Article Name", it.toString()) }
        (article["licensorName"])?.let { putProperty("Licensor", it.toString()) }
        (article["contentType"])?.let { putProperty("Article Type", it.toString()) }

        appendGenreDetails(article)
    }

}

fun AppEvent.appendGenreDetails(article: java.util.HashMap<String, Any?>?) : AppEvent{
    return edit {
        // A missing or non-ArrayList "genres" entry ends the block; list entries that are not maps
        // with a String "name" are dropped.
        val genres = (article?.get("genres") as? ArrayList<*>) ?: return@edit

        val genresList = ArrayList<String>()
        genres.forEach {
            (it as? java.util.HashMap<*, *>)?.run {
                (this["name"] as? String)?.let(genresList::add)
            }
        }

        if (genresList.isNotEmpty()) {
            // Stored as the list's toString form, so genres Rock and Jazz give "[Rock, Jazz]".
            putProperty("Genres", genresList.toString())
        }
    }
}

fun AppEvent.appendPurchaseDetails(purchase: java.util.HashMap<String, Any?>?) : AppEvent{

    return edit {
        val purchaseAmount = purchase?.get("amount")?.toString()
        // Hands the text of "amount" to the String overload, so a number 9.99 becomes "9.99"; a
        // missing purchase or amount adds nothing.
        appendPurchaseDetails(purchaseAmount)
    }
}

fun AppEvent.appendSubscriptionDetails(id: String?, name: String?, pricePoint: String? = null, subId: String? = null): AppEvent{
    return edit {
        id?.let { putProperty("Subscription Type Id", it) }
        name?.let { putProperty("Subscription Type Name", it) }

        // The price point goes under the same "Purchase Amount" key that appendPurchaseDetails
        // uses.
        pricePoint?.let { putProperty("Purchase Amount", it) }
        subId?.let { putProperty("Transaction Id", it) }
    }
}


fun AppEvent.appendSubscriptionDetails(subscription: java.util.HashMap<String, Any?>): AppEvent{
    return edit {
        val subId = subscription["id"]?.toString()
        val subName = subscription["name"]?.toString()

        // Both id and name must be present, otherwise nothing is added; price and transaction id
        // are never set through this overload.
        if (subId != null && subName != null) {
            appendSubscriptionDetails(subId, subName)
        }
    }
}

val analyticsManager: AnalyticsManager
    get() = NitroApplication.getInstance().analyticsManager

val publicationsProvider: AnalyticPublicationsProvider
    get() = NitroApplication.getInstance().publicationsProvider

/**
 * type defaults to 1, matching the default publishEvent declares for intendedDestinations.
 */
fun AnalyticsEvent2?.publish(type: Int = 1) {
    this.publishUsing(NitroApplication.getInstance().analyticsManager, type)
}

fun AnalyticsEvent2?.publishUsing(manager: AnalyticsManager, type: Int = 1) {
    this?.run {
        manager.publishEvent(this, type)
    }
}

/**
 * The lambda is invoked here, once, before the null check, so it runs even when the receiver is
 * null.
 */
fun AnalyticsEvent2?.publishUsing(manager: AnalyticsManager, intent: () -> Int = { 1 }) {
    publishUsing(manager, intent.invoke())
}


/**
 * Unlike the AppEvent version, this also copies "publisher" and adds no genres.
 */
fun Bundle.appendArticleDetails(articleModel: java.util.HashMap<String, Any?>?) {
    if (articleModel == null) return
    (articleModel["id"])?.let { putString("Article Id", it.toString()) }
    (articleModel["title"])?.let { putString("Article Name", it.toString()) }
    (articleModel["licensorName"])?.let { putString("Licensor", it.toString()) }
    (articleModel["contentType"])?.let { putString("Article Type", it.toString()) }

    (articleModel["publisher"])?.let { putString("Publisher", it.toString()) }

}

fun Bundle.appendSubscriptionDetails(subId: String?, subName: String?, pricePoint: String? = null, subTransactionId: String? = null){
    subId?.let { putString("Subscription Type Id", it) }
    subName?.let { putString("Subscription Type Name", it) }

    pricePoint?.let { putString("Purchase Amount", it) }
    subTransactionId?.let { putString("Transaction Id", it) }
}

fun EventWrapper?.publish() {
    this.publishUsing(NitroApplication.getInstance().analyticsManager)
}

fun EventWrapper?.publishUsing(manager: AnalyticsManager) {
    this?.run {
        manager.publishWrapper(this)
    }
}
