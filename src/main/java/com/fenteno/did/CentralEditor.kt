/*
 * Compose screens that link this device to a central management server through a CentralManager.
 * The manager's state (connected, unauthorized, busy, syncEnabled, status) is read on every
 * recomposition, and the UI calls back into it with enroll, syncNow and setSyncEnabled.
 * CentralConnectionCard holds that logic and is embedded in two places: the first-run
 * CentralSetupPrompt dialog and the ManagedAdmin screen. The prompt stores its dismissal in
 * SharedPreferences. ManagedAdmin also shows the applied volume, chime and scale values from S as
 * read-only text, next to the voice editor.
 */
package com.fenteno.did

import android.content.Context
import android.os.Build
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

/**
 * Pre-fills the address field when the manager has no stored server address, meaning the value is
 * blank.
 */
private const val DEFAULT_CENTRAL_URL = "https://central-server.example"

@Composable
fun AppVersionInfo() {
    val context = LocalContext.current
    // Keyed on context, so the package lookup runs once per context instead of on every
    // recomposition.
    val versionLabel = remember(context) {
        val info = context.packageManager.getPackageInfo(context.packageName, 0)
        // longVersionCode exists only from API 28. Older releases fall back to the deprecated int
        // versionCode, widened to Long so both branches have one type.
        val build = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            info.longVersionCode
        } else {
            @Suppress("DEPRECATION") info.versionCode.toLong()
        }
        "앱 버전 ${info.versionName ?: "알 수 없음"} · 빌드 $build"
    }
    Text(versionLabel, style = MaterialTheme.typography.bodySmall)
    PrivacyButton()
}

