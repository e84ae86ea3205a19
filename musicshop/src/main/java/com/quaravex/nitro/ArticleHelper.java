/*
 * Normalizes article data held as untyped maps. getArtworkUrl asks matchArtworkRatio to filter the
 * additionalArtworks list by artwork class and aspect ratio. It keeps the widest match and derives
 * the image height from that match's ratio. normalizeArticle changes the given wallet article map
 * in place: it merges the nested article into it, renames several fields, turns keywords into a
 * map and finally stores the article state computed from the result.
 */
package com.quaravex.nitro;

import android.text.TextUtils;

import com.quaravex.nitro.tools.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/*
  Helpers for reading and normalizing article data maps.
*/
public final class ArticleHelper {

  /**
   * Returns null when nothing fits. An article with an additionalArtworks list never falls back to
   * defaultImageUrl, even if no artwork in the list has the requested class. Example: a matching
   * artwork of 1200x600 has ratio 2.0, so with width 768 the height is round(768 / 2.0) = 384.
   */
  public static String getArtworkUrl(HashMap article, final String artworkClass, float minRatio, float maxRatio, int width) {
   String artworkUrl = null;

    if (article != null && article.containsKey("additionalArtworks") && article.get("additionalArtworks") instanceof ArrayList) {
      ArrayList<Object> artworks  = (ArrayList<Object>) article.get("additionalArtworks");
      HashMap candidate = null;

      // Equal bounds, such as 0 and 0, mean no range was given, and the range 1.7 to 2.1 is used
      // instead.
      if (minRatio == maxRatio) {
        minRatio = 1.7f;
        maxRatio = 2.1f;
      }

      if (width == 0) {
        width = 768;
      }

      // The non-HashMap entries are skipped. A later match replaces the current one only if it is
      // strictly wider.
      for (Object artwork : artworks) {
        if (artwork instanceof HashMap) {
          HashMap candidateTmp = ArticleHelper.matchArtworkRatio((HashMap)artwork, artworkClass, minRatio, maxRatio);

          if (candidateTmp != null) {
            if (candidate == null) {
              candidate = candidateTmp;
              continue;
            }

            // On equal widths the earlier artwork stays.
            if (candidateTmp.get("width") != null &&
                candidate.get("width") != null &&
                Float.valueOf(String.valueOf(candidateTmp.get("width"))) > Float.valueOf(String.valueOf(candidate.get("width")))) {
              candidate = candidateTmp;
            }
          }
        }
      }

      // A non-null candidate always came from matchArtworkRatio, which only returns artworks that
      // have both a width and a height.
      if (candidate != null && candidate.get("width") != null && candidate.get("height") != null) {
        final float ratio = Float.valueOf(String.valueOf(candidate.get("width"))) / Float.valueOf(String.valueOf(candidate.get("height")));
        return Utils.getImageUrl(String.valueOf(candidate.get("templateUrl")), width, Math.round(width / ratio));
      }

      // Reached when no artwork matches. It falls back to the first artwork of the class at
      // 768x384, whatever its ratio.
      for (Object artwork : artworks) {
        if (artwork instanceof HashMap) {
          HashMap tmp = (HashMap)artwork;
          if (artworkClass.equals(tmp.get("artworkClass"))) {
            artworkUrl = Utils.getImageUrl(String.valueOf(tmp.get("templateUrl")), 768, 384);
            break;
          }
        }
      }
    } else if (Utils.getValueByPath(article, "article.defaultImageUrl") != null) {
      artworkUrl = NitroApplication.getInstance().getSettingsManager().getDefaultHttpScheme() + ":" + Utils.getValueByPath(article, "article.defaultImageUrl");
    }

    return  artworkUrl;
  }


