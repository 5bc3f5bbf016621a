/*
 * Exposes selectTeamSeason as a (String) -> Unit value bound to one view model; as a function
 * reference it equals others with the same receiver and target.
 */
@file:Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")

package de.valvitor.ui.screens.notifications

import kotlin.jvm.internal.FunctionReferenceImpl

// Bound reference to NotificationSettingsViewModel.selectTeamSeason(String).
internal class NotificationSettingsSelectTeamSeasonReference(receiver: Any?) :
    FunctionReferenceImpl(
        1,
        receiver,
        NotificationSettingsViewModel::class.java,
        "selectTeamSeason",
        "selectTeamSeason(Ljava/lang/String;)V",
        0,
    ),
    (String) -> Unit {

    /**
     * Passes the season on unchanged.
     */
    override fun invoke(season: String) {
        (receiver as NotificationSettingsViewModel).selectTeamSeason(season)
    }
}
