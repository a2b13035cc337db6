/*
 * Shows a privacy notice and a remote-support consent notice, and records consent only after the
 * user accepts. PrivacyButton keeps a local flag that opens a scrollable dialog showing
 * privacy.txt from the app's assets. SupportConsentDialog holds no state of its own: its caller
 * decides when it is shown and what cancel and accept do, and it places PrivacyButton at the end
 * of its text. AccessibilityConsentButton controls when that dialog is visible, opens it in
 * unattended mode, and on accept records consent through SupportPolicy.consent before opening the
 * system accessibility settings.
 */
package com.fenteno.did

import android.content.Intent
import android.provider.Settings
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

@Composable
fun PrivacyButton() {
    val context = LocalContext.current
    // remember keeps the flag across recompositions, but the flag starts again as false if the
    // button leaves composition.
    var open by remember { mutableStateOf(false) }
    TextButton(onClick = { open = true }) { privacyButtonText() }

    if (open) {
        // Tapping outside, pressing back and pressing the confirm button all just clear the flag.
        AlertDialog(
            onDismissRequest = { open = false },
            confirmButton = { TextButton(onClick = { open = false }) { privacyDialogConfirmText() } },
            title = { privacyDialogTitle() },
            text = {
                Column(Modifier.heightIn(max = 360.dp).verticalScroll(rememberScrollState())) {
                    // The file is read once when the dialog text enters composition, and remember
                    // caches it so recompositions don't reopen the asset; if privacy.txt is
                    // missing, the open call throws here.
                    val privacyText = remember {
                        context.assets.open("privacy.txt").bufferedReader(Charsets.UTF_8).use { it.readText() }
                    }
                    Text(privacyText)
                }
            }
        )
    }
}

@Composable
fun SupportConsentDialog(unattended: Boolean = false, request: SupportRequest? = null, onCancel: () -> Unit, onAccept: () -> Unit) {
    AlertDialog(
        onDismissRequest = onCancel,
        confirmButton = { Button(onClick = onAccept) { consentAcceptText() } },
        dismissButton = { TextButton(onClick = onCancel) { consentCancelText() } },
        title = { Text(if (unattended) "무인 원격지원 허용" else "접근성 원격지원 정보 이용 안내") },
        text = {
            Column(Modifier.heightIn(max = 340.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // The requester line appears only when a request is passed. expires is used as
                // epoch milliseconds and formatted with a time-only instance, so the time of day
                // shows but not the date.
                request?.let { Text("요청자 ${it.operator} · ${java.text.DateFormat.getTimeInstance().format(java.util.Date(it.expires))}까지") }
                Text("예시앱은 원격 유지보수를 위해 접근성 API로 화면 이미지와 선택한 일반 입력란 정보를 사용하고, 개발자가 지정한 터치·스와이프·홈/뒤로·텍스트 입력 명령을 실행합니다.")
                Text("화면에 다른 앱의 개인정보가 표시되면 함께 공유될 수 있습니다. 화면과 사용자가 선택해 보낸 파일은 이 기기에 등록한 중앙관리 서버를 통해 해당 개발자에게 전송됩니다. 앱이 독자적으로 조작을 결정하지 않습니다.")
                // This extra paragraph appears only in unattended mode.
                if (unattended) Text("허용하면 앱 실행·연결 및 접근성·알림 권한이 유지되는 동안 개발자가 매번 현장 승인 없이 지원을 시작할 수 있습니다. 원격지원이 시작되면 화면 표시와 알림이 나타납니다.")
                Text("세션은 최대 15분이며 앱 또는 알림에서 즉시 종료할 수 있습니다. 관리자 화면에서 동의를 철회하고 Android 접근성 설정에서 권한을 해제할 수 있습니다. 거절해도 광고 재생과 번호호출을 사용할 수 있습니다.")
                PrivacyButton()
            }
        }
    )
}

@Composable
fun AccessibilityConsentButton() {
    val context = LocalContext.current
    var disclose by remember { mutableStateOf(false) }
    TextButton(onClick = { disclose = true }) { accessibilityConsentButtonText() }

    // No request is passed, so the requester line is omitted. On accept, consent is saved first,
    // then the dialog closes and the accessibility settings screen is opened.
    if (disclose) {
        SupportConsentDialog(
            unattended = true,
            onCancel = { disclose = false },
            onAccept = {
                SupportPolicy.consent(context)
                disclose = false
                context.startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS))
            }
        )
    }
}

/**
 * These helpers only wrap fixed labels, and the button and the dialog title use the same string.
 */
@Composable
private fun privacyButtonText() = Text("개인정보 처리 안내")

@Composable
private fun privacyDialogConfirmText() = Text("확인")

@Composable
private fun privacyDialogTitle() = Text("개인정보 처리 안내")

@Composable
private fun consentAcceptText() = Text("동의")

@Composable
private fun consentCancelText() = Text("취소")

@Composable
private fun accessibilityConsentButtonText() = Text("무인 원격지원 동의")
