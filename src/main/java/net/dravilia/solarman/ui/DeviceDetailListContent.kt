/*
 * Packages the inputs of the device detail list as a function object that a LazyListScope can run.
 * It holds every input, and each call forwards them with the given scope to invokeLazyListContent.
 */
package net.dravilia.solarman.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableIntState
import net.dravilia.solarman.core.device.Sensor
import net.dravilia.solarman.core.history.HistoryStore

internal class DeviceDetailListContent(
    private val detail: DeviceDetail,
    private val items: List<DetailItem>,
    private val byKey: Map<String, Sensor>,
    private val packPowerFlowStyle: PowerFlowStyle?,
    private val selectedView: MutableIntState,
    private val historyStore: HistoryStore?,
    private val moduleCount: Int,
) : Function1<LazyListScope, Unit> {
    override fun invoke(
        scope: LazyListScope,
    ) {
        // The receiver scope goes last, after the stored values in constructor order.
        invokeLazyListContent(detail, items, byKey, packPowerFlowStyle, selectedView, historyStore, moduleCount, scope)
    }
}
