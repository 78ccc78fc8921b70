package net.dravilia.solarman.ui

// Maps a lazy list index to the key of the item at that index.
class ItemKeyFromList(
    private val key: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(
        index: Int,
    ): Any? {
        // Throws IndexOutOfBoundsException when the index is outside items.
        return key(items[index])
    }
}
