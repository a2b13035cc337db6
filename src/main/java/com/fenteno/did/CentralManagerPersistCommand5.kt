/*
 * Passes the JSON object currently held by the Ref.ObjectRef to persist.
 */
package com.fenteno.did

import kotlin.jvm.internal.Ref
import org.json.JSONObject

internal suspend fun CentralManager.persistCommand5(current: Ref.ObjectRef<JSONObject>) {
    persist(current.element)
}
