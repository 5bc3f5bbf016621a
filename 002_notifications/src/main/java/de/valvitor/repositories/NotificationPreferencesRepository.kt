/*
 * Maps NotificationPreferences to and from one JSON object at a single server path. load reads the
 * whole object and fills absent keys with defaults, and save writes every field back in one PUT.
 * The key names in load and save must stay in step; otherwise a field is saved but never read
 * back, or the other way round.
 */
package de.valvitor.repositories

import javax.inject.Inject
import org.json.JSONArray
import org.json.JSONObject

private const val PATH = "api/notification-preferences"

class NotificationPreferencesRepository @Inject constructor(private val api: ClubApi) {
    suspend fun load(): NotificationPreferences {
        val json = JSONObject(api.get(PATH))
        // Only notificationTime takes its default from here. For absent keys optBoolean gives
        // false and optString gives an empty string, which match the other defaults; a missing or
        // non-array selectedTeamSlugs gives an empty list.
        val defaults = NotificationPreferences()
        return NotificationPreferences(
            notificationTime = json.optString("notificationTime", defaults.notificationTime),
            newNews = json.optBoolean("newNews"),
            newEvents = json.optBoolean("newEvents"),
            eventsToday = json.optBoolean("eventsToday"),
            eventsTomorrow = json.optBoolean("eventsTomorrow"),
            ownTeamMatches = json.optBoolean("ownTeamMatches"),
            allTeamMatches = json.optBoolean("allTeamMatches"),
            birthdays = json.optBoolean("birthdays"),
            newContactRequest = json.optBoolean("newContactRequest"),
            newUserRegistration = json.optBoolean("newUserRegistration"),
            selectedTeamSeason = json.optString("selectedTeamSeason"),
            selectedTeamSlugs = json.optJSONArray("selectedTeamSlugs")?.strings().orEmpty(),
        )
    }

    suspend fun save(preferences: NotificationPreferences) {
        val json = JSONObject()
            .put("notificationTime", preferences.notificationTime)
            .put("newNews", preferences.newNews)
            .put("newEvents", preferences.newEvents)
            .put("eventsToday", preferences.eventsToday)
            .put("eventsTomorrow", preferences.eventsTomorrow)
            .put("ownTeamMatches", preferences.ownTeamMatches)
            .put("allTeamMatches", preferences.allTeamMatches)
            .put("birthdays", preferences.birthdays)
            .put("newContactRequest", preferences.newContactRequest)
            .put("newUserRegistration", preferences.newUserRegistration)
            .put("selectedTeamSeason", preferences.selectedTeamSeason)
            .put("selectedTeamSlugs", JSONArray(preferences.selectedTeamSlugs))
        // The reply body is dropped. A non-2xx status throws from ClubApi and reaches the caller,
        // which turns it into the save error.
        api.put(PATH, json.toString())
    }
}
