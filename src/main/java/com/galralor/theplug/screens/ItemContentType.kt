package com.galralor.theplug.screens

class ItemContentType(private val items: List<*>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // An index outside items still throws here, before null is returned.
        items[index]
        // All items share one content type.
        return null
    }
}
