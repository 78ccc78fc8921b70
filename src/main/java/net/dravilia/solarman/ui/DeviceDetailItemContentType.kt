/*
 * Turns a per-module content-type function into an index lookup by applying it to items[index].
 */
package net.dravilia.solarman.ui

import net.dravilia.solarman.ui.modules.ModuleView

private class DeviceDetailItemContentType(
    private val contentType: (ModuleView) -> Any?,
    private val items: List<ModuleView>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
