package de.valvitor.repositories

import javax.inject.Inject
import org.json.JSONObject

data class Profile(val name: String, val roles: List<String>)

class ProfileRepository @Inject constructor(private val api: ClubApi) {
    suspend fun load(): Profile {
        val json = JSONObject(api.get("api/profile"))
        return Profile(json.getString("name"), json.getJSONArray("roles").strings())
    }
}
