/*
 * Handles the API reply for an article's collection entries. On HTTP 200 with a body, it reads
 * data.collectionEntries and fills each entry's collectionInfo with the article's id and name
 * where those keys are missing. It then attaches the list to the article and reports success. Any
 * other status shows the consumer error message for that status and reports failure.
 */
package app.purchase

import android.content.Context
import com.google.gson.JsonObject
import com.quaravex.nitro.api.APIManager
import com.quaravex.nitro.managers.UserManager
import com.quaravex.nitro.tools.OperationCallback
import com.quaravex.nitro.tools.Utils
import com.quaravex.nitro.tools.putOnlyIfAbsent
import retrofit2.Call

internal class CollectionEntriesCallback(
    private val context: Context,
    private val callback: OperationCallback,
    private val article: HashMap<String, Any?>
) : APIManager.ApiManagerCallback {

    @SuppressWarnings("unchecked")
    override fun onResult(request: Call<*>?, jsonRequest: HashMap<String, String>?, json: Any?, jsonError: Any?, statusCode: Int) {
        if (statusCode == 200 && json != null) {
            val responseJson = json as JsonObject

            val dataJsonObject = responseJson.getAsJsonObject("data")
            // A missing data object or array leaves article untouched, but success is still
            // reported.
            val collectionEntriesJson = dataJsonObject?.getAsJsonArray("collectionEntries")

            if (collectionEntriesJson != null) {
                val collectionEntries = Utils.toMapList(collectionEntriesJson)

                for (collectionEntry in collectionEntries) {

                    val collectionInfo = collectionEntry["collectionInfo"] as MutableMap<String, Any?>?

                    if (collectionInfo != null) {
                        collectionInfo.putOnlyIfAbsent("articleId", article["id"].toString())
                    }

                    if (collectionInfo != null) {
                        // The name falls back to title. Entries that already carry a name or
                        // articleId keep their own value.
                        collectionInfo.putOnlyIfAbsent("name", (article["name"] ?: article["title"]).toString())
                    }
                }
                article.put("collectionEntries", collectionEntries)
            }

            callback.onSucceeded(article)
        } else {
            val msgId = UserManager.getConsumerErrorMessage(statusCode.toString())
            ArticlePurchaseManager.showErrorMessage(context, msgId)

            callback.onFailed(article)
        }
    }
}
