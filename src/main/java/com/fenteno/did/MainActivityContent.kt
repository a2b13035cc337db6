/*
 * Builds the activity's root screen as a composable invoked like a function, choosing between the
 * admin screen and the normal display from the shared S.admin flag; the admin save callback clears
 * that flag to return.
 */
package com.fenteno.did

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

class MainActivityContent(private val activity: MainActivity) {

    @Composable
    operator fun invoke() {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            if (S.admin.value) {
                Admin(
                    activity.central,
                    testVoice = activity.announcer::testVoice,
                    reloadVoices = activity.announcer::reloadVoices,
                    // Persist settings, re-apply the active configuration and leave the admin screen
                    onSaveClose = {
                        activity.saveSettings()
                        activity.central.reapplyActive()
                        S.popupPreview.value = false
                        S.admin.value = false
                    },
                )
            } else {
                // The DID view is passed as the overlay's trailing content lambda, and speak
                // forwards text to the activity's announcer.
                WaitingOverlay(activity.central, speak = { activity.announcer.speakText(it) }) {
                    DID(corner = activity::onDidAction)
                }
                CentralSetupPrompt(activity.central)
            }
            // Box draws later children on top, so SupportOverlay stacks above whichever branch is
            // shown.
            SupportOverlay()
        }
    }
}
