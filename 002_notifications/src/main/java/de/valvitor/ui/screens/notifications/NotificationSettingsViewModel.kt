/*
 * Holds the settings screen's state in one StateFlow and changes it through the three
 * repositories. load fetches the preferences, the seasons and the chosen season's teams, and only
 * then the profile, from which the member's own teams follow. update shows new preferences at once
 * and saves them behind a mutex. selectTeamSeason and toggleTeam build new preferences and pass
 * them to update. Load failures set error and save failures set saveError, so the screen can show
 * them apart.
 */
package de.valvitor.ui.screens.notifications

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import de.valvitor.repositories.Mannschaft
import de.valvitor.repositories.MannschaftRepository
import de.valvitor.repositories.NotificationPreferences
import de.valvitor.repositories.NotificationPreferencesRepository
import de.valvitor.repositories.ProfileRepository
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

private const val LOAD_ERROR = "Benachrichtigungseinstellungen konnten nicht geladen werden."
private const val SAVE_ERROR = "Einstellungen konnten nicht gespeichert werden."

@HiltViewModel
class NotificationSettingsViewModel @Inject constructor(
    private val preferencesRepository: NotificationPreferencesRepository,
    private val mannschaftRepository: MannschaftRepository,
    private val profileRepository: ProfileRepository,
) : ViewModel() {
    private val _state = MutableStateFlow(NotificationSettingsUiState())
    val state: StateFlow<NotificationSettingsUiState> = _state.asStateFlow()

    // Saves run one after another, so the server ends with the last preferences shown.
    private val saving = Mutex()

    init {
        load()
    }

    fun load() {
        // Clearing the old error lets a retry show the spinner in place of the message.
        _state.update { it.copy(loading = true, error = null) }
        viewModelScope.launch {
            try {
                val stored = preferencesRepository.load()
                val seasons = mannschaftRepository.seasons()
                // A blank stored season falls back to the first season the server lists. With no
                // seasons it stays blank and no teams are fetched.
                val settings = stored.copy(selectedTeamSeason = stored.selectedTeamSeason.ifBlank { seasons.firstOrNull().orEmpty() })
                val teams = if (settings.selectedTeamSeason.isBlank()) emptyList() else mannschaftRepository.teams(settings.selectedTeamSeason)
                // Loading ends here, before the profile request. A profile failure still reaches
                // the catch and sets the load error, while the settings already shown stay.
                _state.update { it.copy(loading = false, settings = settings, seasons = seasons, teams = teams) }
                // Until the profile is here the name stays blank, and no own team can be recognised.
                val name = profileRepository.load().name
                _state.update { it.copy(currentUserName = name, ownTeams = ownTeams(it.teams, name)) }
            } catch (e: Exception) {
                _state.update { it.copy(loading = false, error = LOAD_ERROR) }
            }
        }
    }

    fun update(preferences: NotificationPreferences) {
        // The state changes before the save, so the screen follows a tap at once, even if the save
        // then fails.
        _state.update { it.copy(settings = preferences) }
        viewModelScope.launch {
            val saveError = saving.withLock {
                try {
                    preferencesRepository.save(preferences)
                    null
                } catch (e: Exception) {
                    SAVE_ERROR
                }
            }
            // null clears an earlier save error once a later save succeeds.
            _state.update { it.copy(saveError = saveError) }
        }
    }

    fun selectTeamSeason(season: String) {
        // The season is saved like any other change, even if its teams then fail to load.
        update(_state.value.settings.copy(selectedTeamSeason = season))
        viewModelScope.launch {
            try {
                val teams = mannschaftRepository.teams(season)
                _state.update {
                    // A season chosen meanwhile keeps its own teams.
                    if (it.settings.selectedTeamSeason != season) it
                    else it.copy(teams = teams, ownTeams = ownTeams(teams, it.currentUserName))
                }
            } catch (e: Exception) {
                // A failed team request reports the load error, not saveError.
                _state.update { it.copy(error = LOAD_ERROR) }
            }
        }
    }

    fun toggleTeam(slug: String, checked: Boolean) {
        val settings = _state.value.settings
        // + appends and - removes the first match, so the order follows the taps: ["herren-2"]
        // plus "herren-1" gives ["herren-2","herren-1"].
        val slugs = if (checked) settings.selectedTeamSlugs + slug else settings.selectedTeamSlugs - slug
        update(settings.copy(selectedTeamSlugs = slugs))
    }

    fun retry() = load()

    private fun ownTeams(teams: List<Mannschaft>, name: String) =
        if (name.isBlank()) emptyList() else teams.filter { name in it.spieler }
}
