/*
 * Reads the season names and, for one season, its teams from the club server, turning the JSON
 * arrays into strings and Mannschaft objects.
 */
package de.valvitor.repositories

import java.net.URLEncoder
import javax.inject.Inject
import org.json.JSONArray

class MannschaftRepository @Inject constructor(private val api: ClubApi) {
    suspend fun seasons(): List<String> = JSONArray(api.get("api/seasons")).strings()

    suspend fun teams(season: String): List<Mannschaft> {
        // The season is URL-encoded because names such as 2024/25 contain a slash.
        val teams = JSONArray(api.get("api/mannschaften?season=" + URLEncoder.encode(season, "UTF-8")))
        return (0 until teams.length()).map { index ->
            val team = teams.getJSONObject(index)
            Mannschaft(team.getString("mannschaft"), team.getString("slug"), team.getJSONArray("spieler").strings())
        }
    }
}
