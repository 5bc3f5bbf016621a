/*
 * Builds the Compose screen where a user chooses which Android notifications they receive,
 * rendered from the state flow of NotificationSettingsViewModel. Each card reads one field of
 * uiState.settings, and each switch or time button sends a modified copy of the whole settings
 * object back through model.update. Season and team picks instead go through the view model's
 * selectTeamSeason and toggleTeam. The system notification permission is tracked in local Compose
 * state rather than in the view model, and the board card is shown only to users whose roles
 * contain "vorstand".
 */
package de.valvitor.ui.screens.notifications

import android.Manifest
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.NavController
import de.valvitor.notifications.HarheimerNotifications
import de.valvitor.repositories.Mannschaft
import de.valvitor.repositories.NotificationPreferences
import de.valvitor.ui.navigation.NavigationUiState
import de.valvitor.ui.theme.accent500
import de.valvitor.ui.theme.accent700
import de.valvitor.ui.theme.accent900
import de.valvitor.ui.theme.primary100

// Half-hour slots from 06:00 up to 22:00
private val notificationTimes = (6..22).flatMap { hour ->
    listOf(
        "%02d:00".format(hour),
        "%02d:30".format(hour)
    )
}.dropLast(1)

@Composable
fun NotificationSettingsScreen(
    navController: NavController,
    showBackButton: Boolean,
    navigationState: NavigationUiState,
    model: NotificationSettingsViewModel = hiltViewModel()
) {
    // Collecting the flow as state makes every new emission from the view model recompose the
    // whole list, so the switches always mirror the latest stored settings.
    val uiState by model.state.collectAsState()
    val context = LocalContext.current
    // The permission is read once, when this composable first enters the composition; after that
    // it changes only through the launcher callback below.
    var hasPermission by remember {
        mutableStateOf(HarheimerNotifications.hasNotificationPermission(context))
    }
    // The result is combined with a fresh system check, so the flag becomes true if either the
    // dialog reports a grant or the system already reports the permission.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        hasPermission = granted || HarheimerNotifications.hasNotificationPermission(context)
    }
    // The match is exact and case-sensitive against the role list, so a role spelled "Vorstand"
    // would not reveal the board card.
    val isBoardMember = navigationState.roles.contains("vorstand")

    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFFFAFAFA)),
        contentPadding = PaddingValues(horizontal = 20.dp, vertical = 22.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        // Header item: the back button appears only when the caller asks for it and simply pops
        // the navigation back stack.
        item {
            if (showBackButton) {
                TextButton(onClick = { navController.popBackStack() }) {
                    Text("Zurück")
                }
            }
            Text("Benachrichtigungen", color = accent900, style = MaterialTheme.typography.displayLarge)
            Text(
                "Persönliche Android-Benachrichtigungen verwalten.",
                color = accent500,
                modifier = Modifier.padding(top = 8.dp)
            )
        }
        item {
            NotificationCard(title = "Android-Berechtigung") {
                Text(
                    text = if (hasPermission) {
                        "Benachrichtigungen sind im Android-System erlaubt."
                    } else {
                        "Benachrichtigungen sind im Android-System noch nicht erlaubt."
                    },
                    color = if (hasPermission) Color(0xFF166534) else accent700
                )
                // The POST_NOTIFICATIONS runtime permission exists only from API 33 (TIRAMISU). On
                // older devices no request button is shown, and the text relies solely on what
                // hasNotificationPermission reported.
                if (!hasPermission && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    Button(
                        onClick = { launcher.launch(Manifest.permission.POST_NOTIFICATIONS) },
                        modifier = Modifier.fillMaxWidth()
                    ) { Text("Berechtigung anfordern") }
                }
            }
        }
        // While loading, a single progress bar takes the place of every settings card. The
        // save-error and load-error items further down are still added, because they sit outside
        // this branch.
        if (uiState.loading) {
            item { LinearProgressIndicator(modifier = Modifier.fillMaxWidth()) }
        } else {
            item {
            NotificationCard(title = "Benachrichtigungszeit") {
                Text(
                    "Automatische Benachrichtigungen werden zu dieser Uhrzeit ausgelöst.",
                    color = accent700
                )
                // Selecting a time copies the settings snapshot from the last recomposition with
                // only notificationTime replaced, then hands the complete object to update. The
                // switches below follow the same pattern.
                TimeSelection(
                    selected = uiState.settings.notificationTime,
                    onSelect = { model.update(uiState.settings.copy(notificationTime = it)) }
                )
            }
        }
        item {
            NotificationCard(title = "News") {
                ToggleRow(
                    label = "Neue News",
                    checked = uiState.settings.newNews,
                    onCheckedChange = { model.update(uiState.settings.copy(newNews = it)) }
                )
            }
        }
        item {
            NotificationCard(title = "Termine") {
                ToggleRow(
                    label = "Neue Termine",
                    checked = uiState.settings.newEvents,
                    onCheckedChange = { model.update(uiState.settings.copy(newEvents = it)) }
                )
                ToggleRow(
                    label = "Termine von heute",
                    checked = uiState.settings.eventsToday,
                    onCheckedChange = { model.update(uiState.settings.copy(eventsToday = it)) }
                )
                ToggleRow(
                    label = "Termine von morgen",
                    checked = uiState.settings.eventsTomorrow,
                    onCheckedChange = { model.update(uiState.settings.copy(eventsTomorrow = it)) }
                )
            }
        }
        item {
            NotificationCard(title = "Punktspiele") {
                ToggleRow(
                    label = "Punktspiele der eigenen Mannschaft",
                    checked = uiState.settings.ownTeamMatches,
                    onCheckedChange = { model.update(uiState.settings.copy(ownTeamMatches = it)) }
                )
                // Placed between the two match switches, this line explains which team the
                // own-team switch refers to.
                OwnTeamInfo(
                    ownTeams = uiState.ownTeams,
                    currentUserName = uiState.currentUserName
                )
                ToggleRow(
                    label = "Punktspiele aller Mannschaften",
                    checked = uiState.settings.allTeamMatches,
                    onCheckedChange = { model.update(uiState.settings.copy(allTeamMatches = it)) }
                )
                // Unlike the switches, season and team choices call dedicated view model methods
                // rather than building a copy here, so any follow-up work such as reloading teams
                // for a season happens there.
                TeamSelection(
                    teams = uiState.teams,
                    seasons = uiState.seasons,
                    selectedSeason = uiState.settings.selectedTeamSeason,
                    preferences = uiState.settings,
                    onSeasonSelected = model::selectTeamSeason,
                    onTeamToggled = model::toggleTeam
                )
            }
        }
        item {
            NotificationCard(title = "Mitglieder") {
                ToggleRow(
                    label = "Geburtstage",
                    checked = uiState.settings.birthdays,
                    onCheckedChange = { model.update(uiState.settings.copy(birthdays = it)) }
                )
            }
        }
            // This card is added only inside the loaded branch and only for board members, so
            // other users never see these two switches.
            if (isBoardMember) {
                item {
                NotificationCard(title = "Vorstand") {
                    ToggleRow(
                        label = "Neue Kontaktanfrage",
                        checked = uiState.settings.newContactRequest,
                        onCheckedChange = { model.update(uiState.settings.copy(newContactRequest = it)) }
                    )
                    ToggleRow(
                        label = "Neue Benutzerregistrierung",
                        checked = uiState.settings.newUserRegistration,
                        onCheckedChange = { model.update(uiState.settings.copy(newUserRegistration = it)) }
                    )
                }
            }
            }
        }
        // A save failure is shown on its own, without a retry button, and can appear together with
        // a load error.
        uiState.saveError?.let { message ->
            item { Text(message, color = MaterialTheme.colorScheme.error) }
        }
        // A load failure adds a retry button wired to model.retry. Both the message and the button
        // share one list item.
        uiState.error?.let { message ->
            item {
                Text(message, color = MaterialTheme.colorScheme.error)
                TextButton(onClick = model::retry) { Text("Erneut laden") }
            }
        }
    }
}

