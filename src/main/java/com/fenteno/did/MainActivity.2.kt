package com.fenteno.did

import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.*
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import coil.compose.AsyncImage
import kotlinx.coroutines.delay

@Composable
fun AdPlayer(items: List<AdMedia>, modifier: Modifier, scaleMode: String) {
    // An empty list shows nothing.
    if (items.isEmpty()) return
    val playlist = items.toList()
    // State resets to 0 whenever a non-equal playlist arrives.
    var idx   by remember(playlist) { mutableIntStateOf(0) }
    var cycle by remember(playlist) { mutableIntStateOf(0) }  // ← счётчик цикла
    var failedItems by remember(playlist) { mutableIntStateOf(0) }  // подряд упавших

    // переход к следующему элементу плейлиста
    fun advance() {
        // With 3 items, idx 2 wraps to 0.
        idx = (idx + 1) % playlist.size
        cycle++
    }

    val item = playlist[idx.coerceIn(0, playlist.lastIndex)]

    // `cycle` в key — элемент пересоздаётся даже при playlist.size==1
    key(playlist, cycle, item.uri){
        if (item.video) {
            // counter для force-recreation плеера при retry
            var attempt by remember { mutableIntStateOf(0) }
            // Remembered inside the key, so the advance() after the pause opens a new scope with
            // coolingDown false again.
            var coolingDown by remember { mutableStateOf(false) }
            if (coolingDown) {
                // Все items упали подряд — ждём 30 сек, потом пробуем снова
                Box(modifier.background(Color.Black))
                LaunchedEffect(Unit) {
                    delay(30_000)
                    failedItems = 0
                    advance()
                }
            } else {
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
                                // Changing attempt changes key(attempt), so Video is rebuilt;
                                // attempt is back to 0 on the next item.
                                attempt++   // ← recreate плеера
                            } else {
                                // Уже был retry → реально битое, скипаем
                                failedItems++
                                if (failedItems >= playlist.size) {
                                    // Все items упали → cooldown 30 сек прежде чем retry
                                    coolingDown = true
                                } else {
                                    advance()
                                }
                            }
                        }
                    )
                }//<- key(attempt)
            }//<- if(coolingDown)
        }
        else {
            // The timer restarts from its full length whenever adImageSec changes; a value of zero
            // or less advances at once. Images always count as success.
            LaunchedEffect(item.uri, S.adImageSec.intValue) {
                delay(S.adImageSec.intValue * 1000L)
                failedItems = 0
                advance()
            }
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
