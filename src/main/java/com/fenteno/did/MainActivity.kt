/*
 * Runs a number-calling display: a full-screen design with rotating ads, a call popup raised by
 * typed numbers, and an admin screen whose controls write straight into the S fields that the
 * display reads. Digits typed on a keyboard collect in MainActivity until Enter passes them to
 * call(). call() normalizes the number, records it, bumps S.callRevision and raises S.popup, so
 * DID draws CallPopup over TemplateMediaScreen until its timer closes it. Settings move between
 * the S fields and SharedPreferences through saveSettings and loadSettings. AdPlayer cycles images
 * and videos, and Video wraps an ExoPlayer that reports end or failure at most once per playback.
 */
package com.fenteno.did

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.LayoutInflater
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.*
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import coil.compose.AsyncImage
import kotlinx.coroutines.delay
import android.os.Bundle
import android.view.KeyEvent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import org.json.JSONArray
import org.json.JSONObject

/**
 * CallPopupDesign reads entry id - 1, so list order is popup id order: the first entry serves
 * popup 1 and the tenth serves popup 10. Ids that DesignCatalog routes to ChukhaScreen or
 * AddedCallPopup never index this list.
 */
private val popupThemes = listOf(
    PopupTheme(Color(0xFF111111), Color(0xFF4677C5), Color(0xFF4677C5), Color.White, Color(0xFF244D8C), Color(0xFF111111), 42, "01 기본형"),
    PopupTheme(Color(0xFF121212), Color(0xFFF4C622), Color(0xFFF4C622), Color.Black, Color(0xFFB9272E), Color.Black, 42, "02 로드락 옐로"),
    PopupTheme(Color(0xFFF6F0E5), Color(0xFFB9272E), Color(0xFFB9272E), Color.White, Color(0xFF111111), Color.Black, 18, "03 레드 라인"),
    PopupTheme(Color(0xFF080808), Color(0xFFD3AF58), Color(0xFFD3AF58), Color.Black, Color(0xFF7C2025), Color.White, 12, "04 다크 프리미엄"),
    PopupTheme(Color(0xFFF3F3F0), Color.White, Color.White, Color.Black, Color(0xFFB9272E), Color.Black, 12, "05 화이트 모던"),
    PopupTheme(Color(0xFF2A1913), Color(0xFFE7AE38), Color(0xFFE7AE38), Color(0xFF25140D), Color(0xFFC84231), Color(0xFF25140D), 46, "06 레트로 버거"),
    PopupTheme(Color(0xFF07090D), Color(0xFF16181D), Color(0xFF16181D), Color(0xFFF7D62D), Color(0xFFFF304F), Color.White, 22, "07 네온 콜"),
    PopupTheme(Color(0xFF0B1C3B), Color(0xFF245AB2), Color(0xFF245AB2), Color.White, Color(0xFF7BB7FF), Color.White, 16, "08 블루 클래식"),
    PopupTheme(Color(0xFFEDE4D1), Color(0xFFFFF9EC), Color(0xFFFFF9EC), Color(0xFF171717), Color(0xFFC93631), Color(0xFF171717), 52, "09 크림 라운드"),
    PopupTheme(Color(0xFF050505), Color(0xFF111111), Color(0xFF111111), Color.White, Color(0xFFD22631), Color.White, 8, "10 블랙 레드")
)

/**
 * The revision is bumped before the flag because S.popup may already be true from an earlier call,
 * and setting it to true again changes nothing. The new revision is what restarts CallPopup's
 * close timer and replays the grow animation in CallPopupDesign.
 */
fun showCallPopup() {
    S.callRevision.intValue += 1
    S.popup.value = true
}

/**
 * Bumping previewRevision replays the grow animation in CallPopupDesign even when the preview is
 * already open for the same number.
 */
fun showPopupPreview() {
    S.previewRevision.intValue += 1
    S.popupPreview.value = true
}

/**
 * Draws the chosen design full screen with a hidden 110 dp tap area in the top-right corner that
 * calls corner. While S.popup is true, the call popup is drawn last, so it sits above both.
 */
@Composable
fun DID(
    corner: () -> Unit
) {
    // parseColor falls back to a fixed dark colour, so a mistyped background hex still gives a
    // usable page colour instead of throwing.
    val bg = parseColor(S.bg.value)

    Box(modifier = Modifier.fillMaxSize().background(bg)) {

        TemplateMediaScreen(modifier = Modifier.fillMaxSize())

        // 우측 상단 터치 영역
        Box(
            modifier = Modifier
                .align(Alignment.TopEnd)
                .size(110.dp)
                .pointerInput(corner) {
                    // Keying pointerInput on corner restarts tap detection when a different lambda
                    // is passed, so a tap never calls a stale one.
                    detectTapGestures(onTap = { corner() })
                }
        )

        // 수신 팝업 오버레이
        if (S.popup.value) {
            CallPopup(S.current.value)
        }
    }
}

