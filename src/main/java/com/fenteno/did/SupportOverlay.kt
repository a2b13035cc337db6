package com.fenteno.did

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.io.File
import java.net.URLEncoder
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/** Asks for consent to a pending support request and shows a running session above everything. */
@Composable
fun SupportOverlay() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val pending = SupportUi.pending.value
    if (pending != null && !SupportUi.active.value) {
        // Unattended consent given before starts the request without asking.
        if (SupportPolicy.ready(context)) LaunchedEffect(pending) { SupportSession.start(context, pending) }
        else SupportConsentDialog(
            request = pending,
            onCancel = { SupportUi.pending.value = null; scope.launch { cancelCapture(pending) } },
            onAccept = { SupportSession.start(context, pending) }
        )
    }
    val running = SupportSession.request
    if (SupportUi.active.value && running != null) {
        Row(
            Modifier.fillMaxWidth().background(Color(0xFFB71C1C)).padding(horizontal = 16.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text("원격지원 진행 중 · ${running.operator}", Modifier.weight(1f), color = Color.White, fontWeight = FontWeight.Bold)
            Button(onClick = { SupportSession.end() }) { Text("종료") }
        }
    }
}

/** One support session at a time: screen images out, commands and files in, until it ends. */
internal object SupportSession {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var job: Job? = null
    private var ending = ""
    var request: SupportRequest? = null
        private set

    fun start(context: Context, next: SupportRequest) {
        if (SupportUi.active.value) return
        SupportUi.pending.value = null
        request = next
        SupportUi.active.value = true
        SupportUi.status.value = "원격지원 진행 중 · ${next.operator}"
        ending = "원격지원이 종료되었습니다."
        val folder = File(context.filesDir, "support-received").apply { mkdirs() }
        job = scope.launch {
            val transport = SupportTransport(next.url, next.token)
            val base = "/api/device/support/${next.id}"
            try {
                withContext(Dispatchers.IO) { transport.json("$base/accept", JSONObject()) }
                var results = JSONArray()
                while (isActive) {
                    if (System.currentTimeMillis() >= next.expires) {
                        ending = "원격지원 시간이 끝나 종료했습니다."
                        break
                    }
                    SupportAccessibilityService.instance?.capture()?.let { image ->
                        withContext(Dispatchers.IO) { transport.upload("$base/screen", image.inputStream(), "image/png") }
                    }
                    val poll = withContext(Dispatchers.IO) { transport.json("$base/poll", JSONObject().put("results", results)) }
                    results = JSONArray()
                    if (poll.optString("state") == "ended") break
                    val commands = poll.optJSONArray("commands") ?: JSONArray()
                    for (index in 0 until commands.length()) results.put(run(commands.getJSONObject(index)))
                    val files = poll.optJSONArray("files") ?: JSONArray()
                    for (index in 0 until files.length()) receive(transport, base, files.getJSONObject(index), folder)
                    delay(1_000)
                }
            } catch (exception: CancellationException) {
                throw exception
            } catch (exception: Exception) {
                ending = "원격지원 연결 오류로 종료했습니다: ${exception.message}"
            } finally {
                withContext(NonCancellable) {
                    endSupportRequest(next)
                    request = null
                    SupportUi.active.value = false
                    SupportUi.status.value = ending
                }
            }
        }
    }

    fun end() {
        ending = "원격지원을 종료했습니다."
        job?.cancel()
    }

    private fun run(command: JSONObject): JSONObject {
        val result = JSONObject().put("id", command.optString("id"))
        val service = SupportAccessibilityService.instance
        val error = when {
            service == null -> "접근성 서비스가 꺼져 있습니다."
            else -> runCatching { service.perform(command) }.fold({ if (it) "" else "명령을 실행하지 못했습니다." }, { it.message ?: "명령 실행 실패" })
        }
        return result.put("status", if (error.isEmpty()) "done" else "failed").put("error", error)
    }

    private suspend fun receive(transport: SupportTransport, base: String, offer: JSONObject, folder: File) {
        val name = File(offer.getString("name")).name
        val target = File(folder, name)
        SupportUi.transfer.value = "파일 받는 중: $name"
        SupportUi.transfer.value = withContext(Dispatchers.IO) {
            runCatching {
                transport.download("$base/files/${URLEncoder.encode(offer.getString("id"), "UTF-8").replace("+", "%20")}", target, offer.getLong("size"), offer.getString("sha256"))
                "파일을 받았습니다: $name"
            }.getOrElse { "파일 받기 실패: $name · ${it.message}" }
        }
        if (target.isFile) {
            SupportUi.received.removeAll { it.file == target }
            SupportUi.received.add(SupportReceived(name, target))
        }
    }

    /** Sends a file the user picked to the operator. */
    suspend fun send(context: Context, uri: Uri) {
        val active = request ?: return
        val name = context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { if (it.moveToFirst()) it.getString(0) else null } ?: uri.lastPathSegment ?: "file"
        SupportUi.transfer.value = "파일 보내는 중: $name"
        SupportUi.transfer.value = withContext(Dispatchers.IO) {
            runCatching {
                val input = context.contentResolver.openInputStream(uri) ?: error("파일을 열 수 없습니다.")
                input.use { SupportTransport(active.url, active.token).upload("/api/device/support/${active.id}/upload/${URLEncoder.encode(name, "UTF-8").replace("+", "%20")}", it) }
                "파일을 보냈습니다: $name"
            }.getOrElse { "파일 보내기 실패: ${it.message}" }
        }
    }
}

private suspend fun cancelCapture(request: SupportRequest) {
    withContext(Dispatchers.IO) {
        runCatching { SupportTransport(request.url, request.token).json("/api/device/support/${request.id}/end", JSONObject()) }
    }
    // This status is set even when the end call failed, because runCatching drops the error.
    SupportUi.status.value = "화면공유를 취소했습니다."
}

/**
 * Any transport failure is swallowed, so callers get no signal that the end call failed.
 */
private suspend fun endSupportRequest(request: SupportRequest) {
    withContext(Dispatchers.IO) {
        runCatching {
            SupportTransport(request.url, request.token).json("/api/device/support/${request.id}/end", JSONObject())
        }
    }
}
