/*
 * Turns a two-argument key function of index and item into an index-only lookup.
 */
package com.galralor.theplug.screens

class ItemKeyFunction(private val key: (Int, Any?) -> Any, private val items: List<*>) :
    (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
