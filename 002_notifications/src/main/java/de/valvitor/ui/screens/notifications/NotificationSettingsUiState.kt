/*
 * An immutable snapshot of what the notification settings screen shows, so any change means
 * building a new instance.
 */
package de.valvitor.ui.screens.notifications

import de.valvitor.repositories.Mannschaft
import de.valvitor.repositories.NotificationPreferences

/**
 * The defaults describe the first frame: loading is true, and there are no teams, seasons or
 * errors yet.
 */
data class NotificationSettingsUiState(
    val loading: Boolean = true,
    val settings: NotificationPreferences = NotificationPreferences(),
    val teams: List<Mannschaft> = emptyList(),
    val ownTeams: List<Mannschaft> = emptyList(),
    val currentUserName: String = "",
    val seasons: List<String> = emptyList(),
    val error: String? = null,
    val saveError: String? = null,
)
