// Stand-in for the FlexAdapter library, which can't be had here. A RecyclerView adapter over a
// list of items of mixed classes: each class is registered with a layout and a binder, gets its
// own view type, and its rows are inflated from that layout and bound by that binder. It also
// keeps a selection (by item equality) and rebinds rows whose selection changes.
package com.github.ajalt.flexadapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import androidx.recyclerview.widget.RecyclerView

/** A binder that does nothing, for rows whose layout needs no binding. */
val viewBinderStub: (Any, View, Int) -> Unit = { _, _, _ -> }

open class FlexAdapter<T : Any> : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private class ItemType(
        val viewType: Int,
        @LayoutRes val layout: Int,
        val onCreateView: ((View) -> Unit)?,
        val bind: (item: Any, view: View, selected: Boolean, position: Int) -> Unit
    )

    private class Holder(view: View) : RecyclerView.ViewHolder(view)

    private val typesByClass = LinkedHashMap<Class<*>, ItemType>()
    private val typesByViewType = HashMap<Int, ItemType>()
    private val resolved = HashMap<Class<*>, ItemType>()
    private val itemList = ArrayList<T>()
    private val selection = LinkedHashSet<T>()

    /**
     * Registers rows for items of [cls] (and its subclasses, unless they have their own
     * registration). A second registration of the same class replaces the first. [span],
     * [dragDirs] and [swipeDirs] are accepted for the call form only: rows take the width the
     * layout manager gives them and cannot be dragged or swiped. [onCreateView] runs once for each
     * inflated row view.
     */
    @Suppress("UNUSED_PARAMETER")
    fun <I : T> registerType(
        cls: Class<I>,
        @LayoutRes layout: Int,
        span: Int = 1,
        dragDirs: Int = 0,
        swipeDirs: Int = 0,
        onCreateView: ((View) -> Unit)? = null,
        apply: (I, View, Int) -> Unit = viewBinderStub
    ) {
        @Suppress("UNCHECKED_CAST")
        putType(cls, layout, onCreateView) { item, view, _, position -> apply(item as I, view, position) }
    }

    /** As the other registerType, for the class given as type argument. */
    inline fun <reified I : T> registerType(
        @LayoutRes layout: Int,
        noinline apply: (I, View, Int) -> Unit = viewBinderStub
    ) {
        registerType(I::class.java, layout, apply = apply)
    }

    /** Same as registerType<I>(layout, binder). */
    inline fun <reified I : T> register(@LayoutRes layout: Int, noinline binder: (I, View, Int) -> Unit) {
        registerType(I::class.java, layout, apply = binder)
    }

    /** Like register, with a binder that is also told whether the item is selected. */
    inline fun <reified I : T> registerSelectable(
        @LayoutRes layout: Int,
        noinline binder: (I, View, Boolean, Int) -> Unit
    ) {
        registerSelectableType(I::class.java, layout, binder)
    }

    @PublishedApi
    internal fun <I : T> registerSelectableType(
        cls: Class<I>,
        @LayoutRes layout: Int,
        binder: (I, View, Boolean, Int) -> Unit
    ) {
        @Suppress("UNCHECKED_CAST")
        putType(cls, layout, null) { item, view, selected, position -> binder(item as I, view, selected, position) }
    }

    private fun putType(
        cls: Class<*>,
        layout: Int,
        onCreateView: ((View) -> Unit)?,
        bind: (Any, View, Boolean, Int) -> Unit
    ) {
        val viewType = typesByClass[cls]?.viewType ?: typesByClass.size
        val type = ItemType(viewType, layout, onCreateView, bind)
        typesByClass[cls] = type
        typesByViewType[viewType] = type
        resolved.clear()
        notifyDataSetChanged()
    }

    private fun typeOf(item: Any): ItemType {
        val cls = item.javaClass
        return resolved.getOrPut(cls) {
            typesByClass[cls]
                ?: typesByClass.entries.firstOrNull { it.key.isAssignableFrom(cls) }?.value
                ?: throw IllegalStateException("No type registered for ${cls.name}")
        }
    }

    /** Replaces all items. Selected items that are not among the new ones are deselected. */
    fun resetItems(items: Collection<T>) {
        itemList.clear()
        itemList.addAll(items)
        selection.retainAll(itemList.toHashSet())
        notifyDataSetChanged()
    }

    /** The selected items, in the order they were selected (a copy). */
    fun selectedItems(): Set<T> = LinkedHashSet(selection)

    val selectedItemCount: Int
        get() = selection.size

    fun selectItem(item: T) {
        if (selection.add(item)) notifyRowsOf(item)
    }

    fun deselectItem(item: T) {
        if (selection.remove(item)) notifyRowsOf(item)
    }

    fun deselectAllItems() {
        if (selection.isEmpty()) return
        val was = ArrayList(selection)
        selection.clear()
        was.forEach { notifyRowsOf(it) }
    }

    private fun notifyRowsOf(item: T) {
        itemList.forEachIndexed { i, it -> if (it == item) notifyItemChanged(i) }
    }

    override fun getItemCount(): Int = itemList.size

    override fun getItemViewType(position: Int): Int = typeOf(itemList[position]).viewType

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val type = typesByViewType[viewType] ?: throw IllegalStateException("Unknown view type $viewType")
        val view = LayoutInflater.from(parent.context).inflate(type.layout, parent, false)
        type.onCreateView?.invoke(view)
        return Holder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = itemList[position]
        typeOf(item).bind(item, holder.itemView, item in selection, position)
    }
}
