/*
 * Inflates one row layout and caches lookups of its child views by id, storing them as weak
 * references in a SparseArray. The holder stores itself as the row view's tag, which lets get
 * recover it when the ListView hands that row back for reuse. Each setter looks up a view by id,
 * applies the change and returns the holder so that calls can be chained.
 */
package com.fenrorex.team.base

import android.content.Context
import android.util.SparseArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.lang.ref.WeakReference

class CommonViewHolder {
    /**
     * Entries are added only after findViewById succeeds, so ids that are not found are searched
     * again on every call.
     */
    private var views: SparseArray<WeakReference<View>>? = null
    var convertView: View? = null
    val context: Context?

    constructor(context: Context?, group: ViewGroup?, resId: Int?) {
        this.context = context
        views = SparseArray()
        val inflater = LayoutInflater.from(this.context)
        // attachToRoot is false, so group only supplies layout params; the ListView adds the row
        // itself.
        this.convertView = inflater.inflate(resId!!, group, false)
        this.convertView!!.tag = this
    }

    fun <T : View> getViewByResourceId(resourceId: Int): T? {
        val weak: WeakReference<View>? = views!!.get(resourceId)
        var view: View? = null
        if (weak == null) {
            view = convertView!!.findViewById(resourceId)
            if (view != null) {
                views!!.put(resourceId, WeakReference(view))
            }
        } else {
            view = weak.get()
        }
        // Unchecked cast: if T does not match the view's real class, the error surfaces where the
        // caller uses the result.
        return view as T?
    }

    fun setOnClickListener(resourceId: Int, listener: View.OnClickListener): CommonViewHolder {
        getViewByResourceId<View>(resourceId)!!.setOnClickListener { listener.onClick(it) }
        return this
    }

    fun setOnLongClickListener(resourceId: Int, listener: View.OnLongClickListener): CommonViewHolder {
        getViewByResourceId<View>(resourceId)!!.isLongClickable = true
        getViewByResourceId<View>(resourceId)!!.setOnLongClickListener(listener)
        return this
    }

    fun setText(resourceId: Int, textId: Int): CommonViewHolder {
        // textId is a string resource resolved through context, so context must be non-null here.
        getViewByResourceId<TextView>(resourceId)!!.text = context!!.getString(textId)
        return this
    }

    fun setText(resourceId: Int, text: String): CommonViewHolder {
        getViewByResourceId<TextView>(resourceId)!!.text = text
        return this
    }

    companion object {

        /**
         * Builds a new holder when no row is being recycled; otherwise returns the holder kept in
         * the row's tag.
         */
        operator fun get(context: Context?, view: View?, group: ViewGroup, resId: Int?): CommonViewHolder {
            return if (view == null)
                CommonViewHolder(context, group, resId)
            else
                view.tag as CommonViewHolder
        }
    }
}
