/*
 * Keeps articles as documents in one Couchbase Lite database whose name comes from the settings
 * manager, and answers lookups and queries on them. Each document's key is the string form of the
 * article's "id" field. Query results return their properties nested under the database name, so
 * every query unwraps the map found under that key. The database handle and name are static and
 * shared. clearDatabase closes and deletes the database, then reopens it through init.
 */
package com.quaravex.nitro.managers;

import android.content.Context;
import android.text.TextUtils;

import com.couchbase.lite.CouchbaseLite;
import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.DataSource;
import com.couchbase.lite.Database;
import com.couchbase.lite.DatabaseConfiguration;
import com.couchbase.lite.Document;
import com.couchbase.lite.Expression;
import com.couchbase.lite.MutableDocument;
import com.couchbase.lite.Ordering;
import com.couchbase.lite.QueryBuilder;
import com.couchbase.lite.Result;
import com.couchbase.lite.SelectResult;
import com.quaravex.nitro.ArticleState;
import com.quaravex.nitro.NitroApplication;
import com.quaravex.nitro.tools.NitroLogger;
import com.quaravex.nitro.tools.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DataManager {

    /**
     * Set by the constructor, not by a static initializer. Calling any static member first runs
     * the static initializers in order, so the singleton's constructor fills this name before init
     * reads it.
     */
    private static String mDatabaseName;
    /**
     * Built when the class loads, so the settings manager must already return a database name at
     * that point.
     */
    private static DataManager ourInstance = new DataManager();
    private static Database mDatabase;

    public static DataManager getInstance() {
        return ourInstance;
    }

    /**
     * Opens the database, or creates it if absent, under mDatabaseName with default settings. On
     * failure the error is only logged and mDatabase stays null or keeps its old value. Every
     * other method dereferences mDatabase, so this must succeed before any of them run.
     */
    public static void init(Context context){
        CouchbaseLite.init(context.getApplicationContext());
        DatabaseConfiguration config = new DatabaseConfiguration();
        try {
            mDatabase = new Database(mDatabaseName, config);
        } catch (CouchbaseLiteException e) {
            NitroLogger.logErrorFormat("Failed while initiating database with name: %1s and config: %2s, with error: %3s", mDatabaseName, config, e);
        }
    }

    /**
     * Returns true only if close, delete and reopen all complete. Any exception along the way is
     * logged and gives false, and mDatabase may then be closed or null.
     */
    public boolean clearDatabase(){
        try {
            // Close runs before the database is deleted by name, and the field is nulled before
            // init reopens a fresh database under the same name.
            mDatabase.close();
            Database.delete(mDatabaseName, null);
            mDatabase = null;
            NitroLogger.logDebug("deleteAllDocuments: success");
            // re-create
            init(NitroApplication.getInstance());
            return true;
        }catch(CouchbaseLiteException e){
            NitroLogger.logErrorFormat("Failed while clearing database: %1s with error: %2s", mDatabaseName, e);
        }catch(Exception ex){
            ex.printStackTrace();
            NitroLogger.logErrorFormat("deleteAllDocuments: Failed to close and delete database.", ex);
        }
        return false;
    }

    /**
     * Public, but every instance writes the same static name, so another instance reads it again
     * from settings and changes nothing else.
     */
    public DataManager() {
        mDatabaseName = NitroApplication.getInstance().getSettingsManager().getDatabaseName();
    }

    /**
     * Looks up the document by the string form of the article's "id", so numeric 5 and string "5"
     * name the same document. A missing document is skipped.
     */
    public void deleteArticle(Map<String, Object> article){
        try {
            Document document = mDatabase.getDocument(String.valueOf(article.get("id")));
            if(document != null) {
                mDatabase.delete(document);
            }
        } catch (CouchbaseLiteException e) {
            NitroLogger.logErrorFormat("Failed while deleting document in database: %1s with error: %2s", mDatabaseName, e);
        }

    }

    /**
     * Returns the document's properties as a map, or null with a warning when no document has this
     * key.
     */
    public HashMap<String, Object> getArticleById(String articleId){
        Document document = mDatabase.getDocument(articleId);
        if (document != null) {
           return (HashMap<String, Object>) document.toMap();
        }

        NitroLogger.logWarningFormat("No document found for article id %1s : ", articleId);

        return null;
    }

    /**
     * Returns only the first matching row, unwrapped from under the database name. Returns null
     * when nothing matches or the query fails.
     */
    public Map<String, Object> getArticleByPackageName(String packageName){
        try {
            Result result = QueryBuilder.select(SelectResult.all())
                    .from(DataSource.database(mDatabase))
                    .where(Expression.property("appIdentifier")
                            .equalTo(Expression.value(packageName)))
                    .execute()
                    .next();
            if (result != null) {
                return (Map<String, Object>) result.toMap().get(mDatabaseName);
            }
        } catch (CouchbaseLiteException e) {
            NitroLogger.logErrorFormat("Failed while getting article by package name from database: %1s with error: %2s", mDatabaseName, e);
        }
        return null;
    }

    /**
     * Reads the stored copy by id rather than the passed map. Returns -1 when the article is not
     * stored or has no progress value, so -1 means unknown. A stored value of "40" gives 40.
     */
    public int getArticleDownloadProgress(HashMap<String, Object> articleData){
        HashMap<String, Object> article = getArticleById(String.valueOf(articleData.get("id")));
        if(article != null){
            String progressValue = Utils.findStringValue(article, "downloadProgress");
            if(!TextUtils.isEmpty(progressValue)){
                // A stored value that is not a decimal integer makes Integer.valueOf throw
                // NumberFormatException.
                return Integer.valueOf(progressValue);
            }
        }
        return -1;
    }

    /**
     * Returns every stored article, newest insertionDate first. The result is an empty list if the
     * query fails.
     */
    public ArrayList<HashMap> getArticles() {
        ArrayList<HashMap> articles = new ArrayList<>();
        try {
            for (Result result : QueryBuilder.select(SelectResult.all())
                    .from(DataSource.database(mDatabase))
                    .orderBy(Ordering.property("insertionDate").descending())
                    .execute()) {
                HashMap article = (HashMap<String, Object>) result.toMap().get(mDatabaseName);
                // Each returned map is tagged with localProvider "downloads". The tag lives only
                // on the returned copy and is not saved.
                article.put("localProvider", "downloads");
                articles.add(article);
            }
        } catch (CouchbaseLiteException e) {
            NitroLogger.logErrorFormat("Failed while getting article by state from database: %1s with error: %2s", mDatabaseName, e);
        }
        return articles;
    }

    /**
     * Matches documents whose fieldName property equals fieldValue exactly, in no set order.
     * Returns an empty list on no match or failure.
     */
    public ArrayList<HashMap<String, Object>> getArticlesBy(String fieldName, Object fieldValue){
        ArrayList<HashMap<String, Object>> articles = new ArrayList<>();
        try {
            for (Result result : QueryBuilder.select(SelectResult.all())
                    .from(DataSource.database(mDatabase))
                    .where(Expression.property(fieldName)
                            .equalTo(Expression.value(fieldValue)))
                    .execute()) {
                articles.add((HashMap<String, Object>) result.toMap().get(mDatabaseName));
            }
        } catch (CouchbaseLiteException e) {
            NitroLogger.logErrorFormat("Failed while getting article by %s field with %s value from database: %1s with error: %2s", fieldName, fieldValue, mDatabaseName, e);
        }

        return articles;
    }

    /**
     * The state is compared as a stored value, so it matches only documents that hold the same
     * number under "articleState".
     */
    public List<HashMap<String, Object>> getArticlesByState(int state){

        return getArticlesBy("articleState", state);
    }


    public List<HashMap<String, Object>> getDownloadingArticles(){

        return getArticlesByState(ArticleState.DOWNLOADING);
    }

    public List<HashMap<String, Object>> getPendingPurchaseArticles(){

        return getArticlesByState(ArticleState.PURCHASING);
    }

    /**
     * The query keeps articles with downloadProgress above 0, newest first. Then a Java check
     * keeps those whose "uuid" text contains the current user's uuid.
     */
    public ArrayList<HashMap<String, Object>> getUserDownloadingArticles() {
        ArrayList<HashMap<String, Object>> articles = new ArrayList<>();
        try {
            Expression userEqualToExpression = Expression.property("uuid")
                    .equalTo(Expression.value(NitroApplication.getInstance().getSettingsManager().userUuid.get()));
            Expression downloadingExpression = Expression.property("downloadProgress")
                    .greaterThan(Expression.value(0));
            for (Result result : QueryBuilder.select(SelectResult.all())
                    .from(DataSource.database(mDatabase))
                    .where(downloadingExpression)
                    .orderBy(Ordering.property("insertionDate").descending())
                    .execute()) {
                HashMap article = (HashMap<String, Object>) result.toMap().get(mDatabaseName);
                article.put("localProvider", "downloads");
                // This is a substring test on the string form of "uuid". A list or joined string
                // that holds the user's uuid among others also matches.
                if(String.valueOf(article.get("uuid"))
                        .contains(NitroApplication.getInstance().getSettingsManager().userUuid.get())) {
                    articles.add(article);
                }
            }
        } catch (CouchbaseLiteException e) {
            NitroLogger.logErrorFormat("Failed while getting article by state from database: %1s with error: %2s", mDatabaseName, e);
        }
        return articles;
    }

    public boolean isArticleSaved(String articleId){

        return getArticleById(articleId) != null;
    }

    /**
     * Saves the article under its id. An existing document is merged: incoming keys overwrite and
     * the other stored keys stay. For example, stored {id:5, title:A, downloadProgress:40} plus
     * {id:5, downloadProgress:60} saves {id:5, title:A, downloadProgress:60}. A save failure is
     * only logged.
     */
    public void storeArticle(Map<String, Object> data){
        data = NitroApplication.getInstance().getApplicationManager().addCustomDataToArticle(data);
        // Removed from the incoming map only. A copy already stored in an existing document
        // survives the merge.
        data.remove("isOnlineRequired");
        Document document;
        MutableDocument mutableDoc;
        try {
            document = mDatabase.getDocument(String.valueOf(data.get("id")));
            if(document != null) {
                mutableDoc = document.toMutable();
                // The stored map is the base of the merge and putAll lays the new data over it, so
                // new values win on shared keys.
                HashMap<String, Object> existingArticle = (HashMap<String, Object>) document.toMap();
                existingArticle.putAll(data);
                mutableDoc.setData(existingArticle);
            }else{
                mutableDoc = new MutableDocument(String.valueOf(data.get("id")), data);
            }
            mDatabase.save(mutableDoc);
        } catch (CouchbaseLiteException e) {
            NitroLogger.logErrorFormat("Failed while saving document in database: %1s with error: %2s", mDatabaseName, e);
        }
    }

    /**
     * Changes the caller's map in place before saving. The full map is merged, not just the
     * progress.
     */
    public void storeArticleDownloadProgress(HashMap<String, Object> articleData, int progress){

        articleData.put("downloadProgress", progress);

        storeArticle(articleData);
    }

    /**
     * Saves one by one, so a failure on one article is logged and the rest are still saved.
     */
    public void storeArticles(List<HashMap<String, Object>> articles){
         for (Map<String, Object> article : articles){
            storeArticle(article);
        }

    }

}
