/*
 * Enrolls the device in one locked step: it checks the input, saves local settings, snapshots
 * every preference as a baseline, posts the code and name to the enroll endpoint, then stores the
 * returned device record and updates the observable fields. Errors other than cancellation only
 * set a failure status, and busy is cleared either way.
 */
package com.fenteno.did

import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun CentralManager.enrollBody(address: String, code: String, deviceName: String) {
    mutex.withLock {
        busy.value = true
        try {
            val url = normalizeUrl(address)
            // A blank value throws IllegalArgumentException, which is caught below and shown as
            // the failure status.
            require(code.isNotBlank() && deviceName.isNotBlank()) { "등록 코드와 기기 이름을 입력하세요." }
            saveLocal()
            // Taken after saveLocal so that the stored baseline includes the settings just saved.
            val configuration = JSONObject(preferences.all)
            val result = withContext(Dispatchers.IO) {
                // No token exists before enrollment, so an empty one is sent.
                request(url, "", "/api/device/enroll", JSONObject().put("code", code.trim()).put("name", deviceName.trim()))
            }
            SupportPolicy.revoke(context)
            serverClock.reset()
            serverTimeStatus.value = "서버 시간 확인 대기 · 기기 자동 날짜·시간 설정을 켜세요."
            val device = JSONObject()
                .put("url", url)
                .put("token", result.getString("token"))
                .put("device_id", result.getString("id"))
                .put("store_name", result.getString("store_name"))
                .put("baseline", configuration)
                .put("version", -1)
            withContext(Dispatchers.IO) { persist(device) }
            state = device
            serverAddress.value = url
            storeName.value = result.getString("store_name")
            connected.value = true
            syncEnabled.value = true
            unauthorized.value = false
            appliedVersion.value = 0L
            status.value = "기기 등록 완료 · 설정 확인 중"
        } catch (error: CancellationException) {
            // Rethrown so that coroutine cancellation is not reported as an enrollment failure.
            throw error
        } catch (error: Exception) {
            status.value = "등록 실패: ${error.message}"
        } finally {
            busy.value = false
        }
    }
    // Runs after withLock returns, outside the mutex.
    if (state != null) synchronize()
}
