/*
 * Hosts the app's only screen, the notification settings, as the start and only destination of a
 * Compose navigation graph, shown without a back button. The navigation state starts with empty
 * roles and is replaced once the shared ProfileRepository returns the member's profile. If that
 * load fails, the empty roles simply stay.
 */
package de.valvitor

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import dagger.hilt.android.AndroidEntryPoint
import de.valvitor.repositories.ProfileRepository
import de.valvitor.ui.navigation.NavigationUiState
import de.valvitor.ui.screens.notifications.NotificationSettingsScreen
import javax.inject.Inject

@AndroidEntryPoint(ComponentActivity::class)
class MainActivity : Hilt_MainActivity() {
    @Inject lateinit var profileRepository: ProfileRepository

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            // remember keeps the state across recompositions, and assigning it redraws the screen
            // with the new roles.
            var navigationState by remember { mutableStateOf(NavigationUiState()) }
            // Without the profile the member has no roles, and the Vorstand card stays hidden.
            LaunchedEffect(Unit) {
                // runCatching swallows a failure. The repository does not keep a failed result, so
                // the view model's own profile load asks the server again.
                runCatching { profileRepository.load() }.onSuccess { navigationState = NavigationUiState(it.roles) }
            }
            val navController = rememberNavController()
            NavHost(navController, startDestination = "notifications") {
                composable("notifications") {
                    NotificationSettingsScreen(navController, showBackButton = false, navigationState = navigationState)
                }
            }
        }
    }
}