  /**
   * Returns the same map it was given, or null. The range is half-open: with 1.7 to 2.1, a ratio
   * of exactly 1.7 matches and 2.1 does not. Width and height go through String.valueOf, so
   * numeric values and numeric strings are both accepted.
   */
  public static HashMap matchArtworkRatio(HashMap artwork, final String artworkClass, float minRatio, float maxRatio) {

    if (!TextUtils.isEmpty(artworkClass) && artworkClass.equals(artwork.get("artworkClass"))
        && artwork.get("width") != null && artwork.get("height") != null) {
      // An artwork without width or height is skipped. A
      // height of 0 gives an infinite ratio, which never matches.
      final float ratio = Float.valueOf(String.valueOf(artwork.get("width"))) / Float.valueOf(String.valueOf(artwork.get("height")));
      if (ratio >= minRatio && ratio < maxRatio) {
        return artwork;
      }
    }

    return null;
  }

  /**
   * A missing contentType reaches the helpers as the text "null", because String.valueOf turns a
   * null into that text.
   */
  public static String getContentTypeLabel(HashMap<String, Object> article) {
    // Get the article content type
    String contentTypeLabel = Utils.capitalize(Utils.toCamelCase(String.valueOf(article.get("contentType")), "_"));

    // Re-map online game name
    if ("OnlineGame".equals(contentTypeLabel)) {
      contentTypeLabel = "Online Game";
    }

    return contentTypeLabel;
  }

  /**
   * Mutates both the wallet map and its nested article map. If there is no nested article, only
   * the id swap is applied.
   */
  public static void normalizeArticle(HashMap walletArticle) {

    List<HashMap<String, Object>> articleAttributes = null;
    List<HashMap<String, Object>> walletAttributes = null;
    ArrayList<HashMap<String, Object>> attributes = new ArrayList<>();

    // The wallet entry's own id is saved under walletArticleId before id is overwritten with
    // articleId.
    walletArticle.put("walletArticleId", walletArticle.get("id"));
    walletArticle.put("id", walletArticle.get("articleId"));

    // Get hold of the real article object
    HashMap article = (HashMap)walletArticle.get("article");

    if (article == null) {
      return;
    }

    // Merge the article's and the wallet article's attributes.
    if (article.containsKey("attributes")) {
      articleAttributes = (List<HashMap<String, Object>>) article.get("attributes");
    }

    if (walletArticle.containsKey("attributes")) {
      walletAttributes = (List<HashMap<String, Object>>) walletArticle.get("attributes");
    }

    // The article's attributes come first in the merged list, followed by the wallet article's.
    if (articleAttributes != null && !articleAttributes.isEmpty()) {
      attributes.addAll(articleAttributes);
    }

    if (walletAttributes != null && !walletAttributes.isEmpty()) {
      attributes.addAll(walletAttributes);
    }

    // Drop the article's keywords so they don't overwrite the wallet article's own.
    article.remove("keywords");

    // Map the article to the actual normalized object.
    walletArticle.putAll(article);

    // This is set after putAll, so the merged list replaces the article's own attributes list.
    walletArticle.put("attributes", attributes);
    
    if (walletArticle.containsKey("name")) {
      walletArticle.put("title", walletArticle.get("name"));
    }
    
    if (walletArticle.containsKey("defaultImageTemplateUrl")) {
      walletArticle.put("imageUrl", walletArticle.get("defaultImageTemplateUrl"));
    }

    // If neither developerName nor licensorName is present, subTitle is stored as null.
    if (walletArticle.containsKey("developerName")) {
      walletArticle.put("subTitle", walletArticle.get("developerName"));
    } else {
      walletArticle.put("subTitle", walletArticle.get("licensorName"));
    }

    String appIdentifier = (String) Utils.getValueByPath(walletArticle, "item.appIdentifier");

    if (!TextUtils.isEmpty(appIdentifier)) {
      walletArticle.put("appIdentifier", appIdentifier);
    }

    // Store the keywords list as a map keyed by the tag value.
    if (walletArticle.containsKey("keywords")) {
      ArrayList<String> listTags = (ArrayList<String>)walletArticle.get("keywords");

      HashMap<String, String> tags = new HashMap<>();

      if (listTags != null) {
        for (String tag : listTags) {
          tags.put(tag, tag);
        }
      }

      walletArticle.remove("keywords");
      walletArticle.put("keywords", tags);
    }

    // Called last, so the state manager receives the fully normalized map.
    walletArticle.put("articleState", Library.getStateManager().getWalletArticleState(walletArticle));

  }

}
