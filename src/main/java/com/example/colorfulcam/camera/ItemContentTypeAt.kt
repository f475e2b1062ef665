/*
 * Index-based content type lookup that fetches the item at the index and asks the per-item
 * function.
 */
package com.example.colorfulcam.camera

class ItemContentTypeAt(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
