/*
 * Puts the detail view tab row into a lazy list item, reading the selected tab from a shared
 * MutableIntState and writing taps back.
 */
package net.dravilia.solarman.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState

class DetailViewTabsItem(
    private val selectedView: MutableIntState,
) : DetailItem {
    @Composable
    override fun LazyItemScope.Content() {
        DetailViewTabs(
            selectedView = selectedView.intValue,
            onSelect = { selectedView.intValue = it },
        )
    }
}
