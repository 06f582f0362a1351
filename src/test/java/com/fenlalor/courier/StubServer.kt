/*
 * Test helper: runs the server stand-in (stubs/CourierServerStub.java) as a child process on a free
 * port of this machine, fresh from its seed data for each test, and stops it afterwards.
 */
package com.fenlalor.courier

import java.io.File
import org.junit.rules.ExternalResource

class StubServer : ExternalResource() {
    private var process: Process? = null
    var baseUrl = ""
        private set

    public override fun before() {
        val java = File(System.getProperty("java.home"), "bin/java").path
        val started = ProcessBuilder(java, "stubs/CourierServerStub.java", "0").redirectErrorStream(true).start()
        process = started
        val ready = started.inputStream.bufferedReader().readLine().orEmpty()
        baseUrl = Regex("http://localhost:\\d+").find(ready)?.value ?: error("stand-in did not start: $ready")
    }

    /** Stops the stand-in, so the app meets a server that can't be reached. */
    public override fun after() {
        process?.destroy()
        process?.waitFor()
    }
}
