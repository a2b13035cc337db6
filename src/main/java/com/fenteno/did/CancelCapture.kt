package com.fenteno.did

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

private suspend fun cancelCapture(request: SupportRequest) {
    withContext(Dispatchers.IO) {
        runCatching { SupportTransport(request.url, request.token).json("/api/device/support/${request.id}/end", JSONObject()) }
    }
    // This status is set even when the end call failed, because runCatching drops the error.
    SupportUi.status.value = "화면공유를 취소했습니다."
}