@Composable
fun CentralConnectionCard(manager: CentralManager) {
    // Read from the manager only when the field is first remembered. The call has no key, so later
    // changes to manager.serverAddress do not overwrite what the user typed.
    var address by remember {
        mutableStateOf(manager.serverAddress.value.ifBlank { DEFAULT_CENTRAL_URL })
    }
    var code by remember { mutableStateOf("") }
    // The default name is the device model, cut to 120 characters. Edits in the advanced field
    // below are cut to the same limit.
    var name by remember { mutableStateOf("DID · ${Build.MODEL}".take(120)) }
    var showAdvanced by remember { mutableStateOf(false) }
    // null while no confirmation is pending; otherwise the sync state to switch to
    var confirmSyncAction by remember { mutableStateOf<Boolean?>(null) }
    // Runs again whenever connected or unauthorized changes. It clears the typed code once the
    // device is connected and authorized, so a used code does not reappear if the enrollment form
    // is shown again.
    LaunchedEffect(manager.connected.value, manager.unauthorized.value) {
        if (manager.connected.value && !manager.unauthorized.value) code = ""
    }
    Card { Column(Modifier.fillMaxWidth().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("중앙관리 연결", fontWeight = FontWeight.Bold)
        if (manager.connected.value) {
            Text("매장: ${manager.storeName.value} · " +
                "콘텐츠 배포 버전 ${manager.appliedVersion.value}")
            Text(manager.serverAddress.value)
        }
        Text(manager.status.value)
        if (manager.connected.value) {
            Text(manager.serverTimeStatus.value, style = MaterialTheme.typography.bodySmall)
            Text("호출 기록은 서버 기준 시간을 사용합니다. Android 시스템 시계는 변경하지 않습니다.",
                style = MaterialTheme.typography.bodySmall)
        }
        // The enrollment form shows when the device is not connected, and also when it is
        // connected but unauthorized. This lets a device that lost authorization enroll again.
        if (manager.connected.value && !manager.unauthorized.value) {
            if (manager.syncEnabled.value) {
                Button(onClick = manager::syncNow, enabled = !manager.busy.value) {
                    Text(if (manager.busy.value) "동기화 중" else "중앙값으로 즉시 동기화")
                }
            } else {
                Text("기기 등록과 현재 콘텐츠는 유지됩니다. 앱을 다시 켜도 해제 상태를 유지합니다.")
            }
        } else {
            Text("웹 관리자의 기기 연결을 누른 뒤 사업자등록번호 10자리(하이픈 제외) " +
                "또는 발급된 코드를 입력하세요.")
            // Trimming on every keystroke means leading or trailing spaces never reach enroll.
            OutlinedTextField(code, { code = it.trim() }, enabled = !manager.busy.value,
                label = { Text("중앙관리 기기 코드") }, singleLine = true,
                modifier = Modifier.fillMaxWidth())
            // Enabled only when the manager is idle and code, address and name are all non-blank.
            // Address and name can only become blank through the advanced fields.
            Button(onClick = { manager.enroll(address, code, name) },
                enabled = !manager.busy.value && code.isNotBlank() &&
                    address.isNotBlank() && name.isNotBlank(),
                modifier = Modifier.fillMaxWidth()) {
                Text(if (manager.busy.value) "연결 중" else "중앙관리 기기 연결")
            }
            TextButton(onClick = { showAdvanced = !showAdvanced },
                enabled = !manager.busy.value) {
                Text(if (showAdvanced) "서버 주소 닫기" else "서버 주소 변경")
            }
            // The address and name fields stay hidden until toggled. Either way, the same
            // remembered values are passed to enroll.
            if (showAdvanced) {
                OutlinedTextField(address, { address = it }, enabled = !manager.busy.value,
                    label = { Text("중앙관리 서버 주소") }, singleLine = true,
                    modifier = Modifier.fillMaxWidth())
                OutlinedTextField(name, { name = it.take(120) }, enabled = !manager.busy.value,
                    label = { Text("이 기기 이름") }, singleLine = true,
                    modifier = Modifier.fillMaxWidth())
            }
            Text("연결하면 광고·로고·화면 설정은 웹 관리자에서 변경합니다. " +
                "번호호출은 기존처럼 기기에서 동작합니다.")
        }
        if (manager.connected.value) {
            // Pausing is allowed whenever the manager is idle. Resuming also requires
            // authorization. For example, syncEnabled=false with unauthorized=true leaves the
            // button disabled.
            OutlinedButton(
                onClick = { confirmSyncAction = !manager.syncEnabled.value },
                enabled = !manager.busy.value &&
                    (manager.syncEnabled.value || !manager.unauthorized.value)
            ) {
                Text(if (manager.syncEnabled.value) "동기화 일시 중지" else "동기화 재개")
            }
        }
    }}
    // The dialog exists only while a pending value is set. Here enable=true means resume and false
    // means pause.
    confirmSyncAction?.let { enable ->
        AlertDialog(
            onDismissRequest = { confirmSyncAction = null },
            title = {
                Text(
                    if (enable) "동기화를 다시 연결할까요?"
                    else "동기화를 해제할까요?"
                )
            },
            text = {
                Text(
                    if (enable) "서버의 최신 설정을 다시 적용합니다. 기기에서 수정한 화면 설정은 " +
                        "서버 설정으로 바뀝니다."
                    else "현재 영상·로고·화면은 유지하고 새 배포 설정을 받지 않습니다. 이 기기에서 " +
                        "직접 설정할 수 있으며, 나중에 다시 연결할 수 있습니다."
                )
            },
            confirmButton = {
                Button(
                    onClick = {
                        confirmSyncAction = null
                        manager.setSyncEnabled(enable)
                    },
                    enabled = !manager.busy.value
                ) { Text(if (enable) "동기화 연결" else "동기화 해제") }
            },
            dismissButton = {
                TextButton(onClick = { confirmSyncAction = null }) { Text("취소") }
            },
        )
    }
}

