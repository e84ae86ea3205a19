/*
 * Shows a JSON-driven list whose "substructure" array holds sections, one per filter entry read
 * from a JSON string at data.customProperties.filters, and shows either a combined list of all
 * sections or just one filter's cells. setJson runs the steps in order: read the per-section
 * config, split the substructures into per-filter cell lists, drop header cells that match
 * nothing, then pick the starting filter. FilterEvent posts from the event bus change the filter,
 * and switchOffset keeps a separate pagination offset in mLastOffset for each filter. Pagination
 * runs only while a filter is selected: the request carries that filter, and the callback appends
 * the first returned substructure's cells.
 */
package com.quaravex.musicshop.templates

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.RecyclerView
import app.renderutil.RenderableHelper
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import com.quaravex.musicshop.templates.chips.CreateFiltersEvent
import com.quaravex.musicshop.templates.chips.FilterEvent
import com.quaravex.nitro.api.APIManager
import com.quaravex.nitro.api.HttpStatusChecks
import com.quaravex.nitro.templates.RenderableRecyclerView
import com.quaravex.nitro.templates.RenderableRecyclerViewAdapter.CellItem
import com.quaravex.nitro.tools.Utils
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import retrofit2.Call

open class RenderableFilterableRecyclerView @JvmOverloads constructor(context: Context?, attrs: AttributeSet?) : RenderableRecyclerView(context, attrs) {

