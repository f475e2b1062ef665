/*
 * Turns a per-item key function into an index-based one by looking up the item in the list.
 */
package com.example.colorfulcam.camera

class ItemKeyAt(private val key: (Any?) -> Any, private val items: List<Any?>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
