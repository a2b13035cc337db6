/*
 * Talks to a remote-support server over HTTP with a bearer token, offering JSON calls, streamed
 * uploads and checked downloads. Every call gets its connection from connection, rejects statuses
 * outside 200–299 through check, and disconnects in a finally block. Transfers copy in 64 KiB
 * chunks and enforce their byte limit while streaming, so an oversized transfer fails partway
 * through. Downloads go to a ".part" file and are renamed onto the target only after length and
 * SHA-256 match.
 */
package com.fenteno.did

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URI
import java.net.URISyntaxException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

import org.json.JSONObject

class SupportTransport(private val base: String, private val token: String) {
    private fun connection(path: String): HttpURLConnection {
        val connection = URI(base + path).toURL().openConnection() as HttpURLConnection
        connection.connectTimeout = 10_000
        connection.readTimeout = 30_000
        // With redirects off, a 3xx response reaches check and fails there.
        connection.instanceFollowRedirects = false
        connection.setRequestProperty("Authorization", "Bearer $token")
        return connection
    }

    private fun HttpURLConnection.check() {
        // error throws IllegalStateException, so callers see any non-2xx status as a failure.
        if (responseCode !in 200..299) error("원격지원 서버 응답 $responseCode")
    }

    /**
     * Without a body this is a plain GET; with one it POSTs the JSON. The reply is read up to 1
     * MiB and parsed as UTF-8.
     */
    fun json(path: String, body: JSONObject? = null): JSONObject {
        val c = connection(path)
        try {
            if (body != null) {
                c.requestMethod = "POST"; c.doOutput = true
                c.setRequestProperty("Content-Type", "application/json")
                c.outputStream.use { it.write(body.toString().toByteArray()) }
            }
            c.check()
            return JSONObject(c.inputStream.use { it.readNBytesCompat(1024 * 1024) }.toString(Charsets.UTF_8))
        } finally { c.disconnect() }
    }

    fun upload(path: String, input: InputStream, mime: String = "application/octet-stream", max: Long = 512L * 1024 * 1024) {
        val c = connection(path)
        try {
            // Chunked mode sends the body without a known length, so it is never buffered whole.
            c.requestMethod = "POST"; c.doOutput = true; c.setChunkedStreamingMode(64 * 1024)
            c.setRequestProperty("Content-Type", mime)
            var total = 0L
            c.outputStream.use { out ->
                val buffer = ByteArray(64 * 1024)
                while (true) {
                    val read = input.read(buffer); if (read < 0) break
                    total += read
                    // The limit is checked before writing, so the chunk that crosses max is never
                    // sent.
                    require(total <= max) { "파일 전송 한도를 초과했습니다." }
                    out.write(buffer, 0, read)
                }
            }
            c.check(); c.inputStream.close()
        } finally { c.disconnect() }
    }

    @Throws(IOException::class, URISyntaxException::class, NoSuchAlgorithmException::class)
    fun download(path: String, target: File, size: Long, expected: String) {
        // size must be 0 to 512 MiB, and expected must be 64 lowercase hex characters, the form
        // the digest is rendered in below.
        require(size in 0..512L * 1024 * 1024 && expected.matches(Regex("[a-f0-9]{64}"))) { "잘못된 파일 정보입니다." }
        // Keeps 50 MiB of headroom: a 100 MiB file needs more than 150 MiB free.
        require(target.parentFile!!.usableSpace > size + 50L * 1024 * 1024) { "기기 저장공간이 부족합니다." }
        val part = File(target.path + ".part")
        val c = connection(path)
        try {
            c.check()
            val digest = MessageDigest.getInstance("SHA-256")
            var total = 0L
            c.inputStream.use { input ->
                FileOutputStream(part).use { out ->
                    val buffer = ByteArray(64 * 1024)
                    while (true) {
                        val read = input.read(buffer); if (read < 0) break
                        total += read
                        // Fails as soon as the server sends more than size bytes; a short body is
                        // caught after the loop.
                        require(total <= size) { "파일 크기가 일치하지 않습니다." }
                        digest.update(buffer, 0, read); out.write(buffer, 0, read)
                    }
                    out.fd.sync()
                }
            }
            // Each byte is masked to 0–255 and printed as two hex digits, so -1 becomes "ff".
            val actual = digest.digest().joinToString("") { "%02x".format(it.toInt() and 0xff) }
            require(total == size && actual == expected) { "파일 무결성 검사에 실패했습니다." }
            // After a successful rename, the delete in finally finds no .part file. On failure it
            // removes the partial data.
            if (!part.renameTo(target)) throw IllegalArgumentException("파일 저장에 실패했습니다.")
        } finally { c.disconnect(); part.delete() }
    }
}

/**
 * Reads 8 KiB at a time and throws once the total would pass limit. With 1 MiB, a 1,048,577-byte
 * body fails.
 */
internal fun InputStream.readNBytesCompat(limit: Int): ByteArray {
    val out = ByteArrayOutputStream(); val b = ByteArray(8192)
    while (true) { val n = read(b); if (n < 0) break; if (out.size() + n > limit) throw IllegalArgumentException("원격지원 응답이 너무 큽니다."); out.write(b, 0, n) }
    return out.toByteArray()
}
