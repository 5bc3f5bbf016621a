/*
 * Holds the fixed Compose content for the notification settings screen: three button labels and
 * one list item that shows the loading state.
 */
package de.valvitor.ui.screens.notifications

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import de.valvitor.ui.components.LoadingState
import de.valvitor.ui.theme.primary600

// Composable lambdas of the notification settings screen that capture nothing and are shared.
object ComposableSingletonsNotificationSettingsScreenKt {
    /**
     * The RowScope receiver fits a button's content slot; this label is drawn in primary600 and
     * semibold.
     */
    internal val backToInternLabel: @Composable RowScope.() -> Unit = {
        Text("<  Intern", color = primary600, fontWeight = FontWeight.SemiBold)
    }

    internal val requestPermissionLabel: @Composable RowScope.() -> Unit = {
        Text("Berechtigung anfordern")
    }

    /**
     * Its LazyItemScope receiver lets it be passed straight to a lazy list's item call.
     */
    internal val loadingItem: @Composable LazyItemScope.() -> Unit = {
        LoadingState("Benachrichtigungseinstellungen werden geladen...")
    }

    internal val reloadLabel: @Composable RowScope.() -> Unit = {
        Text("Erneut laden")
    }
}
