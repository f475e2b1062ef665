/*
 * Key function that always returns null, so no item gets its own key.
 */
package com.example.colorfulcam.camera

object NullKeyProvider : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
