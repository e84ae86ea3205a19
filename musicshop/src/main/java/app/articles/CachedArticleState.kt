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
     * Each run doubles the shared counter, so declaration order assigns the flags: starting at 8,
     * notAvailableState is 16, downloadQueuedState 32, disabledState 64.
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
