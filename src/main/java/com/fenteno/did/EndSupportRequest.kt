package com.fenteno.did

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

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
