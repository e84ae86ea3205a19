/*
 * Reads a collection article's child list and its nested "collectionInfo" map. Children come from
 * "collectionArticles", then from "collectionEntries" if that is missing or empty, and then, when
 * fetchMissing is set, from a DataManager query by the collection's id. setCollectionInfo writes
 * into the existing map in place.
 */
package app.articles

import com.quaravex.nitro.managers.DataManager
import com.quaravex.nitro.tools.Utils
import com.quaravex.nitro.tools.containsValue

object CollectionHelper {
    private val collectionTypes = arrayOf("FULL_TRACK_MUSIC", "ALBUM", "AUDIO_BOOK")

    /**
     * @param collectionArticle Must be a collection
     * @param fetchMissing if it attempts to look for collection articles if they are not accessible from here
     */
    fun getCollectionArticles(collectionArticle: Map<String, Any?>, fetchMissing: Boolean = false): List<HashMap<String, Any?>>? {

        val collectionArticles = if(collectionArticle.containsKey("collectionArticles")){
            collectionArticle["collectionArticles"] as List<HashMap<String,Any>>?
        } else {
            null
        }
        // collection articles may come as collectionEntries instead
        val collectionEntries = if(collectionArticle.containsKey("collectionEntries") &&
                (collectionArticles == null || collectionArticles.isEmpty())){
            collectionArticle["collectionEntries"] as List<HashMap<String,Any>>?
        } else {
            collectionArticles
        }

        // With fetchMissing false and neither key present, the result is null.
        val articles = if(fetchMissing && (collectionEntries == null || collectionEntries.isEmpty())){
            DataManager.getInstance().getArticlesBy("collectionInfo.articleId", collectionArticle["id"])
        } else {
            collectionEntries
        }

        return articles?.toList()
    }

    fun getCollectionArticleId(article: Map<String, Any?>) =
        Utils.getValueByPath(article, "collectionInfo.articleId") as String?

    fun getCollectionInfo(data: Map<String, Any?>, key: String) =
        Utils.getValueByPath(data, "collectionInfo.$key")




    /**
     * Returns the key's previous value; without a collectionInfo map nothing is written and null
     * is returned.
     */
    fun setCollectionInfo(data: Map<String, Any?>, key: String, value: Any): Any? {
        return (data["collectionInfo"] as MutableMap<String, Any>?)?.put(key, value)
    }

    fun isCollectionType(type: String?) = type.containsValue(*collectionTypes)

}
