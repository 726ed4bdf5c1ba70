/*
 * A base list adapter that keeps a mutable list of items and an array of row layout ids, one for
 * each view type. getView picks the layout for the position's type and gets a CommonViewHolder for
 * it, either taken from the recycled row's tag or newly inflated. It then hands that holder to the
 * subclass's convert to bind the item. The mutation methods edit the shared list and call
 * notifyDataSetChanged so the ListView rebinds its rows, while refreshItem rebinds one visible row
 * in place. Apart from getCount, loadMore and refresh, the methods expect data to be non-null.
 */
package com.fenrorex.team.base

import android.annotation.SuppressLint
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ListView

@SuppressLint("InflateParams")
abstract class CommonDataAdapter<T> : BaseAdapter {

    private var data: MutableList<T>? = null

    /**
     * Layout ids indexed by view type, so its size is the view type count; only the three-argument
     * constructor sets it.
     */
    private var resourceId: IntArray? = null
    protected var context: Context? = null

    constructor(context: Context) {
        this.context = context
    }

    constructor(context: Context, data: MutableList<T>?, resourceId: IntArray) {
        this.data = data
        this.context = context
        this.resourceId = resourceId
    }

    override fun getViewTypeCount(): Int {
        return resourceId!!.size
    }

    /**
     * Each position reports type 0, so getView uses resourceId[0] unless a subclass overrides
     * this; any value returned must lie in 0 until resourceId.size.
     */
    override fun getItemViewType(position: Int): Int {
        return 0
    }

    override fun getCount(): Int {
        return if (data == null) 0 else data!!.size
    }

    override fun getItem(position: Int): T {
        return data!![position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View? {
        var holder: CommonViewHolder? = null
        // Only the index equal to the position's type matches, so one holder is built and bound;
        // for example, with resourceId = [a, b] and type 1, layout b is used and convert gets 1.
        // If no index matches, holder stays null and the final !! throws.
        for (i in resourceId!!.indices) {
            if (getItemViewType(position) == i) {
                holder = getViewHolder(context, parent, convertView, resourceId!![i])
                convert(i, holder!!, data!![position], position)
            }
        }
        return holder!!.convertView
    }

    abstract fun convert(type: Int, holder: CommonViewHolder, data: T?, position: Int)

    private fun getViewHolder(context: Context?, group: ViewGroup, v: View?, resId: Int): CommonViewHolder {
        return CommonViewHolder.get(context, v, group, resId)
    }

    fun add(t: T) {
        data!!.add(t)
        notifyDataSetChanged()
    }

    fun addAll(t: List<T>) {
        data!!.addAll(t)
        notifyDataSetChanged()
    }

    fun addIndex(t: T, index: Int) {
        data!!.add(index, t)
        notifyDataSetChanged()
    }

    fun setData(t: T, index: Int) {
        data!![index] = t
        notifyDataSetChanged()
    }


    fun remove(index: Int) {
        data!!.removeAt(index)
        notifyDataSetChanged()
    }

    fun remove(t: T) {
        data!!.remove(t)
        notifyDataSetChanged()
    }

    fun clear() {
        data!!.clear()
        notifyDataSetChanged()
    }

    /**
     * If a list already exists, d is appended and must be non-null; otherwise the list d refers to
     * becomes the backing list itself.
     */
    fun loadMore(d: MutableList<T>?) {
        if (data != null) {
            data!!.addAll(d!!)
        } else if (d != null) {
            data = d
        }
        notifyDataSetChanged()
    }

    /**
     * Replaces the list reference outright; passing null makes getCount return 0.
     */
    fun refresh(d: MutableList<T>?) {
        data = d
        notifyDataSetChanged()
    }

    /**
     * Returns the live list, so caller edits show after the next notifyDataSetChanged.
     */
    fun getData(): MutableList<T>? {
        return data
    }

    fun refreshItem(lv: ListView, position: Int, d: T) {
        val first = lv.firstVisiblePosition
        val last = lv.lastVisiblePosition
        // Rows off screen are not rebound here; only their data is updated, and getView rebinds
        // them from data later.
        if (position < first || position > last) {//没有的可见界面就自动刷新
            data!![position] = d
            return
        }
        // ListView children are only the visible rows, so the child index is the offset from the
        // first visible position; for example, first = 10 and position = 12 gives child 2.
        val view = lv.getChildAt(position - first)

        // The tag holds the holder that CommonViewHolder's constructor stored there.
        val viewHolder = view.tag as CommonViewHolder
        for (i in resourceId!!.indices) {
            if (getItemViewType(position) == i) {
                convert(i, viewHolder, d, position)
            }
        }
        // No notifyDataSetChanged here, so only this row is redrawn.
        data!![position] = d
    }
}
