/*
 * Picks one image URL for a feed article held as a map. Enclosures are checked first, and only if
 * none is an image is the first img tag in the summary HTML used.
 */
package com.quaravex.nitro.tools

import java.util.regex.Pattern

class ArticleImageExtractor {

    fun getArticleImage(article: HashMap<String, Any>): String? {
        var imgUrl = findEnclosureImage(article)
        if (imgUrl == null) imgUrl = findSummaryImage(article)
        return imgUrl
    }

    /**
     * Obtain image from enclosure
     */
    fun findEnclosureImage(article: HashMap<String, Any>): String? {
        if (!article.containsKey("enclosures")) return null

        val enclosures = article["enclosures"] as ArrayList<HashMap<String, Any>>
        // Returns the url of the first enclosure whose type contains "image"; later matches are
        // ignored.
        enclosures.forEach { enclosure ->
            if ((enclosure["type"] as String).contains("image")) return enclosure["url"] as String
        }
        return null
    }

    /**
     * Obtain image from the first <img> tag of the summary
     */
    fun findSummaryImage(data: HashMap<String, Any>): String? {
        if (!data.containsKey("summary")) return null

        val html = data["summary"] as String
        // Group 1 captures the src value between quotes, so <img class="a" src='x.png'> yields
        // x.png.
        val p = Pattern.compile("<img\\s+.*?src=['\"]([^'\">]+)['\"]")
        val m = p.matcher(html)

        return if (m.find()) m.group(1)
        else null
    }
}
