/*
 * Stand-in for AT Internet's legacy Android tagging SDK class com.atinternet.tag.ATParams
 * (not served by a Maven registry). A sent tag is recorded in the static list SENT_TAGS instead
 * of going to the AT Internet servers.
 */
package com.atinternet.tag;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ATParams {

    public enum clicType {
        action,
        navigation
    }

    /**
     * Every tag sent, in order, as "page=...", "click=type:chapter:name" or
     * "search=keywords:page", each joined with " " when one tag carries several.
     */
    public static final List<String> SENT_TAGS = Collections.synchronizedList(new ArrayList<String>());

    private String page;
    private String click;
    private String search;

    public void setPage(String page) {
        this.page = page;
    }

    public void xt_click(String chapter, String name, clicType type) {
        this.click = type + ":" + chapter + ":" + name;
    }

    public void setSearchEngineKeywords(String keywords, String resultPage) {
        this.search = keywords + ":" + resultPage;
    }

    public void xt_sendTag() {
        StringBuilder tag = new StringBuilder();
        if (page != null) {
            tag.append("page=").append(page);
        }
        if (click != null) {
            tag.append(tag.length() > 0 ? " " : "").append("click=").append(click);
        }
        if (search != null) {
            tag.append(tag.length() > 0 ? " " : "").append("search=").append(search);
        }
        SENT_TAGS.add(tag.toString());
    }
}
