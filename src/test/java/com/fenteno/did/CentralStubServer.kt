package com.fenteno.did

import java.io.File
import java.net.ServerSocket
import java.nio.file.Files

/** Runs stubs/CentralStub.java as the README starts it, on a free port with a fresh folder. */
class CentralStubServer(settings: String) : AutoCloseable {
    val folder: File = Files.createTempDirectory("central").toFile()
    val port = ServerSocket(0).use { it.localPort }
    val url = "http://127.0.0.1:$port"
    private val process: Process

    init {
        write("settings.json", settings)
        val java = File(System.getProperty("java.home"), "bin/java").path
        process = ProcessBuilder(java, "stubs/CentralStub.java", port.toString(), folder.path).redirectErrorStream(true).start()
        check(process.inputStream.bufferedReader().readLine()?.startsWith("central stub on") == true) { "the central stub did not start" }
    }

    fun write(name: String, text: String) = File(folder, name).apply { parentFile.mkdirs(); writeText(text) }

    /** The request lines the stub logged, each "METHOD path body". */
    fun log(): List<String> = File(folder, "requests.log").takeIf { it.exists() }?.readLines().orEmpty()

    override fun close() {
        process.destroy()
        process.waitFor()
    }
}