/**
 * Shared card shell: a white rounded surface with the title above the caller's content. The
 * content runs with a ColumnScope receiver, so children can use column modifiers and inherit the
 * 12 dp spacing.
 */
@Composable
private fun NotificationCard(title: String, content: @Composable ColumnScope.() -> Unit) {
    Surface(shape = RoundedCornerShape(12.dp), color = Color.White, shadowElevation = 2.dp) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Text(title, color = accent900, style = MaterialTheme.typography.titleLarge)
            content()
        }
    }
}

/**
 * A controlled switch row: it keeps no state of its own, so the switch flips only once the
 * caller's checked value changes, here after the view model emits new settings.
 */
@Composable
private fun ToggleRow(label: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // Weight 1f lets the label take all the remaining width, which pushes the switch to the
        // right edge even for long labels.
        Text(label, color = accent900, modifier = Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = onCheckedChange)
    }
}

@Composable
private fun OwnTeamInfo(ownTeams: List<Mannschaft>, currentUserName: String) {
    // The branches are checked in order, so found teams win even when the user name is blank. For
    // example, with no teams and the name "Anna", the third message names Anna. A blank name is
    // read as the profile not having loaded yet.
    val text = when {
        // Several detected teams are joined with joinToString's default ", " separator.
        ownTeams.isNotEmpty() -> "Erkannte eigene Mannschaft: ${ownTeams.joinToString { it.mannschaft }}"
        currentUserName.isBlank() -> "Eigene Mannschaft kann erst nach geladenem Profil ermittelt werden."
        else -> "Keine eigene Mannschaft für $currentUserName erkannt."
    }
    Text(text, color = accent700)
}

