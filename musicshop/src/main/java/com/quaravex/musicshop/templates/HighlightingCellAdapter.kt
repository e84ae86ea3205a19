/*
 * Keeps list cells in step with the player: while attached to a RecyclerView it takes event-bus
 * events, moves the highlight to the current article with its reported status, marks the previous
 * one stopped, and copies article-state changes into matching cells. Binding also stamps the
 * player's live status on the playing cell.
 */
package com.quaravex.musicshop.templates

import androidx.recyclerview.widget.RecyclerView
import app.articles.CollectionHelper
import app.purchase.MusicPlayer
import app.purchase.PlayStatus
import com.quaravex.nitro.event.ArticleStateUpdateEvent
import com.quaravex.nitro.model.NitroEvent
import com.quaravex.nitro.templates.OnCellClickListener
import com.quaravex.nitro.templates.RenderableRecyclerViewAdapter
import com.quaravex.nitro.tools.Utils
import com.quaravex.android.app.music.R
import music.files.MusicDownloadHelper
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class HighlightingCellAdapter(
    list: ArrayList<RenderableRecyclerViewAdapter.CellItem>?,
    listener: OnCellClickListener
) : RenderableRecyclerViewAdapter(list, listener) {

    /**
     * Index into mValues of the cell last marked current; null until a current-article event first
     * finds a match.
     */
    private var highlightedPosition: Int? = null

    private fun updateHighlight(newHighlightPosition: Int, newState: Int) {
        // The previous cell is reset to stopped before the new one gets its status, so when both
        // are the same index the new status wins.
        highlightedPosition?.let { oldHighlightPosition ->
            MusicDownloadHelper.prepareArticleData(mValues[oldHighlightPosition].data)
                ?.set(MusicPlayer.MUSIC_STATE, MusicPlayer.STATE_STOPPED)
        }
        MusicDownloadHelper.prepareArticleData(mValues[newHighlightPosition].data)
            ?.set(MusicPlayer.MUSIC_STATE, newState)

        val oldHighlightPosition = highlightedPosition
        highlightedPosition = newHighlightPosition
        notifyItemChanged(newHighlightPosition)
        // The same index needs only one refresh, and a first highlight has no old cell.
        if (oldHighlightPosition != null && oldHighlightPosition != highlightedPosition) {
            notifyItemChanged(oldHighlightPosition)
        }
    }

    /**
     * Linear scan for the first index whose prepared data has the id, or null; a null id matches
     * an item without one.
     */
    override fun getArticlePositionById(id: String?): Int? {
        if(mValues == null) return null
        for (i in 0 until mValues.size) {
            val articleData = MusicDownloadHelper.prepareArticleData(mValues[i].data)
            if (id == articleData?.get("id")) {
                return i
            }
        }
        return null
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onArticleSelected(nitroEvent: NitroEvent) {
        if (nitroEvent.eventType == "current_played_article_changed"
            && nitroEvent.extraData != null && nitroEvent.extraData is PlayStatus
        ) {
            val playStatus = nitroEvent.extraData as PlayStatus
            val articlePosition = getArticlePositionById(playStatus.entityId)
            if (articlePosition != null) {
                updateHighlight(articlePosition, playStatus.status)
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onArticleStateUpdated(event: ArticleStateUpdateEvent?) {
        if (event == null) return

        val id = CollectionHelper.getCollectionArticleId(event.articleMap)

        // The article's own cell takes priority; the collection's cell is refreshed only when the
        // article itself is not listed.
        val articlePosition = getArticlePositionById(event.articleMap["id"] as String?)
        val collectionPosition = getArticlePositionById(CollectionHelper.getCollectionArticleId(event.articleMap))

        when {
            articlePosition != null -> {
                // A missing articleState leaves the cell untouched, even if its collection is
                // listed.
                event.articleMap["articleState"]?.let { newState ->
                    mValues[articlePosition].data["articleState"] = newState
                    notifyItemChanged(articlePosition)
                }
            }
            collectionPosition != null -> notifyItemChanged(collectionPosition)
        }
    }

    /**
     * Subscription spans attach to detach, so the handlers run only while a RecyclerView uses this
     * adapter.
     */
    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        Utils.registerEventBus(this)
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        Utils.unregisterEventBus(this)
    }


    /**
     * Only music cells get the highlight colour; other content views are left as they are.
     */
    override fun showHighlightedView(holder: CellHolder) {
        val v = holder.contentView
        if (v is RenderableMusicCell) {
            if (holder.item.isHighlighted) {
                v.setBackgroundResource(R.color.music_cell_highlighted)
            } else {
                v.background = null
            }
        }
    }

    override fun onBindViewHolder(holder: CellHolder, position: Int) {
        // Override the article's play status with the player's current status
        val playingInfo = MusicPlayer.getPlayingInfo()
        val cellItem = mValues[position]
        // Non-playing cells keep their stored state, and the write lands before super binds so
        // rendering sees it.
        if (cellItem.data["id"] == playingInfo.entityId) {
            cellItem.data[MusicPlayer.MUSIC_STATE] = playingInfo.status
        }
        super.onBindViewHolder(holder, position)
    }
}
