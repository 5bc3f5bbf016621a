package de.valvitor.ui.navigation

// The roles come from the member's profile on the club server.
data class NavigationUiState(val roles: List<String> = emptyList())
