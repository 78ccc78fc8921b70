/*
 * Draws one module, chosen by list index, by passing it alone to ModuleStack.
 */
package net.dravilia.solarman.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import net.dravilia.solarman.ui.modules.ModuleStack
import net.dravilia.solarman.ui.modules.ModuleView

private class DeviceDetailModuleItem(private val items: List<ModuleView>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // An index outside items throws IndexOutOfBoundsException.
        val root = items[index]
        ModuleStack(listOf(root))
    }
}