    var filterChipsId: String? = null
    /**
     * Holds the full cell list for each filter id, in section order; this is what a selected
     * filter shows.
     */
    private var cellItemsByFilter: MutableMap<String, ArrayList<CellItem>> = LinkedHashMap()
    /**
     * Holds the combined list shown when no filter is selected; each section in it may be capped
     * by quantitiesBySection.
     */
    private var allCellItems: ArrayList<CellItem> = ArrayList()
    private var currentFilter: String? = null
    /**
     * Holds the saved pagination offset for each filter while another filter is active.
     */
    private var offsetsByFilter: MutableMap<String, Int> = LinkedHashMap()
    /**
     * Holds the item count of the latest load for each filter, which shouldFetchNextPage compares
     * with pageSize.
     */
    private var countsByFilter: MutableMap<String, Int> = LinkedHashMap()
    private var quantitiesBySection: LinkedHashMap<String, Int> = LinkedHashMap()
    private var prefilterBySection: MutableMap<String, Boolean> = LinkedHashMap()
    private var filterProperty = "contentType"
    /**
     * Tracks which adapter removalScrollObserver is registered on, so it is registered only once
     * per adapter.
     */
    private var removalScrollObserverAdapter: RecyclerView.Adapter<*>? = null
    private val removalScrollObserver = object : RecyclerView.AdapterDataObserver() {
        override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) {
            mRecyclerView?.scrollToPosition(0)
        }
    }

    @Subscribe
    fun onFilterEvent(event: FilterEvent) {
        // Events meant for other chip groups are ignored.
        if (event.eventId != filterChipsId) return

        selectFilter(event.filter)
    }

    override fun getPaginationApiCallback(): APIManager.ApiManagerCallback {
        return object : APIManager.ApiManagerCallback {
            override fun onResult(call: Call<*>?, responseHeaders: HashMap<String, String>, result: Any?, error: Any?, statusCode: Int) {
                // A cancelled call is ignored entirely.
                if (call != null && call.isCanceled) return
                if (result != null && error == null && HttpStatusChecks.isSuccessful(statusCode)) {
                    val json = Utils.toJsonObject(result)
                    // Only the first substructure of the page response is read.
                    var jsonElement = Utils.getJsonElementByPath(json, "substructure." + 0)
                    renderDelegate.convertItemsToEntries(jsonElement.asJsonObject.get("data").asJsonObject)
                    val items = getCellItems(jsonElement.asJsonObject)
                    appendExtraData(json, items, false)

                    // Storing the page size means paging continues only while full pages arrive,
                    // and the offset grows by the items received.
                    currentFilter?.let {
                        countsByFilter[it] = items.size
                        mLastOffset = mLastOffset + items.size
                    }

                    appendItems(items, false)
                }
                hideProgressIndicator()
                mPaginationInProgress = false

                // The decoration is added at once if layout is done; otherwise a listener removes
                // itself and adds it after the next layout.
                if (ViewCompat.isLaidOut(mRecyclerView) && !mRecyclerView.isLayoutRequested) {
                    addItemDecoration(mBackgroundItemDecoration)
                } else {
                    mRecyclerView.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                        override fun onLayoutChange(v: View, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
                            v.removeOnLayoutChangeListener(this)
                            addItemDecoration(mBackgroundItemDecoration)
                        }
                    })
                }
            }
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        Utils.registerEventBus(this)
        Utils.registerLifecycleObserver(context, this)

    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        Utils.unregisterEventBus(this)
        Utils.unregisterLifecycleObserver(context, this)
    }

    fun setPathToFilterProperty(pathToFilterProperty: String) {
        filterProperty = pathToFilterProperty
    }

    /**
     * A null filter shows the combined list; any other filter swaps in its saved offset and shows
     * its own cell list.
     */
    private fun selectFilter(filter: String?) {
        val previousFilter = currentFilter
        currentFilter = filter

        if (filter == null) {
            handleEmptyView(allCellItems, true)
            return
        }

        switchOffset(previousFilter, filter)
        handleEmptyView(cellItemsByFilter[currentFilter], true)
    }

    override fun onStartActivity() {
        RenderableHelper.startChildren(this)
        Utils.registerEventBus(this)
    }

    override fun onStopActivity() {
        RenderableHelper.stopChildren(this)
        Utils.unregisterEventBus(this)
    }

    override fun setJson(jObj: Any?) {
        if (jObj == null) {
            return
        }

        renderDelegate.setJson(jObj)
        renderDelegate.setValuesFromJson(renderDelegate.json)
        // This must run before loadSubstructures, which reads the quantities and prefilter flags
        // it fills.
        readSectionsConfig(renderDelegate.json)

        val json = renderDelegate.json
        loadSubstructures(json)
        removeUnmatchedSections()
        registerRemovalScrollObserver()

        // With exactly one filter holding items it is selected directly, since chips are posted
        // only for more than one; otherwise the combined list is shown.
        if (cellItemsByFilter.size == 1) {
            selectFilter(cellItemsByFilter.entries.first().key)
        } else {
            selectFilter(null)
        }
    }

    override fun addCustomQueryParams(paginationParams: HashMap<String, String>?) {
        currentFilter?.let {
            paginationParams?.put("filter", it)
        }
    }

    override fun shouldFetchNextPage(lastVisibleItem: Int, totalItemCount: Int): Boolean {
        // Returns true only with a filter set, no load running, the last item reached, and a full
        // last page. With pageSize 20, a count of 20 allows another fetch and 12 does not.
        val currentFilterCell = currentFilter
        // if no filter was selected, pagination is not supported
        if (currentFilterCell === null) return false

        // current view represents the last item, only this triggers pagination
        if (mPaginationInProgress || totalItemCount != lastVisibleItem) return false

        // if loaded count >= page size, we may have more entries
        return countsByFilter[currentFilterCell] ?: 0 >= pageSize
    }

    private fun removeUnmatchedSections() {
        // A separate list is collected first so that removing from allCellItems does not change
        // the list being iterated.
        val sectionsToRemove = allCellItems
                .filter { it.data?.get("sectionContentType") != null }

        // A section cell is dropped when no cell with data has a filterProperty value equal to its
        // sectionContentType.
        sectionsToRemove
                .forEach { sectionCell ->
                    val matchedItem = allCellItems
                            .firstOrNull { it.hasData() && Utils.getValueByPath(it.data, filterProperty) == sectionCell.data?.get("sectionContentType") }

                    if (matchedItem == null) {
                        allCellItems.remove(sectionCell)
                    }
                }
    }

    private fun registerRemovalScrollObserver() {
        val adapter = mRecyclerView?.adapter ?: return
        if (adapter === removalScrollObserverAdapter) return
        removalScrollObserverAdapter?.unregisterAdapterDataObserver(removalScrollObserver)
        adapter.registerAdapterDataObserver(removalScrollObserver)
        removalScrollObserverAdapter = adapter
    }

    /**
     * If the filters string is missing, all lists stay empty after the clears.
     */
    private fun loadSubstructures(json: JsonObject) {
        allCellItems.clear()
        cellItemsByFilter.clear()
        countsByFilter.clear()
        offsetsByFilter.clear()
        val filters = readFilters(json)
        if (filters == null) return

        json.get("substructure")?.asJsonArray?.let {
            val cellsFilters = ArrayList<HashMap<String, Any>>()

            var idn = 0
            for (jsonSubstructure in it) {

                // A substructure with nothing at data.<mPathToEntries> is added to the combined
                // list as is and uses up no filter index.
                val itemsJsonElement = Utils.getJsonElementByPath(jsonSubstructure as JsonObject, "data.$mPathToEntries")
                if (itemsJsonElement == null) {
                    val substructureArray = JsonArray().apply {
                        add(jsonSubstructure)
                    }
                    val cellItems = buildItems(withSubstructure(json, substructureArray))
                    allCellItems.addAll(cellItems)
                    continue
                }

                // The filter is matched to the section by position, counting only sections with
                // entries; if there is no filter at that index or it has no id, the section is
                // skipped and idn does not advance.
                val filter = filters.getOrNull(idn)
                val filterId = filter?.get("id") as String? ?: continue
                idn++
                val items = itemsJsonElement.asJsonArray

                // Prefiltering removes, in place, the entries whose filterProperty value differs
                // from the filter id, so the deep copy below sees only the remaining entries.
                if (prefilterBySection[filterId] == true) {
                    items.removeAll { entry ->
                        Utils.getJsonElementByPath(entry.asJsonObject, filterProperty)?.asString != filterId
                    }
                }

                // Empty sections are skipped after idn has advanced, so the next section still
                // pairs with the next filter.
                if (items.size() == 0) {
                    continue
                }

                val substructureArray = JsonArray().apply {
                    add(jsonSubstructure)
                }

                val cellItems = buildItems(withSubstructure(json, substructureArray))

                val label = filters.firstOrNull { it["id"] == filterId } ?: continue
                cellsFilters.add(label)
                // Count and offset both start at the number of loaded entries, so the first page
                // fetched for this filter continues after them.
                countsByFilter[filterId] = items.size()
                offsetsByFilter[filterId] = items.size()
                cellItemsByFilter[filterId] = cellItems
                // The quantity caps only the combined view. With quantity 3 and 10 cells, 3 appear
                // unfiltered and all 10 appear under the filter.
                val quantity = quantitiesBySection[filterId] ?: cellItems.size
                val allowedCells = cellItems.take(quantity)
                allCellItems.addAll(allowedCells)
            }

            if (cellItemsByFilter.size > 1) {
                EventBus.getDefault().post(CreateFiltersEvent(filterChipsId, cellsFilters))
            }
        }
    }

    private fun readFilters(json: JsonObject): List<HashMap<String, Any>>? {
        val filtersJsonStr = Utils.getJsonElementByPath(json, "data.customProperties.filters")?.asString ?: return null
        // The filters are stored as a JSON string, so Gson parses them a second time into a list
        // of maps.
        return Utils.getGson().fromJson<List<java.util.HashMap<String, Any>>>(filtersJsonStr, object : TypeToken<List<HashMap<String, Any>>>() {}.type)
    }

    private fun readSectionsConfig(json: JsonObject) {
        val filtersJsonStr = Utils.getJsonElementByPath(json, "data.customProperties.sectionsConfig")?.asString ?: return

        val config = Utils.getGson().fromJson<List<HashMap<String, Any>>>(filtersJsonStr, object : TypeToken<List<HashMap<String, Any>>>() {}.type)
        config?.forEach { section ->
            val id = section["id"] as String?
            val quantity = section["quantity"] as Double?
            if (id != null && quantity != null) {
                quantitiesBySection[id] = quantity.toInt()
                prefilterBySection[id] = Utils.toBoolean(section["prefilter"] as Boolean?)
            }
        }
    }

    private fun withSubstructure(jsonSource: JsonObject, jsonSubstructure: JsonArray): JsonObject {
        // A deep copy lets each section be built on its own without changing the shared json.
        val copy = jsonSource.deepCopy()
        copy.add("substructure", jsonSubstructure)
        return copy
    }

    private fun switchOffset(previousFilter: String?, newFilter: String) {
        previousFilter?.let {
            // Example: leaving filter A at offset 40 for B stores 40 for A and loads B's offset,
            // such as 10 from its first load; returning to A restores 40.
            offsetsByFilter[it] = mLastOffset
        }
        mLastOffset = offsetsByFilter[newFilter] ?: 0
    }
}