@Composable
fun CentralSetupPrompt(manager: CentralManager) {
    val context = LocalContext.current
    // remember keeps one SharedPreferences handle across recompositions of this prompt.
    val prefs = remember { context.getSharedPreferences("central-onboarding", Context.MODE_PRIVATE) }
    var dismissed by remember {
        // An absent key reads as true, so the prompt appears only when the stored flag is false.
        mutableStateOf(prefs.getBoolean("dismissed", true))
    }
    fun dismiss() {
        dismissed = true
        // Updates the in-memory state so the prompt closes now, and persists the flag so it stays
        // closed after a restart.
        prefs.edit().putBoolean("dismissed", true).apply()
    }
    // Draws nothing once dismissed or connected. Connecting through the embedded card hides the
    // prompt without writing the flag. If the device later disconnects, the prompt returns unless
    // it was dismissed.
    if (dismissed || manager.connected.value) return
    Dialog(
        onDismissRequest = { if (!manager.busy.value) dismiss() },
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        Surface(
            modifier = Modifier
                .widthIn(max = 720.dp)
                .fillMaxWidth(0.95f),
            shape = MaterialTheme.shapes.large,
        ) {
            Column(
                modifier = Modifier.padding(24.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(18.dp),
            ) {
                Column(verticalArrangement = Arrangement.spacedBy(7.dp)) {
                    Text("SignBoard 초기 설정", fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.headlineSmall)
                    Text("지금 설정하거나 닫은 뒤 이 화면에서 나중에 시작할 수 있습니다.",
                        style = MaterialTheme.typography.bodyLarge)
                }
                // This is the same card used in ManagedAdmin, so enrollment behaves the same in
                // both places.
                CentralConnectionCard(manager)
                Text("이용자 화면은 번호 입력이 필요할 때 사용합니다.",
                    style = MaterialTheme.typography.bodyMedium)
                TextButton(onClick = { dismiss() }, enabled = !manager.busy.value,
                    modifier = Modifier.align(Alignment.End)) {
                    Text("나중에 이 화면에서 설정하기")
                }
            }
        }
    }
}

@Composable
fun ManagedAdmin(manager: CentralManager, testVoice: (String) -> Unit,
                 reloadVoices: () -> Unit, onSaveClose: () -> Unit) {
    Column(
        Modifier.fillMaxSize().padding(22.dp).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.Top) {
            Column {
                Text("SignBoard 중앙관리",
                    style = MaterialTheme.typography.headlineSmall)
                AppVersionInfo()
            }
            // Saving and closing are left entirely to the caller's callback.
            Button(onClick = onSaveClose) { Text("저장 닫기") }
        }
        CentralConnectionCard(manager)
        SupportFilesCard()
        Text("콘텐츠는 웹 관리자에서 변경하세요. 인터넷이 끊겨도 마지막 적용 콘텐츠와 " +
            "번호호출을 유지합니다.")
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(18.dp)) {
            Card(Modifier.weight(1f)) {
                Column(Modifier.padding(16.dp)) {
                    Text("기기별 목소리 지정", fontWeight = FontWeight.Bold)
                    Text("남성·여성별 실제 목소리를 지정할 수 있습니다. 저장 후 사용할 성별은 " +
                        "중앙 설정으로 돌아갑니다.")
                    // The test and reload callbacks are passed straight through from the caller to
                    // the editor.
                    VoiceSettingsEditor(testVoice, reloadVoices)
                }
            }
            Card(Modifier.weight(1.4f)) {
                Column(
                    modifier = Modifier.padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Text("텍스트 읽기 볼륨 / 딩동", fontWeight = FontWeight.Bold)
                    // These values come from S, which this screen cannot edit. The text changes
                    // when S's state changes.
                    Text("적용된 최신 설정: 볼륨 ${S.readVolume.value}% / 딩동 ${if (S.soundOn.value) "켬" else "끔"}")
                    Text("기기 화면 배율", fontWeight = FontWeight.Bold)
                    Text("배율 ${S.uiScale.value}%")
                }
            }
        }
    }
    // While popupPreview is on, the call popup is drawn over this screen. It uses the current
    // number, or "1234" when that number is blank.
    if (S.popupPreview.value) CallPopup(S.current.value.ifBlank { "1234" }, true)
}
