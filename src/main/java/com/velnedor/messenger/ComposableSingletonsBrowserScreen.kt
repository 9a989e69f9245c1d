/*
 * Holds the browser screen's fixed labels as composable lambdas, each created once in a singleton
 * so every use passes the same instance. All of them except the address placeholder take a
 * RowScope receiver, so they fit row-content slots.
 */
package com.velnedor.messenger

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

/**
 * Cached composable slot lambdas used by the browser screen.
 */
internal object ComposableSingletonsBrowserScreen {
    val titleLabel: @Composable RowScope.() -> Unit = { Text("‹ QUN", color = Color.White) }
    val addTabLabel: @Composable RowScope.() -> Unit = { Text("+ вкладка", color = Color.White, fontSize = 12.sp) }
    /**
     * It has no RowScope receiver, so it can be passed where a plain composable lambda is
     * expected.
     */
    val addressPlaceholder: @Composable () -> Unit = { Text("Адрес сайта или поиск") }
    val openButtonLabel: @Composable RowScope.() -> Unit = { Text("Открыть") }
    val backArrow: @Composable RowScope.() -> Unit = { Text("←") }
    val forwardArrow: @Composable RowScope.() -> Unit = { Text("→") }
    val reloadIcon: @Composable RowScope.() -> Unit = { Text("↻") }
}
