/*
 * Turns an item key function into an index lookup, so index i gives key(items[i]).
 */
package com.example.colorfulcam.camera

internal class FilmChipsKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(items[i])
}
