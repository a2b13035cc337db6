package com.fenteno.did

import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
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

// 현재 광고의 재생 시도 횟수다.
private fun adPlayerGetAttempt(attempt: MutableIntState): Int = attempt.intValue

// 현재 광고의 재생 시도 횟수를 변경한다.
private fun adPlayerSetAttempt(attempt: MutableIntState, i: Int) { attempt.intValue = i }

// 연속 실패 후 냉각 대기 상태 여부다.
private fun adPlayerGetCoolingDown(coolingDown: MutableState<Boolean>): Boolean = coolingDown.value

// 냉각 대기 상태 여부를 변경한다.
private fun adPlayerSetCoolingDown(coolingDown: MutableState<Boolean>, value: Boolean) { coolingDown.value = value }

// 실패한 광고 파일 수다. 재생 목록 크기 이상이면 냉각 대기에 들어간다.
private fun adPlayerGetFailedItems(failedItems: MutableIntState): Int = failedItems.intValue

// 실패한 광고 파일 수를 변경한다.
private fun adPlayerSetFailedItems(failedItems: MutableIntState, i: Int) { failedItems.intValue = i }

// 광고 플레이어의 순차 전환을 담당한다. 재생 목록을 순환하며 cycle 키를 바꾼다.
private fun adPlayerAdvance(playlist: List<AdMedia>, idx: MutableIntState, cycle: MutableIntState) {
    // This wraps around, e.g. size 3 and idx 2 give 0. An empty playlist would divide by zero.
    adPlayerSetIdx(idx, (adPlayerGetIdx(idx) + 1) % playlist.size)
    // cycle always grows, so it changes even when a one-item playlist keeps idx at 0.
    adPlayerSetCycle(cycle, adPlayerGetCycle(cycle) + 1)
}

// 재생에 실패한 광고의 처리를 담당한다.
//   1차 실패면 시도 횟수만 1로 올린다.
//   2차 실패면 실패한 파일 수를 늘리고, 재생 목록 크기 이상 쌓이면
//   냉각 대기 상태로 들어가며, 아니면 다음 광고로 넘어간다.
private fun adPlayerOnFailure(
    playlist: List<AdMedia>,
    attempt: MutableIntState,
    failedItems: MutableIntState,
    coolingDown: MutableState<Boolean>,
    idx: MutableIntState,
    cycle: MutableIntState
) {
    if (adPlayerGetAttempt(attempt) == 0) {
        // The first failure of an item neither counts it nor moves on.
        adPlayerSetAttempt(attempt, 1)
    } else {
        adPlayerSetFailedItems(failedItems, adPlayerGetFailedItems(failedItems) + 1)
        // For example, with 3 items the third failed item starts cooling down.
        if (adPlayerGetFailedItems(failedItems) >= playlist.size) {
            adPlayerSetCoolingDown(coolingDown, true)
        } else {
            adPlayerAdvance(playlist, idx, cycle)
        }
    }
}

// 지정한 동영상 URI 를 재생하는 동영상 플레이어 컴포저블이다.
// 재생이 끝났거나 재생 오류가 발생한 경우를 부모에 알린다.
// onEnd 와 onFailure 가 동시에 호출되지 않도록 1회 재생 단위로 알림을 1번만 보장한다.
@Composable fun Video(uri: Uri, modifier: Modifier, sound: Boolean, scaleMode: String, onEnd: () -> Unit, onFailure: () -> Unit) {
    val ctx = LocalContext.current
    // The long-lived listener reads these State holders, so it always calls the latest lambdas
    // without rebuilding the player.
    val onEndState = rememberUpdatedState(onEnd)
    val onFailureState = rememberUpdatedState(onFailure)
    // A new uri builds a new player. DisposableEffect is keyed on it, so the old player is
    // released in onDispose.
    val player = remember(uri) { ExoPlayer.Builder(ctx).build() }
    val lifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(player, lifecycleOwner) {
        videoEffect(player, uri, lifecycleOwner, onEndState, onFailureState)
    }

    // 소리를 켜거나 끌 수 있도록 하기 위해 상태가 변경이되면 반영을 하자.
    LaunchedEffect(player, sound) {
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

// 재생이 끝났을 때 호출할 최신 콜백이다.
internal fun videoGetCallback(callback: State<() -> Unit>) = callback.value

// 재생에 실패했을 때 호출할 최신 콜백이다.
private fun videoGetFailure(failure: State<() -> Unit>) = failure.value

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
    // The main looper is the thread the listener and lifecycle callbacks run on, so finished is
    // shared without locking.
    val tickHandler = Handler(Looper.getMainLooper())

    // 재생 종료와 재생 오류를 부모에 한 번만 알린다.
    val listener = object : Player.Listener {
        override fun onPlaybackStateChanged(playbackState: Int) {
            if (playbackState == Player.STATE_ENDED && !finished[0]) {
                finished[0] = true
                videoGetCallback(callback).invoke()
            }
        }

        override fun onPlayerError(error: PlaybackException) {
            videoFail(finished, owner, failure)
        }
    }

    // 주기적으로 재생 진행을 검사해 정체되었으면 실패로 알린다.
    val tick = object : Runnable {
        override fun run() {
            if (finished[0]) return
            // Stalls are only checked in the foreground, because paused playback does not advance.
            if (videoForeground(owner) && watchdog.tick(player.currentPosition)) {
                videoFail(finished, owner, failure)
            } else {
                // The check reschedules itself only while no failure is reported, so one failure
                // ends the loop.
                tickHandler.postDelayed(this, AD_STALL_CHECK_INTERVAL_MS)
            }
        }
    }

    // 화면이 비활성화 되었으면 멈추고, 다시 활성화되면 재생한다.
    val observer = LifecycleEventObserver { _, event ->
        when (event) {
            Lifecycle.Event.ON_RESUME -> {
                // Resetting on pause and resume keeps paused time from counting as a stall.
                watchdog.reset()
                player.play()
            }

            Lifecycle.Event.ON_PAUSE -> {
                watchdog.reset()
                player.pause()
            }

            else -> {}
        }
    }

    // 미디어를 준비하고 수명 주기 관찰과 진행 검사를 시작한다.
    player.addListener(listener)
    player.setMediaItem(MediaItem.fromUri(uri))
    player.prepare()
    // Adding the observer replays events up to the current state, so an already resumed screen
    // gets ON_RESUME here and starts playback.
    owner.lifecycle.addObserver(observer)
    tickHandler.post(tick)

    // 리스너 해제 및 메모리 해제를 한다.
    return onDispose {
        // Set first so that a listener or tick callback already queued cannot notify the parent
        // after disposal.
        finished[0] = true
        tickHandler.removeCallbacks(tick)
        owner.lifecycle.removeObserver(observer)
        player.removeListener(listener)
        player.release()
    }
}

// 화면이 포그라운드(RESUMED 이상)에 있는지 확인한다.
internal fun videoForeground(owner: LifecycleOwner) =
    owner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)

internal fun videoFail(
    finished: BooleanArray,
    owner: LifecycleOwner,
    failure: State<() -> Unit>
) {
    // 화면이 포그라운드에 있고 아직 알리기 전이어야만 실행을 한다.
    if (videoForeground(owner).not()) return

    if (finished[0]) return

    // 재생 실패를 부모에 한 번만 알린다.
    finished[0] = true
    videoGetFailure(failure).invoke()
}
