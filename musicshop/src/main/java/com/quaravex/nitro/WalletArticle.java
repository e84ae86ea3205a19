/*
 * Key names for wallet article maps, matching string keys that normalizeArticle reads and writes,
 * such as id, articleId, article and attributes.
 */
package com.quaravex.nitro;

public interface WalletArticle {
  String PURCHASES = "purchases";
  String COLLECTION_ARTICLES = "collectionArticles";
  String ARTICLE_ID = "articleId";
  String ID = "id";
  String ARTICLE = "article";
  String ARTTRIBUTES = "attributes";
  String HAS_UNLIMITED_LICENSE = "hasUnlimitedLicense";
  String LICENSE_TYPE = "licenseType";
  String IS_COLLECTION = "isCollection";
  String IS_AVAILABLE = "isAvailable";
  String VALID_LICENSES = "validLicenses";
  String IS_AVAILABLE_FOR_DEVICE = "isAvailableForDevice";
}
