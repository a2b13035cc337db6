/*
 * Posts an admission's sequence number to the waiting-enter endpoint, using the URL and token
 * stored in the device record.
 */
package com.fenteno.did

import org.json.JSONObject

internal suspend fun CentralManager.enterWaitingRequest(device: JSONObject, call: CentralManager.Admission): JSONObject {
    val base = device.getString("url")
    val token = device.getString("token")
    return request(base, token, "/api/device/waiting/enter", JSONObject().put("seq", call.seq))
}