/**
 * Shows all slots of notificationTimes as one horizontally scrollable row. The range 6..22 yields
 * 34 half-hour strings, and dropLast removes "22:30", leaving 33 slots from 06:00 to 22:00.
 */
@Composable
private fun TimeSelection(selected: String, onSelect: (String) -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top
    ) {
        // The slot equal to the selected value is drawn as a filled Button and the others as
        // outlined ones. A stored time outside the list, such as "07:15", leaves every button
        // outlined.
        notificationTimes.forEach { time ->
            if (time == selected) {
                Button(onClick = { onSelect(time) }) { Text(time) }
            } else {
                OutlinedButton(onClick = { onSelect(time) }) { Text(time) }
            }
        }
    }
}

/**
 * Lets the user subscribe to individual teams on top of the own-team and all-teams switches. The
 * season row, when present, picks which season's teams are listed.
 */
@Composable
private fun TeamSelection(
    teams: List<Mannschaft>,
    seasons: List<String>,
    selectedSeason: String,
    preferences: NotificationPreferences,
    onSeasonSelected: (String) -> Unit,
    onTeamToggled: (String, Boolean) -> Unit
) {
    Surface(shape = RoundedCornerShape(10.dp), color = primary100) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Text("Ausgewählte Mannschaften", color = accent900, fontWeight = FontWeight.SemiBold)
            Text(
                "Zusätzlich einzelne Mannschaften abonnieren.",
                color = accent700
            )
            // With an empty season list the chooser row is omitted entirely, while the team list
            // below still renders.
            if (seasons.isNotEmpty()) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Seasons are matched by plain string equality against selectedSeason, so only
                    // an exact match is highlighted.
                    seasons.forEach { season ->
                        if (season == selectedSeason) {
                            Button(onClick = { onSeasonSelected(season) }) { Text(season) }
                        } else {
                            OutlinedButton(onClick = { onSeasonSelected(season) }) { Text(season) }
                        }
                    }
                }
            }
            // An empty team list shows a placeholder line instead of checkboxes.
            if (teams.isEmpty()) {
                Text("Keine Mannschaften verfügbar.", color = accent700)
            } else {
                teams.forEach { team ->
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Checked status comes only from the slug set in the preferences. A toggle
                        // reports the team's slug together with the new state, and the box changes
                        // only after new preferences arrive.
                        Checkbox(
                            checked = preferences.selectedTeamSlugs.contains(team.slug),
                            onCheckedChange = { checked -> onTeamToggled(team.slug, checked) }
                        )
                        Text(team.mannschaft, color = accent900)
                    }
                }
            }
        }
    }
}
