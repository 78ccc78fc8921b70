package net.dravilia.solarman.ui

// Default per-item value for lazy list items: none.
object NullItemKey : Function1<Any?, Any?> {
    /**
     * Ignores the item, so every item gets null.
     */
    override fun invoke(
        item: Any?,
    ): Any? = null
}
