/*
 * Function object that maps any item to a null key.
 */
package com.galralor.theplug.dialog

object DefaultItemKey : (Any?) -> Any? {
    override fun invoke(p1: Any?) = null
}
