/*
 * Shows a row of filter chips, each a map with an "id" and a "title", and keeps at most one
 * selected. Clicking a title chip selects it, puts a "clear" chip in front if none is there, and
 * reports the chip's id to the listener. Clicking the clear chip drops the selection, removes that
 * chip and reports null. Selection changes go out as payload rebinds, so only the selected state
 * is redrawn. The attached RecyclerView is kept to turn a clicked view into a position, so clicks
 * do nothing while the adapter is detached.
 */
package com.quaravex.musicshop.templates.chips

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.quaravex.nitro.tools.Utils
import com.quaravex.nitro.tools.inflate
import com.quaravex.android.app.music.R

class FilterChipAdapter
: RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {
        private const val CHIP_VIEW_TYPE_TITLE = 1
        private const val CHIP_VIEW_TYPE_CLEAR = 0

        /**
         * Sent with notifyItemChanged so bindChip only flips isSelected and leaves the title text
         * as it is.
         */
        private const val PAYLOAD_IS_SELECTED = 1

    }

    private val items = ArrayList<HashMap<String, Any>>()

    // Marks the clear chip; items.contains compares map contents, so any map equal to this one is
    // treated as the clear chip.
    private val clearItem: HashMap<String, Any> = hashMapOf(
        "id" to "clear"
    )

    private var listener: OnFilterSelectedListener? = null

    private var recyclerView: RecyclerView? = null

    // Index into items of the selected title chip, or NO_POSITION when none is selected.
    private var selectedPosition = RecyclerView.NO_POSITION

    // Only the first load takes effect; once items holds anything, later calls are ignored.
    fun setItemsIfEmpty(items: List<HashMap<String, Any>>) {
        if ( this.items.isEmpty() ) {
            replaceItems(items)
        }
    }

    fun getListener(): OnFilterSelectedListener? {
        return this.listener
    }

    fun setListener(listener: OnFilterSelectedListener?) {
        this.listener = listener
    }

    override fun getItemViewType(position: Int): Int {
        val item = items[position]
        val id = item["id"]

        return if (id != "clear") {
            CHIP_VIEW_TYPE_TITLE
        } else {
            CHIP_VIEW_TYPE_CLEAR
        }
    }

    // Also drops the selection; a clear chip only comes back on the next title click.
    fun replaceItems(items: List<HashMap<String, Any>>) {
        this.items.clear()
        this.items.addAll(items)
        selectedPosition = RecyclerView.NO_POSITION

        notifyDataSetChanged()
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        this.recyclerView = recyclerView
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        bindChip(holder, position, null)
    }

    override fun onBindViewHolder(
        holder: RecyclerView.ViewHolder,
        position: Int,
        payloads: MutableList<Any>,
    ) {
        bindChip(holder, position, payloads)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val chip = parent.inflate(getChipLayout(viewType), false)
        // One listener is shared by all chips, and it looks up the position at click time because
        // holders are recycled.
        chip.setOnClickListener(clickListener)

        return object : RecyclerView.ViewHolder(chip) {}
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        this.recyclerView = null
    }

    override fun getItemCount(): Int {
        return items.size
    }

    private fun bindChip(holder: RecyclerView.ViewHolder, position: Int, payloads: List<Any>?) {
        val viewType = getItemViewType(position)
        val item = items[position]

        // A full bind sets both text and selection; a partial bind looks only at the first
        // payload.
        if ( payloads.isNullOrEmpty() ) {
            if (viewType == CHIP_VIEW_TYPE_TITLE) {
                val titleChip = holder.itemView as TextView
                titleChip.text = Utils.getLocalizedString(item["title"])
                titleChip.isSelected = position == selectedPosition
            }
        } else {
            if ( payloads[0] == PAYLOAD_IS_SELECTED ) {
                if ( viewType == CHIP_VIEW_TYPE_TITLE ) {
                    holder.itemView.isSelected = position == selectedPosition
                }
            }
        }
    }

    private fun getChipLayout(viewType: Int): Int {
        return if (viewType == CHIP_VIEW_TYPE_CLEAR) {
            R.layout.clear_chip
        } else {
            R.layout.filter_chip
        }
    }

    private val clickListener = View.OnClickListener { view ->
        val recyclerView = this.recyclerView ?: return@OnClickListener

        val clickedPosition = recyclerView.getChildLayoutPosition(view)
        val oldSelectedPosition = selectedPosition

        // Clicking the chip that is already selected does nothing.
        if (oldSelectedPosition == clickedPosition) return@OnClickListener

        if (getItemViewType(clickedPosition) == CHIP_VIEW_TYPE_CLEAR) {
            selectedPosition = RecyclerView.NO_POSITION
            notifyItemChanged(oldSelectedPosition, PAYLOAD_IS_SELECTED)
            deleteClearChip()
            getListener()?.onFilterSelected(null)
        } else {
            selectedPosition = clickedPosition
            refreshPositions(oldSelectedPosition, selectedPosition)
            insertClearChip()
            // This runs after insertClearChip has shifted selectedPosition, so it still points at
            // the clicked chip. With [A, B, C] and a click on B, the index is 1, becomes 2 once
            // the clear chip goes in, and items[2] is B.
            getListener()?.onFilterSelected(items[selectedPosition]["id"] as String)
        }
    }

    private fun refreshPositions(oldPosition: Int, newPosition: Int) {
        notifyItemChanged(oldPosition, PAYLOAD_IS_SELECTED)
        notifyItemChanged(newPosition, PAYLOAD_IS_SELECTED)
    }

    // Scrolls to the start so the new chip at index 0 is in view.
    private fun insertClearChip() {
        if (!items.contains(clearItem)) {
            items.add(0, clearItem)
            // The clear chip goes first, so the selection moves down by one
            selectedPosition++

            this.recyclerView?.scrollToPosition(0)
            notifyItemInserted(0)
        }
    }

    // Removes index 0, which is where insertClearChip puts the clear chip.
    private fun deleteClearChip() {
        if (items.contains(clearItem)) {
            items.removeAt(0)
            notifyItemRemoved(0)
        }
    }
}
