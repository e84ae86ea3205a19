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
     * thirdState is 16, secondState 32, firstState 64.
     */
    val thirdState = run {
        lastValue
        lastValue *= 2
        lastValue
    }

    val secondState = run {
        lastValue
        lastValue *= 2
        lastValue
    }

    val firstState = run {
        lastValue
        lastValue *= 2
        lastValue
    }
}
