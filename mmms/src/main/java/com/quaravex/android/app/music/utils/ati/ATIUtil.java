/*
 * Sends AT Internet tags, building a new ATParams for each call and sending it at once.
 */
package com.quaravex.android.app.music.utils.ati;

import com.atinternet.tag.ATParams;

public final class ATIUtil {

  private ATIUtil() {

  }

  public static void sendPageVisit(String page) {
    ATParams atParams = new ATParams();
    atParams.setPage(page);
    atParams.xt_sendTag();
  }

  public static void sendInternalSearchDetails(String keywords, int counter) {
    ATParams atParams = new ATParams();
    // The result count is passed as text.
    atParams.setSearchEngineKeywords( keywords, String.valueOf( counter ) );
    atParams.xt_sendTag();
  }
}
