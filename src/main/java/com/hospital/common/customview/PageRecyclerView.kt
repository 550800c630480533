/*
 * Turns a list of groups into one flat grid. addItem registers each group, and initPage then
 * builds a GridLayoutManager and an adapter; both map a flat position back to its group through
 * locate. Row counts are read live from each group's count lambda, so callers change their data
 * and then call notifyDataSetChanged. initPage fixes the total span count, so every addItem must
 * come before it.
 */
package com.hospital.common.customview

import android.content.Context
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

/**
 * 分组列表：每组一个标题（为空时不显示）和 count() 行 layoutRes，每行 spanCount 列。
 * bind(行视图, 组内序号, 列表中的位置)
 */
class PageRecyclerView(context: Context, attrs: AttributeSet) : RecyclerView(context, attrs) {
    private class Item(val title: String, val layoutRes: Int, val count: () -> Int, val spanCount: Int,
                       val bind: (View, Int, Int) -> Unit)

    private val items = mutableListOf<Item>()

    fun addItem(title: String, layoutRes: Int, count: () -> Int, spanCount: Int, bind: (View, Int, Int) -> Unit) {
        items.add(Item(title, layoutRes, count, spanCount, bind))
    }

    fun notifyDataSetChanged() {
        adapter?.notifyDataSetChanged()
    }

    /** 位置 -> (组, 组内序号)，序号 -1 为标题 */
    private fun locate(position: Int): Pair<Item, Int> {
        // Example: group A has a title and count 2, and group B has no title and count 3. Position
        // 3 skips A's three rows (title plus two) and lands on B with index 0. A position past the
        // end throws.
        var p = position
        for (item in items) {
            val header = if (item.title.isEmpty()) 0 else 1
            if (p < item.count() + header) return item to p - header
            p -= item.count() + header
        }
        throw IndexOutOfBoundsException("position $position")
    }

    fun initPage() {
        // 总列数能被每组的列数整除；标题占满一行
        val spans = items.map { it.spanCount }.distinct().fold(1) { a, b -> a * b }
        layoutManager = GridLayoutManager(context, spans).apply {
            spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                override fun getSpanSize(position: Int): Int {
                    val (item, index) = locate(position)
                    return if (index < 0) spans else spans / item.spanCount
                }
            }
        }
        adapter = object : Adapter<VH>() {
            override fun getItemCount() = items.sumOf { it.count() + if (it.title.isEmpty()) 0 else 1 }

            override fun getItemViewType(position: Int): Int {
                val (item, index) = locate(position)
                // Titles use view type 0 and rows use their layout resource id as the type.
                // onCreateViewHolder inflates that id directly, and gives titles a padded
                // TextView.
                return if (index < 0) 0 else item.layoutRes
            }

            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = VH(
                    if (viewType == 0) TextView(context).apply { setPadding(30, 20, 30, 20) }
                    else LayoutInflater.from(context).inflate(viewType, parent, false))

            override fun onBindViewHolder(vh: VH, position: Int) {
                val (item, index) = locate(position)
                if (index < 0) (vh.v as TextView).text = item.title else item.bind(vh.v, index, position)
            }
        }
    }
}
