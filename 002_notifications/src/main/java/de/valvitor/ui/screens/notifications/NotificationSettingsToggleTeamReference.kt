/*
 * Exposes toggleTeam as a (String, Boolean) -> Unit value bound to one view model; arity 2 and the
 * JVM signature must match that method.
 */
@file:Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")

package de.valvitor.ui.screens.notifications

import kotlin.jvm.internal.FunctionReferenceImpl

// Bound reference to NotificationSettingsViewModel.toggleTeam(String, Boolean).
internal class NotificationSettingsToggleTeamReference(receiver: Any?) :
    FunctionReferenceImpl(
        2,
        receiver,
        NotificationSettingsViewModel::class.java,
        "toggleTeam",
        "toggleTeam(Ljava/lang/String;Z)V",
        0,
    ),
    (String, Boolean) -> Unit {

    /**
     * Forwards slug and checked in the same order to toggleTeam.
     */
    override fun invoke(slug: String, checked: Boolean) {
        (receiver as NotificationSettingsViewModel).toggleTeam(slug, checked)
    }
}
