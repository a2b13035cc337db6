package com.fenteno.did

import android.content.Context
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.io.FileInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Remote support in the admin screen: status, received files, sending a file, and the consent. */
@Composable
fun SupportFilesCard() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var saving by remember { mutableStateOf<SupportReceived?>(null) }
    val save = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/octet-stream")) { uri ->
        val item = saving
        if (uri != null && item != null) scope.launch { saveSupportFile(context, uri, item) }
    }
    val send = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) scope.launch { SupportSession.send(context, uri) }
    }
    Card { Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("원격지원", fontWeight = FontWeight.Bold)
        Text(SupportUi.status.value)
        if (SupportUi.transfer.value.isNotBlank()) Text(SupportUi.transfer.value)
        SupportUi.received.forEach { item ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(item.name, Modifier.weight(1f))
                TextButton(onClick = { saving = item; save.launch(item.name) }) { Text("저장") }
            }
        }
        if (SupportUi.active.value) Button(onClick = { send.launch(arrayOf("*/*")) }) { Text("파일 보내기") }
        SupportPolicy.changes.intValue
        if (SupportPolicy.consented(context)) TextButton(onClick = { SupportPolicy.revoke(context) }) { Text("무인 원격지원 동의 철회") }
        else AccessibilityConsentButton()
    } }
}

private suspend fun saveSupportFile(context: Context, uri: Uri, item: SupportReceived) {
    SupportUi.transfer.value = "파일 저장 중"
    // The progress text shows first and is then always replaced by either the success or the
    // failure message.
    SupportUi.transfer.value = withContext(Dispatchers.IO) {
        runCatching {
            // A null stream from the resolver becomes an exception, so it reports as a save
            // failure.
            val output = context.contentResolver.openOutputStream(uri) ?: error("저장 위치를 열 수 없습니다.")
            output.use { target ->
                FileInputStream(item.file).use { file -> file.copyTo(target) }
            }
            "파일을 저장했습니다."
        }.getOrElse { "저장 실패: ${it.message}" }
    }
}
