@file:JvmName("SupportTransportKt")

package com.fenteno.did

import java.io.ByteArrayOutputStream
import java.io.InputStream

/**
 * Reads to end of stream. An empty stream returns an empty array. Exactly limit bytes is allowed;
 * more throws IllegalArgumentException.
 */
internal fun InputStream.readNBytesCompat(limit: Int): ByteArray {
    val out = ByteArrayOutputStream(); val b = ByteArray(8192)
    while (true) { val n = read(b); if (n < 0) break; if (out.size() + n > limit) throw IllegalArgumentException("원격지원 응답이 너무 큽니다."); out.write(b, 0, n) }
    return out.toByteArray()
}
