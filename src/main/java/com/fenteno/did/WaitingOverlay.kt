/*
 * Wraps a screen in a waiting-queue layer that polls the manager every two seconds while the
 * screen is resumed. Each poll updates the called number, the called history, the entry candidate
 * and any number to announce. An announcement is spoken aloud and shown as a popup for a set time.
 * The content reads the displayed number, the history and a click modifier through composition
 * locals, and that modifier marks the candidate as entered.
 */
package com.fenteno.did

import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import java.io.IOException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * These defaults apply when the overlay is off: no number, an empty history and a plain Modifier
 * with no click action.
 */
val LocalWaitingNumber = compositionLocalOf<String?> { null }
val LocalWaitingHistory = compositionLocalOf<List<String>> { emptyList() }
val LocalEntryAction = compositionLocalOf<Modifier> { Modifier }

@Composable
fun WaitingOverlay(
    manager: CentralManager,
    speak: (String) -> Unit,
    content: @Composable () -> Unit
) {
    // 대기열 기능을 쓸 수 없으면 바로 기존 화면을 반환
    if (!manager.waitingEnabled.value || !manager.syncEnabled.value || manager.unauthorized.value) {
        content()
        return
    }

    val lifecycleOwner = LocalLifecycleOwner.current
    // A value of -1 means no number is set. For overlayNumber, -1 also means no popup is showing.
    var overlayNumber  by remember { mutableIntStateOf(-1) }
    var calledNumber   by remember { mutableIntStateOf(-1) }
    var visibleCalled  by remember { mutableStateOf<List<String>>(emptyList<String>()) }
    var entryCandidate by remember { mutableStateOf<CentralManager.Admission?>(null) }
    var processingEntry by remember { mutableStateOf(false) }
    val coroutineScope  = rememberCoroutineScope()
    val context         = LocalContext.current
    val latestSpeak     by rememberUpdatedState(speak)

    // repeatOnLifecycle cancels the loop when the screen leaves RESUMED and starts it again on
    // resume. The finally block clears all state, so no stale number appears after the restart.
    LaunchedEffect(manager, lifecycleOwner) {
        lifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            try {
                while (true) {
                    // The loop skips polling while S.popup is true, but it still waits the two
                    // seconds below.
                    if (!S.popup.value) {
                        try {
                            manager.receiveWaiting(
                                { called, history -> calledNumber = called; visibleCalled = history },
                                { entryCandidate = it },
                                { number -> overlayNumber = number
                                    // The number is padded to four digits, and each digit picks
                                    // the character at its own value in the ten-character string.
                                    // For example, 42 becomes "0042" and is read as "공 공 사 이".
                                    latestSpeak("대기 ${number.toString().padStart(4,'0').map { "공일이삼사오육칠팔구"[it-'0'] }.joinToString(" ")}번 고객님, 입장해 주세요.") }
                            )
                        } catch (e: CancellationException) { throw e }
                        catch (e: IOException) {}
                        catch (e: Exception) {}
                    }
                    // Polling pauses while the popup is held. If popupSec is 5, the popup stays
                    // for 5000 ms, and the next poll comes 2000 ms after that.
                    if (overlayNumber >= 0) { delay(S.popupSec.intValue * 1000L); overlayNumber = -1 }
                    delay(2000)
                }
            } finally { overlayNumber = -1; calledNumber = -1; visibleCalled = emptyList(); entryCandidate = null }
        }
    }

    Box(modifier = Modifier.fillMaxSize()) {
        // A called number counts only if it fits four digits (0..9999). Otherwise, as with -1, the
        // candidate's number is used, and that can be null.
        val displayEntry = calledNumber.takeIf { it in 0..9999 } ?: entryCandidate?.number
        // The content is clickable only when no popup is showing and the candidate is the number
        // on display.
        val activeEntry = entryCandidate?.takeIf { overlayNumber == -1 && !S.popup.value && it.number == displayEntry }
        val entryModifier = activeEntry?.let { admission ->
            Modifier.clickable(enabled = !processingEntry, role = Role.Button, onClickLabel = "입장 완료") {
                // processingEntry blocks repeat clicks until the request ends. On success, the
                // candidate and the popup are cleared only if they still refer to the same
                // admission, because polling may have replaced them in the meantime.
                processingEntry = true; coroutineScope.launch {
                    // Cancellation is rethrown so it still propagates. Any other failure is shown
                    // as a toast.
                    try { manager.enterWaiting(admission); if (entryCandidate == admission) entryCandidate = null; if (overlayNumber == admission.number) overlayNumber = -1; Toast.makeText(context, "입장 처리했습니다.", Toast.LENGTH_SHORT).show()
                    } catch (e: CancellationException) { throw e
                    } catch (e: Exception) { Toast.makeText(context, e.message ?: "입장 처리에 실패했습니다.", Toast.LENGTH_LONG).show() }
                    finally { processingEntry = false }
                }
            }
        } ?: Modifier

        CompositionLocalProvider(
            LocalWaitingNumber provides if (S.popup.value) null else displayEntry?.toString()?.padStart(4, '0'),
            LocalWaitingHistory provides visibleCalled,
            LocalEntryAction provides entryModifier,
            content = content
        )

        // The popup is drawn after the content inside the Box, so it appears on top.
        if (overlayNumber >= 0 && !S.popup.value) {
            CallPopupDesign(overlayNumber.toString().padStart(4, '0'), true, true)
        }
    }
}
