package net.dravilia.solarman.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/** One block of the device detail list. */
interface DetailItem {
    /**
     * The LazyItemScope receiver gives content the item-level modifiers of the lazy list it sits
     * in.
     */
    @Composable
    fun LazyItemScope.Content()
}
