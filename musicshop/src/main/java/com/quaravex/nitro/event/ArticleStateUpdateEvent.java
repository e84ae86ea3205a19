package com.quaravex.nitro.event;

import java.util.HashMap;

public class ArticleStateUpdateEvent {

    private HashMap<String, Object> articleMap;

    public ArticleStateUpdateEvent() {}

    public HashMap<String, Object> getArticleMap() {

        return articleMap;
    }

    public void setArticleMap(HashMap<String, Object> articleMap) {
        this.articleMap = articleMap;
    }

    /**
     * Instantiates a new Article state update event.
     *
     * @param articleMap the article map
     */
    public ArticleStateUpdateEvent(HashMap<String, Object> articleMap) {
        // Keeps the caller's map by reference, so later changes to that map show through
        // getArticleMap.
        this.articleMap = articleMap;
    }
}
