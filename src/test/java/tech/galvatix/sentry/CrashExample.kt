package tech.galvatix.sentry

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

/**
 * The library's example, not a test: run it as the README says, with the DSN in -Ddsn. It sets up
 * crash reporting as an app does at start-up, lets a thread die of an uncaught exception and waits
 * until the event has left the cache folder, that is, until the server has taken it.
 */
@RunWith(RobolectricTestRunner::class)
class CrashExample {
    @Test
    fun reportCrash() {
        val application = RuntimeEnvironment.getApplication()
        CrashManager().createSentryClient(application, System.getProperty("dsn"))
        val thread = Thread { throw IllegalStateException("example crash") }
        thread.start()
        thread.join()
        val cache = File(application.cacheDir, "UmaSentry")
        val end = System.currentTimeMillis() + 10_000
        while (cache.list()!!.isNotEmpty() && System.currentTimeMillis() < end) Thread.sleep(100)
        println("Left in the cache folder: ${cache.list()!!.toList()}")
    }
}