@Composable
fun TemplateMediaScreen(
    modifier: Modifier = Modifier,
    previewNumber: String? = null
) {
    // Ids 1 and 2 share one screen, and 6 to 10 go to the added designs. Any id not listed, such
    // as 0 or 12, falls back to design 1, so a bad stored value still shows a screen.
    when (S.template.intValue) {
        1, 2 -> TemplateOneTwoScreen(
            template = S.template.intValue,
            modifier = modifier,
            previewNumber = previewNumber
        )

        3 -> TemplateThreeScreen(
            modifier = modifier,
            previewNumber = previewNumber
        )

        4 -> TemplateFourScreen(
            modifier = modifier,
            previewNumber = previewNumber
        )

        5 -> TemplateFiveScreen(
            modifier = modifier,
            previewNumber = previewNumber
        )

        11 -> ChukhaScreen(
            modifier = modifier,
            previewNumber = previewNumber
        )

        in 6..10 -> AddedTemplateScreen(
            template = S.template.intValue,
            modifier = modifier,
            previewNumber = previewNumber
        )

        else -> TemplateOneTwoScreen(
            template = 1,
            modifier = modifier,
            previewNumber = previewNumber
        )
    }
}

/**
 * Plays the ads in order and loops without end. An image stays for S.adImageSec seconds; a video
 * plays until it ends, gets one rebuilt retry on failure, and is then skipped. An empty list draws
 * nothing.
 */
@Composable
fun AdPlayer(items: List<AdMedia>, modifier: Modifier, scaleMode: String) {
    if (items.isEmpty()) return
    // remember compares its keys with equals, so these counters reset only when the list content
    // changes, for example after a new ad pick, and not on every recomposition.
    val playlist = items.toList()
    var idx   by remember(playlist) { mutableIntStateOf(0) }
    var cycle by remember(playlist) { mutableIntStateOf(0) }  // ← счётчик цикла
    // Counts items that failed in a row, each after its retry. It drives the cooldown check and is
    // cleared by any video that ends or any image that finishes its time.
    var failedItems by remember(playlist) { mutableIntStateOf(0) }  // подряд упавших

    // переход к следующему элементу плейлиста
    fun advance() {
        // Wraps around at the end of the list, for example size 3 and idx 2 gives 0. cycle grows
        // on every step, so the key below changes even when idx does not.
        idx = (idx + 1) % playlist.size
        cycle++
    }

    // Keeps the index inside the list bounds before it is used.
    val item = playlist[idx.coerceIn(0, playlist.lastIndex)]

    // `cycle` в key — элемент пересоздаётся даже при playlist.size==1
    key(playlist, cycle, item.uri){
        if (item.video) {
            // counter для force-recreation плеера при retry
            var attempt by remember { mutableIntStateOf(0) }
            var coolingDown by remember { mutableStateOf(false) }
            // During the cooldown a black box stands in for the video. No player is built until
            // the effect below advances.
            if (coolingDown) {
                // Все items упали подряд — ждём 30 сек, потом пробуем снова
                Box(modifier.background(Color.Black))
                // Runs once when the cooldown starts. After 30 seconds it clears the failure count
                // and advances, and the cycle change remounts the key, which brings coolingDown
                // back to false.
                LaunchedEffect(Unit) {
                    delay(30_000)
                    failedItems = 0
                    advance()
                }
            } else {
                // Changing attempt remounts Video, and with it the ExoPlayer that Video builds
                // under remember(uri). The retry therefore uses a fresh player, not the failed
                // one.
                key(attempt){
                    Video(
                        uri = Uri.parse(item.uri),
                        modifier = modifier,
                        sound = S.adSound.value,
                        scaleMode = scaleMode,
                        onEnd = {
                            failedItems = 0 // успех → счётчик сброшен
                            advance()
                        },
                        onFailure = {
                            // Если это ПЕРВЫЙ failure — один раз retry с force-recreate
                            if (attempt == 0) {
                                // The first failure of an item only triggers this rebuild. Later
                                // failures of the same mount take the else branch.
                                attempt++   // ← recreate плеера
                            } else {
                                // Уже был retry → реально битое, скипаем
                                failedItems++
                                if (failedItems >= playlist.size) {
                                    // Все items упали → cooldown 30 сек прежде чем retry
                                    coolingDown = true
                                } else {
                                    // Fewer items than the whole list have failed in a row, so
                                    // playback moves on at once without waiting.
                                    advance()
                                }
                            }
                        }
                    )
                }//<- key(attempt)
            }//<- if(coolingDown)
        }
        else {
            // Keyed on the URI and the seconds value, so moving the time slider restarts the full
            // wait for the current image. An image that fails to load still advances when the time
            // is up and never adds to failedItems.
            LaunchedEffect(item.uri, S.adImageSec.intValue) {
                delay(S.adImageSec.intValue * 1000L)
                failedItems = 0
                advance()
            }
            // The scale mode names match those Video maps to PlayerView resize modes. Any other
            // value falls back to Fit.
            AsyncImage(
                model = item.uri,
                contentDescription = null,
                modifier = modifier,
                contentScale = when (scaleMode) {
                    "STRETCH" -> ContentScale.FillBounds
                    "CROP" -> ContentScale.Crop
                    else -> ContentScale.Fit
                }
            )
        }
    }

}

/**
 * Shows a button labelled with the current id that opens a list of every id. Picking one calls
 * onSelect and then closes the menu. The 360 dp cap lets a long list scroll.
 */
