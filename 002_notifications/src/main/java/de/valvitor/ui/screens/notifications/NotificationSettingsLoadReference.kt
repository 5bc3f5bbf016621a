/*
 * Wraps the view model's load() as a zero-argument function value whose call goes to the bound
 * receiver.
 */
@file:Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")

package de.valvitor.ui.screens.notifications

import kotlin.jvm.internal.FunctionReferenceImpl

// Bound reference to NotificationSettingsViewModel.load().
internal class NotificationSettingsLoadReference(receiver: Any?) :
    FunctionReferenceImpl(0, receiver, NotificationSettingsViewModel::class.java, "load", "load()V", 0),
    () -> Unit {

    /**
     * Throws ClassCastException if the receiver is not a NotificationSettingsViewModel.
     */
    override fun invoke() {
        (receiver as NotificationSettingsViewModel).load()
    }
}
