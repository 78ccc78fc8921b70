package net.dravilia.solarman.ui.flow

import androidx.compose.runtime.Composable

// A tile at `anchor` whose body is drawn by `content`.
class Node(
    val anchor: Anchor,
    val content: @Composable () -> Unit,
)