@Composable
private fun DesignSelector(
    title: String,     // 표시용 타이틀
    selected: Int,     // 현재 선택된 id
    ids: List<Int>,    // 선택 가능한 id 목록
    label: (Int)->String, // id→라벨
    onSelect: (Int)->Unit  // 콜백
) {
    var expanded by remember { mutableStateOf(false) }
    Text(title, fontWeight = FontWeight.Bold)
    Box(Modifier.fillMaxWidth()) {
        OutlinedButton(onClick = { expanded = true }, modifier = Modifier.fillMaxWidth()) {
            Text(label(selected), fontWeight = FontWeight.Bold)
        }
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }, modifier = Modifier.heightIn(max = 360.dp)) {
            ids.forEach { id ->
                DropdownMenuItem(text = { Text(label(id)) }, onClick = { onSelect(id); expanded = false })
            }
        }
    }
}

/** 배경색 스와치 — 선택된 색은 테두리로 강조 */
@Composable
fun BgColorSwatch(hex: String, onSelect: () -> Unit) {
    // The match ignores case, so a stored "#ffffff" still marks the "#FFFFFF" swatch as selected.
    val selected = S.backgroundColor().equals(hex, ignoreCase = true)
    Box(
        modifier = Modifier
            .size(34.dp)
            .background(parseColor(hex), RoundedCornerShape(8.dp))
            .border(
                if (selected) 3.dp else 1.dp,
                if (selected) MaterialTheme.colorScheme.primary else Color.Gray,
                RoundedCornerShape(8.dp),
            )
            .clickable { onSelect() },
    )
}

/** 16진 색 문자열 파싱 — 실패하면 기본 어두운 색 */
fun parseColor(h: String): Color =
    runCatching { Color(android.graphics.Color.parseColor(h)) }.getOrElse { Color(0xFF0B0B0B) }

// 재생 정체를 검사하는 간격이다.
private const val AD_STALL_CHECK_INTERVAL_MS = 1_000L

// 지정한 동영상 URI 를 재생하는 동영상 플레이어 컴포저블이다.
// 재생이 끝났거나 재생 오류가 발생한 경우를 부모에 알린다.
// onEnd 와 onFailure 가 동시에 호출되지 않도록 1회 재생 단위로 알림을 1번만 보장한다.
@Composable fun Video(uri: Uri, modifier: Modifier, sound: Boolean, scaleMode: String, onEnd: () -> Unit, onFailure: () -> Unit) {
    // Builds one ExoPlayer for each URI and plays it in a PlayerView. Ending and failure are
    // reported through callbacks read from State, so a new lambda from the parent takes effect
    // without rebuilding the player.
    val ctx = LocalContext.current
    // rememberUpdatedState lets the listener and tick created once in videoEffect call the latest
    // onEnd and onFailure, and not the ones captured at setup.
    val onEndState = rememberUpdatedState(onEnd)
    val onFailureState = rememberUpdatedState(onFailure)
    // A new player is built only when the URI changes. The effect below is keyed on it, so the old
    // player's disposal releases it.
    val player = remember(uri) { ExoPlayer.Builder(ctx).build() }
    val lifecycleOwner = LocalLifecycleOwner.current
    // When the player or the lifecycle owner changes, the previous effect is disposed before the
    // new one is set up.
    DisposableEffect(player, lifecycleOwner) {
        videoEffect(player, uri, lifecycleOwner, onEndState, onFailureState)
    }

    // 소리를 켜거나 끌 수 있도록 하기 위해 상태가 변경이되면 반영을 하자.
    LaunchedEffect(player, sound) {
        // A volume of 0 mutes the player, but playback and the end-of-video report continue as
        // normal.
        player.volume = if (sound) 1f else 0f
    }

    // 광고 설정된 비율로 반영을 한다.
    // 이때 레이아웃과 XML 에 정의한 것의 리사이즈를 반영 하기 위해서 ResizeMode 를 설정한다.
    AndroidView(
        factory = { ctx ->
            val view = LayoutInflater.from(ctx).inflate(R.layout.ad_video_player, null, false) as PlayerView
            view.player = player; view
        },
        modifier = modifier,
        update = {
            it.player = player
            it.resizeMode = when (scaleMode) {
                "STRETCH" -> AspectRatioFrameLayout.RESIZE_MODE_FILL
                "CROP" -> AspectRatioFrameLayout.RESIZE_MODE_ZOOM
                else -> AspectRatioFrameLayout.RESIZE_MODE_FIT
            }
        }
    )
}

