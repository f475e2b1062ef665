/*
 * Returns null for every item, so all items share one content type.
 */
package com.example.colorfulcam.camera

internal object FilmChipsNullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
