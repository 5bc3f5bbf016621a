/*
 * The settings edited on the notification screen and stored on the server: one flag per kind of
 * message, the delivery time, and the chosen season with its team slugs.
 */
package de.valvitor.repositories

data class NotificationPreferences(
    val notificationTime: String = "18:00",
    val newNews: Boolean = false,
    val newEvents: Boolean = false,
    val eventsToday: Boolean = false,
    val eventsTomorrow: Boolean = false,
    val ownTeamMatches: Boolean = false,
    val allTeamMatches: Boolean = false,
    val birthdays: Boolean = false,
    val newContactRequest: Boolean = false,
    val newUserRegistration: Boolean = false,
    val selectedTeamSeason: String = "",
    val selectedTeamSlugs: List<String> = emptyList(),
)