// Video 의 DisposableEffect 본문이다.
// 플레이어에 미디어를 준비하고 수명 주기와 진행 검사를 연결하며, 해제 시 모두 정리한다.
private fun DisposableEffectScope.videoEffect(
    player: ExoPlayer,
    uri: Uri,
    owner: LifecycleOwner,
    callback: State<() -> Unit>,
    failure: State<() -> Unit>
): DisposableEffectResult {
    // 종료 또는 실패를 이미 알렸는지 여부다.
    val finished = booleanArrayOf(false)

    // 재생 정체 감지용이다.
    val watchdog = AdWatchdog()
    // The tick runs on the main looper, the thread that built the player. ExoPlayer expects its
    // getters, such as currentPosition, to be called from that thread.
    val tickHandler = Handler(Looper.getMainLooper())

    // 재생 종료와 재생 오류를 부모에 한 번만 알린다.
    val listener = object : Player.Listener {
        // The finished flag makes the end report fire only once, even if the player passes through
        // STATE_ENDED again.
        override fun onPlaybackStateChanged(playbackState: Int) {
            if (playbackState == Player.STATE_ENDED && !finished[0]) {
                finished[0] = true
                callback.value()
            }
        }

        override fun onPlayerError(error: PlaybackException) {
            // Errors go through videoFail, which shares the finished flag with the end report.
            // Ending and failing therefore report at most once between them.
            videoFail(finished, owner, failure)
        }
    }

    // 주기적으로 재생 진행을 검사해 정체되었으면 실패로 알린다.
    val tick = object : Runnable {
        // Once finished is set, the tick returns without reposting, which stops the polling loop.
        override fun run() {
            if (finished[0]) return
            // Stalls are checked only while the screen is resumed. The check passes the clock, the
            // playback position and the rendered output buffer count, or -1 when the player has no
            // video decoder counters yet.
            if (videoForeground(owner) && watchdog.stalled(SystemClock.elapsedRealtime(), player.currentPosition, player.videoDecoderCounters?.renderedOutputBufferCount?.toLong() ?: -1L)) {
                videoFail(finished, owner, failure)
            } else {
                // Reposts itself once a second while no stall has been reported.
                tickHandler.postDelayed(this, AD_STALL_CHECK_INTERVAL_MS)
            }
        }
    }

    // 화면이 비활성화 되었으면 멈추고, 다시 활성화되면 재생한다.
    val observer = LifecycleEventObserver { _, event ->
        when (event) {
            // Nothing else starts playback. addObserver replays lifecycle events up to the current
            // state, so on a screen that is already resumed this branch runs right away and
            // playback begins.
            Lifecycle.Event.ON_RESUME -> {
                watchdog.reset()
                player.play()
            }

            // Pausing stops the player, and the watchdog is reset so it starts over when the
            // screen resumes.
            Lifecycle.Event.ON_PAUSE -> {
                watchdog.reset()
                player.pause()
            }

            else -> {}
        }
    }

    // 미디어를 준비하고 수명 주기 관찰과 진행 검사를 시작한다.
    player.addListener(listener)
    // The listener is added before prepare, so an error raised while preparing is still reported.
    player.setMediaItem(MediaItem.fromUri(uri))
    player.prepare()
    // Registering the observer here delivers ON_RESUME at once if the owner is already resumed,
    // which starts playback.
    owner.lifecycle.addObserver(observer)
    // The first tick runs as soon as the main looper is free, then every
    // AD_STALL_CHECK_INTERVAL_MS.
    tickHandler.post(tick)

    // 리스너 해제 및 메모리 해제를 한다.
    return onDispose {
        // finished is set first, so a tick or listener call still queued on the main thread does
        // nothing once teardown starts.
        finished[0] = true
        tickHandler.removeCallbacks(tick)
        owner.lifecycle.removeObserver(observer)
        player.removeListener(listener)
        // The player is released only after the listener is removed, so release does not trigger a
        // report to the parent.
        player.release()
    }
}

// 화면이 포그라운드(RESUMED 이상)에 있는지 확인한다.
internal fun videoForeground(owner: LifecycleOwner) =
    owner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)

/**
 * Reports a failure once, and only while the screen is resumed. A failure raised in the background
 * is dropped, not deferred, and finished stays false, so a later failure can still be reported.
 */
internal fun videoFail(
    finished: BooleanArray,
    owner: LifecycleOwner,
    failure: State<() -> Unit>
) {
    // 화면이 포그라운드에 있고 아직 알리기 전이어야만 실행을 한다.
    if (videoForeground(owner).not()) return

    // Set by an earlier end report, an earlier failure or disposal, so the parent never hears
    // twice about one playback.
    if (finished[0]) return

    // 재생 실패를 부모에 한 번만 알린다.
    finished[0] = true
    // Calls the latest onFailure, which in AdPlayer either rebuilds the player or moves to the
    // next item.
    failure.value()
}

/**
 * When the central connection is up and sync is enabled, the screen defers to ManagedAdmin.
 * Otherwise it edits design, ads, texts, voice, background and timing in place, and its save
 * button leaves through onSaveClose.
 */
