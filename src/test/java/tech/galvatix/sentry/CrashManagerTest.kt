/*
 * Checks crash reporting under Robolectric against a DSN whose port nothing listens on, so sends
 * fail and events stay in the cache folder as files the tests read back. Before each test a
 * recording handler becomes the default uncaught-exception handler, and after each test the
 * handler found when the instance was built is restored. cachedEvents polls the folder until an
 * expected text shows up. The tests cover replaying cached files, handing a crash on to the
 * earlier handler, and leaving out an exception whose stack holds only a foreign frame.
 */
package tech.galvatix.sentry

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.net.ServerSocket

/**
 * The DSN points at a closed local port, so every send fails and the event stays in the cache
 * folder as <id>.sentry-event, whose JSON shows what would have been sent.
 */
@RunWith(RobolectricTestRunner::class)
class CrashManagerTest {
    private val application = RuntimeEnvironment.getApplication()
    private val cache = File(application.cacheDir, "UmaSentry")
    /**
     * ServerSocket(0) takes a free port and use closes it at once, so connections to the DSN are
     * refused.
     */
    private val dsn = "http://key@localhost:${ServerSocket(0).use { it.localPort }}/1"
    private val received = mutableListOf<Throwable>()
    private val previous = Thread.UncaughtExceptionHandler { _, e -> received.add(e) }
    /**
     * Read at construction, before setUp runs, so tearDown restores the handler that was in place
     * before the test.
     */
    private val saved = Thread.getDefaultUncaughtExceptionHandler()

    @Before
    fun setUp() = Thread.setDefaultUncaughtExceptionHandler(previous)

    @After
    fun tearDown() = Thread.setDefaultUncaughtExceptionHandler(saved)

    /** Waits, at most 10 seconds, until a cached event holds [text]; gives all cached events. */
    private fun cachedEvents(text: String): List<String> {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            val events = cache.listFiles { file -> file.name.endsWith(".sentry-event") }!!.map { it.readText() }
            // Giving up at the deadline returns the list without the text instead of hanging,
            // which lets a test assert that an event is absent.
            if (events.any { text in it } || System.currentTimeMillis() > end) return events
            Thread.sleep(50)
        }
    }

    @Test
    fun replaysCachedEventsSkipsBadFilesAndInstallsHandlerOnce() {
        cache.mkdirs()
        val old = File(cache, "old.sentry-event")
        old.writeText("""{"exception":{"values":[{"type":"IllegalStateException","value":"cached crash",""" +
            """"stacktrace":{"frames":[{"module":"tech.galvatix.sentry.Old","function":"run"}]}}]}}""")
        val bad = File(cache, "bad.sentry-event")
        bad.writeText("not json {")

        CrashManager().createSentryClient(application, dsn)

        // Both files are gone, yet the replayed event is found below, so it was cached again under
        // another name after its send failed.
        assertFalse(old.exists())
        assertFalse(bad.exists())
        assertTrue(cachedEvents("cached crash").any { "cached crash" in it })
        val handler = Thread.getDefaultUncaughtExceptionHandler() as CrashExceptionHandler
        assertSame(previous, handler.defaultHandler)
        CrashManager().createSentryClient(application, dsn)
        // A second setup keeps the installed handler rather than wrapping it again.
        assertSame(handler, Thread.getDefaultUncaughtExceptionHandler())
    }

    @Test
    fun uncaughtExceptionIsSentAtDebugLevelThenHandedOn() {
        CrashManager().createSentryClient(application, dsn)
        val crash = IllegalStateException("thread died")
        val thread = Thread { throw crash }
        thread.start()
        thread.join()

        val event = cachedEvents("thread died").single()
        assertTrue(event.contains("\"level\":\"debug\""))
        assertEquals(listOf<Throwable>(crash), received)
        // After the crash, the earlier handler is the default again.
        assertSame(previous, Thread.getDefaultUncaughtExceptionHandler())
    }

    @Test
    fun eventWithoutGalvatixFrameIsNotSent() {
        CrashManager().createSentryClient(application, dsn)
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        val other = IllegalStateException("other library")
        other.stackTrace = arrayOf(StackTraceElement("com.example.Other", "run", "Other.kt", 1))
        handler.uncaughtException(Thread.currentThread(), other)
        handler.uncaughtException(Thread.currentThread(), IllegalStateException("our crash"))

        // Events are sent in order, so once ours is cached the other one would have been too.
        val events = cachedEvents("our crash")
        assertTrue(events.any { "our crash" in it })
        assertFalse(events.any { "other library" in it })
    }
}
