/*
 * Handles the API reply for an article fetch. On HTTP 200 with a body, it turns the reply's data
 * object into a map, tags that map with its computed article state and stores it. It then copies
 * any artist fields into the original article's collection info and reports success with the
 * original article. Any other status shows the consumer error message for that status and reports
 * failure.
 */
package app.purchase

import android.content.Context
import app.articles.CollectionHelper
import com.google.gson.JsonObject
import com.quaravex.nitro.Library
import com.quaravex.nitro.api.APIManager
import com.quaravex.nitro.managers.DataManager
import com.quaravex.nitro.managers.UserManager
import com.quaravex.nitro.tools.OperationCallback
import com.quaravex.nitro.tools.Utils
import retrofit2.Call

internal class ArticleFetchCallback(
    private val context: Context,
    private val callback: OperationCallback,
    private val article: HashMap<String, Any?>) : APIManager.ApiManagerCallback {

    @SuppressWarnings("unchecked")
    override fun onResult(request: Call<*>?, jsonRequest: HashMap<String, String>?, json: Any?, jsonError: Any?, statusCode: Int) {
        if (statusCode == 200 && json != null) {
            val responseJson = json as JsonObject
            val dataJsonObject = responseJson.getAsJsonObject("data")
            val responseMap = Utils.toMap(dataJsonObject)  as HashMap<String, Any?>
            val state = Library.getStateManager().getArticleState(responseMap)
            // The state goes into the fetched map, not into article, so the article handed to
            // onSucceeded keeps its own state.
            responseMap.put("articleState", state)
            DataManager.getInstance().storeArticle(responseMap)
            val variousArtists = responseMap["variousArtists"]
            val artistName = responseMap["artistName"]
            // article is stored again only when at least one of the two fields came back. For
            // example, a reply with just artistName writes one field and stores article once.
            if (variousArtists != null || artistName != null) {

                if (variousArtists != null) {
                    CollectionHelper.setCollectionInfo(article, "variousArtists", variousArtists)
                }

                if(artistName != null) {
                    CollectionHelper.setCollectionInfo(article, "artistName", artistName)
                }

                DataManager.getInstance().storeArticle(article)
            }

            callback.onSucceeded(article)
        } else {
            val msgId = UserManager.getConsumerErrorMessage(statusCode.toString())
            ArticlePurchaseManager.showErrorMessage(context, msgId)

            callback.onFailed(article)
        }
    }
}
