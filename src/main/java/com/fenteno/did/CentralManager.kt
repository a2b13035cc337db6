/*
 * Keeps a device linked to a central management server and applies the configuration that server
 * publishes. A saved connection record is restored from an atomic file into `state`. A loop then
 * calls synchronize every five minutes. Each pass uploads call events and voice capabilities,
 * downloads and verifies media assets, writes the merged settings into shared preferences and asks
 * the host to reload them. Every change to the record is persisted before it replaces `state`, and
 * synchronize holds `mutex` for its whole pass, so a manual sync and the periodic one never
 * interleave. HTTP traffic goes through request or download, which share connection and
 * checkResponse, and request also feeds server time samples to serverClock.
 */
package com.fenteno.did

import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.SystemClock
import android.util.AtomicFile
import androidx.compose.runtime.mutableStateOf
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URI
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * The callbacks are the only link to the host's settings. reloadLocal runs after writePreferences
 * has replaced the preferences. saveLocal runs when syncing is turned off and after voice profiles
 * change. testVoice and reloadVoices are invoked only by server commands.
 */
class CentralManager(
    internal val context: Context,
    internal val saveLocal: () -> Unit,
    private val reloadLocal: () -> Unit,
    private val testVoice: (String) -> Unit,
    private val reloadVoices: () -> Unit
) {
    /**
     * Coroutines start on the main thread so Compose state is written there, and blocking network
     * and file work is moved to Dispatchers.IO. The SupervisorJob keeps one failed child from
     * cancelling the periodic loop or the other launches.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    internal val mutex = Mutex()
    /**
     * AtomicFile keeps a .bak copy while a write is in progress, which is why restoreLocal also
     * accepts the .bak file as evidence of a saved connection.
     */
    private val stateFile = AtomicFile(File(context.noBackupFilesDir, "central-state.json"))
    internal val preferences get() = context.getSharedPreferences("roadrock_did", Context.MODE_PRIVATE)
    internal val serverClock = DeviceServerClock(context)
    val serverTimeStatus = mutableStateOf("서버 시간 확인 대기 · 기기 자동 날짜·시간 설정을 켜세요.")
    /**
     * Downloaded assets are stored here under their asset id, and cleanup deletes any file that
     * the current or previous configuration does not reference.
     */
    private val cache = File(context.filesDir, "central-media").apply { mkdirs() }
    private val callEvents = CallEventQueue(context)
    /**
     * Connection record with url, token, device_id, store_name, version, sync_enabled, applied,
     * baseline, asset_ids, previous_assets, copy_signature and command fields. A null value means
     * not connected, and most methods then return early.
     */
    internal var state: JSONObject? = null
    /**
     * Set once by start and never cleared, so a second call to start does nothing.
     */
    private var loop: Job? = null
    val waitingEnabled = mutableStateOf(false)
    val connected = mutableStateOf(false)
    val syncEnabled = mutableStateOf(true)
    val busy = mutableStateOf(false)
    val status = mutableStateOf("로컬 모드 · 중앙관리 서버 미연결")
    val storeName = mutableStateOf("")
    val serverAddress = mutableStateOf("")
    val appliedVersion = mutableStateOf(0L)
    val unauthorized = mutableStateOf(false)

    /**
     * Restores `state` from the saved record. If neither the file nor its .bak exists, it returns
     * without changing anything. If parsing fails or a required key is missing, `state` stays
     * null, while connected and unauthorized are set so the UI asks for a new registration code.
     */
    fun restoreLocal() {
        if (!stateFile.baseFile.exists() && !File(stateFile.baseFile.path + ".bak").exists()) return
        try {
            val current = JSONObject(stateFile.openRead().bufferedReader().use { it.readText() })
            state = current
            connected.value = true
            storeName.value = current.getString("store_name")
            serverAddress.value = current.getString("url")
            // A missing version becomes -1 in the record, which later differs from any server
            // version and forces a download, but the UI shows it as 0.
            appliedVersion.value = current.optLong("version", -1).coerceAtLeast(0L)
            syncEnabled.value = current.optBoolean("sync_enabled", true)
            // Only while syncing is on are the server-applied values pushed back into preferences.
            // With syncing off, the settings edited on the device are left alone.
            if (syncEnabled.value) current.optJSONObject("applied")?.let { writePreferences(it) }
            status.value = if (syncEnabled.value) "저장된 콘텐츠 사용 중 · 서버 연결 확인 대기" else "동기화 해제 · 기기에서 직접 설정할 수 있습니다."
        } catch (_: Exception) {
            connected.value = true
            unauthorized.value = true
            status.value = "중앙 연결 정보 복구 필요: 새 등록 코드로 다시 연결하세요."
        }
    }

    fun start() {
        if (loop != null) return
        // The first synchronize runs immediately, then every 300,000 ms (five minutes).
        // synchronize catches all non-cancellation errors itself, so one failed pass does not end
        // the loop.
        loop = scope.launch {
            while (isActive) {
                synchronize()
                delay(300_000)
            }
        }
    }

    /**
     * Cancelling the scope stops the loop and every launched job. Because loop stays non-null,
     * start cannot restart this instance.
     */
    fun close() = scope.cancel()

    fun syncNow() {
        // May overlap with the periodic loop, but mutex makes the two passes run one after
        // another.
        scope.launch { synchronize() }
    }

    fun recordManualCall() {
        // Without a connection, call events are not recorded. A storage failure is shown in the
        // status instead of being thrown.
        val active = state ?: return
        runCatching {
            callEvents.record(active.getString("device_id"))
        }.onFailure {
            status.value = "호출 통계 저장 실패: 저장 공간을 확인하세요."
        }
    }

    private fun uploadCallEvents(active: JSONObject) {
        // Sends the pending events for this device, skipping the request when the queue is empty.
        // Only the server's accepted array is passed to acknowledge, so events the server does not
        // accept stay pending for the next pass.
        val id = active.getString("device_id")
        val events = callEvents.pending(id)
        if (events.length() == 0) return
        val accepted = request(active.getString("url"), active.getString("token"), "/api/device/calls", JSONObject().put("events", events)).getJSONArray("accepted")
        callEvents.acknowledge(id, accepted)
    }

    suspend fun enterWaiting(call: Admission) {
        val active = state
        // Throws IllegalStateException unless a connection exists for the same device, syncing is
        // on and the device is still authorized. The server response is ignored.
        check(active != null && active.optString("device_id") == call.deviceId && syncEnabled.value && !unauthorized.value)
        withContext(Dispatchers.IO) {
            request(active.getString("url"), active.getString("token"), "/api/device/waiting/enter", JSONObject().put("seq", call.seq).put("num", call.number))
        }
    }

    suspend fun receiveWaiting(
        onCalledNumber: (Int, List<String>) -> Unit,
        admission: (Admission?) -> Unit,
        show: (Int) -> Unit
    ): Boolean {
        // Polls the waiting endpoint once and returns true only when a new notice was shown. Call
        // history and admission are passed on whenever the poll succeeds, even if there is nothing
        // to show.
        val active = state ?: return false
        if (!waitingEnabled.value || !syncEnabled.value || unauthorized.value) return false
        val url = active.getString("url")
        val token = active.getString("token")
        val event = withContext(Dispatchers.IO) { request(url, token, "/api/device/waiting") }
        val sequence = event.optLong("seq", 0L)
        val number = event.optInt("num", -1)
        // `state` may have been replaced while the request was in flight. A different token means
        // the response belongs to an old connection and is discarded.
        if (!syncEnabled.value || state?.optString("token") != token) return false
        val calledHistory = event.optJSONArray("call_history")
        // Each called number is padded to four digits, for example 7 becomes "0007".
        val history = List(calledHistory?.length() ?: 0) { index -> calledHistory!!.getInt(index).toString().padStart(4, '0') }
        onCalledNumber(event.optInt("called_number", -1), history)
        admission(event.optJSONObject("admission")?.let { Admission(it.getLong("seq"), it.getInt("num"), active.getString("device_id")) })
        // A notice needs a positive sequence and a number from 0 to 9999. Otherwise nothing is
        // shown or acknowledged.
        if (sequence <= 0 || number !in 0..9999 || !syncEnabled.value) return false
        // While S.popup.value is true the notice is neither shown nor acknowledged, so a later
        // poll retries the same sequence.
        if (state?.optString("token") != token || S.popup.value) return false
        // Remembers the last delivered sequence per device so a notice is shown only once.
        val delivery = context.getSharedPreferences("waiting-delivery", Context.MODE_PRIVATE)
        val deviceId = active.getString("device_id")
        // Worked case: stored 41 and received 42 shows the notice. Receiving 42 again shows
        // nothing, but delivery is still confirmed.
        val newNotice = sequence > delivery.getLong(deviceId, 0L)
        if (newNotice) {
            // The sequence is committed before show runs. If the write fails, the method returns
            // before showing or acknowledging, which keeps each sequence from being shown twice.
            if (!delivery.edit().putLong(deviceId, sequence).commit()) return false
            show(number)
        }
        // Delivery is confirmed even for a sequence already seen, so a confirmation lost on an
        // earlier poll is sent again.
        withContext(Dispatchers.IO) { request(url, token, "/api/device/waiting/delivered", JSONObject().put("seq", sequence)) }
        return newNotice
    }

    fun enroll(address: String, code: String, deviceName: String) {
        if (busy.value) return
        scope.launch { enrollBody(address, code, deviceName) }
    }

    fun setSyncEnabled(enabled: Boolean) {
        // Ignored while another operation is busy, when not connected, or when the value is
        // unchanged.
        if (busy.value || state == null || syncEnabled.value == enabled) return
        busy.value = true
        scope.launch {
            try {
                val active = state ?: return@launch
                // Works on a copy so that, if persist throws, the in-memory record and syncEnabled
                // keep their old values and the failure only updates the status.
                val next = JSONObject(active.toString()).put("sync_enabled", enabled)
                withContext(Dispatchers.IO) { persist(next) }
                state = next
                syncEnabled.value = enabled
                if (enabled) {
                    // Turning syncing back on restores the server-applied settings. Turning it off
                    // lets saveLocal store whatever the device currently shows.
                    next.optJSONObject("applied")?.let { writePreferences(it) }
                    reloadLocal()
                } else {
                    saveLocal()
                }
                status.value = if (enabled) "중앙 서버 동기화 다시 적용됨" else "동기화 해제 · 기기에서 직접 설정할 수 있습니다."
            } catch (exception: CancellationException) {
                throw exception
            } catch (exception: Exception) {
                status.value = "동기화 변경 실패: ${exception.message}"
            } finally {
                busy.value = false
            }
        }
    }

    fun reapplyActive() {
        // Rewrites preferences from the applied server values and reloads them, only while syncing
        // is on and such values exist.
        if (!syncEnabled.value) return
        state?.optJSONObject("applied")?.let {
            writePreferences(it)
            reloadLocal()
        }
    }

    internal suspend fun synchronize() {
        // Runs one pass under mutex in this order. First a time request and the call upload. With
        // syncing on, it then sends capabilities, fetches the config, handles support and schema,
        // and applies new content when needed. Finally it reports the result, applies the voice
        // binding and runs any command.
        mutex.withLock {
            val active = state ?: return
            busy.value = true
            // Set only after the config has passed validation, so failures before that point are
            // not reported with a version.
            var activeVersion: Long? = null
            try {
                val url = active.getString("url")
                val token = active.getString("token")
                withContext(Dispatchers.IO) { request(url, token, "/api/device/time") }
                withContext(Dispatchers.IO) { uploadCallEvents(active) }
                if (syncEnabled.value) {
                    val voices = JSONArray()
                    // At most 300 voices are sent, with the current engine's male and female
                    // selections.
                    VoiceUi.options.take(300).forEach {
                        voices.put(JSONObject().put("name", it.name).put("network", it.network).put("gender", it.genderHint))
                    }
                    val capabilities = JSONObject()
                        .put("engine", VoiceUi.engine.value)
                        .put("ready", VoiceUi.ready.value)
                        .put("status", VoiceUi.status.value)
                        .put("voices", voices)
                        .put("male", S.voiceProfiles.value.voice(VoiceUi.engine.value, "MALE"))
                        .put("female", S.voiceProfiles.value.voice(VoiceUi.engine.value, "FEMALE"))
                        .put("support_unattended", SupportPolicy.ready(context))
                    withContext(Dispatchers.IO) { request(url, token, "/api/device/capabilities", capabilities) }
                } else return
                val config = withContext(Dispatchers.IO) { request(url, token, "/api/device/config") }
                waitingEnabled.value = config.optBoolean("waiting_enabled", false)
                val support = config.optJSONObject("support")
                // The pending support request is replaced only while no support session is active.
                // A state other than "requested" clears it.
                if (!SupportUi.active.value) {
                    SupportUi.pending.value = if (support?.optString("state") == "requested") {
                        SupportRequest(support.getString("id"), support.getString("operator"), support.getLong("expires"), url, token)
                    } else null
                }
                // Any schema other than 1 throws IllegalArgumentException, which is caught below
                // and keeps the existing content.
                require(config.getInt("schema") == 1) { "지원하지 않는 서버 설정 버전입니다. 앱 업데이트가 필요합니다." }
                val remoteVersion = config.getLong("version")
                require(remoteVersion >= 0) { "잘못된 배포 버전입니다." }
                activeVersion = remoteVersion
                // A successful config fetch clears an earlier 401 state.
                unauthorized.value = false
                // Holds two config values as a JSON array string, with missing keys as null, for
                // example ["A",null]. A change in either value reapplies the config even when the
                // version is the same.
                val copySignature = JSONArray(listOf("guide_11_label", "guide_11_english").map {
                    config.getJSONObject("config").opt(it) ?: JSONObject.NULL
                }).toString()
                // True when every recorded asset file still exists in the cache, and also when no
                // asset list was recorded.
                val localAssetsPresent = active.optJSONArray("asset_ids")?.let { assetIds ->
                    (0 until assetIds.length()).all { File(cache, assetIds.getString(it)).isFile }
                } ?: true
                // Content is rebuilt when the version differs, a cached asset is missing, or the
                // copy signature changed. Otherwise only the report, voice binding and command
                // steps run.
                if (remoteVersion != active.optLong("version", -1) || !localAssetsPresent || active.optString("copy_signature") != copySignature) {
                    status.value = "$remoteVersion 콘텐츠 확인 · 다운로드 중"
                    val values = config.getJSONObject("config").let { toMap(it) }
                    CentralSettings.validate(values)
                    val manifest = config.getJSONArray("assets")
                    // The set of needed asset ids is the logo (when non-null and non-blank) plus
                    // every ad_assets entry, and duplicates collapse into one.
                    val requestedAssets = buildSet {
                        config.getJSONObject("config").let { objectConfig ->
                            if (!objectConfig.isNull("logo_asset")) objectConfig.optString("logo_asset").takeIf(String::isNotBlank)?.let(::add)
                            objectConfig.optJSONArray("ad_assets")?.let { assets -> repeat(assets.length()) { add(assets.getString(it)) } }
                        }
                    }
                    val manifestItems = (0 until manifest.length()).map(manifest::getJSONObject)
                    val declaredAssets = manifestItems.associateBy { it.getString("id") }
                    // The ids must match exactly, and the size check rejects duplicate manifest
                    // ids. For example, requested {a,b} with manifest [a,b,b] gives matching keys,
                    // but the length 3 is not 2, so it fails.
                    require(declaredAssets.keys == requestedAssets && manifest.length() == requestedAssets.size) { "콘텐츠 파일 목록이 일치하지 않습니다." }
                    // Every asset is downloaded before anything is applied. The first failure
                    // aborts the pass and leaves the current content in use.
                    withContext(Dispatchers.IO) { requestedAssets.forEach { download(url, token, declaredAssets.getValue(it)) } }

                    // Starts from a copy of the stored baseline and overlays every server key
                    // except the two asset keys, which become local file URIs below.
                    val baseline = JSONObject(active.getJSONObject("baseline").toString())
                    val objectConfig = config.getJSONObject("config")
                    objectConfig.keys().forEach { key ->
                        if (key != "logo_asset" && key != "ad_assets") baseline.put(key, objectConfig.get(key))
                    }
                    // A null logo_asset clears the logo with an empty URI. When the key is absent,
                    // the baseline keeps its earlier logo_uri.
                    if (config.getJSONObject("config").has("logo_asset")) {
                        val logoAsset = if (config.getJSONObject("config").isNull("logo_asset")) "" else config.getJSONObject("config").getString("logo_asset")
                        if (logoAsset.isNotEmpty() && !declaredAssets.getValue(logoAsset).getString("mime").startsWith("image/")) throw IllegalArgumentException("로고는 이미지여야 합니다.")
                        val logoUri = if (logoAsset.isEmpty()) "" else Uri.fromFile(File(cache, logoAsset)).toString()
                        baseline.put("logo_uri", logoUri)
                    }
                    // Ads are stored as a JSON string under ADS_KEY, each entry holding a file URI
                    // and whether its MIME type is video.
                    config.getJSONObject("config").optJSONArray("ad_assets")?.let { assets ->
                        val localAds = JSONArray()
                        for (index in 0 until assets.length()) {
                            val assetId = assets.getString(index)
                            val mime = declaredAssets.getValue(assetId).getString("mime")
                            localAds.put(JSONObject().put("uri", Uri.fromFile(File(cache, assetId)).toString()).put("video", mime.startsWith("video/")))
                        }
                        baseline.put(MainActivity.ADS_KEY, localAds.toString())
                    }

                    val newest = withContext(Dispatchers.IO) { request(url, token, "/api/device/config") }
                    // If a newer version appeared during the download, nothing is applied. The
                    // downloaded files stay in the cache, and download skips them next time when
                    // size and hash still match.
                    if (newest.getLong("version") != remoteVersion) {
                        status.value = "더 최신 배포를 확인했습니다. 다음 동기화에서 적용합니다."
                        return
                    }
                    // previous_assets keeps the old ids so cleanup does not delete files that the
                    // outgoing content may still be displaying.
                    val next = JSONObject(active.toString())
                        .put("applied", baseline)
                        .put("version", remoteVersion)
                        .put("copy_signature", copySignature)
                        .put("asset_ids", JSONArray(requestedAssets.toList()))
                        .put("previous_assets", active.optJSONArray("asset_ids") ?: JSONArray())
                    // The record is persisted before `state`, preferences and the reload change.
                    // If the write fails, none of them are touched.
                    withContext(Dispatchers.IO) { persist(next) }
                    state = next
                    writePreferences(baseline)
                    reloadLocal()
                    appliedVersion.value = remoteVersion
                    withContext(Dispatchers.IO) { cleanup(next) }
                }
                // A failed report is ignored. `state` is read again because it may have just been
                // replaced.
                withContext(Dispatchers.IO) { runCatching { state?.let { report(it, remoteVersion, "applied") } } }
                status.value = "$remoteVersion"
                config.optJSONObject("voice_binding")?.let { binding ->
                    val engine = binding.optString("engine")
                    // The binding applies only to the engine currently in use. Each role takes an
                    // empty name or a voice this device offers, and unknown voice names are
                    // skipped.
                    if (engine.isNotBlank() && engine == VoiceUi.engine.value) {
                        var profiles = S.voiceProfiles.value
                        listOf("male" to "MALE", "female" to "FEMALE").forEach { (key, role) ->
                            val name = binding.optString(key)
                            if (name.isEmpty() || VoiceUi.options.any { it.name == name }) {
                                profiles = profiles.withVoice(VoiceUi.engine.value, role, name)
                            }
                        }
                        S.voiceProfiles.value = profiles
                        saveLocal()
                    }
                }
                // Runs inside the lock. executeCommand catches failures of the command itself, but
                // a failed result upload lands in the catch below.
                config.optJSONObject("command")?.let { executeCommand(it) }
            } catch (exception: CancellationException) {
                throw exception
            } catch (exception: Exception) {
                // A 401 response marks the device unauthorized, and no failure report is sent.
                // Other errors are reported with the version only when the config had already been
                // validated.
                if (exception is CentralHttpException && exception.code == 401) unauthorized.value = true
                status.value =
                    if (unauthorized.value) "기기 등록이 해제되었습니다. 기존 콘텐츠를 유지합니다."
                    else "동기화 실패 · 기존 콘텐츠 유지: ${exception.message}"
                if (activeVersion != null && !unauthorized.value) {
                    withContext(Dispatchers.IO) { runCatching { report(active, activeVersion!!, "failed", exception.message ?: "") } }
                }
            } finally {
                busy.value = false
            }
        }
    }

    private fun report(active: JSONObject, version: Long, status: String, error: String = "") {
        // The error text is cut to 500 characters, and the app version falls back to "unknown".
        request(active.getString("url"), active.getString("token"), "/api/device/report", JSONObject().put("version", version).put("status", status).put("error", error.take(500)).put("app_version", context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: "unknown"))
    }

    /**
     * Runs each command id at most once. A new id is first persisted as failed with an
     * interruption message, then executed, then persisted with the real result. A repeated id
     * skips execution and only resends the stored result.
     */
    suspend fun executeCommand(command: JSONObject) {
        val id = command.getString("id")
        var active = state ?: return
        if (active.optString("last_command") != id) {
            // Stored as failed first so a crash during the command is not reported as success.
            val interrupted = JSONObject(active.toString())
                .put("last_command", id)
                .put("command_status", "failed")
                .put("command_error", "요청 처리 중 앱이 종료되었을 수 있습니다. 현장 확인 후 다시 요청하세요.")
            withContext(Dispatchers.IO) { persist(interrupted) }
            state = interrupted
            // interrupted is the same object as `state`, so the result written into it below also
            // updates `state`.
            active = interrupted
            val result = try {
                when (command.getString("kind")) {
                    "reload_voices" -> reloadVoices()
                    "open_voice_settings" -> context.startActivity(Intent("com.android.settings.TTS_SETTINGS"))
                    "install_voice_data" -> context.startActivity(Intent("android.speech.tts.engine.INSTALL_TTS_DATA").apply {
                        // The install request is limited to the selected engine's package unless
                        // the engine is blank or "default".
                        if (VoiceUi.engine.value.isNotBlank() && VoiceUi.engine.value != "default") setPackage(VoiceUi.engine.value)
                    })
                    "test_voice" -> {
                        // Applies the payload's announcement, voice profile and rate only for the
                        // "0123" test phrase, then restores the previous values in finally,
                        // whether or not the test throws.
                        check(VoiceUi.ready.value) { "기기의 한국어 음성이 준비되지 않았습니다." }
                        val payload = command.getJSONObject("payload")
                        CentralSettings.validate(toMap(payload))
                        val oldAnnouncement = S.announcement.value
                        val oldProfiles = S.voiceProfiles.value
                        val oldRate = S.rate.floatValue
                        try {
                            val announcementValues = oldAnnouncement.toSettings().toMutableMap()
                            // Only these three announcement keys may be overridden by the payload,
                            // and all other announcement settings keep their current values.
                            listOf("announcement_choice", "announcement_custom", "announcement_chime").forEach {
                                if (payload.has(it)) announcementValues[it] = payload.getString(it)
                            }
                            S.announcement.value = AnnouncementSettings.fromSettings(announcementValues)
                            if (payload.has("call_voice_profile")) S.voiceProfiles.value = oldProfiles.withSelected(payload.getString("call_voice_profile"))
                            if (payload.has("voice_rate")) S.rate.floatValue = payload.getDouble("voice_rate").toFloat()
                            testVoice("0123")
                        } finally {
                            S.announcement.value = oldAnnouncement
                            S.voiceProfiles.value = oldProfiles
                            S.rate.floatValue = oldRate
                        }
                    }
                    else -> throw IllegalArgumentException("지원하지 않는 기기 명령입니다.")
                }
                "dispatched" to ""
            } catch (exception: Exception) {
                "failed" to (exception.message ?: "요청 실행 실패")
            }
            active.put("command_status", result.first).put("command_error", result.second)
            // Persists the result, overwriting the failed placeholder. If this write fails, the
            // stored record still says failed.
            withContext(Dispatchers.IO) { persist(active) }
        }
        state = active
        // Sends the id, status and error to the server. command_error is read with optString, so a
        // missing error becomes empty.
        val result = JSONObject().put("id", id).put("status", active.getString("command_status")).put("error", active.optString("command_error"))
        withContext(Dispatchers.IO) { request(active.getString("url"), active.getString("token"), "/api/device/command", result) }
    }

    private fun download(url: String, token: String, asset: JSONObject) {
        val id = asset.getString("id")
        val expectedHash = asset.getString("sha256")
        val expectedSize = asset.getLong("size")
        val mimeType = asset.getString("mime")
        val finiteSize = expectedSize in 1..(512L shl 20)
        // The id must be 36 characters of lowercase hex or hyphens, the hash 64 lowercase hex
        // characters, and the size from 1 byte to 512 MiB (536,870,912 bytes).
        require(id.matches(Regex("[a-f0-9-]{36}")) && expectedHash.matches(Regex("[a-f0-9]{64}")) && finiteSize) { "잘못된 파일 정보입니다." }
        // An empty MIME type is accepted, and it goes through the video metadata check below.
        require(mimeType in listOf("image/png", "image/jpeg", "", "video/mp4")) { "지원하지 않는 파일 형식입니다." }
        val target = File(cache, id)
        // A cached file with matching size and hash is reused without a network request.
        if (target.isFile && target.length() == expectedSize && sha256(target) == expectedHash) return
        // Keeps 50 MiB free beyond the asset. For example, a 100 MiB asset needs more than 150 MiB
        // of usable space.
        require(cache.usableSpace > (50L shl 20) + expectedSize) { "기기 저장공간이 부족합니다." }
        // The data streams into a .part file and replaces the target only after every check
        // passes.
        val temporary = File(cache, "$id.part")
        val connection = connection(url, token, "/api/device/assets/$id")
        try {
            checkResponse(connection)
            var total = 0L
            connection.inputStream.use { input ->
                temporary.outputStream().use { output ->
                    val buffer = ByteArray(65536)
                    while (true) {
                        val readBytes = input.read(buffer)
                        if (readBytes < 0) break
                        total += readBytes
                        // Stops as soon as the server sends more bytes than declared, instead of
                        // filling storage.
                        require(total <= expectedSize) { "파일 크기가 일치하지 않습니다." }
                        output.write(buffer, 0, readBytes)
                    }
                    // Flushes the data to disk before the hash check and rename, so the renamed
                    // file is complete.
                    output.fd.sync()
                }
            }
            require(total == expectedSize && sha256(temporary) == expectedHash) { "다운로드 파일 검증에 실패했습니다." }
            if (mimeType.startsWith("image/")) {
                val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                BitmapFactory.decodeFile(temporary.path, bounds)
                // Decodes only the image header. BitmapFactory leaves the width at -1 for
                // undecodable data, so invalid images fail, as do images over 8192 pixels on a
                // side.
                require(bounds.outWidth in 1..8192 && bounds.outHeight in 1..8192) { "" }
            } else {
                val metadata = MediaMetadataRetriever()
                try {
                    metadata.setDataSource(temporary.path)
                    val width = metadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)?.toIntOrNull() ?: 0
                    val duration = metadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0L
                    // A video is accepted only when its metadata reports a positive width and
                    // duration.
                    require(width > 0 && duration > 0L) { "재생 가능한 영상 정보를 찾을 수 없습니다." }
                } finally {
                    metadata.release()
                }
            }
            require(temporary.renameTo(target)) { "파일 저장에 실패했습니다." }
        } finally {
            connection.disconnect()
            // Removes the .part file on every path. After a successful rename there is nothing
            // left to delete.
            temporary.delete()
        }
    }

    private fun sha256(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(65536)
            while (true) {
                val count = input.read(buffer)
                if (count < 0) break
                digest.update(buffer, 0, count)
            }
        }
        // Produces lowercase hex so the result can be compared directly with the manifest hash.
        return digest.digest().joinToString("") { "%02x".format(it.toInt() and 0xff) }
    }

    /**
     * If the write fails, failWrite restores the previous file and the exception is rethrown, so
     * callers leave `state` unchanged.
     */
    internal fun persist(active: JSONObject) {
        val output = stateFile.startWrite()
        try {
            output.write(active.toString().toByteArray())
            stateFile.finishWrite(output)
        } catch (exception: Exception) {
            stateFile.failWrite(output)
            throw exception
        }
    }

    /**
     * Replaces every preference with the given values while keeping the call_voice_binding_
     * entries. Numbers become ints except voice_rate, which becomes a float; for example, 1.5
     * stored under any other key becomes 1. Arrays, objects and JSON nulls are dropped. The commit
     * is synchronous and throws on failure.
     */
    private fun writePreferences(values: JSONObject) {
        val preservedBindings = preferences.all.filterKeys { it.startsWith("call_voice_binding_") }
        val editor = preferences.edit().clear()
        values.keys().forEach { key ->
            when (val value = values.get(key)) {
                is Boolean -> editor.putBoolean(key, value)
                is String -> editor.putString(key, value)
                is Number -> if (key == "voice_rate") editor.putFloat(key, value.toFloat()) else editor.putInt(key, value.toInt())
            }
        }
        preservedBindings.forEach { (key, value) -> (value as? String)?.let { editor.putString(key, it) } }
        check(editor.commit()) { "설정 저장에 실패했습니다." }
    }

    /**
     * Builds the set of referenced file names from asset_ids, previous_assets and the baseline's
     * logo and ad URIs, then deletes every other file in the cache, including leftover .part
     * files.
     */
    private fun cleanup(next: JSONObject) {
        val referenced = mutableSetOf<String>()
        listOf("asset_ids", "previous_assets").forEach { key ->
            next.optJSONArray(key)?.let { assets -> repeat(assets.length()) { referenced += assets.getString(it) } }
        }
        val baseline = next.getJSONObject("baseline")
        baseline.optString("logo_uri").also { retain(referenced, it) }
        // An unparseable ad list is skipped, so only ids and the logo protect files.
        runCatching { JSONArray(baseline.optString(MainActivity.ADS_KEY, "[]")) }.getOrNull()?.let { ad ->
            repeat(ad.length()) { retain(referenced, ad.getJSONObject(it).optString("uri")) }
        }
        cache.listFiles()?.filter { it.isFile && it.name !in referenced }?.forEach { it.delete() }
    }

    private fun retain(referenced: MutableSet<String>, uri: String) {
        // Only files directly inside the cache count. An empty URI gives no usable parent and
        // protects nothing.
        val path = Uri.parse(uri).path ?: return
        val file = File(path)
        if (file.parentFile?.canonicalFile == cache.canonicalFile) referenced += file.name
    }

    internal fun normalizeUrl(input: String): String {
        // Trims the input and removes trailing slashes. It then requires a host and rejects user
        // info, queries, fragments and any path.
        val uri = URI(input.trim().trimEnd('/'))
        require(uri.host != null && uri.userInfo == null && uri.query == null && uri.fragment == null && (uri.path.isNullOrEmpty() || uri.path == "/")) { "서버 주소는 https://서버주소 형식으로 입력하세요." }
        val debuggable = (context.applicationInfo.flags and android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0
        // Plain HTTP is allowed only in debuggable builds.
        require(uri.scheme == "https" || (debuggable && uri.scheme == "http")) { "운영 앱은 HTTPS 서버만 연결할 수 있습니다." }
        return uri.toString().trimEnd('/')
    }

    /**
     * Connections time out after 15 s to connect and 30 s to read. Redirects are not followed, so
     * a 3xx response reaches checkResponse as an error. The bearer token is added only when it is
     * non-empty.
     */
    private fun connection(url: String, token: String, path: String) = (URI(url + path).toURL().openConnection() as HttpURLConnection).apply {
        connectTimeout = 15_000
        readTimeout = 30_000
        instanceFollowRedirects = false
        if (token.isNotEmpty()) setRequestProperty("Authorization", "Bearer $token")
        // This feature header is sent only on config requests.
        if (path == "/api/device/config") setRequestProperty("X-DID-Features", "chukha-english-v1")
    }

    private fun checkResponse(connection: HttpURLConnection) {
        if (connection.responseCode in 200..299) return
        // Reads at most 2000 characters of the error body and takes its "error" field. A body that
        // is not valid JSON, or that was cut off, gives null, and the generic message with the
        // status code is used.
        val serverMessage = runCatching {
            connection.errorStream?.bufferedReader(Charsets.UTF_8)?.use { it.readText().take(2000) }?.let(::JSONObject)?.optString("error")
        }.getOrNull()
        throw CentralHttpException(connection.responseCode, serverMessage?.takeIf(String::isNotBlank) ?: "서버 응답 오류 ${connection.responseCode}")
    }

    internal fun request(url: String, token: String, path: String, body: JSONObject? = null): JSONObject {
        val connection = connection(url, token, path)
        // Captured before the request is sent and passed with the receive time so the clock can
        // allow for the round trip.
        val sentAtElapsed = SystemClock.elapsedRealtime()
        try {
            if (body != null) {
                // A body makes the request a JSON POST, and no body means GET.
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                connection.outputStream.use {
                    it.write(body.toString().toByteArray())
                }
            }
            checkResponse(connection)
            val response = ByteArrayOutputStream()
            connection.inputStream.use { input ->
                val buffer = ByteArray(8192)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    // Stops reading once the response would exceed 1,048,576 bytes (1 MiB).
                    require(response.size() + read <= 1_048_576) { "서버 설정 응답이 너무 큽니다." }
                    response.write(buffer, 0, read)
                }
            }
            return JSONObject(response.toString("UTF-8")).also { parsed ->
                if (token.isNotEmpty() && (path == "/api/device/time" || path == "/api/device/config") && parsed.has("server_time")) {
                    val receivedAtElapsed = SystemClock.elapsedRealtime()
                    if (serverClock.synchronize(parsed.optLong("server_time", 0L), sentAtElapsed, receivedAtElapsed)) {
                        val sample = serverClock.sample()
                        val formatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.KOREA).apply {
                            timeZone = TimeZone.getTimeZone("Asia/Seoul")
                        }
                        // The shown correction is the difference in whole seconds, truncated
                        // toward zero; for example, 2,900 ms shows as 2.
                        serverTimeStatus.value = "서버 시간 동기화: ${formatter.format(Date(sample.now))} (한국시간) · 기기 시계 보정 ${(sample.now - System.currentTimeMillis()) / 1_000}"
                    }
                }
            }
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Converts JSON null to null and arrays to lists for CentralSettings.validate. Nested objects
     * are left as JSONObject.
     */
    private fun toMap(json: JSONObject): Map<String, Any?> = json.keys().asSequence().associateWith { key ->
        when (val value = json.get(key)) {
            JSONObject.NULL -> null
            is JSONArray -> (0 until value.length()).map(value::get)
            else -> value
        }
    }

    /**
     * A waiting admission, tied to the device id of the connection that received it so
     * enterWaiting can reject it after a reconnection.
     */
    data class Admission(val seq: Long, val number: Int, val deviceId: String)
}
