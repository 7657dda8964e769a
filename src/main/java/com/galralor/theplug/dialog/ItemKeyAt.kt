/*
 * Adapts a per-item key function into a lookup by list index.
 */
package com.galralor.theplug.dialog

class ItemKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int) = key(items[index])
}
