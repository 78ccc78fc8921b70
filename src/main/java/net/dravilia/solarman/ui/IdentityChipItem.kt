/*
 * Renders one lazy list item that passes the device's identity and mismatch flag to IdentityChip.
 */
package net.dravilia.solarman.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

class IdentityChipItem(
    private val detail: DeviceDetail,
) : DetailItem {
    @Composable
    override fun LazyItemScope.Content() {
        IdentityChip(detail.identity, detail.identityMismatch)
    }
}