@Composable
fun Admin(
    central: CentralManager,
    testVoice: (String) -> Unit,
    reloadVoices: () -> Unit,
    onSaveClose: () -> Unit
) {
    if (central.connected.value && central.syncEnabled.value) {
        ManagedAdmin(central, testVoice, reloadVoices, onSaveClose)
        return
    }
    val ctx = LocalContext.current
    // Keyed on the template, so switching designs re-reads that design's background and resets the
    // RGB sliders. The fallback rgb(11, 11, 11) is the same colour parseColor falls back to.
    val initialBg = remember(S.template.intValue) { runCatching { android.graphics.Color.parseColor(S.backgroundColor()) }.getOrDefault(android.graphics.Color.rgb(11, 11, 11)) }
    // Each channel is kept as a float for its slider. updateBg truncates them when it builds the
    // hex string.
    val bgR = remember(S.template.intValue) { mutableFloatStateOf(android.graphics.Color.red(initialBg).toFloat()) }
    val bgG = remember(S.template.intValue) { mutableFloatStateOf(android.graphics.Color.green(initialBg).toFloat()) }
    val bgB = remember(S.template.intValue) { mutableFloatStateOf(android.graphics.Color.blue(initialBg).toFloat()) }
    fun updateBg() {
        // Example: R 255.0, G 128.7 and B 0.0 become 255, 128 and 0, which gives "#FF8000".
        S.setBackground(String.format("#%02X%02X%02X", bgR.floatValue.toInt(), bgG.floatValue.toInt(), bgB.floatValue.toInt()))
    }
    // Keeps read access to a picked document after the app restarts.
    fun persist(ctx: Context, u: Uri) {
        // Errors are swallowed, so a provider that cannot grant lasting access still leaves the
        // URI usable for now.
        runCatching { ctx.contentResolver.takePersistableUriPermission(u, Intent.FLAG_GRANT_READ_URI_PERMISSION) }
    }
    // Cancelling returns null, which leaves the logo unchanged.
    val logoPick = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { u -> u?.let { persist(ctx, it); S.logo.value = it.toString() } }
    // An empty pick keeps the old ads. Otherwise the whole list is replaced. An item counts as a
    // video only when the resolver reports a video/ MIME type, so an unknown type is shown as an
    // image.
    val adPick = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { us -> if (us.isNotEmpty()) { us.forEach { persist(ctx, it) }; S.ads.clear(); S.ads.addAll(us.map { AdMedia(it.toString(), ctx.contentResolver.getType(it)?.startsWith("video/") == true) }) } }
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        Column(Modifier.fillMaxSize().background(Color(0xFFF2F5F8)).padding(22.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // Saving is blocked while the announcement settings are invalid. Saving first closes
            // any open preview so it cannot stay over the display.
            Row(verticalAlignment = Alignment.CenterVertically) { Column { Text("DemoBoard 관리자", fontSize = 30.sp, fontWeight = FontWeight.Black); AppVersionInfo() }; Spacer(Modifier.weight(1f)); Button(onClick = { S.popupPreview.value = false; onSaveClose() }, enabled = S.announcement.value.isValid()) { Text("저장 후 신호 대기") } }
            Spacer(Modifier.height(14.dp))
            Row(Modifier.weight(1f), horizontalArrangement = Arrangement.spacedBy(18.dp), verticalAlignment = Alignment.Top) {
                Column(Modifier.weight(0.82f).fillMaxHeight().verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
                    CentralConnectionCard(central)
                    // A design change goes through S.selectTemplate, while a popup change writes
                    // the id directly.
                    Card { Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) { DesignSelector("화면 테마", S.template.intValue, (1..DesignCatalog.DID_COUNT).toList(), DesignCatalog::didName, S::selectTemplate); DesignSelector("호출 팝업 디자인", S.popupTemplate.intValue, (1..DesignCatalog.POPUP_COUNT).toList(), DesignCatalog::popupName) { S.popupTemplate.intValue = it }; GuideAppearanceEditor(S.template.intValue) } }
                    Card { Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.CenterHorizontally) { Text("신호 대기 미리보기", fontWeight = FontWeight.Bold); IdlePreview() } }
                    // The range 3 to 30 with 26 steps gives 28 stops, so the value is always a
                    // whole number of seconds.
                    Card { Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) { Text("로고 / 광고 이미지·영상", fontWeight = FontWeight.Bold); Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) { Button(onClick = { logoPick.launch(arrayOf("image/*")) }) { Text("로고 선택") }; Button(onClick = { adPick.launch(arrayOf("image/*", "video/mp4", "video/*")) }) { Text("광고 선택") } }; Text("등록 광고 ${S.ads.size}개 · 이미지는 ${S.adImageSec.intValue}초 · 영상은 끝까지 재생"); Row(verticalAlignment = Alignment.CenterVertically) { Text("광고 표시 방식"); Spacer(Modifier.width(8.dp)); FilterChip(selected = S.adScaleMode.value == "CROP", onClick = { S.adScaleMode.value = "CROP" }, label = { Text("전체 채우기") }); Spacer(Modifier.width(6.dp)); FilterChip(selected = S.adScaleMode.value == "FIT", onClick = { S.adScaleMode.value = "FIT" }, label = { Text("비율 유지") }) }; FilterChip(selected = S.adScaleMode.value == "STRETCH", onClick = { S.adScaleMode.value = "STRETCH" }, label = { Text("꽉 채우기") }); Text("전체 채우기는 영상 전체를 영역에 맞춥니다. 원본 비율과 다르면 늘어나 보일 수 있습니다."); Text("광고 이미지 표시시간 ${S.adImageSec.intValue}초"); Slider(value = S.adImageSec.intValue.toFloat(), onValueChange = { S.adImageSec.intValue = it.toInt() }, valueRange = 3f..30f, steps = 26); Row(verticalAlignment = Alignment.CenterVertically) { Text("영상 소리"); Switch(checked = S.adSound.value, onCheckedChange = { S.adSound.value = it }) } } }
                    Card { Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) { Text("업무 / 담당자", fontWeight = FontWeight.Bold); OutlinedTextField(S.company.value, { S.company.value = it }, label = { Text("업무명") }); OutlinedTextField(S.extensions.value, { S.extensions.value = it }, label = { Text("대표 번호") }) } }
                    Card { Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) { AnnouncementEditor(); HorizontalDivider(); VoiceSettingsEditor(testVoice, reloadVoices) } }
                    // Swatches set the background and move the sliders to match. The hex field
                    // stores every keystroke, even half-typed ones, but moves the sliders only
                    // when the text parses. The popup slider's 3 to 15 with 11 steps gives whole
                    // seconds.
                    Card { Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) { Text("배경색 / 음성 속도", fontWeight = FontWeight.Bold); Text("배경색 선택", fontWeight = FontWeight.SemiBold); Row(horizontalArrangement = Arrangement.spacedBy(7.dp), verticalAlignment = Alignment.Top) { listOf("#0B0B0B", "#000000", "#171717", "#263238", "#0D47A1", "#1B5E20").forEach { BgColorSwatch(it) { S.setBackground(it); val c = android.graphics.Color.parseColor(it); bgR.floatValue = android.graphics.Color.red(c).toFloat(); bgG.floatValue = android.graphics.Color.green(c).toFloat(); bgB.floatValue = android.graphics.Color.blue(c).toFloat() } } }; Row(horizontalArrangement = Arrangement.spacedBy(7.dp), verticalAlignment = Alignment.Top) { listOf("#6A1B9A", "#B71C1C", "#E65100", "#F9A825", "#ECEFF1", "#FFFFFF").forEach { BgColorSwatch(it) { S.setBackground(it); val c = android.graphics.Color.parseColor(it); bgR.floatValue = android.graphics.Color.red(c).toFloat(); bgG.floatValue = android.graphics.Color.green(c).toFloat(); bgB.floatValue = android.graphics.Color.blue(c).toFloat() } } }; Text("R ${bgR.floatValue.toInt()}"); Slider(bgR.floatValue, { bgR.floatValue = it; updateBg() }, valueRange = 0f..255f); Text("G ${bgG.floatValue.toInt()}"); Slider(bgG.floatValue, { bgG.floatValue = it; updateBg() }, valueRange = 0f..255f); Text("B ${bgB.floatValue.toInt()}"); Slider(bgB.floatValue, { bgB.floatValue = it; updateBg() }, valueRange = 0f..255f); val hex = S.backgroundColor(); OutlinedTextField(hex, { S.setBackground(it); runCatching { android.graphics.Color.parseColor(it) }.onSuccess { c -> bgR.floatValue = android.graphics.Color.red(c).toFloat(); bgG.floatValue = android.graphics.Color.green(c).toFloat(); bgB.floatValue = android.graphics.Color.blue(c).toFloat() } }, label = { Text("배경색 HEX") }); Text("음성 속도 ${String.format("%.2f", S.rate.floatValue)}x"); Slider(S.rate.floatValue, { S.rate.floatValue = it }, valueRange = 0.8f..1.6f); Text("호출 팝업 표시시간 ${S.popupSec.intValue}초"); Slider(S.popupSec.intValue.toFloat(), { S.popupSec.intValue = it.toInt() }, valueRange = 3f..15f, steps = 11) } }
                }
                // Needs a valid announcement, the same as the save button.
                Card(Modifier.weight(1.18f).fillMaxHeight()) { Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) { Text("팝업 화면 미리보기", fontWeight = FontWeight.Bold); Text("호출 번호와 함께 실제 팝업이 어떻게 보이는지 확인합니다."); Button(onClick = { showPopupPreview() }, enabled = S.announcement.value.isValid()) { Text("전체화면 팝업 미리보기") } } }
            }
        }
        // With no call yet, the preview shows "1234" so the number area is never empty.
        if (S.popupPreview.value) CallPopup(S.current.value.ifBlank { "1234" }, preview = true)
    }
}

