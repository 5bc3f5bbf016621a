/*
 * Fetches the logged-in member's name and roles once and keeps them for as long as the singleton
 * lives.
 */
package de.valvitor.repositories

import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

data class Profile(val name: String, val roles: List<String>)

// The activity (for the roles) and the settings screen (for the name) share one request; a failed
// one is not kept, so the next load asks the server again.
@Singleton
class ProfileRepository @Inject constructor(private val api: ClubApi) {
    /**
     * A second caller waits on the lock for the first request to finish, then returns the kept
     * profile without fetching again.
     */
    private val loading = Mutex()
    private var profile: Profile? = null

    suspend fun load(): Profile = loading.withLock {
        profile ?: JSONObject(api.get("api/profile")).let { json ->
            Profile(json.getString("name"), json.getJSONArray("roles").strings())
        }.also { profile = it }
    }
}
