/*
 * Shared theme colours, read by composables such as LoadingState for its message text.
 */
package de.valvitor.ui.theme

import androidx.compose.ui.graphics.Color

// Accent: the text tones, darkest for titles. Primary: the club blue, light behind panels, strong for links.
val accent500 = Color(0xFF6B7280)
val accent700 = Color(0xFF374151)
val accent900 = Color(0xFF111827)
val primary100 = Color(0xFFDBEAFE)
val primary600 = Color(0xFF2563EB)