/** One ad: its content URI and whether it plays as a video. */
data class AdMedia(val uri: String, val video: Boolean)

/**
 * Holds the central link and the announcer for the activity's life, turns keypad input into calls,
 * and saves and restores every setting in one preferences file.
 */
class MainActivity : ComponentActivity() {
    lateinit var central: CentralManager
    lateinit var announcer: Announcer
    /**
     * Holds digits typed since the last Enter. Only onKeyDown writes to it.
     */
    private val typed = StringBuilder()
    /**
     * A getter, so each use asks for the preferences again.
     */
    private val preferences get() = getSharedPreferences("roadrock_did", MODE_PRIVATE)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Nothing saved yet means the very first start: offer the central setup once.
        if (preferences.all.isEmpty()) {
            getSharedPreferences("central-onboarding", MODE_PRIVATE).edit().putBoolean("dismissed", false).apply()
        }
        // Settings are loaded before CentralManager is built. It also receives saveSettings and
        // loadSettings, so it can save and reload through the same paths.
        loadSettings()
        announcer = Announcer(this)
        central = CentralManager(this, ::saveSettings, ::loadSettings, announcer::testVoice, announcer::reloadVoices)
        central.restoreLocal()
        central.start()
        val content = MainActivityContent(this)
        setContent { content() }
    }

    /**
     * Closes central before the announcer, in the reverse order of creation.
     */
    override fun onDestroy() {
        central.close()
        announcer.close()
        super.onDestroy()
    }

    /**
     * Opening the admin screen also sends later key presses to the default handler.
     */
    fun onDidAction() {
        S.admin.value = true
    }

    // Digits typed on an attached keyboard or keypad collect until Enter calls the number.
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // While the admin screen is open, keys are not collected, so typing in its text fields
        // never places a call.
        if (S.admin.value) return super.onKeyDown(keyCode, event)
        when (keyCode) {
            // The buffer is read and cleared in one step. An empty Enter reaches call, which
            // returns after normalize gives an empty result.
            KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_NUMPAD_ENTER -> call(typed.toString().also { typed.clear() })
            in KeyEvent.KEYCODE_0..KeyEvent.KEYCODE_9 -> typed.append('0' + (keyCode - KeyEvent.KEYCODE_0))
            in KeyEvent.KEYCODE_NUMPAD_0..KeyEvent.KEYCODE_NUMPAD_9 -> typed.append('0' + (keyCode - KeyEvent.KEYCODE_NUMPAD_0))
            else -> return super.onKeyDown(keyCode, event)
        }
        // Digit and Enter keys are consumed here, so they go no further.
        return true
    }

    /**
     * Sets the current number, updates the history, shows the popup, speaks the number and tells
     * central, in that order. Input that normalizes to empty does nothing.
     */
    private fun call(input: String) {
        val number = CallNumbers.normalize(input)
        if (number.isEmpty()) return
        // Set before showCallPopup, so the popup's first frame already shows the new number.
        S.current.value = number
        // Design 5 shows the longest history, six numbers, besides the current one.
        val recent = CallNumbers.record(S.recent, number, 7)
        S.recent.clear()
        // The history list is cleared and refilled in place, so code holding that list sees the
        // change.
        S.recent.addAll(recent)
        showCallPopup()
        announcer.announce(number)
        central.recordManualCall()
    }

    /**
     * Writes every setting, including per-design maps, voice and announcement settings, and the ad
     * list as JSON.
     */
    fun saveSettings() {
        val editor = preferences.edit()
        editor.putInt("screen_template", S.template.intValue)
        editor.putInt("popup_template", S.popupTemplate.intValue)
        editor.putInt("popup_seconds", S.popupSec.intValue)
        editor.putInt("ad_image_seconds", S.adImageSec.intValue)
        editor.putFloat("voice_rate", S.rate.floatValue)
        editor.putBoolean("ad_sound", S.adSound.value)
        editor.putString("background_color", S.bg.value)
        S.addedBackgrounds.forEach { (id, color) -> editor.putString("background_color_$id", color) }
        (S.adModes + (S.template.intValue to S.adScaleMode.value)).forEach { (id, mode) -> editor.putString("ad_mode_$id", mode) }
        // Only designs with an entry in S.guides are written, so a guide removed from the map
        // keeps its old stored value.
        S.guides.forEach { (id, text) -> editor.putString("guide_$id", text) }
        val strings = S.announcement.value.toSettings() + S.voiceProfiles.value.toSettings() +
            S.guideStyles.values.flatMap { it.toSettings().entries.map { entry -> entry.key to entry.value } }
        strings.forEach { (key, value) -> editor.putString(key, value) }
        editor.putString("guide_11_label", S.chukhaLabel.value)
        editor.putString("guide_11_english", S.chukhaEnglish.value)
        editor.putString("logo_uri", S.logo.value)
        // Each ad becomes an object with uri and video, the same shape loadSettings reads back.
        editor.putString(ADS_KEY, JSONArray(S.ads.map { JSONObject().put("uri", it.uri).put("video", it.video) }).toString())
        editor.putString("company", S.company.value)
        editor.putString("extensions", S.extensions.value)
        // commit writes synchronously, so the values are on disk before saveSettings returns.
        editor.commit()
    }

    /**
     * Only keys present in the file overwrite current values. A missing key leaves the value S
     * already holds, which matters on a first start with empty preferences.
     */
    fun loadSettings() {
        val saved = preferences.all
        // Casting to Number accepts Int or Float entries, so a value stored with either type still
        // loads.
        fun number(key: String) = saved[key] as? Number
        fun text(key: String) = saved[key] as? String
        number("screen_template")?.let { S.template.intValue = DesignCatalog.didId(it.toInt()) }
        number("popup_template")?.let { S.popupTemplate.intValue = DesignCatalog.popupId(it.toInt()) }
        number("popup_seconds")?.let { S.popupSec.intValue = it.toInt() }
        number("ad_image_seconds")?.let { S.adImageSec.intValue = it.toInt() }
        number("voice_rate")?.let { S.rate.floatValue = it.toFloat() }
        (saved["ad_sound"] as? Boolean)?.let { S.adSound.value = it }
        text("background_color")?.let { S.bg.value = it }
        // Per-design values are read only for ids 1 to DID_COUNT. Keys for other ids stay unread.
        for (id in 1..DesignCatalog.DID_COUNT) {
            text("background_color_$id")?.let { S.addedBackgrounds[id] = it }
            text("ad_mode_$id")?.let { S.adModes[id] = it }
            text("guide_$id")?.let { S.guides[id] = it }
            // A design's guide style is rebuilt only when at least one key with its guide_style
            // prefix exists.
            if (saved.keys.any { it.startsWith("guide_style_${id}_") }) S.guideStyles[id] = GuideStyle.fromSettings(id, saved)
        }
        // The current design's saved mode is used, and FIT when it has none.
        S.adScaleMode.value = S.adModes[S.template.intValue] ?: "FIT"
        S.announcement.value = AnnouncementSettings.fromSettings(saved)
        S.voiceProfiles.value = VoiceProfiles.fromSettings(saved)
        text("guide_11_label")?.let { S.chukhaLabel.value = it }
        text("guide_11_english")?.let { S.chukhaEnglish.value = it }
        text("logo_uri")?.let { S.logo.value = it }
        text(ADS_KEY)?.let { list ->
            val ads = JSONArray(list)
            S.ads.clear()
            // optBoolean gives false for an entry with no video field, so such an ad is shown as
            // an image.
            S.ads.addAll((0 until ads.length()).map { ads.getJSONObject(it).let { ad -> AdMedia(ad.getString("uri"), ad.optBoolean("video")) } })
        }
        text("company")?.let { S.company.value = it }
        text("extensions")?.let { S.extensions.value = it }
    }

    companion object {
        /** The saved ads list, also what a central configuration's ad_assets become. */
        const val ADS_KEY = "ads"
    }
}

