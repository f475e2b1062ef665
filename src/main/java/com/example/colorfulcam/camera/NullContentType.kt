/*
 * Content-type function that returns null for every item, so all album cells share one content type.
 */
package com.example.colorfulcam.camera

object NullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
