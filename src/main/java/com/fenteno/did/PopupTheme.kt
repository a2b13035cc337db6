/*
 * Groups Compose colors for the page, card, number, number text, accent and text, plus an integer
 * radius and a label.
 */
package com.fenteno.did

import androidx.compose.ui.graphics.Color

data class PopupTheme(
    val page: Color,
    val card: Color,
    val number: Color,
    val numberText: Color,
    val accent: Color,
    val text: Color,
    val radius: Int,
    val label: String,
)