/** The call popup: a live one closes itself S.popupSec seconds after each call, a preview when tapped. */
@Composable
fun CallPopup(number: String, preview: Boolean = false) {
    // Live popups close on their own, while a preview waits for a tap. The timer is keyed on
    // callRevision, so each call restarts it. Example: popupSec 5, calls at 0 s and 3 s, and the
    // popup closes at 8 s.
    if (!preview) {
        LaunchedEffect(S.callRevision.intValue) {
            delay(S.popupSec.intValue * 1000L)
            S.popup.value = false
        }
    }
    // Only the preview closes on tap. A live popup ignores taps.
    val close = if (preview) Modifier.clickable { S.popupPreview.value = false } else Modifier
    // Design 11 draws its own call overlay for popup 16, so the live popup leaves that to it.
    if (preview || S.popupTemplate.intValue != 16 || S.template.intValue != 11) {
        // When design 11 is paired with popup 16, nothing is drawn here. The media screen behind
        // it is left to show the call.
        Box(Modifier.fillMaxSize().then(close)) { CallPopupDesign(number, true, false) }
    }
}

/** The popup design that S.popupTemplate selects, showing the number; waiting swaps in the waiting wording. */
@Composable
fun CallPopupDesign(number: String, animate: Boolean, waiting: Boolean = false) {
    // The id passes through DesignCatalog.popupId before use. The last id goes to ChukhaScreen,
    // added ids go to AddedCallPopup, and the rest use popupThemes.
    val id = DesignCatalog.popupId(S.popupTemplate.intValue)
    when {
        id == DesignCatalog.POPUP_COUNT -> ChukhaScreen(Modifier.fillMaxSize(), previewNumber = number, popupOnly = true, waiting = waiting)
        DesignCatalog.isAddedPopup(id) -> AddedCallPopup(id, number, waiting)
        else -> {
            val theme = popupThemes[id - 1]
            // With animate off, the card starts at full size and the effect below leaves it there.
            val grow = remember { Animatable(if (animate) 0.6f else 1f) }
            // The key adds both revisions, so each new call or preview replays the 0.6 to 1 grow
            // over 300 ms, even for the same number.
            LaunchedEffect(number, S.callRevision.intValue + S.previewRevision.intValue) {
                if (animate) { grow.snapTo(0.6f); grow.animateTo(1f, tween(300)) }
            }
            BoxWithConstraints(Modifier.fillMaxSize().background(theme.page), contentAlignment = Alignment.Center) {
                // Sizes are written for a 1920×1080 design and scaled by the smaller ratio.
                // Example: a 1280×800 dp box gives min(0.667, 0.741) = 0.667 dp per design pixel,
                // so the number text is about 200 dp.
                val unit = minOf(maxWidth / 1920f, maxHeight / 1080f)
                val density = LocalDensity.current
                Column(
                    Modifier.graphicsLayer { scaleX = grow.value; scaleY = grow.value }.fillMaxWidth(0.7f).fillMaxHeight(0.75f)
                        .background(theme.card, RoundedCornerShape(unit * theme.radius)).padding(unit * 40f),
                    verticalArrangement = Arrangement.SpaceEvenly,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // Waiting mode swaps both labels, so S.msg is shown only on an actual call.
                    Text(if (waiting) "대기번호" else "호출 번호", color = theme.accent, fontSize = with(density) { (unit * 70f).toSp() }, fontWeight = FontWeight.Black)
                    Box(Modifier.fillMaxWidth().weight(1f).padding(unit * 20f).background(theme.number, RoundedCornerShape(unit * theme.radius)), contentAlignment = Alignment.Center) {
                        Text(number, color = theme.numberText, fontSize = with(density) { (unit * 300f).toSp() }, fontWeight = FontWeight.Black, maxLines = 1, softWrap = false)
                    }
                    Text(if (waiting) "입장해 주세요" else S.msg.value, color = theme.text, fontSize = with(density) { (unit * 64f).toSp() }, fontWeight = FontWeight.Bold, maxLines = 1)
                }
            }
        }
    }
}

/** The waiting display of the current design with a sample number, scaled into a 16:9 box. */
@Composable
fun IdlePreview() {
    // Clipping keeps a design drawn for the full screen from spilling outside the 16:9 preview
    // box.
    Box(Modifier.fillMaxWidth().aspectRatio(16f / 9f).clipToBounds()) {
        TemplateMediaScreen(Modifier.fillMaxSize(), previewNumber = "0123")
    }
}
