package app.articles

import com.quaravex.nitro.ArticleState

object CachedArticleState : ArticleState() {

    /**
     * Shared [ArticleState.LAST_VALUE] counter; each state below doubles it to reserve a new flag.
     */
    @JvmStatic
    var lastValue: Int
        get() = ArticleState.LAST_VALUE
        set(value) {
            ArticleState.LAST_VALUE = value
        }

    /**
     * Each run doubles the shared counter, so declaration order assigns the flags: starting at 128
     * (DOWNLOADED), notAvailableState is 256, downloadQueuedState 512, disabledState 1024.
     */
    val notAvailableState = run {
        lastValue
        lastValue *= 2
        lastValue
    }

    val downloadQueuedState = run {
        lastValue
        lastValue *= 2
        lastValue
    }

    val disabledState = run {
        lastValue
        lastValue *= 2
        lastValue
    }
}
